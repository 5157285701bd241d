/*
 * Checks, frames and converts reader data. checkFrame validates a received byte frame and stores
 * its payload and status in static fields, and getPayloadHex then reads the payload once as hex.
 * The rest of the class holds hex, byte and ASCII converters, XOR helpers and a triple-DES MAC
 * built on DesUtils. Because the parsed state is static and shared, getPayloadHex reflects the
 * latest checkFrame call, and a failed check leaves the payload null.
 */
package com.elvodex.protocol;

import android.util.Log;

import com.elvodex.codec.DesUtils;

public class SwipeProtocol {
    private static byte[] payload = null;
    /**
     * Holds the second byte of a status frame, or 3 when the code byte is 5; each parse resets it
     * to 0.
     */
    private static byte status;

    public static byte xorByte(byte b1, byte b2) {
        return (byte) ((b1 & 255) ^ (b2 & 255));
    }

    private static int hexDigitValue(char ch) {
        // The &15 mask keeps every character in 0-15, so no input throws; for example, 'F' gives
        // 15.
        if (ch >= 'a') {
            return ((ch - 'a') + 10) & 15;
        }
        if (ch >= 'A') {
            return ((ch - 'A') + 10) & 15;
        }
        return (ch - '0') & 15;
    }

    public static int xorChecksum(byte[] data) {
        byte checksum = 0;
        for (byte b : data) {
            checksum = (byte) (checksum ^ b);
        }
        // The byte is sign-extended, so a checksum of 0x80 is returned as -128.
        return checksum;
    }

    public static String getPayloadHex() {
        String hex = null;
        // Status 3 is reported as "05" and does not consume the payload. Otherwise the payload is
        // read once and then cleared, so a second call returns null.
        if (status == 3) {
            hex = "05";
        } else if (payload != null) {
            hex = "";
            for (int i = 0; i < payload.length; i++) {
                hex = new StringBuilder(String.valueOf(hex)).append(
                        Integer.toHexString((payload[i] & 255) | -256).substring(6)).toString();
            }
            payload = null;
        }
        return hex;
    }

    // Frame layout: 0xBB, length, ..., 0xAA, XOR checksum
    private static boolean parseFrame(byte[] buffer, int size) {
        boolean check = true;
        status = 0;
        payload = null;
        int pos = 0;
        while (pos < size && (buffer[pos] & 255) != 187) {
            pos++;
        }
        if (pos == size || (buffer[pos + 0] & 255) != 187) {
            Log.e("ServiceTools", "帧头错误 Error 02");
            return false;
        }
        // A frame with length byte len occupies len + 4 bytes: header, len, one byte that is not
        // copied, len - 1 payload bytes, 0xAA at offset len + 2 and the checksum at len + 3. For
        // example, len 3 gives 7 bytes with the payload at offsets 3 and 4.
        int len = buffer[pos + 1] & 255;
        if (len + 4 > size - pos) {
            Log.e("ServiceTools", "数据缺失 Error 03");
            return false;
        } else if ((buffer[(len + 2) + pos] & 255) != 170) {
            Log.e("ServiceTools", "帧尾错误 Error 05");
            return false;
        } else {
            int checkval = 0;
            // The XOR covers the header through 0xAA. Both sides are sign-extended bytes, so the
            // int comparison matches the byte values.
            for (int i = 0; i < len + 3; i++) {
                checkval ^= buffer[i + pos];
            }
            if (checkval != buffer[(len + 3) + pos]) {
                Log.e("ServiceTools", "校验错误  Error 06");
                check = false;
            } else {
                payload = new byte[(len - 1)];
                for (int i = 0; i < len - 1; i++) {
                    payload[i] = buffer[(i + 3) + pos];
                }
            }
            return check;
        }
    }

    public static byte[] hexToBytes(String tmp) {
        int pos = 0;
        // An odd-length string loses its last character, and each pair is read high digit first.
        byte[] bout = new byte[(tmp.length() / 2)];
        int index = 0;
        while (pos < bout.length) {
            int index2 = index + 1;
            char c = tmp.charAt(index);
            index = index2 + 1;
            bout[pos] = (byte) ((hexDigitValue(c) << 4) | hexDigitValue(tmp.charAt(index2)));
            pos++;
        }
        return bout;
    }

