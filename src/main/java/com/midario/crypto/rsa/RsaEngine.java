/*
 * Turns each block into a BigInteger through RsaCoreEngine, runs the core operation on it and
 * converts the result back to bytes. The block sizes come straight from the core, so init must
 * precede them.
 */
package com.midario.crypto.rsa;

import com.midario.crypto.AsymmetricBlockCipher;
import com.midario.crypto.CipherParameters;

import java.math.BigInteger;

/**
 * Plain RSA block cipher over RsaCoreEngine, without padding.
 */
public class RsaEngine implements AsymmetricBlockCipher {
	private RsaCoreEngine core = new RsaCoreEngine();

	public void init(boolean forEncryption, CipherParameters param) {
		core.init(forEncryption, param);
	}

	public int getInputBlockSize() {
		return core.getInputBlockSize();
	}

	public int getOutputBlockSize() {
		return core.getOutputBlockSize();
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		BigInteger input = core.convertInput(in, inOff, inLen);
		// convertInput signals an input it cannot take by returning null, which is turned here
		// into an IllegalArgumentException.
		if (input == null) {
			throw new IllegalArgumentException("input too large for RSA cipher");
		}
		return core.convertOutput(core.processBlock(input));
	}
}
