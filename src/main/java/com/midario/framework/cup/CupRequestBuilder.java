package com.midario.framework.cup;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Builds the XML messages for the card-scheme gateway:
 * &lt;cupMobile&gt;&lt;transaction&gt;fields&lt;/transaction&gt;&lt;mac&gt;..&lt;/mac&gt;&lt;/cupMobile&gt;.
 */
public class CupRequestBuilder {

	/**
	 * A card wallet request (service code VI01 to list the cards, VI02 plus a card number to
	 * delete one). The mac is the reader's over the CSN with the factor msgTime starts.
	 */
	public static String build(String msgTime, String csn, String serviceCode, String mac) {
		return toXml(new String[] { "msgTime", msgTime, "csn", csn, "serviceCode", serviceCode }, mac);
	}

	/**
	 * A balance enquiry. The mac is the reader's over "msgTime account track2 csn".
	 */
	public static String build(String msgTime, String account, String pin, String track2, String csn,
			String dynamicKeyData, String mac) {
		return toXml(new String[] { "msgTime", msgTime, "account", account, "pin", pin, "track2", track2,
				"csn", csn, "dynamicKeyData", dynamicKeyData }, mac);
	}

	/** fields holds element names and their texts in turn. */
	private static String toXml(String[] fields, String mac) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "cupMobile");
			serializer.startTag(null, "transaction");
			for (int i = 0; i < fields.length; i += 2) {
				addElement(serializer, fields[i], fields[i + 1]);
			}
			serializer.endTag(null, "transaction");
			addElement(serializer, "mac", mac);
			serializer.endTag(null, "cupMobile");
			serializer.endDocument();
		} catch (IOException e) {
			return null;
		}
		return writer.toString();
	}

	private static void addElement(XmlSerializer serializer, String name, String text) throws IOException {
		serializer.startTag(null, name);
		serializer.text(text == null ? "" : text);
		serializer.endTag(null, name);
	}
}
