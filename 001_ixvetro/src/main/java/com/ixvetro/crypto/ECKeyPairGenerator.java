/*
 * Generates elliptic-curve key pairs on a named or explicit curve. An initialize overload must run
 * first. The strength-based overloads map a field type and bit size to a named-curve identifier,
 * and the identifier overload resolves that identifier to parameters. The parameter overload
 * stores the parameters and the random source and marks the generator ready. generateKeyPair then
 * picks a private scalar, derives the public point, and runs a pair test before returning the
 * keys.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.ECPoint;

public class ECKeyPairGenerator extends KeyPairGenerator {
    /**
     * When set, both generated keys are built from the identifier rather than from the explicit
     * parameters.
     */
    private ASN1ObjectID paramsOID;
    private ECParams params;
    private boolean initialized;

    public KeyPair generateKeyPair() {
        FIPS_140_2.assertReadyState();
        if (!initialized) {
            throw new IllegalStateException("The generator is not initialized.");
        }
        ECPoint G = params.getBasePoint();
        BigInt n = params.getOrderInternal();
        BigInt d = null;
        // Draws at the bit length of n and redraws until d lies in [2, n-1], the same rejection
        // rule used for the ECDSA nonce.
        do {
            // choose a random d in [2, n-1]
            d = rbs.randomBigInt(n.bitLength());
        } while(d.compareTo(ECC.ONE) <= 0 || d.compareTo(n) >= 0);
        ECPoint Q = G.multiply(d);

        ECPublicKey pub = (paramsOID != null)
            ? new ECPublicKey(Q, paramsOID) : new ECPublicKey(Q, params);
        ECPrivateKey prv = (paramsOID != null)
            ? new ECPrivateKey(d, paramsOID) : new ECPrivateKey(d, params);
        // The pair is checked before it is handed out.
        FIPS_140_2.testKeyPair(pub, prv);
        return new KeyPair(pub, prv);
    }
    public String getAlgorithm() {
        return "ECC";
    }
    public void initialize(int strength, RandomBitsSource rbs) {
	// Defaults to a prime field, so initialize(256, rbs) selects prime256v1.
	initialize(strength, rbs, ECC.PRIME_FIELD);
    }
    public void initialize(int strength, RandomBitsSource rbs, ASN1ObjectID fieldType) {
	FIPS_140_2.assertReadyState();
	ASN1ObjectID paramsOID = null;
	// Only the listed strengths are accepted. For example, 239 maps to prime239v1 on a prime field
	// and to c2tnb239v1 on a binary field, while 224 matches neither and throws below.
	if (fieldType.equals(ECC.PRIME_FIELD)) {
	    if (strength == 192) paramsOID = ECC.prime192v1;
	    else if (strength == 239) paramsOID = ECC.prime239v1;
	    else if (strength == 256) paramsOID = ECC.prime256v1;
	} else if (fieldType.equals(ECC.BINARY_FIELD)) {
	    if (strength == 163) paramsOID = ECC.c2pnb163v1;
	    else if (strength == 176) paramsOID = ECC.c2pnb176w1;
	    else if (strength == 191) paramsOID = ECC.c2tnb191v1;
	    else if (strength == 208) paramsOID = ECC.c2pnb208w1;
	    else if (strength == 239) paramsOID = ECC.c2tnb239v1;
	    else if (strength == 272) paramsOID = ECC.c2pnb272w1;
	    else if (strength == 304) paramsOID = ECC.c2pnb304w1;
	    else if (strength == 359) paramsOID = ECC.c2tnb359v1;
	    else if (strength == 368) paramsOID = ECC.c2pnb368w1;
	    else if (strength == 431) paramsOID = ECC.c2tnb431r1;
	}
	if (paramsOID == null)
	    throw new IllegalArgumentException(
	        new StringBuffer("Unsupported field type: ").append(fieldType)
		    .append(" or key length ")
	            .append(strength).append(" for the given type.").toString());
	initialize(paramsOID, rbs);
    }
    public void initialize(ASN1ObjectID paramsOID, RandomBitsSource rbs) {
        initialize(ECParams.getECParams(paramsOID), rbs);
        // This assignment must come after the call above, because the parameter overload resets
        // paramsOID to null.
        this.paramsOID = paramsOID;
    }
    public void initialize(ECParams params, RandomBitsSource rbs) {
        FIPS_140_2.assertReadyState();
        this.params = params;
        this.paramsOID = null;
        setRandomBitsSource(rbs);
	initialized = true;
    }
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
	FIPS_140_2.assertReadyState();
        // Accepts either the EC key identifier or the ECDSA-with-SHA-1 identifier.
        if (!AlgID.ecKey.getOID().equals(algID.getOID()) &&
	    !AlgID.ecdsaWithSHA1.getOID().equals(algID.getOID())) {
            throw new AlgorithmIdentifierException("Unknown ECC key algorithm identifier");
        }
    }
}
