/*
 * Generates Diffie-Hellman domain parameters: a prime q of m bits derived by SHA-1 from a random
 * seed, a prime p of L bits with q dividing p-1, and a generator g of the order-q subgroup.
 * initialize must be called first, or generateParameters throws IllegalStateException.
 * generateParameters repeats generateQ with fresh seeds until q is a probable prime, then tries
 * generateP with rising counters. Both helpers are static and package-visible so DHParams can
 * replay them from the returned seed and counter.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

public class DHParameterGenerator {

    private int L, m;
    private RandomBitsSource rbs;
    private static final BigInteger zero = BigInteger.valueOf(0);
    private static final BigInteger one = BigInteger.valueOf(1);
    boolean initialized = false;
    public DHParameterGenerator () {} // no-op

    public void initialize (int L, int m) {
	initialize(L, m, RandomBitsSource.getDefault());
    }

    public void initialize (int L, int m, RandomBitsSource rbs) {
	// L must be a multiple of 256 and at least 1024, so 1024, 1280 and 2048 pass and 1100 fails; m
	// must be at least 160.
	if (L % 256 != 0 || L < 1024)
	    throw new IllegalArgumentException("L=" + L +
		" is not a mutiple of 256 of a factor not less than 4");
	else 
	    this.L = L;
	if (m < 160) 
	    throw new IllegalArgumentException("m=" + m + " is smaller than 160");
	else
	    this.m = m;
	this.rbs = rbs;
	initialized = true;
    }

    public String getAlgorithm () {
	return "Diffie-Hellman";
    }

    public DHParams generateParameters () {
	if (!initialized)
	    throw new IllegalStateException("The generator is not initialized.");
	MessageDigest sha = null;
	try {
	    sha = MessageDigest.getInstance(AlgID.sha_1);
	}
	catch (AlgorithmIdentifierException ex) {
	    throw new RuntimeException("SHA1 class not found. " + ex.toString());
	}
	BigInteger q = null;
	// The seed is m/8+1 bytes long, so 21 bytes for m=160.
	byte[] seed = new byte[m/8 + 1];
	do {
	    // generate q from a random seed
	    seed = rbs.randomBytes(seed);
	    q = generateQ(seed, m, sha);
	} while (!q.isProbablePrime(100));

	BigInteger p = null;
	int pgenCounter = 0;
	// N is L/1024 rounded up, so the counter limit is 4096 for L=1024 and 8192 for L=1280.
	int N = L/1024;
	if (N*1024 < L)
	    N += 1;
	do {
	    p = generateP(q, seed, pgenCounter, L, m, sha);
	    // The loop stops at the first candidate above 2^(L-1) that passes the prime test, and
	    // pgenCounter keeps that counter's value, which DHParams.isValidParams expects to
	    // reproduce.
	    if (p.compareTo(one.shiftLeft(L-1)) > 0 && p.isProbablePrime(100))
		break;
	    pgenCounter++;
	} while (pgenCounter < 4096 * N);
	if (pgenCounter >= 4096 * N)
	    throw new RuntimeException("Failed in generating primes");
	// j is the cofactor (p-1)/q. Candidates h=2,3,... are raised to the j-th power, so g^q equals
	// h^(p-1) mod p, which is 1 when p is prime. The first result above 1 becomes g.
	BigInteger j = (p.subtract(one)).divide(q);
	BigInteger g = BigInteger.valueOf(2);
	BigInteger h;
	while (true) {
	    h = g.modPow(j, p);
	    if (h.compareTo(one) > 0) {
	        g = h;
	        break;
	    }
	    g = g.add(one);
	} 
	return new DHParams(p, g, q, j, seed, pgenCounter);
    }
  
    static BigInteger generateQ (byte[] seed, int m, MessageDigest md) {
	// m1 is the number of 160-bit digest blocks needed for m bits, rounded up: 1 for m=160, 2 for
	// m=256.
	int m1 = m/160;
	if (m1*160 < m)
	    m1++;
	BigInteger seedInt = new BigInteger(seed);
	BigInteger q = zero;
	for (int i=0; i<m1; i++) {
	    md.init();
	    // Block i is SHA-1(seed+i) XOR SHA-1(seed+i+m1), placed at bit 160*i, so the seed values
	    // used run from seed to seed+2*m1-1.
	    md.update(seedInt.add(BigInteger.valueOf(i)).toByteArray());
	    md.computeCurrent();
	    byte db[] = md.getDigestBits();
	    md.init();
	    md.update(seedInt.add(BigInteger.valueOf(i+m1)).toByteArray());
	    md.computeCurrent();
	    db = Utils.xor(db, md.getDigestBits());
	    q = q.add((new BigInteger(1, db)).shiftLeft(160*i));
	}
	// Keeps m bits, then sets the low bit so q is odd and bit m-1 so q has exactly m bits.
	q = q.mod(one.shiftLeft(m));
	if (!q.testBit(0))
	    q = q.flipBit(0);
	if (!q.testBit(m-1))
	    q = q.flipBit(m-1);
	return q;
    }

    static BigInteger generateP (BigInteger q, byte[] seed, 
	    int pgenCounter, int L, int m, MessageDigest md) {
	int m1 = m/160;
	int L1 = L/160;
	if (m1*160 < m)
	    m1++;
	if (L1*160 < L)
	    L1++;
	// Starting at seed+2*m1 skips the values used for q, and the L1*pgenCounter offset gives each
	// counter its own run of L1 digest inputs. For L=1024, L1 is 7.
	BigInteger R = (new BigInteger(seed)).
	    add(BigInteger.valueOf(2*m1)).
	    add(BigInteger.valueOf(L1*pgenCounter));
	BigInteger p = zero;
	for (int i=0; i<L1; i++) {
	    md.init();
	    md.update(R.add(BigInteger.valueOf(i)).toByteArray());
	    md.computeCurrent();
	    p = p.add((new BigInteger(1, md.getDigestBits()))
		    .shiftLeft(160*i));
	}
	// Keeps L bits and sets bit L-1, then subtracts p mod 2q and adds 1 so that p ≡ 1 mod 2q. The
	// subtraction can drop p below 2^(L-1), which is why callers recheck the lower bound.
	p = p.mod(one.shiftLeft(L));
	if (!p.testBit(L-1))
	    p = p.flipBit(L-1);
	p = p.subtract(p.mod(q.shiftLeft(1))).add(one);
	return p;
    }

}
