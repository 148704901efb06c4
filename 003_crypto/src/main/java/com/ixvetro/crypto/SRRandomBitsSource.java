/*
 * Wraps one SecureRandom per instance: randomBytes fills the caller's array in a single call, and
 * both seed methods add bytes to its state through setSeed rather than resetting it.
 */
package com.ixvetro.crypto;

import java.security.SecureRandom;

public class SRRandomBitsSource extends RandomBitsSource {
    private static final int SEED_LENGTH = 20;
    private SecureRandom sr = new SecureRandom();

    public byte randomByte() {
	byte[] b = new byte[1];
	sr.nextBytes(b);

	return b[0];
    }

    public void seed(byte[] seed) {
	sr.setSeed(seed);
    }

    public byte[] randomBytes(byte[] rb) {
	sr.nextBytes(rb);
	return rb;
    }

    public void clear() {
	// Do nothing
    }

    public void seed(EntropySource es) {
	sr.setSeed(es.generateBytes(new byte[SEED_LENGTH]));
    }
}
