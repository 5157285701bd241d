package com.midario.framework.cup;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Reads the gateway's XML replies into a table of lower-case dotted element paths and their
 * texts, e.g. "cupmobile.transaction.responsecode" -> "00".
 */
public class CupResponseParser {

	private static final String MAC_PATH = "cupmobile.mac";

	private static CupResponseParser instance;

	public static synchronized CupResponseParser getInstance() {
		if (instance == null) {
			instance = new CupResponseParser();
		}
		return instance;
	}

	/** Returns null when data is null or not well-formed XML. */
	public Hashtable<String, String> parse(byte[] data) {
		if (data == null)
			return null;
		Hashtable<String, String> table = new Hashtable<String, String>();
		List<String> path = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					path.add(parser.getName().toLowerCase(Locale.US));
				} else if (event == XmlPullParser.END_TAG) {
					path.remove(path.size() - 1);
				} else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
					String key = join(path);
					table.put(key, table.containsKey(key) ? table.get(key) + parser.getText() : parser.getText());
				}
			}
		} catch (Exception e) {
			return null;
		}
		return table;
	}

	/**
	 * The text the reply's mac is computed over: every value but the mac, in the order of their
	 * paths, joined by single spaces. Null when the reply carries no mac.
	 */
	public String getMacData(Hashtable<String, String> table) {
		if (table == null || !table.containsKey(MAC_PATH))
			return null;
		List<String> keys = new ArrayList<String>(table.keySet());
		keys.remove(MAC_PATH);
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(table.get(key));
		}
		return sb.toString();
	}

	private static String join(List<String> path) {
		StringBuilder sb = new StringBuilder();
		for (String name : path) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(name);
		}
		return sb.toString();
	}
}
