/*
 * Wraps another asymmetric block cipher. When encrypting, processBlock pads the input and then
 * passes the block to the engine. When decrypting, it passes the input to the engine first, then
 * checks and strips the padding. init must run before any other call, because it sets the
 * direction, the key kind and the random source that the block sizes and padding depend on.
 */
package com.midario.crypto.encodings;

import com.midario.crypto.AsymmetricBlockCipher;
import com.midario.crypto.CipherParameters;
import com.midario.crypto.params.ParametersWithRandom;
import com.midario.crypto.params.RsaKeyParameters;

import java.security.SecureRandom;

/**
 * PKCS#1 v1.5 padding around an RSA cipher: a block is the type byte, at least eight padding
 * bytes, a zero byte and the data. Public-key encryption pads with random non-zero bytes (type 2),
 * private-key encryption with 0xFF (type 1).
 */
public class RsaBlockCipher implements AsymmetricBlockCipher {
	/**
	 * Type byte, eight minimum padding bytes and the zero separator; with a 128-byte engine input
	 * block, at most 118 data bytes fit.
	 */
	private static final int HEADER_LENGTH = 10;

	private AsymmetricBlockCipher engine;
	private SecureRandom random;
	private boolean forEncryption;
	private boolean forPrivateKey;

	public RsaBlockCipher(AsymmetricBlockCipher engine) {
		this.engine = engine;
	}

	public void init(boolean forEncryption, CipherParameters param) {
		RsaKeyParameters key;
		if (param instanceof ParametersWithRandom) {
			random = ((ParametersWithRandom) param).getRandom();
			key = (RsaKeyParameters) ((ParametersWithRandom) param).getParameters();
		} else {
			random = new SecureRandom();
			key = (RsaKeyParameters) param;
		}
		engine.init(forEncryption, param);
		this.forEncryption = forEncryption;
		this.forPrivateKey = key.isPrivate();
	}

	public int getInputBlockSize() {
		int size = engine.getInputBlockSize();
		return forEncryption ? size - HEADER_LENGTH : size;
	}

	public int getOutputBlockSize() {
		int size = engine.getOutputBlockSize();
		return forEncryption ? size : size - HEADER_LENGTH;
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		return forEncryption ? encodeBlock(in, inOff, inLen) : decodeBlock(in, inOff, inLen);
	}

	private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
		if (inLen > getInputBlockSize()) {
			throw new IllegalArgumentException("input data too large");
		}
		byte[] block = new byte[engine.getInputBlockSize()];
		// Index of the zero separator, with the data right after it; e.g. a 128-byte block and 20
		// data bytes give sep 107 and padding at indexes 1 to 106.
		int sep = block.length - inLen - 1;

		if (forPrivateKey) {
			block[0] = 0x01;
			for (int i = 1; i < sep; i++) {
				block[i] = (byte) 0xFF;
			}
		} else {
			block[0] = 0x02;
			for (int i = 1; i < sep; i++) {
				// Random bytes are redrawn until non-zero, since a zero here would be read as the
				// separator when decoding.
				while (block[i] == 0) {
					block[i] = (byte) random.nextInt();
				}
			}
		}
		block[sep] = 0x00;
		System.arraycopy(in, inOff, block, sep + 1, inLen);

		return engine.processBlock(block, 0, block.length);
	}

	private byte[] decodeBlock(byte[] in, int inOff, int inLen) {
		byte[] block = engine.processBlock(in, inOff, inLen);
		// the leading zero byte is gone after the number is turned back into bytes
		if (block.length != engine.getOutputBlockSize()) {
			throw new IllegalArgumentException("block truncated");
		}
		byte type = block[0];
		// A private key decrypts what a public key padded with type 2, and a public key decrypts
		// what a private key padded with type 1.
		if (type != (forPrivateKey ? 0x02 : 0x01)) {
			throw new IllegalArgumentException("unknown block type");
		}

		int sep = 1;
		while (sep < block.length && block[sep] != 0) {
			if (type == 0x01 && block[sep] != (byte) 0xFF) {
				throw new IllegalArgumentException("block padding incorrect");
			}
			sep++;
		}
		// Fails when no separator was found, or when fewer than eight padding bytes precede it.
		if (sep == block.length || sep < HEADER_LENGTH - 1) {
			throw new IllegalArgumentException("no data in block");
		}

		byte[] result = new byte[block.length - sep - 1];
		System.arraycopy(block, sep + 1, result, 0, result.length);
		return result;
	}
}
