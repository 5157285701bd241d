/*
 * Keeps one DES session key for the whole process, derived from a random seed, sends that seed to
 * the server RSA-encrypted with a fixed public key, and encrypts or decrypts text with the session
 * key. initKeys creates the keys lazily. buildKeyExchangeValue offers the seed only while
 * keyTimestamp is -1. setExchangeToken either records the server's token and the time or, on null,
 * makes fresh keys. encryptOrDecrypt pads the input, runs desCrypt block by block, and converts
 * between hex text and bytes.
 */
package com.midario.framework;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;

import com.midario.crypto.AsymmetricBlockCipher;
import com.midario.crypto.encodings.RsaBlockCipher;
import com.midario.crypto.rsa.RsaEngine;
import com.midario.crypto.params.RsaKeyParameters;

public class CryptoSession {
	private byte[] randomSeed = null;
	private byte[] sessionKey = null;
	private long keyTimestamp = -1;
	
	protected String exchangeToken = null;
	
	/**
	 * Maps one ASCII hex digit of either case to 0..15, for example 'c' to 12; any other byte
	 * yields 0, so malformed hex decodes without error.
	 */
	private int hexDigitValue(byte b) {
		if (b >= '0' && b < '9' + 1) {
			return b - '0';
		}
		else if (b >= 'A' && b < 'F' + 1) {
			return b - 'A' + 10;
		}
		else if (b >= 'a' && b < 'f' + 1) {
			return b - 'a' + 10;
		}
		return 0;
	}
	
	private static CryptoSession instance = null;
	/**
	 * The instance is created on the first call and reused afterwards, so all callers share one
	 * key state.
	 */
	public static CryptoSession getInstance() {

		if (instance == null) {
			instance = new CryptoSession();
		}
		return instance;
	}
	
	/**
	 * Needs a data length that is a multiple of 8 and a key that is null or exactly 8 bytes, else
	 * it returns null; a null key means the session key. Method 1 first runs ensureKeys, so an
	 * encryption may make a new session key. Each 8-byte block goes through the cipher on its own,
	 * with no chaining, and any block whose result is not 8 bytes makes the whole call return
	 * null.
	 */
	private byte[] desCrypt(byte[] data, byte[] key, int method) {

		if (data.length % 8 != 0 || (key != null && key.length != 8)) {
			return null;
		}
		
		if (method == 1) {
			ensureKeys();
		}
		byte[] buffer = new byte[data.length];
		byte[] tkey = sessionKey;
		if (key != null) {
			tkey = key;
		}

		for (int i = 0; i < data.length / 8; i++) {
			DesBlockCipher des = new DesBlockCipher();
			byte[] src = new byte[8];
			for (int k = 0; k < 8; k++) {
				src[k] = data[i * 8 + k];
			}
			byte[] tmp = des.crypt(tkey, src, method);

			if (tmp == null || tmp.length != 8) {
				return null;
			}
			for (int k = 0; k < 8; k++) {
				buffer[i * 8 + k] = tmp[k];
			}
		}
		return buffer;
	}
	
	/**
	 * Writes two uppercase digits per byte; masking after the shift drops sign extension, so byte
	 * -89 (0xA7) gives indices 10 and 7, "A7". Null in gives null out.
	 */
	private String bytesToHex(byte[] buffer) {
		String s = null;
		if (buffer != null) {
			char[] hexTable = new char[]
			{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
					'A', 'B', 'C', 'D', 'E', 'F' };
			char[] chars = new char[buffer.length * 2];
			
			for (int i = 0; i < buffer.length; i++) {
				chars[i * 2 + 0] = hexTable[buffer[i] >> 4 & 0x0f];
				chars[i * 2 + 1] = hexTable[buffer[i] >> 0 & 0x0f];
			}
			s = new String(chars);
		}
		return s;
	}
	
	/**
	 * Reads character pairs using the platform default encoding, e.g. "1F" becomes 0x10 + 15 =
	 * 0x1F; an odd trailing character is dropped and null input returns null.
	 */
	private byte[] hexToBytes(String s) {
		byte[] buffer = null;
		
		if (s != null) {
			byte[] bts = s.getBytes();
			buffer = new byte[bts.length / 2];
			for (int i = 0; i < bts.length / 2; i++) {
				byte b = (byte) (hexDigitValue(bts[i * 2 + 0]) << 4 & 0xf0);
				buffer[i] = (byte) (b + hexDigitValue(bts[i * 2 + 1]));
			}
		}
		
		return buffer;
	}
	
	private void initKeys() {
		
		byte[] seed = new byte[8];
		//初始key
		byte[] key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 };
		
