/*
 * Holds the CRT values p, q, dP, dQ and qInv of an RSA private key, which
 * RsaCoreEngine.processBlock reads for the private-key operation; the protected constructor passes
 * false and two nulls upward.
 */
package com.midario.crypto.params;

import java.math.BigInteger;

public class RsaPrivateCrtKeyParameters extends RsaKeyParameters {
	private BigInteger p;
	private BigInteger q;
	private BigInteger dp;
	private BigInteger dq;
	private BigInteger qInv;

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getDP() {
		return dp;
	}

	public BigInteger getDQ() {
		return dq;
	}

	public BigInteger getQInv() {
		return qInv;
	}

	protected RsaPrivateCrtKeyParameters() {
		super(false, null, null);
	}
}
