package com.midario.framework.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.midario.zztong.hp.model.PaymentInfo;
import com.midario.zztong.hp.model.TransactionInfo;

import lua.runtime.core.vm.ParsedResponse;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Hex text, money and card number text, input checks and server row conversion.
 */
public class CommonUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** Weights of the first 17 digits of a resident ID number (ISO 7064 MOD 11-2). */
	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CHECK_DIGITS = "10X98765432";

	/** The CSNs of the new-type readers (the ones that do the quick transfer) start with this. */
	private static final String NEW_SWIPER_CSN_PREFIX = "N";

	/** A wallet card number takes a field of this many characters in serviceInfo. */
	private static final int SERVICE_INFO_FIELD = 20;

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/** Money text with two decimals, e.g. 123.45. */
	public static String formatAmount(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	/** An amount in cents as digits zero-padded to length, e.g. 1050.0 and 12 give 000000001050. */
	public static String padAmount(Double amount, int length) {
		return String.format(Locale.US, "%0" + length + "d", Math.round(amount.doubleValue()));
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Luhn check over a number made of digits only. */
	public static boolean isValidCardNo(String cardNo) {
		if (isEmpty(cardNo))
			return false;
		int sum = 0;
		boolean doubled = false;
		for (int i = cardNo.length() - 1; i >= 0; i--) {
			char c = cardNo.charAt(i);
			if (c < '0' || c > '9')
				return false;
			int d = c - '0';
			if (doubled) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/**
	 * Checks an 18-digit resident ID number: birth date and check digit. Returns null when it is
	 * valid, otherwise what is wrong.
	 */
	public static String checkIdNo(String idNo) throws ParseException {
		if (idNo == null || !idNo.matches("\\d{17}[0-9Xx]"))
			return "身份证号码应为18位";
		String birth = idNo.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date date = format.parse(birth);
		// A lenient parse moves 0231 to March, so the date must format back to the same text.
		if (!birth.equals(format.format(date)) || birth.compareTo("19000101") < 0 || date.after(new Date()))
			return "身份证出生日期无效";
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idNo.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		if (Character.toUpperCase(idNo.charAt(17)) != ID_CHECK_DIGITS.charAt(sum % 11))
			return "身份证校验码错误";
		return null;
	}

	public static boolean isNewSwiperCsn(String csn) {
		return csn != null && csn.startsWith(NEW_SWIPER_CSN_PREFIX);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isValidPhoneNumber(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** Groups of four separated by spaces, e.g. 6222 0000 1111 2222. */
	public static String formatCardNo(String cardNo) {
		if (cardNo == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardNo.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(cardNo.charAt(i));
		}
		return sb.toString();
	}

	/** Keeps the first 6 and the last 4 digits, e.g. 622200******2222. */
	public static String maskCardNo(String cardNo) {
		if (cardNo == null || cardNo.length() <= 10)
			return cardNo;
		StringBuilder sb = new StringBuilder(cardNo.substring(0, 6));
		for (int i = 10; i < cardNo.length(); i++) {
			sb.append('*');
		}
		return sb.append(cardNo.substring(cardNo.length() - 4)).toString();
	}

	/** Whether the card number starts with one of the prefixes in the string-array arrayRes. */
	public static boolean matchesBin(Resources resources, int arrayRes, String cardNo) {
		if (cardNo == null)
			return false;
		for (String bin : resources.getStringArray(arrayRes)) {
			if (bin.length() > 0 && cardNo.startsWith(bin))
				return true;
		}
		return false;
	}

	/** PNG bytes of the bitmap, or null if it cannot be compressed. */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		return compress(bitmap, Bitmap.CompressFormat.PNG, 100);
	}

	/** JPEG bytes of the bitmap at the given quality, or null if it cannot be compressed. */
	public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
		return compress(bitmap, Bitmap.CompressFormat.JPEG, quality);
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap == null || !bitmap.compress(format, quality, out))
			return null;
		return out.toByteArray();
	}

	/** The CRC32 of data, in decimal. */
	public static String computeChecksum(CRC32 crc, byte[] data) {
		crc.reset();
		crc.update(data);
		return String.valueOf(crc.getValue());
	}

	/**
	 * The card numbers of a wallet's serviceInfo: each takes a 20-character field padded with
	 * spaces, the form VI02 sends one in.
	 */
	public static List<String> parseServiceInfo(String serviceInfo) {
		List<String> cards = new ArrayList<String>();
		if (serviceInfo == null)
			return cards;
		for (int i = 0; i < serviceInfo.length(); i += SERVICE_INFO_FIELD) {
			String card = serviceInfo.substring(i, Math.min(i + SERVICE_INFO_FIELD, serviceInfo.length())).trim();
			if (card.length() > 0)
				cards.add(card);
		}
		return cards;
	}

	/**
	 * A bill row of zztQueryBills.do, or the answer of a transfer, with the fields transTime,
	 * transSN, transStatus, cardNoIn, cardNoOut, amount, fee, total (cents), resultCode (1 is
	 * success) and description.
	 */
	public static TransactionInfo toTransactionInfo(ParsedResponse row) {
		return new TransactionInfo(text(row.get("transTime")), text(row.get("transSN")),
				text(row.get("transStatus")), text(row.get("cardNoIn")), text(row.get("cardNoOut")),
				number(row.get("amount")), number(row.get("fee")), number(row.get("total")),
				(int) number(row.get("resultCode")), text(row.get("description")));
	}

	/**
	 * An account row of zztGetAccounts.do, its fields kept under their names; name is the holder's
	 * name the list came with, stored as "name".
	 */
	public static PaymentInfo toPaymentInfo(ParsedResponse row, String name) {
		PaymentInfo info = new PaymentInfo();
		Object key = null;
		while ((key = row.nextKey(key)) != null) {
			Object value = row.get(key);
			if (key instanceof String && !(value instanceof ParsedResponse))
				info.put((String) key, text(value));
		}
		if (name != null)
			info.put("name", name);
		return info;
	}

	/** Lua values as text; whole numbers lose their ".0". */
	private static String text(Object value) {
		if (value instanceof Double && ((Double) value) == Math.floor((Double) value))
			return String.valueOf(((Double) value).longValue());
		return value == null ? null : value.toString();
	}

	private static double number(Object value) {
		if (value instanceof Double)
			return (Double) value;
		try {
			return value == null ? 0 : Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
