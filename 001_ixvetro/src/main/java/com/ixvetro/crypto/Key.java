package com.ixvetro.crypto;

/**
 * The interface of all keys: symmetric keys and the public and private keys of
 * the public-key algorithms.
 */
public interface Key extends Cloneable {

	/**
	 * Returns the name of the algorithm that this key is used with.
	 */
	public String getAlgorithm();

	/**
	 * Returns the encoding of the key in its format.
	 */
	public byte[] getEncoded();

	/**
	 * Returns the name of the format that getEncoded uses.
	 */
	public String getFormat();

	/**
	 * Returns the size of the key in bits.
	 */
	public int getBitLength();

	/**
	 * Overwrites the secret parts of the key.
	 */
	public void erase();

	public Object clone();
}
