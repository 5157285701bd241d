/*
 * Pairs a key with a SecureRandom; RsaBlockCipher.init unwraps it, taking the random source for
 * type-2 padding and the inner parameters as the RSA key.
 */
package com.midario.crypto.params;

import com.midario.crypto.CipherParameters;

import java.security.SecureRandom;

/**
 * Cipher parameters together with the random source used for padding.
 */
public class ParametersWithRandom implements CipherParameters {
	private CipherParameters parameters;
	private SecureRandom random;

	public ParametersWithRandom(CipherParameters parameters, SecureRandom random) {
		this.parameters = parameters;
		this.random = random;
	}

	public CipherParameters getParameters() {
		return parameters;
	}

	public SecureRandom getRandom() {
		return random;
	}
}
