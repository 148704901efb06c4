/*
 * Derives an elliptic-curve Diffie-Hellman shared secret from the local private key and the other
 * party's public key. Keys arrive through the constructors or the two setters. Each setter checks
 * the key type and that the key's parameters carry a base point and cofactor before storing it.
 * generateSecret then requires both keys, checks that they share a base point, multiplies the
 * public point by cofactor times private scalar, and returns that point's x-coordinate as bytes.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.ECPoint;

public class ECDHKeyAgreement extends KeyAgreement {
    /**
     * Set only through setPublicKey, so when non-null it is an ECPublicKey whose parameters have a
     * base point and cofactor.
     */
    private ECPublicKey otherPartyPubKey;
    private ECPrivateKey localPartyPrivKey;

    public ECDHKeyAgreement() { }
    public ECDHKeyAgreement(ECPrivateKey localPartyPrivKey)
        throws InvalidKeyException
    {
        setPrivateKey(localPartyPrivKey);
    }
    public ECDHKeyAgreement(ECPrivateKey localPartyPrivKey, ECPublicKey otherPartyPubKey)
        throws InvalidKeyException
    {
        setPrivateKey(localPartyPrivKey);
        setPublicKey(otherPartyPubKey);
    }
    public ECDHKeyAgreement(ECPublicKey otherPartyPubKey)
        throws InvalidKeyException
    {
        setPublicKey(otherPartyPubKey);
    }

    public String algName() { return "ECDH"; }

    /**
     * A missing key raises IllegalStateException rather than KeyAgreementException, so callers
     * must set both keys before asking for the secret.
     */
    public byte[] generateSecret() throws KeyAgreementException {
	FIPS_140_2.assertReadyState();
	if (localPartyPrivKey == null)
	    throw new IllegalStateException("Local party's private key is not set yet.");
	if (otherPartyPubKey == null)
	    throw new IllegalStateException("Other party's public key is not set yet.");

	ECParams params = localPartyPrivKey.getParams();
	// Only the base points are compared; keys whose base points are equal pass this check even if
	// their other parameters differ.
	if (!params.getBasePoint().equals(otherPartyPubKey.getParams().getBasePoint()))
	    throw new KeyAgreementException(
	        "Mismatch between local party's private key and other party's public key");

	// shared point = (cofactor * d) * Q
	ECPoint p = otherPartyPubKey.getQ().multiply(params.getCofactorInternal().multiply(localPartyPrivKey.getDInternal()));

	// Multiplying by the cofactor sends any small-subgroup component to the point at infinity,
	// which is rejected here instead of being returned as a secret.
	if (p.isPointZero()) throw new KeyAgreementException("A trivial secret value was generated");

        return p.getX().toByteArray();
    }

    public AlgorithmIdentifier getAlgID() {
        return null;
    }
    public PublicKey getPublicKey() {
	FIPS_140_2.assertReadyState();
	return otherPartyPubKey;
    }

    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
    }
    public void setPrivateKey(PrivateKey localPartyPrivKey)
        throws InvalidKeyException
    {
	FIPS_140_2.assertReadyState();
	if (!(localPartyPrivKey instanceof ECPrivateKey))
	    throw new InvalidKeyException("The key is not a ECPrivateKey.");

	ECParams params = ((ECPrivateKey)localPartyPrivKey).getParams();
	if (params == null || params.getBasePoint() == null || params.getCofactor() == null)
	    throw new InvalidKeyException("Missing parameters in the private key");

        this.localPartyPrivKey = (ECPrivateKey)localPartyPrivKey;
    }
    public void setPublicKey(PublicKey otherPartyPubKey)
        throws InvalidKeyException
    {
	FIPS_140_2.assertReadyState();
	if (!(otherPartyPubKey instanceof ECPublicKey))
	    throw new InvalidKeyException("The key is not a ECPublicKey.");

	ECParams params = ((ECPublicKey)otherPartyPubKey).getParams();
	if (params == null || params.getBasePoint() == null || params.getCofactor() == null)
	    throw new InvalidKeyException("Missing parameters in the public key");

        this.otherPartyPubKey = (ECPublicKey)otherPartyPubKey;
    }
}
