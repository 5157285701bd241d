package com.midario.framework;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block (ECB, no padding).
 */
public class DesBlockCipher {

	/** method 1 encrypts, any other value decrypts; null on a bad key or block. */
	public byte[] crypt(byte[] key, byte[] block, int method) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(method == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, "DES"));
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
