// Stand-in for the card-scheme gateway, which can't be had: answers the XML messages the app
// posts to GatewayUrl.url (a balance enquiry in signed mode, the card wallet's VI01 list and VI02
// delete), checking each request's MAC and signing each answer with the readers' key.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import stubs.Keys;

/**
 * Requests are &lt;cupMobile&gt;&lt;transaction&gt;fields&lt;/transaction&gt;&lt;mac/&gt;&lt;/cupMobile&gt;;
 * answers take the same form with msgTime, responseCode and accountBalance (cents) or
 * serviceInfo (the wallet's cards, 20 characters each). The answer's mac is Keys.mac over its
 * non-blank values joined by single spaces in the order of their lower-cased element names, as
 * the app's CupResponseParser.getMacData lays them out.
 */
public class Gateway {
	public static final int WALLET_SIZE = 10;
	public static final int DELETES_PER_DAY = 5;

	/** The wallet's card numbers. */
	public final List<String> wallet = new ArrayList<String>();
	private final PaymentServer server;
	private String deleteDay;
	private int deletes;

	Gateway(PaymentServer server) {
		this.server = server;
	}

	void addToWallet(String card) {
		if (!wallet.contains(card) && wallet.size() < WALLET_SIZE)
			wallet.add(card);
	}

	String answer(byte[] body) {
		Map<String, String> reply = new LinkedHashMap<String, String>();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			reply.put("responseCode", "30");
			return sign(reply);
		}
		String msgTime = text(doc, "msgTime");
		String csn = text(doc, "csn");
		String serviceCode = text(doc, "serviceCode");
		reply.put("msgTime", msgTime);
		// The reader's MAC: over "msgTime csn" for the wallet, "msgTime account track2 csn" for a
		// balance enquiry.
		String macData = serviceCode != null ? msgTime + " " + csn
				: msgTime + " " + text(doc, "account") + " " + text(doc, "track2") + " " + csn;
		if (!Keys.mac(macData).equalsIgnoreCase(text(doc, "mac"))) {
			reply.put("responseCode", "A0");
		} else if (serviceCode == null) {
			String card = Keys.decrypt(text(doc, "account"));
			if (card == null || !PaymentServer.isValidCardNo(card)) {
				reply.put("responseCode", "14");
			} else {
				reply.put("responseCode", "00");
				reply.put("accountBalance", String.valueOf(server.balance(card)));
			}
		} else if (serviceCode.equals("VI01")) {
			StringBuilder info = new StringBuilder();
			for (String card : wallet)
				info.append(String.format("%-20s", card));
			reply.put("responseCode", "00");
			reply.put("serviceInfo", info.toString());
		} else if (serviceCode.startsWith("VI02")) {
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			if (!today.equals(deleteDay)) {
				deleteDay = today;
				deletes = 0;
			}
			if (deletes >= DELETES_PER_DAY) {
				reply.put("responseCode", "XU");
			} else if (!wallet.remove(serviceCode.substring(4).trim())) {
				reply.put("responseCode", "25");
			} else {
				deletes++;
				reply.put("responseCode", "00");
			}
		} else {
			reply.put("responseCode", "12");
		}
		return sign(reply);
	}

	private static String sign(Map<String, String> fields) {
		Map<String, String> sorted = new TreeMap<String, String>();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cupMobile><transaction>");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String value = e.getValue() == null ? "" : e.getValue();
			if (value.trim().length() > 0)
				sorted.put(e.getKey().toLowerCase(Locale.US), value);
			xml.append('<').append(e.getKey()).append('>').append(value).append("</").append(e.getKey()).append('>');
		}
		String mac = Keys.mac(String.join(" ", sorted.values()));
		return xml.append("</transaction><mac>").append(mac).append("</mac></cupMobile>").toString();
	}

	private static String text(Document doc, String tag) {
		Node node = doc.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent();
	}
}
