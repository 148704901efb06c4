package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown when a cipher cannot encrypt or decrypt, or is set up with parameters it does not accept.
 */
public class CipherException extends CoderException {

	static {
		FIPS_140_2.powerUpSelfTest();
	}

	public CipherException(String s) {
		super(s);
	}
}
