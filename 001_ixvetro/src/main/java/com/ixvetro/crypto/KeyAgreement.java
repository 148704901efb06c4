package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * This abstract base class represents the key agreement operations
 * performed by individual key agreement implementations.  Most
 * significantly, it provides the user with a static method getInstance
 * which returns an instance of the appropriate subclass. 
 *
 */
public abstract class KeyAgreement {
    protected KeyAgreement() {
	// empty constructor
    }

    /**
     * Load a class implementing KeyAgreement based
     * on the algorithm ID passed in.
     */
    public static KeyAgreement getInstance (AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {
	// The concrete class is looked up from the OID under the "keyAgreement" mapping; it needs an
	// accessible no-argument constructor.
	OIDManager om = OIDManager.getOIDManager();
	Class      target;              // target agreement class
	KeyAgreement keyAgreement;      // instance of the target class

	target = om.getMapping(algID.getOID(), "keyAgreement");
	if(target == null) 
	    throw new AlgorithmIdentifierException("No class found for " + 
						   algID.getOID());

	try {
	    // A mapped class that does not extend KeyAgreement fails here with ClassCastException and
	    // is reported as not implementing it.
	    keyAgreement = (KeyAgreement) target.newInstance();
	} catch(IllegalAccessException ex) {
	    // Only the text of the original exception is kept in the wrapped one; the cause is not
	    // attached.
	    throw new AlgorithmIdentifierException("Unable to instantiate " +
						    target + ":" + 
						    ex.toString());
	} catch(InstantiationException ex) {
	    throw new AlgorithmIdentifierException("Unable to instantiate " +
						   target + ":" + 
						   ex.toString());
	} catch(ClassCastException ex) {
	    throw new AlgorithmIdentifierException("Class does not" +
						   " implement KeyAgreement."); 
	}

	// The ID is set after construction, so an implementation rejecting this particular ID throws
	// AlgorithmIdentifierException to the caller.
	keyAgreement.setAlgID(algID);

	return keyAgreement;
    }

    /**
     * Instantiate a key agreement implementation
     * from the keys passed in.
     */
    public static KeyAgreement getInstance (PrivateKey privKey)
	throws KeyAgreementException {
	OIDManager om = OIDManager.getOIDManager();
	Class	   target;		// target agreement class
	KeyAgreement keyAgreement;	// instance of the target class

	// Key-based lookup uses the key's own algorithm OID under the separate "useKeyAgreement"
	// mapping.
	target = om.getMapping(privKey.getAlgID().getOID(), "useKeyAgreement");

	if(target == null) 
	    throw new KeyAgreementException("Cannot find a key agreement algorithm " + 
					    "for this key with " +
					    privKey.getAlgID().getOID());

	try {
	    keyAgreement = (KeyAgreement) target.newInstance();
	    // Setting the key is inside the try, so an InvalidKeyException from the implementation
	    // surfaces as KeyAgreementException.
	    keyAgreement.setPrivateKey(privKey);
	} catch (IllegalAccessException ex) {
	    throw new KeyAgreementException ("Unable to instantiate " +
					     target + ":" + ex.toString());
	} catch (InstantiationException ex) {
	    throw new KeyAgreementException ("Unable to instantiate " +
					     target + ":" + ex.toString());
	} catch (ClassCastException ex) {
	    throw new KeyAgreementException ( ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new KeyAgreementException ( ex.toString());
	}

	return keyAgreement;
    }

    public static KeyAgreement getInstance (PublicKey pubKey)
	throws KeyAgreementException {
	OIDManager om = OIDManager.getOIDManager();
	Class	   target;		// target agreement class
	KeyAgreement keyAgreement;	// instance of the target class

	// Same lookup as the private-key form, but the new instance is configured from the public key.
	target = om.getMapping(pubKey.getAlgID().getOID(), "useKeyAgreement");

	if(target == null) 
	    throw new KeyAgreementException("Can not find a keyAgreement algorithm " + 
					    "for this key with " +
					    pubKey.getAlgID().getOID());

	try {
	    keyAgreement = (KeyAgreement) target.newInstance();
			
	    // A key the implementation rejects is reported as KeyAgreementException rather than
	    // InvalidKeyException.
	    keyAgreement.setPublicKey (pubKey);

	} catch (IllegalAccessException ex) {
	    throw new KeyAgreementException
		("Unable to instantiate " + target + ":" + ex.toString());	

	} catch (InstantiationException ex) {
	    throw new KeyAgreementException ("Unable to instantiate " +
					     target + ":" + ex.toString());
	} catch (ClassCastException ex) {
	    throw new KeyAgreementException ( ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new KeyAgreementException ( ex.toString());
	}

	return keyAgreement;
    }

    /**
     * Sets the algorithm identifier for this key agreement
     */
    public abstract void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException;

    /**
     * Return the algorithm identifier for this key agreement
     */
    public abstract AlgorithmIdentifier getAlgID ();

    /**
     * Set the private key used in this agreement.
     */
    public abstract void setPrivateKey (PrivateKey private_key)
	throws InvalidKeyException;

    /**
     * Generate a secret.
     */
    public abstract byte[] generateSecret ()
	throws KeyAgreementException;

    public abstract void setPublicKey (PublicKey pubkey)
	throws InvalidKeyException;

    public abstract PublicKey getPublicKey ();
    
    /*
     * Give the human readable key alg name
     */
    public abstract String algName ();
}
