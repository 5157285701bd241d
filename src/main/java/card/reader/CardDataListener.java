package card.reader;

import java.util.HashMap;

/**
 * Receives the card data the reader returns: account, pin, amount, track2, track3 and
 * dynamicKeyData, each as hex.
 */
public interface CardDataListener {
	void onCardData(HashMap<String, String> tlv);
}
