package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * An abstract source used by many cryptographic classes to generate
 * pseudo-random bytes. This class hides the details of the source
 * of random bits.
 */

public abstract class RandomBitsSource
{
	/**
	 * Constructs a RandomBitsSource.  
	 */

	protected RandomBitsSource ()
	{}


	/**
	 * Seeds the RandomBitsSource with a byte array.
	 *
	 * @param seedBytes byte array to be used in seeding
	 */

	public abstract void seed (byte[] seedBytes);


	/**
	 * Seeds the RandomBitsSource with an EntropySource.
	 *
	 * @param es an EntropySource object from which to draw bytes for seeding
	 */

	public abstract void seed (EntropySource es);


	/**
	 * Seeds the RandomBitsSource with the default EntropySource
	 */
	
	public void seed ()
	{
		seed (EntropySource.getDefault());
	}


	/**  
	 * Gets a single random byte.
	 */

	public abstract byte randomByte();
		
	/**
	 * Fills the given array with random bytes and returns it.
	 */

	public byte[] randomBytes (byte[] b)
	{
		// Each byte is drawn separately through randomByte; the array is filled in place and also
		// returned.
		for ( int i = 0; i < b.length; i++ )
			b[i] = randomByte();
		return b;
	}


	/**
	 * Gets a random BigInteger generated from a specified number
	 * of random bits.
	 *
	 * @param len number of bits desired from the source
	 */

	public BigInteger randomBigInteger (int len)
	{
		if ( len < 0 )
			throw new IllegalArgumentException("Invalid length "+len);
		// Rounds up to whole bytes and masks the spare high bits. Example: len 12 gives 2 bytes
		// with the top byte masked by 0x0F, so the result lies in [0, 2^12). len 0 yields zero.
		byte[] word = new byte[len % 8 == 0 ? len/8 : len/8 + 1];
		randomBytes(word);
		if ( len % 8 != 0 ) 
			word[0] &= ((1 << (len % 8)) - 1); // clear extra bits
		return new BigInteger(1, word);
	}


	private static RandomBitsSource defaultRBS = null;

	private static final Object lock = new Object();

	/**
	 * Gets the default RandomBitsSource. The initial default is
	 * a {@link MD5RandomBitsSource MD5RandomBitsSource}.
	 *
	 * @see MD5RandomBitsSource
	 */


	public static RandomBitsSource getDefault ()
	{
		synchronized(lock) {
			// Created lazily by the first caller. setDefault(null) causes a new seeded MD5 source
			// to be created on the next call.
			if ( defaultRBS == null ) {
				defaultRBS = new MD5RandomBitsSource(true);
			}
		}
		return defaultRBS;
	}

	/**
	 * Sets the default RandomBitsSource. 
	 *
	 * @param rbs A RandomBitsSource that will be used as the default
	 */


	public static void setDefault (RandomBitsSource rbs)
	{
		synchronized(lock) 
		{ 
			defaultRBS = rbs; 
		}
	}

	/**
	 * Clears the RandomBitsSource.
	 */

	public abstract void clear ();
}
