package com.midario.crypto.rsa;

import com.midario.crypto.CipherParameters;
import com.midario.crypto.params.ParametersWithRandom;
import com.midario.crypto.params.RsaKeyParameters;
import com.midario.crypto.params.RsaPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * RSA core transform: turns bytes into an integer below the modulus, raises it to the key
 * exponent, and turns the result back into bytes.
 */
class RsaCoreEngine {
	private boolean forEncryption;
	private RsaKeyParameters key;

	/**
	 * When encrypting, input is one byte shorter than the modulus so every input value stays below
	 * it; e.g. a 1024-bit modulus takes 127 bytes in and gives 128 out.
	 */
	public int getInputBlockSize() {
		int bitSize = key.getModulus().bitLength();

		// round the bit size up to whole bytes
		return forEncryption ? (bitSize + 7) / 8 - 1 : (bitSize + 7) / 8;
	}

	public BigInteger convertInput(byte[] buf, int off, int len) {
		// Encrypting accepts up to one byte more than the input block size, and decrypting accepts
		// up to the block size.
		if (len > (getInputBlockSize() + 1)) {
			return null;
		}
		if ((len == (getInputBlockSize() + 1)) && !forEncryption) {
			return null;
		}

		byte[] block = null;
		if ((off != 0) || (len != buf.length)) {
			block = new byte[len];

			System.arraycopy(buf, off, block, 0, len);
		} else {
			block = buf;
		}
		// Signum 1 reads the bytes as unsigned, so a leading byte with its top bit set does not
		// give a negative value.
		BigInteger res = new BigInteger(1, block);
		// A value not below the modulus would wrap around, so it is rejected with null.
		if (res.compareTo(key.getModulus()) >= 0) {
			return null;
		}
		return res;
	}

	public void init(boolean forEncryption, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom p = (ParametersWithRandom) param;

			key = (RsaKeyParameters) p.getParameters();
		} else {
			key = (RsaKeyParameters) param;
		}

		this.forEncryption = forEncryption;
	}

	public byte[] convertOutput(BigInteger result) {

		// toByteArray adds a leading zero byte when the top bit is set and drops leading zero
		// bytes, so the length can be one more or less than the block size.
		byte[] outBytes = result.toByteArray();

		if (forEncryption) {
			if ((outBytes[0] == 0) && (outBytes.length > getOutputBlockSize())) // strip the sign byte
			{
				byte[] tmp = new byte[outBytes.length - 1];

				System.arraycopy(outBytes, 1, tmp, 0, tmp.length);

				return tmp;
			} else if (outBytes.length < getOutputBlockSize()) // pad with leading zeroes
			{
				byte[] tmp = new byte[getOutputBlockSize()];

				System.arraycopy(outBytes, 0, tmp, tmp.length - outBytes.length, outBytes.length);

				return tmp;
			}
		} else {
			if (outBytes[0] == 0) // strip the sign byte
			{
				byte[] tmp = new byte[outBytes.length - 1];

				System.arraycopy(outBytes, 1, tmp, 0, tmp.length);

				return tmp;
			}
		}

		return outBytes;
	}

	public int getOutputBlockSize() {
		int bitSize = key.getModulus().bitLength();

		// round the bit size up to whole bytes
		return forEncryption ? (bitSize + 7) / 8 : (bitSize + 7) / 8 - 1;
	}

	public BigInteger processBlock(BigInteger input) {

		// With CRT parameters the power is taken mod p and mod q separately and then recombined,
		// instead of one modPow over the full modulus.
		if (key instanceof RsaPrivateCrtKeyParameters) {
			RsaPrivateCrtKeyParameters k = (RsaPrivateCrtKeyParameters) key;

			BigInteger p = k.getP();
			BigInteger q = k.getQ();
			BigInteger dP = k.getDP();
			BigInteger dQ = k.getDQ();
			BigInteger qInv = k.getQInv();

			BigInteger mP, mQ, h, m;

			// mP = ((input mod p) ^ dP)) mod p
			mP = (input.remainder(p)).modPow(dP, p);

			// mQ = ((input mod q) ^ dQ)) mod q
			mQ = (input.remainder(q)).modPow(dQ, q);

			// h = qInv * (mP - mQ) mod p
			h = mP.subtract(mQ);
			h = h.multiply(qInv);
			h = h.mod(p); // mod (in Java) returns the positive residual

			// m = h * q + mQ
			m = h.multiply(q);
			m = m.add(mQ);
			return m;
		} else {
			return input.modPow(key.getExponent(), key.getModulus());
		}
	}
}
