/*
 * Converts bytes to lowercase hex and runs triple-DES in ECB mode without padding, widening 8- and
 * 16-byte keys to 24 bytes first. Both cipher methods print the stack trace and return null when
 * the cipher fails, so callers must check for null. Input to either must be a multiple of 8 bytes,
 * because no padding is added.
 */
package com.elvodex.codec;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
    @SuppressLint("DefaultLocale")
    public static String bytesToHex(byte[] bytes, int size) {
        String digits;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                digits = new StringBuilder(String.valueOf('0')).append(hex).toString();
            } else {
                digits = hex;
            }
            sb.append(digits.toLowerCase());
        }
        return sb.toString();
    }

    public static byte[] encrypt3Des(byte[] tmpkey, byte[] ymdandrandandpin) {
        byte[] byteFina = null;
        try {
            // 8- and 16-byte keys are expanded to a 24-byte triple-DES key
            byte[] key = new byte[24];
            // A 16-byte key K1K2 becomes K1K2K1, and an 8-byte key becomes K1K1K1. Any other
            // length is passed on unchanged, and a rejected key ends in the catch.
            if (tmpkey.length == 16) {
                System.arraycopy(tmpkey, 0, key, 0, 16);
                System.arraycopy(tmpkey, 0, key, 16, 8);
            } else if (tmpkey.length == 8) {
                System.arraycopy(tmpkey, 0, key, 0, 8);
                System.arraycopy(tmpkey, 0, key, 8, 8);
                System.arraycopy(tmpkey, 0, key, 16, 8);
            } else {
                key = tmpkey;
            }
            SecretKeySpec deskey = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            // With NoPadding, input whose length is not a multiple of 8 makes doFinal throw, and
            // the catch turns that into null.
            return cipher.doFinal(ymdandrandandpin);
        } catch (Exception e) {
            e.printStackTrace();
            return byteFina;
        }
    }

    public static byte[] decrypt3Des(byte[] keyFrom, byte[] cipherByte) {
        byte[] byteFina = null;
        // Key widening happens before the try here, so a null key throws to the caller instead of
        // returning null.
        byte[] key = new byte[24];
        if (keyFrom.length == 16) {
            System.arraycopy(keyFrom, 0, key, 0, 16);
            System.arraycopy(keyFrom, 0, key, 16, 8);
        } else if (keyFrom.length == 8) {
            System.arraycopy(keyFrom, 0, key, 0, 8);
            System.arraycopy(keyFrom, 0, key, 8, 8);
            System.arraycopy(keyFrom, 0, key, 16, 8);
        } else {
            key = keyFrom;
        }
        try {
            SecretKeySpec deskey = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            return cipher.doFinal(cipherByte);
        } catch (java.security.NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return byteFina;
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
            return byteFina;
        } catch (Exception e3) {
            e3.printStackTrace();
            return byteFina;
        }
    }
}
