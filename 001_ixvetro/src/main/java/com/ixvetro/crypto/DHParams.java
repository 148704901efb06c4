/*
 * Holds Diffie-Hellman domain parameters p, g and q, an optional cofactor j, and optional
 * validation data made of the generation seed and counter. It reads and writes them as an ASN.1
 * SEQUENCE: p, g and q, then j if present, then a nested SEQUENCE of the seed BIT STRING and the
 * counter INTEGER if a seed is present. isValidParams checks a parameter set by replaying
 * DHParameterGenerator.generateQ and generateP from the stored seed. The encoding is built on the
 * first output or length call and kept in contents.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class DHParams implements com.ixvetro.ASN1.ASN1Object {
    private BigInteger p, g, q, j;
    private byte[] seed;
    private int pgenCounter;
    private ASN1Sequence contents;
    private static final BigInteger one = BigInteger.valueOf(1);
    private static final BigInteger two = BigInteger.valueOf(2);

    /**
     * seed and j stay null and pgenCounter stays 0 unless a wider constructor or input sets them.
     */
    public DHParams (BigInteger p, BigInteger g, BigInteger q) {
	this.p = p;
	this.g = g;
	this.q = q;
    }

    public DHParams (BigInteger p, BigInteger g, BigInteger q, BigInteger j) {
        this(p, g, q);
	this.j = j;
    }

    public DHParams (BigInteger p, BigInteger g, BigInteger q, 
	    byte[] seed, int pgenCounter) {
	this(p, g, q);
	this.seed = seed;
	this.pgenCounter = pgenCounter;
    }

    public DHParams (BigInteger p, BigInteger g, BigInteger q, BigInteger j,
	    byte[] seed, int pgenCounter) {
        this(p, g, q, seed, pgenCounter);
	this.j = j;
    }
    
    public DHParams(InputStream is) throws IOException {
        input(is);
    }
    
    public BigInteger getP () {
	return p;
    }

    public BigInteger getQ () {
	return q;
    }

    public BigInteger getG () {
	return g;
    }

    public BigInteger getJ () {
	return j;
    }

    public byte[] getSeed () {
	// Returns a copy, so callers cannot alter the stored seed, or null when the parameters carry
	// no validation data.
	return seed == null ? null : (byte[]) seed.clone();
    }

    public int getPGenCounter () {
	return pgenCounter;
    }

    public String toString () {
	StringBuffer s = new StringBuffer();
	s.append("{p = ");
	s.append(p);
	s.append(", g = ");
	s.append(g);
	s.append(", q = ");
	s.append(q);
	if (j != null) {
	    s.append(", j = ");
	    s.append(j);
	}
	// The counter is printed only with the seed, just as the encoding writes both or neither.
	if (seed != null) {
	    s.append(",\nseed = ");
	    s.append(Utils.toHexString(seed));
	    s.append(", pgenCounter = ");
	    s.append(pgenCounter + " }");
	}
	return s.toString();
    }

    public static boolean isValidParams (DHParams params, int L, int m) {
	// The same bit-length rules as DHParameterGenerator.initialize apply. A set without a seed
	// cannot be checked and throws rather than returning false.
	if (L%256 != 0 || L < 1024 || m < 160)
	    throw new IllegalArgumentException(
		    "Invalid parameters bit length: L=" + L + ", m=" + m);
	byte[] seed = params.getSeed();
	int pgenCounter = params.getPGenCounter();
	if (seed == null)
	    throw new IllegalArgumentException("Missing validation parameters");
	int N = L/1024;
	if (N*1024 < L)
	    N += 1;
	// Accepted counters run from 0 to 4096*N - 1.
	if (pgenCounter >= 4096 * N || pgenCounter < 0)
	    return false;

	BigInteger p = params.getP();
	BigInteger q = params.getQ();
	BigInteger j = params.getJ();
	// When j is present it must be at least 2 and satisfy p = j*q + 1 exactly.
	if (j != null)
	    if (j.compareTo(two) < 0 
		|| p.compareTo(j.multiply(q).add(one)) != 0)
		return false;
	MessageDigest sha = null;
	try {
	    sha = MessageDigest.getInstance(AlgID.sha_1);
	}
	catch (AlgorithmIdentifierException ex) {
	    throw new RuntimeException(ex.toString());
	}
	// The recomputed q must both pass the prime test and equal the stored q.
	BigInteger q1 = DHParameterGenerator.generateQ(seed, m, sha);
	if (!q1.isProbablePrime(100) || q1.compareTo(q) != 0)
	    return false;
	BigInteger p1 = null;
	int pgCounter = 0;
	// Replays the p search from counter 0, and the first counter giving a probable prime above
	// 2^(L-1) must be the stored counter. With a stored counter of 5, a hit at 3 ends with
	// pgCounter 3 and fails, and no hit through 5 leaves pgCounter at 6 and fails.
	do {
	    p1 = DHParameterGenerator.generateP(q, seed, pgCounter, L, m, sha);
	    if (p1.compareTo(one.shiftLeft(L-1)) > 0 && p1.isProbablePrime(100))
		break;
	    pgCounter++;
	} while (pgCounter <= pgenCounter);
	if (pgCounter != pgenCounter)
	    return false;
	else if (p1.compareTo(p) != 0)
	    return false;
	BigInteger g = params.getG();
	// g must lie in [2, p-2] and satisfy g^q ≡ 1 mod p, so its order divides q.
	if (g.compareTo(two) < 0 || g.compareTo(p.subtract(two)) > 0
		|| g.modPow(q, p).compareTo(one) != 0)
	    return false;
	return true;

    }

    public void input(InputStream is) throws IOException {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        p = ASN1Integer.inputValue(sis);
        g = ASN1Integer.inputValue(sis);
        q = ASN1Integer.inputValue(sis);
        // optional j, tagged as an INTEGER
        if (sis.hasMoreData() && sis.getCurrentTag() == 2) {
            j = ASN1Integer.inputValue(sis);
        } else {
            j = null;
        }
        // Without the nested sequence the seed is null and the counter is 0.
        if (sis.hasMoreData()) {
            ASN1SequenceInputStream vp = new ASN1SequenceInputStream(sis);
            seed = ASN1BitString.inputValue(vp);
            pgenCounter = new ASN1Integer(vp).intValue();
            vp.terminate();
        }
        else {
            seed = null;
            pgenCounter = 0;
        }
        sis.terminate();
    }

    public void output(OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }

    // convert to ASN1Sequence - either when the user asks for output,
    //   or when we precompute {@link ASN1Sequence#length() length()}.
    private ASN1Sequence toASN1Sequence() {
        // Elements are added in the same order input reads them.
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(new ASN1Integer(p));
            s.addElement(new ASN1Integer(g));
            s.addElement(new ASN1Integer(q));
            if (j != null) {
                s.addElement(new ASN1Integer(j));
            }
            if (seed != null) {
                ASN1Sequence ss = new ASN1Sequence();
                ss.addElement(new ASN1BitString(seed));
                ss.addElement(new ASN1Integer(pgenCounter));
                s.addElement(ss);
            }
            contents = s;
        }
        return contents;
    }

    public int length() {
        return toASN1Sequence().length();
    }

}
