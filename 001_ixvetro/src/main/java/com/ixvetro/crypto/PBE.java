package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

import java.io.IOException;

/**
 * An abstract class used for specifying validated password-based encryption (PBE) implementations.
 * Use PBE.getInstance() to return an instance.
 */
public abstract class PBE {

    protected PBEAlgorithmIdentifier algID;
    protected AlgorithmIdentifier mdAlgID;
    protected AlgorithmIdentifier cipherAlgID;

    static {
	// The self-test runs once when the class loads, before any PBE instance can exist.
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * An empty constructor for use by extended classes.
     */
    protected PBE() {
    }
	
    public abstract void initialize( int iterationCount ) throws AlgorithmIdentifierException;

    public abstract void initialize( int iterationCount, byte[] salt, int keySize ) throws AlgorithmIdentifierException;

    public abstract void initialize( AlgorithmIdentifier algID ) throws AlgorithmIdentifierException;

    public AlgorithmIdentifier getAlgID() {
	// Every public entry point first checks that the module is in its ready state.
	FIPS_140_2.assertReadyState();
	return algID;
    }

    /**
     * Returns an instance of the PBE class corresponding to the algorithm id,
     * initialized with that algorithm id.
     */
    public static PBE getInstance( AlgorithmIdentifier algID ) throws AlgorithmIdentifierException {
	FIPS_140_2.assertReadyState();
	OIDManager om = OIDManager.getOIDManager();
	// The implementation class is registered against the OID under the "pbe" kind. A null result
	// means no class is registered.
	Class target = om.getMapping( algID.getOID(), "pbe" );
	if( target == null )
	    throw new AlgorithmIdentifierException( "No class found for " + algID.getOID() );
	PBE pbe;
	try {
	    // newInstance needs an accessible no-argument constructor. A class that is not a PBE fails
	    // the cast and is reported as AlgorithmIdentifierException.
	    pbe = (PBE) target.newInstance();
	} catch( IllegalAccessException ex ) {
	    throw new AlgorithmIdentifierException( "Unable to instantiate " + target + ":" + ex.toString() );
	} catch( InstantiationException ex ) {
	    throw new AlgorithmIdentifierException( "Unable to instantiate " + target + ":" + ex.toString() );
	} catch( ClassCastException ex ) {
	    throw new AlgorithmIdentifierException( "Class does not implement PBE." );
	}
	// The instance is returned already initialized with the requested identifier.
	pbe.initialize( algID );
	return pbe;
    }

	/**
         * @return a byte array containing the encrypted private key.
         */
        public abstract byte[] encryptPrivateKey( String password, PrivateKey key ) throws CipherException;

        /**
         * Throws cipher exception if password is bad.
         */
        public abstract PrivateKey decryptPrivateKey( String password, byte[] encryptedKey ) throws CipherException, IOException;
		
	/**
         * @return a byte array containing the encrypted symmetric key.
         */
        public abstract byte[] encryptSymmetricKey( String password, SymmetricKey key ) throws CipherException;

        /**
         * Throws cipher exception if password is bad.
         */
        public abstract SymmetricKey decryptSymmetricKey( String password, byte[] encryptedKey ) throws CipherException;

    /**
     * @return the encrypted byte array
     */
    public abstract byte[] encrypt( String password, byte[] plaintext ) throws CipherException;

    public abstract byte[] decrypt( String password, byte[] ciphertext ) throws CipherException;

}
