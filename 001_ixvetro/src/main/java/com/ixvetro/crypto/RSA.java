package com.ixvetro.crypto;

import java.math.BigInteger;

public final class RSA {

    private RSAKey key;

    /**
     * Set the key to use for computing.
     */
    public void setKey(RSAKey key) { this.key = key; }

    public BigInteger performOp(BigInteger m) {
	if (key instanceof RSAPublicKey)
	    return m.modPow(key.getExponent(), key.getModulus());
	else if (key instanceof RSAPrivateKey) {
	    RSAPrivateKey k = (RSAPrivateKey) key;

	    BigInteger n = k.getModulus();
	    BigInteger p = k.getPrimeP();
	    BigInteger q = k.getPrimeQ();
	    BigInteger ep = k.getPrimeExponentP();
	    BigInteger eq = k.getPrimeExponentQ();
	    BigInteger c = k.getCrtCoefficient();
	    if ((p == null) || (q == null) || (ep == null) || (eq == null) || (c == null))
		return  m.modPow(k.getExponent(), n);
	    else {
		// Chinese remainder theorem computation.

		// Step 1: compute m1 = m**dP mod p, m2 = m**dQ mod q
		BigInteger rp = m.mod(p).modPow(ep, p);
		BigInteger rq = m.mod(q).modPow(eq, q);

		// Step 2: if m1 >= m2, h = coeff * (m1 - m2) mod p
		// else h = coeff * (m1 - m2 + p) mod p
		BigInteger diff = rp.subtract(rq);
		if (diff.signum() == -1)
		    diff = diff.add(p);
		diff = diff.multiply(c);

		// Step 3: reduce h mod p, then result = m2 + h * q
		if (diff.signum() >= 0)
		    diff = diff.mod(p);
		else
		    diff = p.subtract(diff.negate().mod(p));
		diff = diff.multiply(q).add(rq);
		// Very unlikely, but just in case...
		if (diff.compareTo(n) >= 0)
		    diff = diff.subtract(n);
		return diff;
	    }
	} else
	    throw new IllegalStateException("Unknown key class");
    }
}
