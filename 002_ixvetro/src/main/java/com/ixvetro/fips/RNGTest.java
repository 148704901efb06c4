/*
 * Keeps a random source and two fixed-size buffers for checking generated bytes; loading the class
 * runs FIPS_140_2.powerUpSelfTest first.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.FixedByteArrayOutputStream;

/**
 * Not implemented.
 */
public final class RNGTest {
	private static final int SIZE = 4;

	private boolean initialized = false;
	private RandomBitsSource randomSource;
	private FixedByteArrayOutputStream testBuffer;
	private FixedByteArrayOutputStream outputBuffer;


	/* run the power-up self-test when the class is loaded. */
	static {
		FIPS_140_2.powerUpSelfTest();
	}


	public RNGTest (RandomBitsSource source) {
	}

	public synchronized void initialize () {
	}

	public synchronized void testRandomByte (byte b) {
		// Wraps the byte in a one-element array, offset 0, length 1.
		testRandomBytes(new byte[] { b },0,1);
	}

	public synchronized void testRandomBytes (byte [] bytes, int off, int len) { }
}
