/*
 * Produces and checks ECDSA signatures encoded as a DER sequence of the two integers r and s, with
 * SHA-1 as the default digest. The message is given either as a precomputed hash through setHash
 * or as a document held by the Signature base class. Both sign and verify prefer the hash when it
 * is set, and otherwise digest the document with a lazily created SHA-1 object. Signing needs a
 * private key and a random source, falling back to the default source. Verification needs a public
 * key and the signature bytes.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.ECException;
import com.ixvetro.math.ECPoint;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public final class ECDSA extends Signature {
    private RandomBitsSource rbs;
    private ECPublicKey pubKey;
    private ECPrivateKey privKey;
    /**
     * Created on first use by sign or verify and reused by later calls.
     */
    private MessageDigest sha;
    /**
     * When non-null it takes precedence over the document in both sign and verify.
     */
    private byte[] hash;

    public ECDSA() { }
    public ECDSA(ECPrivateKey privKey) {
	FIPS_140_2.assertReadyState();
	this.privKey = privKey;
    }
    public ECDSA(ECPrivateKey privKey, byte[] doc) {
        this(privKey);
        setDocument(doc);
    }
    public ECDSA(ECPublicKey pubKey) {
	FIPS_140_2.assertReadyState();
	this.pubKey = pubKey;
    }
    public ECDSA(ECPublicKey pubKey, byte[] sigBytes, byte[] doc) {
	this(pubKey);
	setSigBytes(sigBytes);
        setDocument(doc);
    }

    public String algName() { return "ECDSA"; }
    public AlgorithmIdentifier getAlgID() {
        return AlgID.ecdsaWithSHA1;
    }
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
	FIPS_140_2.assertReadyState();
        if (!algID.getOID().equals(AlgID.ecdsaWithSHA1.getOID())) {
            throw new AlgorithmIdentifierException(
                "Unknown ECDSA algorithm identifier" + algID);
        }
    }

    public void setHash(byte[] hash) {
	FIPS_140_2.assertReadyState();
        this.hash = hash;
	// Clearing the document leaves the hash as the only message form this object holds.
	super.document = null;
    }
    public void setPrivateKey(PrivateKey privKey)
        throws InvalidKeyException
    {
	FIPS_140_2.assertReadyState();
	if (privKey instanceof ECPrivateKey)
            this.privKey = (ECPrivateKey)privKey;
	else throw new InvalidKeyException("Not an ECPrivateKey");
    }
    public void setPublicKey(PublicKey pubKey)
        throws InvalidKeyException
    {
	FIPS_140_2.assertReadyState();
	if (pubKey instanceof ECPublicKey)
            this.pubKey = (ECPublicKey)pubKey;
	else throw new InvalidKeyException("Not an ECPublicKey");
    }
    public void setRandomBitsSource(RandomBitsSource rbs) {
	FIPS_140_2.assertReadyState();
        this.rbs = rbs;
    }

    public byte[] sign() throws SignatureException {
	FIPS_140_2.assertReadyState();
	// Defaulting here lets callers skip setRandomBitsSource, and the chosen source stays in the
	// field for later calls.
	if (rbs == null) rbs = RandomBitsSource.getDefault();
	ECParams params = privKey.getParams();
        BigInt n = params.getOrderInternal();
	byte[] digest;

	if (hash != null)
	    digest = hash;
	else {
	    if (sha == null) {
		try {
		    sha = MessageDigest.getInstance(AlgID.sha_1);
		} catch (AlgorithmIdentifierException e) {
		    throw new RuntimeException("SHA1 class not found. " + e.toString());
		}
	    }
	    if (getDocument() != null) {
		sha.init();
		sha.update(getDocument());
	    }
	    sha.computeCurrent();
	    digest = sha.getDigestBitsInternal();
	}

	// The whole digest is read as a non-negative integer, with no truncation to the bit length of
	// n.
	BigInt e = new BigInt(1, digest);
	BigInt r = ECC.ZERO;
	BigInt s = ECC.ZERO;
	// Candidate nonces have the same bit length as n, for example 256 bits for a 256-bit order,
	// and the inner loop redraws until k lies in [2, n-1].
	int kLen = n.bitLength();
	// Restarts with a fresh k if r or s comes out zero. When r is zero, s is never computed and
	// stays zero, so the loop repeats.
	while (s.signum() == 0) {
	    BigInt k;
	    do {
		k = rbs.randomBigInt(kLen);
	    } while (k.compareTo(ECC.ONE) <= 0 || k.compareTo(n) >= 0);
	    ECPoint Q = params.getBasePoint().multiply(k);
	    r = Q.getX().toBigInt().mod(n);
	    if (r.signum() != 0) {
		BigInt d = privKey.getDInternal();
		// s = k^-1 * (e + d*r) mod n.
		s = k.modInverse(n).multiply(e.add(d.multiply(r))).mod(n);
	    }
	}
        ASN1Sequence sig = new ASN1Sequence();
        sig.addElement(new ASN1Integer(r));
	sig.addElement(new ASN1Integer(s));
	setSigBytes(Utils.toBytes(sig));
	return getSigBytes();
    }

    public boolean verify() throws AuthenticationException {
	FIPS_140_2.assertReadyState();
	try {
	    ECParams params = pubKey.getParams();
	    BigInt n = params.getOrderInternal();
	    // Parse errors surface as IOException and are turned into AuthenticationException by the
	    // outer catch.
	    ASN1Sequence sig = new ASN1Sequence(new UnsyncByteArrayInputStream(getSigBytes()));
            BigInt r, s;
	    if (sig.size() != 2)
                throw new AuthenticationException("Invalid signature value format");
	    try {
		r = ((ASN1Integer)sig.elementAt(0)).getBigIntValue();
		s = ((ASN1Integer)sig.elementAt(1)).getBigIntValue();
	    } catch (ClassCastException e) {
	        throw new AuthenticationException("Invalid signature value format");
	    }
	    // Both values must lie in [1, n-1], which also gives s an inverse modulo the prime order
	    // n.
	    if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
		throw new AuthenticationException("Invalid signature format");

	    byte[] digest;
	    if (hash != null)
	        digest = hash;
	    else {
		if (sha == null) {
		    try {
		        sha = MessageDigest.getInstance(AlgID.sha_1);
		    } catch (AlgorithmIdentifierException e) {
		        throw new RuntimeException("SHA1 class not found. " + e.toString());
		    }
		}
		if (getDocument() != null) {
		    sha.init();
		    sha.update(getDocument());
		}
		sha.computeCurrent();
		digest = sha.getDigestBitsInternal();
	    }

	    // Computes u1 = e/s and u2 = r/s modulo n, then P = u1*G + u2*Q in one combined
	    // multiplication.
	    BigInt c = s.modInverse(n);
	    BigInt u1 = new BigInt(1, digest).multiply(c).mod(n);
	    BigInt u2 = r.multiply(c).mod(n);
	    ECPoint P = params.getBasePoint().multiplyAndAdd(u1, pubKey.getQ(), u2);
	    // The point at infinity has no x-coordinate, so it counts as a failed signature rather
	    // than an error.
	    if (P.isPointZero()) return false;
	    BigInt v = P.getX().toBigInt().mod(n);
	    // The signature is valid when x(P) mod n equals r.
	    return (v.compareTo(r) == 0);
	} catch (IOException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (ECException ex) {
	    throw new AuthenticationException(ex.toString());
	}
    }
}
