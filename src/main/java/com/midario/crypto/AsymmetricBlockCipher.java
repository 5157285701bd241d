package com.midario.crypto;

/**
 * A cipher that transforms one block at a time with a public or private key.
 */
public interface AsymmetricBlockCipher {

	public void init(boolean forEncryption, CipherParameters param);

	public int getInputBlockSize();

	public int getOutputBlockSize();

	public byte[] processBlock(byte[] in, int inOff, int inLen);
}
