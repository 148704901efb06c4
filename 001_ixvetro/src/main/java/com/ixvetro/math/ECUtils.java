package com.ixvetro.math;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * This class contains several useful utility methods for Elliptic Curve Cryptography.
 *
 */
public class ECUtils {

    static {
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Returns a byte array that extracts randomness from the input seed array
     * by repeated SHA-1 hashing of the seed and its successors.
     *
     * @param seed - the given seed
     * @param s -  number of additional 20-byte hash blocks
     * @param t - the field length
     *
     * @return - a byte array derived from the seed
     */
    public static byte[] computeR(byte[] seed, int s, int t) {
	// h is the number of bits taken from the first digest. With s = (t - 1) / 160, as both callers
	// compute it, h lies in 1..160. Example: t = 163 gives s = 1 and h = 3, so the first digest
	// keeps its low 3 bits and one more 20-byte digest follows, t bits in all.
	int h = t - 160 * s;
	MessageDigest sha = null;
	try {
	    sha = MessageDigest.getInstance(AlgID.sha_1);
	} catch (AlgorithmIdentifierException ex) {
	    throw new RuntimeException("SHA1 class not found. " + 
				       ex.toString());
	}
	// The seed is read as an unsigned integer, so that later blocks can hash seed + i.
	BigInt sd = new BigInt(1, seed);

	// g excludes the leading zero bits of the seed, and seed + i wraps modulo 2^g.
	int g = sd.bitLength();

	
	sha.init();
	sha.update(seed);
	sha.computeCurrent();
	BigInt temp = new BigInt(1, sha.getDigestBits());

	// This clears digest bits h..159 and keeps only the low h bits. For h = 160 nothing is
	// cleared.
	for (int i = h; i < 160; i++) {
	    temp = temp.clearBit(i);
	}

	byte[] tb = Utils.toByteArray(temp);
	// The layout is the trimmed first digest followed by s full 20-byte digests in order.
	byte[] b = new byte[20 * s + tb.length];
	System.arraycopy(tb, 0, b, 0, tb.length);
	
	for (int i = 1; i <= s; i++) {
	    sha.init();
	    sha.update(Utils.toByteArray
		       (sd.add(BigInt.valueOf(i))
			.mod(ECC.ONE.shiftLeft(g))));
	    sha.computeCurrent();
	    System.arraycopy(sha.getDigestBits(), 0,
			     b, tb.length + 20 * (i - 1), 20);
	}
	return b;
    }

    /**
     * Computes windowed-NAF (non-adjacent form) of the given integer
     *
     * @param w : the window width, must be at least 2.
     * @param k : a positive integer.
     *
     * @return an int array representing k with w-NAF
     */
    public static int[] computeWindowNAF(int w, BigInt k) {
	if (w < 2 || k.signum() <= 0) {
	    throw new IllegalArgumentException("w must be larger than 1 " +
					       "and k must be positive.");
	} else {
	    // A w-NAF can be one digit longer than k. Example: w = 2, k = 7 gives the digits -1, 0, 0,
	    // 1 (low digit first), which is -1 + 8.
	    int[] n = new int[k.bitLength() + 1];
	    int m = 1 << w;
	    int i = 0;
	    while (k.signum() != 0) {
		if (k.testBit(0)) {
		    // This takes the low w bits of k. A digit with the top window bit set is moved into
		    // the negative range, so each non-zero digit is odd with absolute value below 2^(w-1).
		    n[i] = k.intValue() & (m - 1);
		    if ((n[i] & (m >> 1)) != 0) {
			n[i] = n[i] - m;
		    }
		    // Subtracting the digit makes k divisible by 2^w, so the next w - 1 digits are zero.
		    k = k.subtract(BigInt.valueOf(n[i]));
		}
		k = k.shiftRight(1);
		i++;
	    }
	    int[] naf = new int[i];
	    System.arraycopy(n, 0, naf, 0, i);
	    return naf;
	}
    }
 
    /*
     * Returns a verifiably random elliptic curve over a binary field.
     * b is derived from random seeds until it is non-zero, and a is
     * chosen at random.
     */
    private static EllipticCurve genBinaryECVR(BinaryField field)
	throws ECException {
	RandomBitsSource rbs = RandomBitsSource.getDefault();
	byte[] seed = new byte[20];
	FieldElement b = null;
	int t = field.getM();
	// This is the same block count rule computeR is given elsewhere: (t - 1) / 160 extra digests.
	int s = (t - 1) / 160;

	b = field.getElementZero();
	// The seed is redrawn until the derived b is non-zero, so the returned seed is the one that
	// produced b. a is random and is not derived from the seed.
	while (b.isElementZero()) {
	    seed = rbs.randomBytes(seed);
	    b = field.createFieldElement(computeR(seed, s, t));
	}
	FieldElement a = field.createFieldElement(rbs.randomBigInt(t));
	return EllipticCurve.getInstance(a, b, seed);
    }

    /**
     * Computes the Lucas sequence values (<i>U<sub>k</sub></i>, 
     * <i>V<sub>k</sub></i>) (mod <i>p</i>) with parameters 
     * <i>P</i> and <i>Q</i>, processing the bits of <i>k</i>
     * from the most significant one down.
     *
     *@param P - a <i>BigInt</i>.
     *@param Q - a <i>BigInt</i>.
     *@param p - the modulus.
     *@param k - a <i>BigInt</i>.
     *
     * @return an array of two BigInts, <i>U</i> and <i>V</i>.
     */
    public static BigInt[] genLucasSequence(BigInt P, BigInt Q, BigInt p, BigInt k){
	
	// D = P^2 - 4Q is the discriminant of the sequence.
	BigInt D = P.pow(2).subtract(Q.shiftLeft(2));
	BigInt U = ECC.ONE;
	BigInt V = P;
	
	// The bits of k are read from the most significant down. U and V start as U_1 = 1 and V_1 = P.
	for(int i = k.bitLength() -1; i >= 0; i--){
	    
	    BigInt T = U;	
	    if(k.testBit(i)){
		T = P.multiply(U).add(V).shiftRight(1).mod(p);
		V = p.multiply(V).subtract(D.multiply(U)).shiftRight(1).mod(p);
		U = T;	
	    }else{
		T = U.multiply(V).mod(p);
		V = V.multiply(V).add(D.multiply(U.multiply(U))).shiftRight(1).mod(p);
		U = T;
	    }
	    
	}
	
	BigInt[] lucasOut = new BigInt[2];
	lucasOut[0] = U; //The U value of the sequence.
	lucasOut[1] = V; //The V value of the sequence.
	return lucasOut;	
    }

    /*
     * Returns a verifiably random elliptic curve over a prime field.
     * r is derived from random seeds until r is non-zero and 4r + 27
     * is non-zero mod p; r is then used as both a and b.
     */
    private static EllipticCurve genPrimeECVR(PrimeField field) 
	throws ECException {
	RandomBitsSource rbs = RandomBitsSource.getDefault();
	byte[] seed = new byte[20];
	BigInt p = field.getP();
	// t is one less than the bit length of p, so clearing bit t below keeps r < 2^t <= p.
	int t = p.bitLength() - 1;
	int s = (t - 1) / 160;
	BigInt r = null;
	// With a = b = r, the term 4a^3 + 27b^2 equals r^2(4r + 27). Rejecting r = 0 and 4r + 27 = 0
	// mod p therefore keeps the curve nonsingular.
	do {
	    seed = rbs.randomBytes(seed);
	    r = new BigInt(1, computeR(seed, s, t));
	    r = r.clearBit(t);
	} while (r.signum() == 0 || 
		 r.shiftLeft(2).add(ECC.TWENTY_SEVEN).mod(p).signum() == 0);
	
	return EllipticCurve.getInstance(field, r, r, seed);
    }

    /**
     * Returns an objects representing a verifiable pseudo-random elliptic 
     * curve generated over the given field.
     *
     * @param field a given <i>Field</i> object.
     *
     * @return an elliptic curve generated over the given field.
     */
    public static EllipticCurve generateEllipticCurveVR(Field field) 
	throws ECException {
	// Only binary and prime fields are supported, and any other field type is rejected.
	if (field.getFieldType().equals(ECC.BINARY_FIELD)) {
	    return genBinaryECVR((BinaryField) field);
	} else if (field.getFieldType().equals(ECC.PRIME_FIELD)) {
	    return genPrimeECVR((PrimeField) field);
	} else {
	    throw new IllegalArgumentException("Unsupported field type.");
	}
    }

    /**
     * Solves the quadratic equation over binary finite fields, 
     * z<sup>2</sup> + z = b, and return one z.  When m is odd the
     * half-trace method is used; when m is even a randomized trace
     * method is used instead.  In some cases, the quadratic 
     * equation in GF(2<sup>m</sup>) has no solution. This can
     * be detected using both methods.
     *
     * @param b a <i>FieldElement</i> representing <b><i>b</i></b>
     * in the quadratic equation.
     *
     * @return One of the two roots of the equations, if there are 
     * roots; or null otherwise.
     */
    public static FieldElement solveBinaryQuadraticEqt(FieldElement b) {
	Field field = b.getField();
	if (!field.getFieldType().equals(ECC.BINARY_FIELD)) {
	    throw new IllegalArgumentException
		("Not an element over a binary field.");
	}
	int m = ((BinaryField) field).getM();
	// For odd m this is the half-trace, t = b + b^4 + b^16 + ..., built by (m - 1)/2 steps of t =
	// t^4 + b.
	if (m % 2 != 0) {
	    FieldElement t = b;
	    for (int i = (m - 1) / 2; i > 0; i--) {
		t = t.pow(4).add(b);
	    }
	    // The candidate is checked because the half-trace does not solve the equation when it has
	    // no root, and in that case null is returned.
	    if (t.pow(2).add(t).equals(b)) {
		return t;
	    }
	} else {
	    FieldElement t = null;
	    FieldElement z = null;
	    // Each pass draws a fresh random t, and the loop repeats while z^2 + z is zero.
	    do {
		t = field.createFieldElement
		    (RandomBitsSource.getDefault().randomBigInt(m));
		z = field.getElementZero();
		FieldElement w = field.createFieldElement(b.toBigInt());
		// w ends as the trace of b, and a non-zero trace means there is no root.
		for (int i = m - 1; i > 0; i--) {
		    
		    z = z.pow(2).add(w.pow(2).multiply(t));
		    w = w.pow(2).add(b);
		}
		if (!w.isElementZero()) return null;
		
	    } while (z.pow(2).add(z).isElementZero());
	    return z;
	}
	return null;
    }

    /**
     * Find the squarte root of an element over a finite field.
     * The algorithm works for binary field, and for prime field 
     * when p is 3 (mod 4), 5 (mod 8), or otherwise by a randomized
     * Lucas sequence method.
     *
     * @param a a <i>FieldElement</i>.
     *
     * @return a square root if such a number exists; null otherwise
     */
    public static FieldElement sqrt(FieldElement a) {
	Field field = a.getField();
	if (field.getFieldType().equals(ECC.BINARY_FIELD)) {
	    // Every element of a binary field has a square root, a^(2^(m-1)), written here as a raised
	    // to half the field size.
	    return a.pow(field.size().shiftRight(1));
	} else if (field.getFieldType().equals(ECC.PRIME_FIELD)) {
	    BigInt p = ((PrimeField) field).getP();
	    BigInt b = a.toBigInt();
	    BigInt u = null, y = null, r = null, Q = null;
	    if (p.mod(ECC.FOUR).compareTo(ECC.THREE) == 0) {
		u = p.subtract(ECC.THREE).shiftRight(2);
		// y = b^((p+1)/4). Example: p = 7 and b = 2 give y = 4, and 4^2 mod 7 = 2.
		y = b.modPow(u.add(ECC.ONE), p);
		// A non-residue gives a wrong y here, so the square is checked and null is returned on a
		// mismatch.
		if (y.modPow(ECC.TWO, p).compareTo(b) == 0) {
		    return field.createFieldElement(y);
		}
	    } else if (p.mod(ECC.EIGHT).compareTo(ECC.FIVE) == 0) {
		u = p.subtract(ECC.FIVE).shiftRight(3);
		r = ((b.add(b)).modPow(u, p));
		y = (b.add(b)).multiply(r.multiply(r));
		y = (b.multiply(y.subtract(ECC.ONE))).multiply(r);
		// As above, y is returned only if its square equals b.
		if (y.modPow(ECC.TWO, p).compareTo(b) == 0) {
		    return field.createFieldElement(y);
		}
	    } else {
		u = p.subtract(ECC.ONE).shiftRight(2);
		Q = a.toBigInt();
		BigInt P = null;
		BigInt U = null;
		do {
		    P = RandomBitsSource.getDefault().
			randomBigInt(p.bitLength()).mod(p);
		    // The Lucas index is 2u + 1 = (p + 1)/2, which is exact because 4 divides p - 1 in
		    // this branch.
		    BigInt[] L = genLucasSequence(P, Q, p, 
						  u.shiftLeft(1).add(ECC.ONE));
		    U = L[0].mod(p); 
		    y = L[1]; 
		    // When V^2 = 4Q mod p, half of V is returned as the root. Otherwise the loop tries
		    // another random P.
		    if (y.modPow(ECC.TWO, p).compareTo(Q.shiftLeft(2)) == 0) {
			y = y.shiftRight(1).mod(p);
			return field.createFieldElement(y);
		    }
		} while (U.compareTo(ECC.ONE) == 0 || 
			 U.compareTo(ECC.ONE.negate()) == 0);
	    }
	}
	return null; // No square root was found.
    }
}
