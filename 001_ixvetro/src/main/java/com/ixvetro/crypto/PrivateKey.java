package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
 * Interface for objects that manage a Private key.
 *
 * It is expected that the user of this interface will call the {@link #initialize initialize}
 * method on the instantiated object.
 */
public interface PrivateKey extends Key, ASN1Object
{
    /**
     * Gets an object that specifies the algorithm and associated parameters used to form this key.
     *
     * @return the algorithm identifier
     */
    public AlgorithmIdentifier getAlgID ();

    /**
     * Gets the internal state for the private key.
     *
     * @return algorithm dependent ASN.1 contents
     */
    public ASN1Object getContents ();
    
    /**
     * Initializes the private key encoding. 
     * This method is usually called in the scenario where the algorithm information
     * and contents are received from users of this interface.  At that point,
     * this method must validate the information and generate an exception if invalid.
     * Once validated, it can be made available to this interface.
     * <pre></pre>
     * If the object does not implement an algorithm/parameter denoted by the algorithm identifier,
     * then an AlgorithmIdentifierException will be generated.
     *
     * @param algID algorithm identifier for the key.  The parameter field must be specified
     *              or derived.
     * @param contents ASN.1 contents for the private key
     * @exception AlgorithmIdentifierException if there is a problem with the algorithmIdentifier
     * @exception InvalidInputException if there is a problem with the content
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException;
}
