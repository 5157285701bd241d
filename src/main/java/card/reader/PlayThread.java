package card.reader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the queued input bytes as a stereo waveform with the right channel inverted.
 */
public class PlayThread extends Thread {
	private AudioTrack track = null;
	private int encodeIndex = 0;
	private int encodePos = 0;
	private int samplePos = 0;
	private int[] waveform = new int[25600];
	private int waveLength = 0; // end of encoded waveform
	private int trackBufferSize;
	private short[] encoded;
	private int lastBit = -1;
	private final CardReader reader;

	public PlayThread(CardReader reader) {
		this.reader = reader;
	}

	// encode one byte into waveform starting at position, returns the number
	// of samples written
	public int encodeByte(int position, int byteToSend, boolean sync) {
		byte data = (byte) (byteToSend & 0xFF);
		// Starting at 1 gives odd parity, so 0x00 sends a parity value of 1.
		int parity = 1;
		int vol = 32767;
		int bitNum; // volume, level 0 is max positive, level 1 is max
					// negative

		int dest = position;

		if (sync) {
			for (int i = 0; i < 40; i++) { // start level
				waveform[dest++] = vol;
			}

			// sync preamble
			for (int dataIndex = 0; dataIndex < 40; dataIndex++) {
				for (int i = 0; i < 10; i++) {
					waveform[dest++] = -vol;
				}

				for (int i = 0; i < 10; i++) {
					waveform[dest++] = vol;
				}
			}
		}

		// gap between data: low level
		for (int i = 0; i < 20; i++) {
			waveform[dest++] = -vol;
		}

		vol = 32767;
		for (bitNum = 0; bitNum < 8; bitNum++) {
			int currentBit = data & 0x01;
			data = (byte) (data >> 1);
			parity = parity + currentBit; // calculate parity

			for (int i = 0; i < 10; i++) {
				waveform[dest++] = vol;
			}

			// if current bit/level 1, toggle volume
			if (currentBit > 0) {
				vol = -vol;
			}

			for (int i = 0; i < 10; i++) {
				waveform[dest++] = vol;
			}

			vol = -vol;
		}

		// parity bit
		parity = parity & 0x01;

		for (int i = 0; i < 10; i++) {
			waveform[dest++] = vol;
		}

		if (parity > 0) {
			vol = -vol;
		}

		for (int i = 0; i < 10; i++) {
			waveform[dest++] = vol;
		}

		// stop pattern
		for (int i = 0; i < 10; i++) {
			waveform[dest++] = 32767;
		}

		for (int i = 0; i < 10; i++) {
			waveform[dest++] = -32767;
		}

		for (int i = 0; i < 20; i++) {
			waveform[dest++] = 32767;
		}

		waveLength = dest;

		return waveLength - position;
	}


	void encodeCommand() {
		int interval; // length of encoded sound for one byte data
		int pos = 0;
		int oneByteLen = 0;
		// Pending bytes mod 1024. For example write 2 and read 1020 give 6.
		int nLenth = ((reader.inputWritePos + 1024 - reader.inputReadPos) % 1024);
		if (nLenth > 0) {
			// stereo samples for all pending bytes plus the sync preamble
			encoded = new short[((nLenth * 240 + 800 +40) * 2)];
		}

		byte data = 0;
		lastBit = -1; // only the first byte gets the sync preamble
		while (reader.inputReadPos != reader.inputWritePos
				&& oneByteLen <= encoded.length) {
			// read one byte from data buffer
			data = (byte) reader.readByte();

			// encode one byte to sound code

			interval = encodeByte(0, data, lastBit == -1);
			for (int encIndex = 0; encIndex < interval; encIndex++) {

				encoded[pos] = (short) waveform[encIndex]; // left ch sound
				encoded[pos + 1] = (short) -waveform[encIndex]; // right ch
																// reverse
																// sound
				pos += 2;
				oneByteLen += 2;
			}
			Log.e("valueLength=","="+encoded.length );
			Log.e("encBufferLenth==",""+ waveform.length*2);
			Log.e("EncodeOneByteLen==",""+ (oneByteLen + 1));
			// Any value other than -1 suppresses the sync preamble for the following bytes.
			lastBit = 6;
		}
	}

	@Override
	public void run() {
		// 设置线程优先值在区间中偏高位置
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		encodeCommand();

		trackBufferSize = AudioTrack.getMinBufferSize(RecordThread.SAMPFREQUENCY,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				RecordThread.FORMAT);
		if (null != encoded) {
			// More than four minimum buffers sizes the track at ten times encoded. Otherwise it
			// uses twenty minimum buffers, and the remainder is padded with silence.
			if (encoded.length > (trackBufferSize * 4)) {
				trackBufferSize = encoded.length * 10; // resize a larger
														// buffer.
			} else {
				trackBufferSize = 20 * trackBufferSize;
			}
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					RecordThread.SAMPFREQUENCY,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					RecordThread.FORMAT, trackBufferSize,
					AudioTrack.MODE_STATIC);// 实例化AudioTrack
			track.setStereoVolume(1.0f, 1.0f);
			short[] writeData = new short[trackBufferSize];
			for (int i = 0; i < encoded.length; i++) {
				writeData[i] = encoded[i];
			}
			for (int x = encoded.length; x < writeData.length; x++) {// 剩余部分全赋值0
				writeData[x] = 0;
			}

			try {
				sleep(80);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			track.write(writeData, 0, writeData.length);// 写入编码后的命令信号
			track.flush();
			// In static mode the track reaches STATE_INITIALIZED only after data has been written,
			// so flushing is retried while it waits for data. A track the phone could not set up
			// stays uninitialized and is not played.
			while (track.getState() == AudioTrack.STATE_NO_STATIC_DATA) {
				Log.i("SReaderApi", "initAudioTrack_Error.....");
				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				track.flush();
			}

			if (track.getState() == AudioTrack.STATE_INITIALIZED) {
				track.play();// 开始播放
				// The buffer plays once, 4 bytes a stereo frame; the track is released after it,
				// or sooner when the reader is closed.
				try {
					sleep(trackBufferSize * 1000L / 4 / RecordThread.SAMPFREQUENCY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			track.release();
		}
	}

}