		randomSeed = new byte[16];
		//循环产生16位随机数
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 16; i++) {
			int v = random.nextInt(255);
			randomSeed[i] = (byte) v;
		}

		// The 16 random bytes fold into the 8-byte seed by XORing the first half with the second;
		// the seed is then encrypted under the fixed key to give sessionKey.
		for (int i = 0; i < 8; i++) {
			seed[i] = (byte) (randomSeed[i] ^ randomSeed[i + 8]);
		}
		
		DesBlockCipher des = new DesBlockCipher();
		sessionKey = des.crypt(key, seed, 1);
		// Clearing the token and timestamp makes buildKeyExchangeValue offer the new seed on the
		// next request.
		exchangeToken = null;
		keyTimestamp = -1;
	}
	
	/**
	 * Makes keys when none exist, and also makes new ones whenever keyTimestamp is set, that is
	 * after setExchangeToken has recorded a server token.
	 */
	private void ensureKeys() {

		if (randomSeed == null || sessionKey == null) {
			initKeys();
		}
		if (keyTimestamp != -1) {
			initKeys();
		}
	}
	
	/**
	 * Method 1 turns UTF-8 text into uppercase hex ciphertext; any other method turns hex back
	 * into text. A null src, a key that does not decode to 8 bytes, or any exception gives null.
	 */
	public String encryptOrDecrypt(String src, int method, String key) {
		String result = null;
		
		try {
			if (src != null) {
				byte[] buffer;
				//明文加密
				if (method == 1) {
					buffer = src.getBytes("UTF-8");
                    //密文解密
				} else {
					buffer = hexToBytes(src);
				}
				
				// pad with zeros to a multiple of 8 bytes
				int c = (buffer.length + 7) / 8;
				byte[] value = new byte[c * 8];
				for (int i = 0; i < c * 8; i++) {
					if (i < buffer.length) {
						value[i] = buffer[i];
					} else {
						value[i] = 0;
					}
				}
				
				byte[] tkey = null;
				if (key != null) {
					tkey = hexToBytes(key);
				}
				//des 加密/解密
				byte[] dest = desCrypt(value, tkey, method);
				

				if (dest != null) {
					if (method == 1) {
						result = bytesToHex(dest);
					} else {
						// trim strips the zero padding added at encryption, since it removes
						// characters at or below space, along with any real leading or trailing
						// whitespace.
						result = new String(dest).trim();
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Encrypts src as a single block with a fixed RSA public key (exponent 0x10001) and returns it
	 * as hex; any exception leaves the empty string.
	 */
	public String rsaEncrypt(byte[] src) {
		String result = "";
		try {
			BigInteger modulus = new BigInteger(
					"9411bb0a7ad5cf33dbd9ba51a5feedabca6e9874042bac5b2273173c6f2e914e97df6b2c19f91abe2ef767c8ca3204caa29831e9c7c2dc0a0f35c31c9cce37fe8d3fb2ac9c4296e14104b27cef1a47db218bb213b880617f8e449d0f0310dc89627e695114fb197184afa415903be9e92a3b39b553ae078dc42946c81ab06105", 16);
			
			BigInteger exponent = new BigInteger(
					"10001", 16);

			final RsaKeyParameters pubKey = new RsaKeyParameters(false,
					modulus, exponent);

			RsaEngine engine = new RsaEngine();
			AsymmetricBlockCipher cipher = new RsaBlockCipher(engine);
			cipher.init(true, pubKey);
			
			byte[] bytes = cipher.processBlock(src, 0, src.length);
			
			result = bytesToHex(bytes);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * A null token discards the keys through initKeys, so the next request sends a new seed.
	 */
	public void setExchangeToken(String token) 
	{
		if (token != null)
		{
			exchangeToken = token;
			keyTimestamp = System.currentTimeMillis();
		}
		else
		{
			initKeys();
		}
	}
	
	/**
	 * Returns null once a token is recorded or before any seed exists; otherwise it returns the
	 * seed hex, "|", then local time as yyyyMMddHHmmss.
	 */
	public String buildKeyExchangeValue() 
	{
		String value = null;
		if (keyTimestamp == -1 && randomSeed != null)
		{
			value = bytesToHex(randomSeed) + "|";
			// yyyymmddhhmmss
			Calendar calendar = Calendar.getInstance();
			
			value += "" + calendar.get(Calendar.YEAR);

			// MONTH counts from zero, so March gives 2 + 1 = 3, "003", whose last two characters
			// are "03"; the other fields pad and cut the same way.
			String str = "00" + (calendar.get(Calendar.MONTH) + 1);
			value += str.substring(str.length() - 2);
			
			str = "00" + calendar.get(Calendar.DAY_OF_MONTH);
			value += str.substring(str.length() - 2);
			
			str = "00" + calendar.get(Calendar.HOUR_OF_DAY);
			value += str.substring(str.length() - 2);
			
			str = "00" + calendar.get(Calendar.MINUTE);
			value += str.substring(str.length() - 2);
			
			str = "00" + calendar.get(Calendar.SECOND);
			value += str.substring(str.length() - 2);
		}
		return value;
	}
}
