/*
 * Holds an RSA key; the private flag is what RsaBlockCipher reads to choose padding type 1 or 2
 * when encrypting, and which type to expect when decrypting.
 */
package com.midario.crypto.params;

import com.midario.crypto.CipherParameters;

import java.math.BigInteger;

/**
 * RSA key: the modulus and the public or private exponent.
 */
public class RsaKeyParameters implements CipherParameters {
	private boolean privateKey;
	private BigInteger modulus;
	private BigInteger exponent;

	public RsaKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		this.privateKey = isPrivate;
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public boolean isPrivate() {
		return privateKey;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getExponent() {
		return exponent;
	}
}
