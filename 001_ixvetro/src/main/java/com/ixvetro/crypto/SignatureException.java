package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown when errors occurred in a signature operation.
 */
public class SignatureException extends Exception {

		static {
			// The FIPS self-test also runs when this exception class is first loaded.
			FIPS_140_2.powerUpSelfTest();
		}

	public SignatureException() {
		super();
	}

	public SignatureException(String s) {
		super(s);
	}
}