    // CBC-style MAC over zero-padded 8-byte blocks; returns the first 4 bytes
    public static byte[] computeMac(byte[] key, byte[] data) {
        int i = 0;
        int datalen = data.length;
        // The data is zero-padded to a multiple of 8, so 10 bytes become 16. Empty data throws on
        // the 8-byte copy that follows.
        byte[] bDatanew = new byte[((datalen % 8 == 0 ? 0 : 8 - (datalen % 8)) + datalen)];
        System.arraycopy(data, 0, bDatanew, 0, datalen);
        byte[] bCnr = new byte[8];
        System.arraycopy(bDatanew, 0, bCnr, 0, 8);
        int ii = 1;
        int pos = 0;
        while (ii <= bDatanew.length / 8) {
            byte[] bXr = new byte[8];
            System.arraycopy(bDatanew, pos, bXr, 0, 8);
            // The first block is encrypted unchanged, since XOR with zeros has no effect; each
            // later block is XORed with the previous result before it is encrypted.
            if (ii == 1) {
                bCnr = DesUtils.encrypt3Des(key, xorBytes(bCnr, hexStringToBytes("0000000000000000")));
            } else {
                bCnr = DesUtils.encrypt3Des(key, xorBytes(bCnr, bXr));
            }
            pos += 8;
            ii++;
        }
        byte[] bCnrNew = new byte[4];
        while (i < 4) {
            bCnrNew[i] = bCnr[i];
            i++;
        }
        return bCnrNew;
    }

    public static String hexToAscii(String hexString) {
        String output = "";
        for (int i = 0; i < hexString.length(); i += 2) {
            output = new StringBuilder(String.valueOf(output)).append((char) Integer.parseInt(
                    hexString.substring(i, i + 2), 16)).toString();
        }
        return output;
    }

    public static String toHexString(byte[] resp) {
        StringBuffer hexString = new StringBuffer(resp.length * 2);
        for (int i = 0; i < resp.length; i++) {
            int halfbyte = resp[i];
            while (halfbyte < 0) {
                halfbyte += 256;
            }
            if (halfbyte < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toString(halfbyte, 16));
        }
        return hexString.toString();
    }

    private static boolean parseStatusFrame(byte[] buffer, int size) {
        boolean valid = false;
        status = 0;
        payload = null;
        int pos = 0;
        while (pos < size && (buffer[pos] & 255) != 187) {
            pos++;
        }
        if (pos == size || (buffer[pos + 0] & 255) != 187) {
            return false;
        }
        // A status frame needs at least 5 bytes from the header, with 0xAA at offset 3. Its
        // checksum is taken from the buffer's last byte and covers every byte from the header up
        // to that last byte.
        if (2 > size - pos - 3) {
            Log.e("ServiceTools", "状态码数据缺失 Error 03");
            return false;
        } else if ((buffer[3 + pos] & 255) != 170) {
            Log.e("ServiceTools", "状态码帧尾错误 Error 05");
            return false;
        } else {
            int checkval = 0;
            for (int i = 0; i < size - pos - 1; i++) {
                checkval ^= buffer[i + pos];
            }
            if (checkval != buffer[size - 1]) {
                Log.e("ServiceTools", "状态码校验错误  Error 06");
                valid = false;
            } else {
                payload = new byte[1];
                payload[0] = buffer[pos + 2];
                status = buffer[pos + 1];
                if (buffer[pos + 2] == 5) {
                    status = 3;
                }
                valid = true;
            }
            return valid;
        }
    }

    public static byte[] xorBytes(byte[] b1, byte[] b2) {
        int n = b1.length;
        if (n != b2.length) {
            return null;
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            result[i] = xorByte(b1[i], b2[i]);
        }
        return result;
    }

    public static boolean checkFrame(byte[] recData) {
        boolean valid = true;
        int length = recData.length;
        // Buffers longer than 5 bytes are parsed as data frames, and shorter ones as status
        // frames.
        if (length > 5) {
            if (!parseFrame(recData, length)) {
                Log.e("ServiceTools", "data check false");
                valid = false;
            }
        } else if (!parseStatusFrame(recData, length)) {
            Log.e("ServiceTools", "状态码 data check  false");
            valid = false;
        }
        return valid;
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Empty input returns null, and a non-hex digit makes parseInt throw
        // NumberFormatException.
        if (hexString.length() < 1) {
            return null;
        }
        byte[] bytedata = new byte[(hexString.length() / 2)];
        for (int i = 0; i < hexString.length() / 2; i++) {
            bytedata[i] = (byte) ((Integer.parseInt(hexString.substring((i * 2) + 0, (i * 2) + 1), 16) * 16) + Integer.parseInt(hexString.substring((i * 2) + 1, (i * 2) + 2), 16));
        }
        return bytedata;
    }

    public static boolean isHexString(String str) {
        // Both patterns need at least one character, so an empty string fails.
        return str.matches("[0-9a-fA-F]{1,}");
    }

    public static boolean isDigitsOnly(String str) {
        return str.matches("[0-9]{1,}");
    }
}
