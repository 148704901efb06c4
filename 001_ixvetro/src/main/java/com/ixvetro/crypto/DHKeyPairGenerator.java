package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Generates the public and the private key pair given a set of system parameters.
 * Each time a call to <code> generateKeyPair() </code> method is made, the
 * generator generates a completely new set of keys based on the same 
 * initalization parameters.
 *
 */

public class DHKeyPairGenerator extends KeyPairGenerator {
    
    private static final ASN1ObjectID algOID = AlgID.dh.getOID();

    private DHParams params;
    private boolean initialized = false;

	/**
	 * Initializes the generator.
	 * @param params The parameters including the p, q, g and j for the local 
	 *        system.
	 * @param rbs The random bit generator.
	 */
    public void initialize(DHParams params, RandomBitsSource rbs) {
        this.params = params;
        setRandomBitsSource(rbs);
        initialized = true;
    }

	/**
	 * Creates Diffie-Hellman parameters for the key pair by calling generateParameters()
	 * in DHParameterGenerator with the given parameters.
	 * @param L The size of the parameter p in bits.
	 * @param m The size of the parameter q in bits.
	 * @param rbs The random bit generator
	 */
    public void initialize(int L, int m, RandomBitsSource rbs) {
        DHParameterGenerator pg = new DHParameterGenerator();
        pg.initialize(L, m, rbs);
        initialize(pg.generateParameters(), rbs);
    }
    
	/**
	 * Calls initialize(..) with m=160.
	 * @param L The size of the parameter p in bits.
	 * @param rbs The random bit source
	 */    
    public void initialize(int L, RandomBitsSource rbs) {
        initialize(L,160,rbs);
    }
	
	/**
	 * 
	 * @return <code>"Diffie-Hellman"</code>
	 */
    public String getAlgorithm() {
        return "Diffie-Hellman";
    }

	/**
	 * Sets the algorithm identifier. If the identifier carries parameters
	 * other than ASN.1 NULL, they are taken as the Diffie-Hellman parameters.
	 * 
	 * @throws AlgorithmIdentifierException The identifier is not a DH one.
	 */
    public void setAlgID(AlgorithmIdentifier algID) 
            throws AlgorithmIdentifierException {
        if (!algID.getOID().equals(algOID))
            throw new AlgorithmIdentifierException(
                    "Unknown DH key algorithm identifier");
        ASN1Object params = algID.getParameters();
        // ASN1Null parameters mean that no parameters are given
        if (params != null && params.getClass() != ASN1Null.class)
            this.params = (DHParams) params; 
    }

	/** 
	 * Generates a completely new private/public key pair using the same 
	 * parameters as in the previous generation.
	 * 
	 * @return Object of type KeyPair which contains the private/public key pair.
	 * @throws IllegalStateException Generator has not been initialized.
	 */
    public KeyPair generateKeyPair() {
        if (!initialized) 
            throw new IllegalStateException("The generator is not initialized.");
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();
        BigInteger one = BigInteger.valueOf(1);
        BigInteger x = null;
        do {
            x = rbs.randomBigInteger(q.bitLength());
        } while (x.compareTo(one) <= 0 || x.compareTo(q) >=0);
        BigInteger y = g.modPow(x,p);
        return new KeyPair(new DHPublicKey(y, params), 
                           new DHPrivateKey(x, params));
    }
}
