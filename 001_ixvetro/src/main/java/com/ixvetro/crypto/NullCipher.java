package com.ixvetro.crypto;

/**
 * Implements null encryption: data is copied unchanged.
 */

public final class NullCipher extends Cipher {

	public void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {

		// Clears earlier state before the new key is stored.
		super.erase();
		// A null key is allowed. Encryption and decryption share the one stored key.
		if (key != null)
			this.key = (Key) key.clone();
		else
			this.key = null;

		encryptionKey = this.key;
		decryptionKey = this.key;

		releaseOp();
		rbs = null;
	}

	/**
	 * Returns the name of the algorithm.
	 */
	public String algName() { return "NullCipher"; }

	/**
	 * Not supported; always throws.
	 */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		throw new AlgorithmIdentifierException("Method 'setAlgID' not valid for NullCipher");
	}

	/**
	 * Returns the algorithm identifier.
	 */
	public AlgorithmIdentifier getAlgID() {
		// Always null.
		return null;
	}

	/**
	 * Encrypts bytes.
	 */
	public byte[] encrypt(byte[] b, int offset, int len, boolean pad) throws CipherException {
		// The direction check runs first, so if it throws, nothing is copied.
		assertEncryption();
		// The pad flag is ignored; the output is always exactly len bytes.
		byte[] out = new byte[len];
		System.arraycopy(b, offset, out, 0, len);
		return out;
	};

	/**
	 * Encrypts bytes, placing the data into an output array.
	 */
	public void encrypt(byte[] b, int offset, int len, byte[] output, int outOff) throws CipherException{
		assertEncryption();
		System.arraycopy(b, offset, output, outOff, len);
	};

	/**
	 * Encrypts a block. Applications should not call this.
	 */
	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		assertEncryption();
		// With a block size of 1, one block is one byte.
		out[outOff] = in[inOff];
	};

	/**
	 * Decrypts bytes.
	 */
	public byte[] decrypt(byte[] b, int offset, int len, boolean pad) throws CipherException {
		assertDecryption();
		byte[] out = new byte[len];
		System.arraycopy(b, offset, out, 0, len);
		return out;
	};

	/**
	 * Decrypts bytes, placing the data into an output array.
	 */
	public void decrypt(byte[] b, int offset, int len, byte[] output, int outOff) throws CipherException {
		assertDecryption();
		System.arraycopy(b, offset, output, outOff, len);
	};

	/**
	 * Decrypts a block. Applications should not call this.
	 */
	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		assertDecryption();
		out[outOff] = in[inOff];
	};

	/**
	 * Erase any state information.
	 */
	public void erase() {
		super.erase();
	}

	/**
	 * Returns the block size for the cipher
	 */
	public int blockSize() { return 1; }

	/**
	 * Same value as blockSize.
	 */
	public int getBlockSize() { return 1; }

}
