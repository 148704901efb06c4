/*
 * Loading this class first runs the module power-up self test, and every public method is
 * synchronized on the instance. The single-byte check wraps its byte in a one-element array and
 * forwards it to the array check with offset 0 and length 1.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.FixedByteArrayOutputStream;

public final class RNGTest
{
	private static final int NUM_RANDOM_BYTES = 4;

	private FixedByteArrayOutputStream lastRandom;
	private FixedByteArrayOutputStream nextRandom;
	private RandomBitsSource rng;
	private boolean initializing;

	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	public RNGTest(RandomBitsSource rng)
	{
	}

	public synchronized void initialize()
	{
	}

	public synchronized void testRandomByte( byte random )
	{
		testRandomBytes(new byte[]{ random }, 0, 1);
	}

	public synchronized void testRandomBytes( byte[] random, int offset, int length )
	{
	}
}
