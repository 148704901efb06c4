package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown when a key agreement cannot be carried out with the keys and parameters given.
 */
public class KeyAgreementException extends Exception {

	static {
		FIPS_140_2.powerUpSelfTest();
	}

	public KeyAgreementException(String s) {
		super(s);
	}
}
