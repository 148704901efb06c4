package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

/**
 * This is the abstract class of Message Authentication Code algorithms.  To use a
 * MAC, get an instance for an algorithm identifier and a secret key.
 */
public abstract class MAC extends com.ixvetro.crypto.MessageDigest {
    protected MAC() {
    }

    /**
     * Compute the MAC for any data that was input so far.
     */
    public byte[] computeMAC() {
        // No reset is done here, so more data can still be added afterwards. HMAC restores its
        // inner hash for that purpose.
        computeCurrent();
        return getDigestBits();
    }

    /**
     * Compute the MAC for the given data.
     */
    public byte[] computeMAC(byte[] input) {
        // Any earlier input is discarded, so the MAC covers only the given data.
        init();
        return computeDigest(input);
    }

    /** 
     * Ask MAC to clear sensitive data now.
     */
    public abstract void erase();

    /**
     * Return a MAC implementation for the given AlgorithmIdentifier and secret key.
     */
    public static MAC getInstance(AlgorithmIdentifier algID, SymmetricKey key) throws AlgorithmIdentifierException {
        FIPS_140_2.assertReadyState();
        OIDManager om = OIDManager.getOIDManager();
        Class target = (Class) om.getMapping(algID.getOID(), "mac");
        if (target == null) {
            throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
        }
        MAC mac;
        try {
            // The registered class needs an accessible no-argument constructor, because the key is
            // supplied through initialize().
            mac = (MAC) target.newInstance();
        }
        catch (IllegalAccessException ex) {
            throw new AlgorithmIdentifierException("Unable to instantiate " + target + ":" + ex.toString());
        }
        catch (InstantiationException ex) {
            throw new AlgorithmIdentifierException("Unable to instantiate " + target + ":" + ex.toString());
        }
        catch (ClassCastException e) {
            throw new AlgorithmIdentifierException("Class does not implement MAC.");
        }
        // An exception thrown here for an unsupported identifier reaches the caller unchanged.
        mac.initialize(algID, key);
        return mac;
    }

    /**
     * Initialize the Message Authentication Code with an algorithm
     * identifier and the key. 
     * This method has the same function as
     * the constructor.
     * 
     * @exception AlgorithmIdentifierException if algID specifies an algorithm 
     * not implemented in this package.
     */
    public abstract void initialize(AlgorithmIdentifier algID, SymmetricKey key) throws AlgorithmIdentifierException;

    /**
     * Verify whether the MAC value matches
     * the MAC for any data that was input so far.
     */
     public boolean verifyMAC(byte[] inputMAC) {
        computeCurrent();
        // Compares the freshly computed MAC with the supplied value. The input stays in place, so
        // more data can be added later.
        return Utils.areEqual(getDigestBits(), inputMAC);
    }

    /**
     * Verify whether the MAC value matches
     * the MAC for the given data.
     */
    public boolean verifyMAC(byte[] data, byte[] inputMAC) {
        // Any earlier input is discarded before the given data is checked.
        init();
        return Utils.areEqual(computeDigest(data), inputMAC);
    }
}
