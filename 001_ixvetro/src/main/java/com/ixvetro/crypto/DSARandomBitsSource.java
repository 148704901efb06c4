/*
 * Generates pseudo-random bytes by running a seeded state through SHA-1. seed(byte[]) stores the
 * seed as XKEY and records its bit length. Each computeCurrent call runs two rounds that hash XVAL
 * and advance XKEY, filling a 40-byte buffer. randomByte and randomBytes hand that buffer out in
 * order and refill it when it runs out. Every byte returned is passed to the RNGTest, and after
 * MAX_COUNT refills the state is wiped and reseeded.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.RNGTest;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

/**
*   Provides an implementation of the NIST FIPS 186-2, Appendix 3 pseudo-random
*   generator, using SHA-1.
*/
public class DSARandomBitsSource extends RandomBitsSource {
	
	/**
	 * Twenty bytes is the smallest seed that seed(byte[]) accepts, so seed(EntropySource) asks for
	 * exactly the minimum.
	 */
	private static final int DEFAULT_SEED_SIZE = 20;
	private static final int MAX_COUNT = 1000*1000*2; // rounds before reseeding
	/**
	 * Holds both round outputs, 20 bytes each, so one refill yields 40 bytes.
	 */
	private final byte[] current = new byte[2*20]; // output of one round
	private final BigInt[] outputs = new BigInt[2]; // values of one round
	private BigInt XKEY;
	private BigInt XVAL;
	private int seedBits; // seed length in bits
	private int count; // rounds computed since seeding
	private boolean seeded = false;
	private int index; // next available byte
	private MessageDigest md;
	private final RNGTest rngTest = new RNGTest(this);
	
	/**
	*   Create a new DSARandomBitsSource and seed it using seed().
	*/
	public DSARandomBitsSource() {
		this(true);
	}
	
	/**
	*   Create a new instance, and seed it using seed() if seedNow is true.
	*/
	public DSARandomBitsSource(boolean seedNow) {
		// If SHA-1 cannot be found, the checked exception becomes an unchecked
		// IllegalStateException and no instance is built.
		try {
			this.md = MessageDigest.getInstance(AlgID.sha1);
		} catch (AlgorithmIdentifierException ex) {
			throw new IllegalStateException(ex.toString());
		}
		if (seedNow) seed();
	}
	
	private BigInt G(BigInt val) {
		// With a 20-byte seed, seedBits is 160 and len is (512 - 160) / 8 = 44; the rest of the
		// 64-byte block stays zero before hashing.
		int len = (512 - seedBits) / 8;
		byte[] data = new byte[64];
		Utils.toByteArray(val, data, 0, len);
		return new BigInt(1, md.computeDigest(data));
	}
	
	/**
	 * The continuous test of the bytes that this source gives.
	 */
	public RNGTest getRNGTest() {
		return rngTest;
	}

	public synchronized void clear() {
		if (XKEY != null) {
			XKEY.erase();
			XKEY = null;
		}
		if (XVAL != null) {
			XVAL.erase();
			XVAL = null;
		}
		seedBits = 0;
		count = 0;
		erase(outputs);
		erase(current);
		index = 0;
		seeded = false;
	}
	
	private void computeCurrent() {
		erase(current);
		erase(outputs);
		// Reaching MAX_COUNT wipes all state, including setting count back to 0 through clear, and
		// calls seed() before this refill goes on.
		if (count == MAX_COUNT) {
			clear();
			seed();
		}
		for (int i = 0; i < 2; i++) {
			if (XVAL != null) XVAL.erase();
			// Each round sets XVAL = XKEY mod 2^seedBits and output = G(XVAL), then XKEY = (1 +
			// XVAL + output) mod 2^seedBits; old values are erased before being replaced.
			XVAL = XKEY.mod(BigInt.TWO.pow(seedBits));
			outputs[i] = G(XVAL);
			if (XKEY != null) XKEY.erase();
			XKEY = BigInt.ONE.add(XVAL).add(outputs[i]).mod(BigInt.TWO.pow(seedBits));
		}
		for (int i = 0, n = outputs.length; i < n; i++)
			Utils.toByteArray(outputs[i], current, i*20, 20);
		count++;
	}
	
	private static void erase(byte[] bytes) {
		if (bytes != null) Utils.setArray(bytes, (byte)0);
	}
	
	private void erase(BigInt[] nums) {
		if (nums != null) {
			for (int i = 0, n = nums.length; i < n; i++) {
				if (nums[i] != null) {
					nums[i].erase();
					nums[i] = null;
				}
			}
		}
	}
	
	public synchronized byte randomByte() {
		if (!seeded) throw new IllegalStateException("PRNG has not been seeded.");
		FIPS_140_2.assertReadyState();
		// XVAL is null before the first refill after seeding or clearing, so the buffer is filled
		// lazily; index 40 means every byte has been used.
		if (XVAL == null || index == current.length) {
			computeCurrent();
			index = 0;
		}
		byte b = current[index++];
		this.getRNGTest().testRandomByte(b);
		return b;
	}
	
	public synchronized byte[] randomBytes(byte[] bytes) {
		if (!seeded) throw new IllegalStateException("PRNG has not been seeded.");
		FIPS_140_2.assertReadyState();
		if (XVAL == null) computeCurrent();
		int n1 = bytes.length;
		// Trace: with index 30 and a 25-byte request, the 10 leftover bytes are copied, then one
		// refill supplies the other 15 and leaves index at 15.
		int n2 = Math.min(current.length - index, n1);
		System.arraycopy(current, index, bytes, 0, n2);
		index += n2;
		int n = n1;
		while (n2 < n) {
			computeCurrent();
			index = Math.min(current.length, n1 - n2);
			System.arraycopy(current, 0, bytes, n2, index);
			n2 += current.length;
		}
		this.getRNGTest().testRandomBytes(bytes, 0, n1);
		return bytes;
	}
	
	public synchronized void seed(EntropySource source) {
		seed(source.generateBytes(new byte[DEFAULT_SEED_SIZE]));
	}
	
	public synchronized void seed(byte[] bytes) {
		FIPS_140_2.assertReadyState();
		if (bytes.length < 20 || bytes.length > 64) throw
			new IllegalArgumentException("Seed value must be between 20 bytes and 64 bytes in length.");
		// Sign 1 makes the seed bytes a non-negative number whatever their top bit.
		this.XKEY = new BigInt(1, bytes);
		this.seedBits = bytes.length*8;
		this.seeded = true;
		this.getRNGTest().initialize();
	}

}
