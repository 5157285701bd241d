package com.midario.zztong.hp.model;

import java.io.Serializable;

/**
 * One bill: a row of zztQueryBills.do or the answer of a transfer. Amounts are in cents.
 */
public class TransactionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Transaction time, yyyyMMddHHmmss. */
	String transType;
	/** Transaction serial number. */
	String batchNo;
	/** Status text. */
	String terminalId;
	/** Card paid into. */
	String traceNo;
	/** Card paid from. */
	String refNo;
	double amount;
	double fee;
	/** Amount plus fee. */
	double balance;
	/** 1 when the transaction succeeded. */
	int resultCode;
	String description;

	public TransactionInfo(String transType, String batchNo, String terminalId, String traceNo,
			String refNo, double amount, double fee, double balance, int resultCode, String description) {
		this.transType = transType;
		this.batchNo = batchNo;
		this.terminalId = terminalId;
		this.traceNo = traceNo;
		this.refNo = refNo;
		this.amount = amount;
		this.fee = fee;
		this.balance = balance;
		this.resultCode = resultCode;
		this.description = description;
	}

	public String getTransType() {
		return transType;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public String getRefNo() {
		return refNo;
	}

	public double getAmount() {
		return amount;
	}

	public double getFee() {
		return fee;
	}

	public double getBalance() {
		return balance;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getDescription() {
		return description;
	}
}
