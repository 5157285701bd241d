/*
 * Records microphone audio and decodes the reader's reply. processSamples finds threshold
 * crossings with hysteresis, decodeLevel turns the gaps between crossings into bits, then into
 * 5-bit code pairs and then into bytes written to the uart ring. readAudio posts a finished reply
 * after a silence. The loop in run lasts while the reader is ready and the thread is not
 * interrupted, and then the recorder is released.
 */
package card.reader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class RecordThread extends Thread {
	/**
	 * Sample rate also used for the audio tracks built in CardReader and PlayThread.
	 */
	public static final int SAMPFREQUENCY = 44100;
	private final CardReader reader;
	AudioRecord recorder = null;// 录音api
	int readCount = 0;// 读取的数据长度

	int bufferSize;// 记录区内容的大小

	short samples[];// shorts数组是因为record里的read()要求参数是shorts

	public RecordThread(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * Reads only while not stopped. More than 200 samples without
	 * an edge ends a reply, and it is posted only if it is longer than 4 bytes.
	 */
	int readAudio() {
		readCount = 0;
		if (recorder != null) {
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				// Requests up to bufferSize shorts; bufferSize is 16 times the minimum size.
				readCount = recorder.read(samples, 0, bufferSize);
				if (readCount > 0) {
					processSamples();
					// idleFrames counts samples since the last crossing, across reads. At 44100
					// Hz, 200 samples is about 4.5 ms.
					if (idleFrames > 200) {
						reader.silenceCounter = 0;
						idleFrames = 0;
						// byteCount includes the leading BB, so a reply needs more than four bytes
						// to be posted.
						if (reader.byteCount > 4) {
							reader.postResult(reader.byteCount);
							reader.byteCount = 0;
						}
					}
				}
			}
		}
		return 0;
	}

	private int noiseThreshold;
	private int idleFrames;
	private int stepCount = 0;
	private int state = 0;

	/**
	 * level is the number of samples between two crossings. A gap of 6 to 14 is short, and two
	 * short gaps make one 1; a gap of 16 to 24 is a 0. A gap of 5 or less, exactly 15, or 25 or
	 * more resets the decoder.
	 */
	void decodeLevel(int level) {
		// 根据两次过零之间的采样数判断电平
		if (level <= 5 || level >= 15) {
			if (level > 15 && level < 25) {
				// 长间隔， level = 0
				reader.level = 0;
				reader.toggle = 0;
			} else {
				// 间隔无效，复位解码状态
				stepCount = 0;
				reader.bitCounter = 0;
				reader.shiftReg = 0;
				reader.codeA = 0;
				reader.codeB = 0;
				state = 0;
				return;
			}

		} else {
			// 短间隔， level = 1
			reader.level = 1;
			if (reader.toggle == 0) {
				// 两个短间隔才算一个 1
				reader.toggle = 10;
				return;
			} else {
				reader.toggle = 0;
			}
		}

		switch (state) {
		case 0: {
			// 这里开始的部分是接收数据
			reader.shiftReg = (reader.shiftReg >> 1) + (reader.level << 9);
			if ((reader.shiftReg & 0x3FF) == 0x16B) {
				// 先收一个字节的BB，用来校准
				reader.shiftReg = 0;
				reader.codeA = 0;
				reader.codeB = 0;
				reader.bitCounter = 0;
				state = 5;
				// Resetting the uart ring and writing BB first makes the drained reply start with
				// the BB that both parsers look for.
				reader.byteCount = 0; // 收到从机返回的数据，开始接收数据
				reader.currentByte = 0xBB;
				reader.uartWritePos = 0;
				reader.uartReadPos = 0;

				reader.writeUartByte((byte) reader.currentByte);
				reader.byteCount += 1;
			}
		}
			break;
		case 5: {
			// 逐个读取数据帧
			if (reader.bitCounter < 10) {
				reader.shiftReg = (reader.shiftReg >> 1) + (reader.level << 9);
				reader.bitCounter += 1;
			}

			// 判断数据是否是正常的
			if (reader.bitCounter == 10) {
				reader.bitCounter = 0;
				// codeA is the first five bits and codeB the next five. For example, codeA 11 and
				// codeB 16 both match checkTable[11] and checkTable[0], so the byte is 0xB0.
				reader.codeA = reader.shiftReg & 0x1F;
				reader.codeB = (reader.shiftReg >> 5) & 0x1F;
				reader.shiftReg = 0;
				// 如果A和B都是正确的，那么组成一个数据字节，否则等待下一个BB，进行重新校准

				if (reader.checkTable[(reader.codeA & 0x0F)] == reader.codeA) {
					if (reader.checkTable[(reader.codeB & 0x0F)] == reader.codeB) {
						reader.currentByte = ((reader.codeA & 0x0F) << 4)
								+ (reader.codeB & 0x0F);
						reader.writeUartByte((byte) reader.currentByte);
						reader.byteCount += 1;
					} else {
						// An invalid code returns to sync search. Bytes already written stay in
						// the ring, and byteCount is kept.
						state = 0;
						reader.currentByte = 0;
					}
				} else {
					state = 0;
					reader.currentByte = 0;
				}
			}
		}
			break;
		default:
			break;
		}
	}

	// 以高低阙值检测过零，阙值用来过滤噪声
	void processSamples() {
		reader.threshold = noiseThreshold;
		for (int index = 0; index < readCount; index++) {
			reader.currentSample = samples[index];
			if (reader.peakState == reader.peakHighState) {
				// 当前采样值 大于 最大采样值
				if (reader.currentSample >= reader.maxSample) {
					// 把当前为值修改成最大值
					reader.maxSample = reader.currentSample;
					reader.maxIndex = index;
				}
				// 低于负阙值，转入低峰状态
				else if (reader.currentSample < -reader.threshold) {
					reader.minSample = -reader.threshold;
					reader.edgeEvent = 1;
					reader.peakState = reader.peakLowState;
				}
			} else if (reader.peakState == reader.peakLowState) {
				if (reader.currentSample <= reader.minSample) {
					reader.minSample = reader.currentSample;
					reader.minIndex = index;
				} else if (reader.currentSample > reader.threshold) {
					reader.maxSample = reader.threshold;
					reader.edgeEvent = 2;
					reader.peakState = reader.peakHighState;
				}
			}
			// The crossing sample is counted before the gap is passed to decodeLevel and
			// idleFrames is reset.
			idleFrames += 1;
			if (reader.edgeEvent != 0) {
				reader.edgeEvent = 0;
				decodeLevel(idleFrames);
				idleFrames = 0;
			}
		}
	}

	final static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private DeviceTuning tuning = new DeviceTuning();

	@Override
	public void run() {
		bufferSize = AudioRecord.getMinBufferSize(SAMPFREQUENCY,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, FORMAT);
		// 声源、采样率、声道、格式、缓冲区大小
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPFREQUENCY,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, FORMAT, bufferSize);// 实例化录音api
		// The recorder is created with the minimum size, while reads use a buffer 16 times larger.
		bufferSize = 16 * bufferSize;
		samples = new short[bufferSize];// 设置记录区大小
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);// 线程优先值设置在取中偏高位置
		// If the recorder failed to initialize, recording never starts, and readAudio reads
		// nothing because its state stays stopped.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.startRecording(); // 开始录音
		} else {
			Log.e("SReaderApi", "...initAudioRecord_Error");
		}

		// Set whether or not recording started.
		reader.audioReady = true;

		noiseThreshold = tuning.getNoiseThreshold(CardReader.deviceModel);
		// Ends when close clears ready or interrupts the thread, or when open replaces this
		// thread.
		while (reader.ready && !isInterrupted()) {
			readAudio();
		}

		if (null != recorder) {
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
		}
	}
}
