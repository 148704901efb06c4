package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * This class injects a key pair generation interface into the structure
 * of ixvetro crypto. It provides the generation parameters to generate
 * a key pair and a method to get a key pair from the generator.
 * The concrete key pair generator classes should be subclasses of this
 * class.
 */

public abstract class KeyPairGenerator {
    /**
     * Subclasses read this source during generation; it is set through setRandomBitsSource before
     * initialize.
     */
    protected RandomBitsSource rbs; //a random bit generator
    
    protected KeyPairGenerator() {
    }

    /**
     * Initialize the key pair generator for a certain keysize
     * @param keySize the length of the generated keys
     * @param random the random bits source
     *
     * @see #setRandomBitsSource
     */

    abstract public void initialize(int keySize, RandomBitsSource random);
    
    /**
     * Set the algorithm id of the key.
     * @param algID 
     */

    abstract public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException;

    /**
     * Set the random bit source. Call initialize later.
     * @see #initialize
     */
    public void setRandomBitsSource(com.ixvetro.crypto.RandomBitsSource rbs) {
	this.rbs = rbs;
    }

    /**
     * Generate a key pair. You must provide an algID and a random bits
     * source for this generator to work. 
     * @return a key pair instance.
     * 
     */
    abstract public KeyPair generateKeyPair();
    
    /**
     * Get the corresponding key algorithm name.
     * @return algorithm name
     */
    abstract public String getAlgorithm();

    /**
     * Loads an instance of a key pair generator based on algorithm name.
     */
    public static KeyPairGenerator getInstance(String algName)
	throws IllegalArgumentException {
	// Names are matched exactly and case-sensitively; a null name throws NullPointerException from
	// equals.
	if (algName.equals("RSA"))
	    return getInstance(AlgID.rsaEncryption);
	else if (algName.equals("DSA"))
	    return getInstance(AlgID.dsa);
	else if (algName.equals("DSAold"))
	    return getInstance(AlgID.dsaOld);
	else if (algName.equals("Diffie-Hellman"))
	    return getInstance(AlgID.dh);
	else 
	    throw new IllegalArgumentException("Unrecognized key algorithm: " +
					       algName);
    }
    
    /**
     * Loads an instance of a key pair generator dynamically
     * based on ASN1 OID. 
     */

    public static KeyPairGenerator getInstance(AlgorithmIdentifier algID)
	throws IllegalArgumentException {
	OIDManager om =OIDManager.getOIDManager();
	Class target;	// target keypair generator class
	KeyPairGenerator kpg;		// instance of the target class

	// The generator class comes from the OID under the "keyPairGenerator" mapping.
	target = om.getMapping(algID.getOID(),
	   "keyPairGenerator");
	if(target==null) 
	    throw new IllegalArgumentException ("Can not find a key pair generator for " +
						"this algorithm ID.");
	try{
	    // Every failure below, including a rejected algorithm ID, is rethrown as
	    // IllegalArgumentException, so callers see one unchecked type.
	    kpg = (KeyPairGenerator)target.newInstance();
	    // The ID is set right after construction, so the returned generator still needs initialize
	    // before generateKeyPair.
	    kpg.setAlgID(algID);
	} catch (java.lang.IllegalAccessException ex) {
	    throw new IllegalArgumentException ("Unable to access " +
						   target + ":" +
						   ex.toString());
	} catch(java.lang.InstantiationException ex){
	    throw new IllegalArgumentException ("Unable to instantiate " +
						target + ":" + 
						ex.toString());
	}catch(java.lang.ClassCastException ex){
	    throw new IllegalArgumentException ( ex.toString());	
	}catch(AlgorithmIdentifierException ex){
	    throw new IllegalArgumentException ( ex.toString());	
	}

	return kpg;
    }
}
