package com.midario.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date to text and back with SimpleDateFormat patterns such as "yyyyMMddHHmmss".
 */
public class DateFormatter {

	public static String format(Date date, String pattern) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Returns null when the text is null or does not fit the pattern.
	 */
	public static Date parse(String text, String pattern) {
		if (text == null)
			return null;
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date convert(String text, String pattern) {
		return parse(text, pattern);
	}

	public static String convert(Date date, String pattern) {
		return format(date, pattern);
	}
}
