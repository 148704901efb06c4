package com.ixvetro.crypto;

import com.ixvetro.math.Prime;

import java.math.BigInteger;

/**
Generates RSA key pairs with public exponent 65537.
Call initialize() before calling generateKeyPair().
@see com.ixvetro.crypto.RSAPrivateKey
@see com.ixvetro.crypto.RSAPublicKey
 */

public class RSAKeyPairGenerator extends KeyPairGenerator {

    private int bits;

    public void setAlgID(AlgorithmIdentifier keyAlgID) throws AlgorithmIdentifierException{
	if (!keyAlgID.getOID().equals(AlgID.rsaEncryption.getOID()))
	    throw new AlgorithmIdentifierException("Unknown RSA key algorithm identifier");
    }


    public void initialize(int strength, RandomBitsSource rbs) {
	bits = strength;
	setRandomBitsSource(rbs);
    }


/**
 *@return the generated pair
 */

    public KeyPair generateKeyPair() {
	  RSAPublicKey pk = null;
	  RSAPrivateKey sk = null;
	BigInteger one = BigInteger.valueOf(1);
	BigInteger e = BigInteger.valueOf(65537);

	if (rbs == null) rbs = RandomBitsSource.getDefault();

	while (true) {
	    // generate primes
	    BigInteger p = Prime.generatePrime(bits / 2, rbs);
	    BigInteger q = Prime.generatePrime(bits - p.bitLength(), rbs);
	    if (p.compareTo(q) == 0) continue;

	    // multiply and compute phi(n)
	    BigInteger n = p.multiply(q);
	    BigInteger phi = p.subtract(one).multiply(q.subtract(one));

	    // check requirements and retry if necessary
	    if (n.bitLength() < bits)   continue;
	    if (n.gcd(phi).compareTo(one) != 0) continue;
	    if (phi.remainder(e).signum() == 0) continue;

	    // ensure p > q
	    if (p.compareTo(q) < 0) {
		BigInteger tm = p; p = q; q = tm;
	    }

	    // generate keys
	    BigInteger d = e.modInverse(phi);
	    BigInteger e1 = d.remainder(p.subtract(one));
	    BigInteger e2 = d.remainder(q.subtract(one));
	    BigInteger c = q.modInverse(p);

	    pk = new RSAPublicKey(n, e);
	    sk = new RSAPrivateKey(n, d, e, p, q, e1, e2, c);
	    break;
	}
	return new KeyPair(pk, sk);
    }

    /**
     *
     * @return The algorithm name
     */
    public String getAlgorithm() {
	return "RSA";
    }
}
