package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * A CoderException is thrown when encrypting or decrypting a plaintext or keying down a cipher object.
 *
 */

public class CoderException extends Exception
{
    /**
     * Constructs a CoderException.
     */
    public CoderException() {
    }
    /**
     * Constructs a CoderException with the specified detail message.
     */
    public CoderException(String s) {
        super(s);
    }

    static {
        // Loading this exception class also triggers the power-up self test.
        FIPS_140_2.powerUpSelfTest();
    }

}
