package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown when a key does not suit the algorithm or operation it is given to.
 */
public class InvalidKeyException extends Exception {

	static {
		FIPS_140_2.powerUpSelfTest();
	}

	public InvalidKeyException() {
		super();
	}

	public InvalidKeyException(String s) {
		super(s);
	}
}
