/*
 * Drives an audio-jack card reader as a process-wide singleton. Command bytes are wrapped in a
 * frame with a 0xAA header, a 0xEE trailer and an XOR checksum, queued in the input ring, and
 * played as audio by a new PlayThread. RecordThread decodes the reply into the uart ring and posts
 * its length to ReaderHandler, which parses it into resultData and resultType and notifies lock.
 * That wakes the sending thread, which returns the result as hex. open must run before any send,
 * because every sender does nothing unless ready is set. The ring positions and decoder fields are
 * shared with those threads and with HeadsetReceiver.
 */
package card.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.TimeoutException;

public class CardReader {
	/**
	 * Created eagerly, so getInstance hands back this same object on every call.
	 */
	private static CardReader instance = new CardReader();
	private static Context context;
	/**
	 * Monitor that the sending methods wait on; ReaderHandler and HeadsetReceiver call notifyAll
	 * on it to end the wait.
	 */
	final Object lock = new Object();
	private int frameCount = 0;
	public int sBeepTime = 0;
	static String deviceModel;

	boolean busy = false;
	private byte[] resultData = null;
	private byte resultType;
	private String lastMessage = "";
	private String headsetName = "";
	boolean ready = false;
	private byte[] lastFrame = null;
	private byte[] pendingFrame = null;
	boolean audioReady = false;
	private boolean decoding = false;
	private byte[] spareBuffer = new byte[1024];
	private byte flagByte = 0;

	/**
	 * Each call overwrites the static context, which open and close use to register and unregister
	 * the headset receiver, and deviceModel, which RecordThread reads to pick its noise threshold.
	 */
	public static CardReader getInstance(Context contextValue) {
		context = contextValue;
		deviceModel = Build.MODEL;
		return instance;
	}

	public static int defaultTimeout = 1000;

	public CardReader() {
	}

	/**
	 * Each byte becomes two lowercase hex digits: the loop lifts negative values into 0..255, so
	 * -69 becomes 187 and then "bb", and values below 16 get a leading zero, so 10 becomes "0a".
	 */
	public static String toHex(byte[] arrOut) {
		int iLen = arrOut.length;
		StringBuffer sb = new StringBuffer(iLen * 2);

		for (int i = 0; i < iLen; i++) {
			int intTmp = arrOut[i];
			while (intTmp < 0) {
				intTmp = intTmp + 256;
			}
			if (intTmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toString(intTmp, 16));
		}
		return sb.toString();
	}

