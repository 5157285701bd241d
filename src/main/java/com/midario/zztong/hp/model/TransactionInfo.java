package com.midario.zztong.hp.model;

import java.io.Serializable;

/**
 * One bill: a row of zztQueryBills.do or the answer of a transfer. Amounts are in cents.
 */
public class TransactionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Transaction time, yyyyMMddHHmmss. */
	String transTime;
	/** Transaction serial number. */
	String transSn;
	/** Status text. */
	String transStatus;
	/** Card paid into. */
	String cardNoIn;
	/** Card paid from. */
	String cardNoOut;
	double amount;
	double fee;
	/** Amount plus fee. */
	double total;
	/** 1 when the transaction succeeded. */
	int resultCode;
	String description;

	public TransactionInfo(String transTime, String transSn, String transStatus, String cardNoIn,
			String cardNoOut, double amount, double fee, double total, int resultCode, String description) {
		this.transTime = transTime;
		this.transSn = transSn;
		this.transStatus = transStatus;
		this.cardNoIn = cardNoIn;
		this.cardNoOut = cardNoOut;
		this.amount = amount;
		this.fee = fee;
		this.total = total;
		this.resultCode = resultCode;
		this.description = description;
	}

	public String getTransTime() {
		return transTime;
	}

	public String getTransSn() {
		return transSn;
	}

	public String getTransStatus() {
		return transStatus;
	}

	public String getCardNoIn() {
		return cardNoIn;
	}

	public String getCardNoOut() {
		return cardNoOut;
	}

	public double getAmount() {
		return amount;
	}

	public double getFee() {
		return fee;
	}

	public double getTotal() {
		return total;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getDescription() {
		return description;
	}
}
