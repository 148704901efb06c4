package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Creates the secret value between two parties used to derive the 
 * session keys. A new instance of this class needs to be created
 * per a new session key generation since its state does not get initialized
 * when the secret value is generated.
 *
 */

public class DHKeyAgreement extends KeyAgreement {

    private static final ASN1ObjectID dhAlgOID = AlgID.dh.getOID();

    private DHPublicKey pubKey;
    private DHPrivateKey privKey;

    /**
     * Default constructor.
     */
    public DHKeyAgreement() {
    }

	/**
	 * Constructor.
	 * The key agreement is initialized with the private key for the
	 * local party.
	 * The Diffie-Hellman parameters contained in the private key must
	 * match the parameters of the public key of the other party used in
	 * generateSecret().
	 *
	 * @param privKey The DHPrivateKey with the Diffie-Hellman parameters and 
	 *        the secret key value, x, for the local party A.
	 * @throws InvalidKeyException Key is not of type DHPrivateKey or
	 *         Diffie-Hellman parameters are incomplete.
	 */	
    public DHKeyAgreement(DHPrivateKey  privKey) throws InvalidKeyException {
        setPrivateKey(privKey);
    }

	/**
	 * Constructor.
	 * The key agreement is initialized with the public key for the
	 * remote party.
	 * The Diffie-Hellman parameters contained in the public key must
	 * match the parameters of the applicable private key for the local
	 * party used in the generateSecret() method.
	 *
	 * @param pubKey The DHPublicKey of the remote party with 
	 * the Diffie-Hellman parameters. 
	 * @throws InvalidKeyException Key is not of type DHPublickey or
	 *         Diffie-Hellman parameters are incomplete.
	 */
    public DHKeyAgreement(DHPublicKey pubKey) throws InvalidKeyException {
        setPublicKey(pubKey);
    }

	/**
	 * Constructor.
	 * The key agreement is initialized with the private key for the
	 * local party and the public key of the remote party.
	 *
	 * @param privKey The DHPrivateKey with the Diffie-Hellman parameters and
	 * 		  the secret key value, x, for the local party.
	 * @param pubKey The DHPublicKey of the remote party with 
	 * 		  the Diffie-Hellman parameters. 
	 * @throws InvalidKeyException Key is not of type DHPrivateKey or
	 *         Diffie-Hellman parameters are incomplete
	 */
    public DHKeyAgreement(DHPrivateKey  privKey, DHPublicKey pubKey) 
        throws InvalidKeyException {
        setPrivateKey(privKey);
        setPublicKey(pubKey);
    }
    
    public void setAlgID(AlgorithmIdentifier algID) 
            throws AlgorithmIdentifierException {
        if (!algID.getOID().equals(dhAlgOID))
            throw new AlgorithmIdentifierException(
                        "Not a Diffie-Hellman key agreement algorithm identifier.");
    }

    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(dhAlgOID, false);
    }

    /**
     * Initialize with the private key of the local party.
	 * The Diffie-Hellman parameters contained in the private key must
	 * match the parameters of the public key of the other party used in
	 * <code> generateSecret() </code>.  
	 *
     * @param privKey The DHPrivateKey with the Diffie-Hellman parameters
     *        and the secret key value, X, for the local party A
	 * @throws InvalidKeyException Key is not of type DHPrivateKey or 
	 *         Diffie-Hellman parameters are incomplete.
     */
    public void setPrivateKey(PrivateKey privKey) throws InvalidKeyException {
        if (!(privKey instanceof DHPrivateKey)) 
            throw new InvalidKeyException("The key is not a DHPrivateKey.");
        DHParams params = ((DHPrivateKey) privKey).getParams();
        if ((params == null) || (params.getP() == null) 
            || (params.getQ() == null) || (params.getG() == null)) 
            throw new InvalidKeyException(
                "Missing parameters in the private key");
        this.privKey = (DHPrivateKey) privKey;
    }
    
	/**
	 * Initialize with the public key of the remote party and 
	 * the same Diffie-Hellman parameters as used by the local party.
	 * The Diffie-Hellman parameters contained in the public key must
	 * match the parameters of the applicable private key for the local
	 * party used in the generateSecret() method.
	 * 
	 * @param pubKey The DHPublicKey of the remote party with the Diffie-Hellman
	 * 			parameters.
	 * @throws InvalidKeyException Key is not of type DHPublicKey or
	 *         Diffie-Hellman parameters are incomplete.
	 */
    public void setPublicKey(PublicKey pubKey) throws InvalidKeyException {
        if (!(pubKey instanceof DHPublicKey)) 
            throw new InvalidKeyException("The key is not a DHPublicKey.");
        DHParams params = ((DHPublicKey) pubKey).getParams();
        if ((params == null) || (params.getP() == null) 
            || (params.getQ() == null) || (params.getG() == null)) 
            throw new InvalidKeyException(
                "Missing parameters in the public key");
        this.pubKey = (DHPublicKey) pubKey;
    }
    
	/**
	 * Returns the DHPublicKey of the remote party set with
	 * <code>setPublicKey</code>, or <code>null</code> if none is set.
	 * 
	 * @return Object of type DHPublicKey.
	 */
    public PublicKey getPublicKey() {
        return pubKey;
    }
    
	/**
	 * 
	 * @return <code> "Diffie-Hellman" </code>
	 */
    public String algName() {
        return "Diffie-Hellman";
    }
    
	/**
	 * Returns the agreed shared secret value between the local party and the
	 * remote party.
     *
     * @return Byte array containing the Diffie-Hellman secret value. 
	 */
    public byte [] generateSecret() throws KeyAgreementException {
        if (privKey == null)
            throw new IllegalStateException("Local party private key is not set yet.");
        if (pubKey == null)
            throw new IllegalStateException("Other party public key is not set yet.");
        BigInteger Z = null;

        DHParams params = privKey.getParams();
        DHParams puParams = pubKey.getParams();
        BigInteger p = params.getP();
        BigInteger g = params.getG();
        BigInteger q = params.getQ();
        if ((p.compareTo(puParams.getP()) != 0) 
            || (g.compareTo(puParams.getG()) != 0)
            || (q.compareTo(puParams.getQ()) != 0))
                throw new KeyAgreementException(
                    "The parameters of the local party private key and the "
                    + "other party public key are not matching.");
        BigInteger y = pubKey.getY();
        if ((y.compareTo(BigInteger.ONE) <= 0)
            || (y.compareTo(p.subtract(BigInteger.ONE)) >= 0)
            || !y.modPow(q, p).equals(BigInteger.ONE))
                throw new KeyAgreementException(
                    "The other party public key value is not valid.");
        Z = y.modPow(privKey.getX(), p);
        if (Z.compareTo(BigInteger.valueOf(1)) == 0)
            throw new KeyAgreementException(
                    "A trivial secret value is generated.");
        byte[] zb = Z.toByteArray();
        byte[] secret = new byte[(p.bitLength() + 7) / 8];
        int n = Math.min(zb.length, secret.length);
        System.arraycopy(zb, zb.length - n, secret, secret.length - n, n);
        return secret;
    }
}