	/**
	 * arg1 carries the byte count that ReaderHandler checks. Until LooperThread has run, handler
	 * is null and the reply is dropped without any notify.
	 */
	void postResult(int size) {
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(0, size, 0));
	}

	/**
	 * Parses a short status reply laid out as BB, type, result, AA, with the checksum in the very
	 * last byte of the input. Leading bytes before the first 0xBB are skipped. A result byte of
	 * 0x05 forces resultType 3, which buildResultHex turns into "05".
	 */
	final boolean parseResponse(byte[] arr, int iLen) {
		resultType = 0x0;
		resultData = null;

		int iPos = 0;
		while (iPos < iLen) {
			if ((arr[iPos] & 0xFF) == 0xBB)
				break;
			iPos++;
		}

		if (!((arr[iPos + 0] & 0xFF) == 0xBB)) {
			return false; // 包起始符 不是BB
		}

		// Requires at least five bytes from the BB onward: with iLen 5 and iPos 0, 5 - 0 - 3 = 2
		// passes.
		if (!(2 <= iLen - iPos - 3)) {
			return false; // 后面包内容的长度，比整个数据包的长度还要长
		}

		if (!((arr[iPos + 3] & 0xFF) == 0xAA)) {
			return false; // 结束符 不是 AA
		}

		byte encode = 0x00;
		// XOR runs from the BB up to the byte before the last. For BB 01 00 AA the checksum must
		// be 0xBB^0x01^0x00^0xAA = 0x10.
		for (int i = 0; i < iLen - iPos - 1; i++) {
			encode ^= arr[i + iPos];
		}

		if (encode == arr[iLen - 1]) {
			resultData = new byte[1];
			resultData[0] = arr[iPos + 2]; // 结果数据，放在 BB 后第2个字节
			resultType = arr[iPos + 1]; // 类型字节
			if (arr[iPos + 2] == 0x05) {
				resultType = 0x03;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The checksum is returned sign-extended to int, and callers cast it back to a byte. Callers
	 * leave a zero in the checksum slot while computing, so that slot does not change the XOR.
	 */
	private int xorChecksum(byte[] dataByte) {
		byte result = 0x00;
		for (byte bt : dataByte) {
			result ^= bt;
		}
		return result;
	}

	/**
	 * Parses a data reply laid out as BB, N, command byte, N-1 data bytes, AA, checksum. The whole
	 * input is first copied into lastFrame. On success resultData holds only the data bytes, and
	 * resultType stays 0.
	 */
	final boolean parseDataFrame(byte[] arr, int iLen) {

		resultType = 0x0;
		resultData = null;

		// 拷贝到 lastFrame 里面
		lastFrame = new byte[iLen];
		for (int i = 0; i < iLen; i++) {
			lastFrame[i] = arr[i];
		}

		// 找到有效数据
		int iPos = 0;
		while (iPos < iLen) {
			if ((arr[iPos] & 0xFF) == 0xBB)
				break;
			iPos++;
		}

		if (!((arr[iPos + 0] & 0xFF) == 0xBB)) {
			return false; // 包起始符不是BB
		}

		final int nDataLen = (arr[iPos + 1] & 0xFF);

		// A frame needs N+4 bytes from the BB. For N=3 that is seven bytes: BB 03 cmd d1 d2 AA ck.
		if (!(nDataLen + 4 <= iLen - iPos)) {
			return false; // 后面包内容的长度，比整个数据包的长度还要长
		}

		if (!((arr[nDataLen + 2 + iPos] & 0xFF) == 0xAA)) {
			return false; // 结束符不是 AA
		}

		byte encode = 0;
		// XOR covers the N+3 bytes from BB through AA and is compared with the byte right after
		// AA. Any bytes after the checksum are ignored.
		for (int i = 0; i < (nDataLen + 2) + 1; i++) {
			encode ^= arr[i + iPos]; // 运算异或数据
		}

		if (encode == arr[nDataLen + 3 + iPos]) {
			// For N=3 this copies d1 and d2 from offsets 3 and 4 past the BB.
			resultData = new byte[(nDataLen - 1)];

			// 结果数据，[3:]为数据内容，arr[2]为命令字
			for (int i = 0; i < nDataLen - 1; i++) {
				resultData[i] = arr[i + 3 + iPos];
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Opens a stereo static track at the capture rate with ten minimum buffers and full volume on
	 * both channels, then releases it.
	 */
	private void primeAudioTrack() {
		int bufferNum = 10;

		int minBufferSize = AudioTrack.getMinBufferSize(
				RecordThread.SAMPFREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				RecordThread.FORMAT);
		AudioTrack setTrack = new AudioTrack(AudioManager.STREAM_MUSIC,// 输出流类型
				RecordThread.SAMPFREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				RecordThread.FORMAT, bufferNum * minBufferSize,
				AudioTrack.MODE_STATIC);
		setTrack.setStereoVolume(1.0f, 1.0f);
		setTrack.flush();
		setTrack.release();
	}

	// 将 resultData 转为十六进制字符串，类型 3 时返回 "05"
	private String buildResultHex() {
		String str = null;
		if (resultType == 3) {
			str = "05";
		} else if ((resultData != null) && (resultData.length >= 1)) {
			str = "";
			for (int i = 0; i < resultData.length; i++) {
				// OR-ing with 0xFFFFFF00 makes toHexString give eight digits, and substring(6)
				// keeps the last two: 0x0A becomes "ffffff0a", which becomes "0a".
				str = str
						+ Integer.toHexString(resultData[i] & 0xFF | 0xFFFFFF00)
								.substring(6);

			}

			// Clearing resultData means a later call with no new reply returns null.
			resultData = null;

			Log.e("SReaderApi", "resultdata====" + str);
			return str;
		}
		return str;
	}

	/**
	 * Does not check for emptiness; callers compare the read and write positions first. The byte
	 * comes back sign-extended, and the index wraps at 1024.
	 */
	public int readByte() {
		int byteRead = inputBuffer[this.inputReadPos];
		this.inputReadPos += 1;
		this.inputReadPos %= inputBufferLength;
		return byteRead;
	}

	/**
	 * Moves every byte between the read and write positions. The count is masked to 0..255, so it
	 * fits a 256-byte array; after 256 bytes it restarts at 0.
	 */
	public int drainUart(byte[] resultOutput) {
		int outputLength = 0;
		while (this.uartWritePos != this.uartReadPos) {
			resultOutput[outputLength] = this.uartBuffer[this.uartReadPos++];
			outputLength = outputLength + 1 & 0xFF;
			this.uartReadPos %= uartBufferLength;
		}
		return outputLength;
	}

	public int writeInput(byte[] data, int dataLength) {
		for (int i = 0; i < dataLength; i++) {
			this.inputBuffer[this.inputWritePos] = data[i];
			this.inputWritePos += 1;
			this.inputWritePos %= inputBufferLength;
		}
		return dataLength;
	}

	/**
	 * Sends the fixed frame AA 04 B1 01 3F sel EE ck. A value of 1 gives sel 0x11, 2 gives 0x01,
	 * and any other value leaves 0. When the reader is not open, nothing is sent, null is returned
	 * and waiting stays set.
	 */
	public String selectDirector(int value) throws InterruptedException,
			TimeoutException {
		// Set before the frame is queued, so an unplug during the wait makes HeadsetReceiver
		// notify lock.
		waiting = true;
		String result = null;
		if (ready) {
			synchronized (this) {
				byte[] data = new byte[8];
				data[0] = (byte) 0xAA;
				data[1] = (byte) 0x04;
				data[2] = (byte) 0xB1;
				data[3] = (byte) 0x01;
				data[4] = (byte) 0x3F;
				if (1 == value) {
					data[5] = (byte) 0x11;
				} else if (2 == value) {
					data[5] = (byte) 0x01;
				}
				data[6] = (byte) 0xEE;
				data[7] = (byte) 0x00;
				// The slot is zeroed first, so the checksum is the XOR of the first seven bytes.
				data[7] = (byte) xorChecksum(data);
				try {
					Log.e("selectDirector==", toHex(data));
				} catch (Exception e) {
					e.printStackTrace();
				}
				writeInput(data, data.length);
				playThread = new PlayThread(this);
				playThread.start();
			}
			synchronized (lock) {
				long startTime = System.currentTimeMillis();
				// A wake-up counts as an answer only if the measured time is under 5350 ms;
				// otherwise the wait is treated as a timeout.
				lock.wait(5350);
				long endTime = System.currentTimeMillis();
				if (endTime - startTime >= 5350) {
					throw new TimeoutException();
				}
			}
			waiting = false;
			// HeadsetReceiver clears micPresent when the headset or its microphone is missing, so
			// the caller gets "extraction" instead of a parsed result.
			if (!micPresent) {
				result = "extraction";
			} else {
				result = buildResultHex();
			}
		}
		return result;
	}

	/**
	 * Frame layout: AA, L+1, addData[0], L-1, addData[1..L-1], EE, ck. For addData {0x30, 0x01}
	 * with L=2 the frame is AA 03 30 01 01 EE ck. The wait allows timeout plus 600 ms.
	 */
	public String sendCommand(byte[] addData, int addDataLength, int timeout)
			throws InterruptedException, TimeoutException {
		waiting = true;
		String result = null;
		if (ready) {
			synchronized (this) {
				byte[] data = new byte[addDataLength + 5];
				data[0] = (byte) 0xAA;
				data[1] = (byte) (addDataLength + 1);
				data[2] = addData[0];
				data[3] = (byte) (addDataLength - 1);
				for (int i = 1; i < addDataLength; i++) {
					data[i + 3] = addData[i];
				}
				data[3 + addDataLength] = (byte) 0xEE;
				data[3 + addDataLength + 1] = 0x00;
				data[3 + addDataLength + 1] = (byte) xorChecksum(data);
				try {
					Log.e("SendingReceiving==", toHex(data));
				} catch (Exception e) {
					e.printStackTrace();
				}
				writeInput(data, data.length);
				playThread = new PlayThread(this);
				playThread.start();
			}
			synchronized (lock) {
				long startTime = System.currentTimeMillis();
				lock.wait(timeout + 600);
				long endTime = System.currentTimeMillis();
				if (endTime - startTime >= timeout + 600) {
					throw new TimeoutException();
				}
			}
			waiting = false;
			if (!micPresent) {
				result = "extraction";
			} else {
				result = buildResultHex();
			}
		}
		return result;
	}

	/**
	 * Uses a different layout with no count byte: AA, L, addData[0..L-1], EE, ck, where (byte)-86
	 * is 0xAA and (byte)238 is 0xEE. It does not set waiting or check micPresent, and it waits
	 * exactly timeout ms.
	 */
	public String sendWithTimeout(byte[] addData, int addDataLength,
			long timeout) throws TimeoutException {
		String str = null;
		if (ready) {
			byte[] data = new byte[addDataLength + 4];
			data[0] = -86;
			data[1] = (byte) addDataLength;
			for (int i = 0; i < addDataLength; i++) {
				data[i + 2] = addData[i];
			}
			data[2 + addDataLength] = (byte) 238;
			data[(3 + addDataLength)] = 0;
			// Inline checksum over the first L+3 bytes, the same as xorChecksum with a zero slot.
			for (int i = 0; i < 3 + addDataLength; i++) {
				data[(3 + addDataLength)] = (byte) (data[(3 + addDataLength)] ^ data[i]);
			}
			Log.e("SendingReceiving", toHex(data));

			synchronized (this) {
				writeInput(data, data.length);
			}
			playThread = new PlayThread(this);
			playThread.start();

			synchronized (this.lock) {
				long time = System.currentTimeMillis();
				try {
					this.lock.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - time >= timeout) {
					throw new TimeoutException();
				}
			}
			str = buildResultHex();
		}

		return str;
	}

	/**
	 * Called by RecordThread's decoder for each decoded byte, and wraps at 1024.
	 */
	public void writeUartByte(byte value) {
		this.uartBuffer[this.uartWritePos] = value;
		this.uartWritePos += 1;
		this.uartWritePos %= uartBufferLength;
		Log.i("SReaderApi", "uartByte_2=0x" + Integer.toHexString(value));
	}

	/**
	 * Uses the same framing as sendCommand, but the wait allows timeout plus 350 ms.
	 */
	public String sendFrame(byte[] dataCommand, int commandLength, int timeout)
			throws InterruptedException, TimeoutException {
		waiting = true;
		String result = null;
		if (ready) {
			synchronized (this) {
				byte[] data = new byte[commandLength + 5];
				data[0] = (byte) 0xAA;
				data[1] = (byte) (commandLength + 1);
				data[2] = dataCommand[0];
				data[3] = (byte) (commandLength - 1);
				for (int i = 1; i < commandLength; i++) {
					data[i + 3] = dataCommand[i];
				}
				data[3 + commandLength] = (byte) 0xEE;
				data[3 + commandLength + 1] = 0x00;
				data[3 + commandLength + 1] = (byte) xorChecksum(data);
				try {
					Log.e("SendingReceiving==", toHex(data));
				} catch (Exception e) {
					e.printStackTrace();
				}
				writeInput(data, data.length);
				playThread = new PlayThread(this);
				playThread.start();
			}
			synchronized (lock) {
				long startTime = System.currentTimeMillis();
				lock.wait(timeout + 350);
				long endTime = System.currentTimeMillis();
				if (endTime - startTime >= timeout + 350) {
					throw new TimeoutException();
				}
			}
			waiting = false;
			if (!micPresent) {
				result = "extraction";
			} else {
				result = buildResultHex();
			}
		}
		return result;
	}

	public boolean isRunning() {
		return (recordThread != null) && (playThread != null);
	}

	/**
	 * Each call starts new looper and record threads, stopping earlier ones. ready, which marks
	 * the reader open for commands, is set first: RecordThread records only while it is set.
	 */
	public void open() {
		// The positions are reset, so bytes left pending or decoded in an earlier session are
		// dropped.
		synchronized (this) {
			ready = true;
			this.uartReadPos = 0;
			this.uartWritePos = 0;
			this.inputReadPos = 0;
			this.inputWritePos = 0;
		}
		if (null == looperThread) {
			looperThread = new LooperThread(this);
			looperThread.start();
		} else {
			// The old looper is stopped; handler is replaced only once the new thread's run
			// executes.
			looperThread.quit();
			looperThread = new LooperThread(this);
			looperThread.start();
		}

		if (null == recordThread) {
			recordThread = new RecordThread(this);
			recordThread.start(); // 启动录音线程
		} else {
			recordThread.interrupt();
			recordThread = new RecordThread(this);
			recordThread.start();
		}
		primeAudioTrack();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		filter.addCategory("android.intent.category.DEFAULT");
		context.registerReceiver(headsetReceiver, filter);
	}

	/**
	 * Does nothing unless the reader is open. Clearing ready ends the RecordThread loop, which
	 * then releases the recorder.
	 */
	public void close() {
		if (ready) {
			synchronized (this) {
				ready = false;
			}
			context.unregisterReceiver(this.headsetReceiver);
			waiting = false;
			if (null != recordThread) {
				recordThread.interrupt();
				recordThread = null;
			}
			if (null != playThread) {
				playThread.interrupt();
				playThread = null;
			}
			if (null != looperThread) {
				looperThread.quit();
				looperThread = null;
			}
		}
	}

	/**
	 * True while a sender is blocked on lock; HeadsetReceiver notifies only in that case.
	 */
	boolean waiting = false;
	/**
	 * Both rings hold 1024 bytes and wrap by modulo. Equal read and write positions mean the ring
	 * is empty.
	 */
	final static int inputBufferLength = (1 << 10);
	final static int uartBufferLength = (1 << 10);
	private byte[] inputBuffer = new byte[inputBufferLength];// 待发送数据缓冲区
	private byte[] uartBuffer = new byte[uartBufferLength]; // 解码后数据缓冲区
	/**
	 * Stays false until a headset broadcast reports a microphone; while it is false, senders
	 * return "extraction".
	 */
	boolean micPresent = false;
	/**
	 * Set on unplug, so the next plug-in with a microphone starts a replay PlayThread.
	 */
	boolean headsetUnplugged = false;
	private BroadcastReceiver headsetReceiver = new HeadsetReceiver(this);
	/**
	 * Assigned by LooperThread.run.
	 */
	ReaderHandler handler = null;

	private LooperThread looperThread = null;
	private RecordThread recordThread = null;
	PlayThread playThread = null;

	public boolean hasMicrophone() {
		return micPresent;
	}

	int inputReadPos = 0;
	int inputWritePos = 0;
	int uartReadPos = 0;
	int uartWritePos = 0;

	// 峰值检测状态
	int peakHighState = 0;
	int peakLowState = 1;
	int peakState = 0;
	int minSample = 0;
	int maxSample = 0;
	int minIndex = 0;
	int maxIndex = 0;
	int threshold = 0;
	int currentSample = 0;
	int edgeEvent = 0;

	// 解码状态；checkTable 为每个半字节对应的有效 5 位码
	byte[] checkTable = {16, 1, 2, 19, 4, 21, 22, 7, 8, 25, 26, 11, 28, 13, 14, 31};
	/**
	 * toggle pairs short intervals; shiftReg, bitCounter, codeA and codeB hold bits until a byte
	 * is complete; byteCount counts decoded reply bytes.
	 */
	byte level = 0;
	int bitCounter = 0;
	int shiftReg = 0;
	int currentByte = 0;
	int codeA = 0;
	int codeB = 0;
	int byteCount = 0;
	int silenceCounter = 0;
	int toggle = 0;
}
