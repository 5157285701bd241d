package com.midario.zztong.hp.model;

import java.util.HashMap;

/**
 * One payee account of the zztGetAccounts.do list, kept under the server's field names:
 * "cardID" (the account's id on the server), "cardNo" (its card number), "remark" (the plain card
 * number a quick transfer pays into) and "name" (the holder's name).
 */
public class PaymentInfo extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** The account's id, sent back as "cardID" to transfer to or delete it. */
	public String getCardId() {
		return (String) get("cardID");
	}

	public String getCardNo() {
		return (String) get("cardNo");
	}

	public String getPayeeName() {
		return (String) get("name");
	}

	public String getRemark() {
		return (String) get("remark");
	}
}
