package card.reader.audio;

import android.content.Context;
import android.util.Log;

import card.reader.CardDataListener;
import card.reader.CardReader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Headset-jack reader. Every call sends one command through CardReader and blocks until the
 * reply is parsed, so callers run it on a worker thread. A status reply gives a two-digit code
 * ("00" done, "03" timeout, "05" cancel); a data reply gives its bytes as hex.
 */
public class AudioCardReader {
	private static final int CMD_CSN = 0x05;
	private static final int CMD_ENCRYPT = 0x06;
	private static final int CMD_CARD_PIN = 0x07;
	private static final int CMD_AFFIRM_AMOUNT = 0x08;
	private static final int CMD_CARD_DATA = 0x0A;
	private static final int CMD_SWIPE = 0x0C;
	private static final int CMD_INPUT_PIN = 0x0D;
	// 无需用户操作的命令的等待时间(毫秒)，也作为用户操作命令的额外等待
	private static final int REPLY_TIMEOUT = 5000;
	private static final String ERROR_CODE = "02";
	// 卡数据回复为 tag, length, value 的序列，tag 即下标
	private static final String[] TAGS = { null, "account", "pin", "amount", "track2", "track3",
			"dynamicKeyData" };

	private final CardReader reader;
	private volatile boolean opened;
	private CardDataListener dataListener;
	private SwiperStatusListener statusListener;

	public AudioCardReader(Context context) {
		reader = CardReader.getInstance(context);
		reader.open();
		opened = true;
	}

	public void setDataListener(CardDataListener listener) {
		dataListener = listener;
	}

	public void setStatusListener(SwiperStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Reports 1 while the reader is open and a headset with a microphone is plugged in, else 0.
	 */
	public void reportState() {
		if (statusListener != null) {
			statusListener.onState(opened && reader.hasMicrophone() ? 1 : 0);
		}
	}

	/**
	 * Reads the device serial number, sent by the reader as ASCII.
	 */
	public String readSerialNumber() throws TimeoutException {
		String result = send(CMD_CSN, new byte[0], REPLY_TIMEOUT);
		return result != null && result.length() > 2 ? hexToAscii(result) : null;
	}

	/**
	 * Puts the reader in transfer mode 1 (super) or 2 (normal); "00" on success.
	 */
	public String setTransMode(int mode) throws TimeoutException {
		try {
			return checkExtraction(reader.selectDirector(mode));
		} catch (InterruptedException e) {
			throw new TimeoutException();
		}
	}

	/**
	 * Shows the amount on the reader; true when the user confirms it.
	 */
	public boolean confirmAmount(String amount, int timeout) throws TimeoutException {
		String result = send(CMD_AFFIRM_AMOUNT, withTimeout(timeout, amount.getBytes()),
				timeout * 1000 + REPLY_TIMEOUT);
		if ("03".equals(result)) {
			throw new TimeoutException();
		}
		return "00".equals(result);
	}

	/**
	 * Waits for a card swipe. Gives the status code, or in super mode the plain card number.
	 */
	public String swipe(int timeout, String factor) throws TimeoutException {
		String result = send(CMD_SWIPE, withTimeout(timeout, factorBytes(factor)),
				timeout * 1000 + REPLY_TIMEOUT);
		if (result == null) {
			return ERROR_CODE;
		}
		return result.length() > 2 ? hexToAscii(result) : result;
	}

	/**
	 * PIN entry on the reader after a swipe: 0 done, 1 cancelled, 2 failed.
	 */
	public int inputPin(int timeout, String factor) throws TimeoutException {
		String result = send(CMD_INPUT_PIN, withTimeout(timeout, factorBytes(factor)),
				timeout * 1000 + REPLY_TIMEOUT);
		if ("03".equals(result)) {
			throw new TimeoutException();
		}
		if ("00".equals(result)) {
			return 0;
		}
		return "05".equals(result) ? 1 : 2;
	}

	/**
	 * Fetches the data of the last card and PIN and hands it to the data listener; a failed
	 * read hands over an empty map.
	 */
	public void notifyCardData() {
		HashMap<String, String> tlv = new HashMap<String, String>();
		try {
			String result = send(CMD_CARD_DATA, new byte[0], REPLY_TIMEOUT);
			int pos = 0;
			while (result != null && result.length() > 2 && pos + 4 <= result.length()) {
				int tag = Integer.parseInt(result.substring(pos, pos + 2), 16);
				int end = pos + 4 + 2 * Integer.parseInt(result.substring(pos + 2, pos + 4), 16);
				if (end > result.length()) {
					break;
				}
				if (tag < TAGS.length && TAGS[tag] != null) {
					tlv.put(TAGS[tag], result.substring(pos + 4, end));
				}
				pos = end;
			}
		} catch (TimeoutException e) {
			Log.e("AudioCardReader", "card data timeout");
		}
		if (dataListener != null) {
			dataListener.onCardData(tlv);
		}
	}

	/**
	 * PIN entry for a card being registered; gives the PIN cryptogram or a status code.
	 */
	public String inputCardPin(int timeout, String factor) throws TimeoutException {
		return send(CMD_CARD_PIN, withTimeout(timeout, factorBytes(factor)),
				timeout * 1000 + REPLY_TIMEOUT);
	}

	/**
	 * Encrypts hex data with key keyId ("13" or "15") and the session factor.
	 */
	public String encrypt(String keyId, String data, String factor)
			throws TimeoutException {
		byte[] key = hexToBytes(keyId);
		byte[] factorData = factorBytes(factor);
		byte[] plain = hexToBytes(data);
		byte[] payload = new byte[key.length + factorData.length + plain.length];
		System.arraycopy(key, 0, payload, 0, key.length);
		System.arraycopy(factorData, 0, payload, key.length, factorData.length);
		System.arraycopy(plain, 0, payload, key.length + factorData.length, plain.length);
		return send(CMD_ENCRYPT, payload, REPLY_TIMEOUT);
	}

	public void release() {
		reader.close();
		opened = false;
	}

	private String send(int cmd, byte[] payload, int timeout) throws TimeoutException {
		byte[] data = new byte[payload.length + 1];
		data[0] = (byte) cmd;
		System.arraycopy(payload, 0, data, 1, payload.length);
		try {
			return checkExtraction(reader.sendCommand(data, data.length, timeout));
		} catch (InterruptedException e) {
			throw new TimeoutException();
		}
	}

	// 刷卡器被拔出时报告状态 0，结果按无回复处理
	private String checkExtraction(String result) {
		if ("extraction".equals(result)) {
			reportState();
			return null;
		}
		return result;
	}

	private static byte[] withTimeout(int timeout, byte[] data) {
		byte[] payload = new byte[data.length + 1];
		payload[0] = (byte) timeout;
		System.arraycopy(data, 0, payload, 1, data.length);
		return payload;
	}

	// 因子为16位数字，按8字节发送；没有因子时为全0
	private static byte[] factorBytes(String factor) {
		return factor == null ? new byte[8] : hexToBytes(factor);
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private static String hexToAscii(String hex) {
		return new String(hexToBytes(hex), StandardCharsets.US_ASCII);
	}
}
