/*
 * Runs Triple DES as encrypt-decrypt-encrypt over 8-byte blocks, building six DES key schedules
 * from an 8, 16 or 24 byte key. Every key setter and both initialize methods go through
 * setKeySchedules, which must run before any block call because it also allocates the mid1/mid2
 * scratch blocks. Mode 0 is ECB and mode 1 is CBC: configureMode, applyAlgID and setupIV set the
 * mode, IV and padding, and getAlgID reports them back. All block calls on one instance share
 * workBuffer and the scratch blocks.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
   A class implementing the Triple DES (DES-EDE) algorithm with 8, 16 or
   24 byte keys.
*/
public final class DES_EDE extends BlockCipher {
    private static final int BLOCK_SIZE = 8;
    private int[] workBuffer;

    /**
     * Each of the three subkeys has one encrypting and one decrypting schedule, so every stage in
     * either direction uses a prebuilt schedule without rebuilding it.
     */
    private int k3Enc[], k2Dec[], k3Dec[], k2Enc[], k1Enc[], k1Dec[];
    private byte[] mid2, mid1; // middle block scratch pad

    public String algName() {
	return "DES-EDE";
    }

    public DES_EDE() {
	this(0);
    }

    public DES_EDE(int mode) {
	super(BLOCK_SIZE);
	configureMode(mode);
	workBuffer = new int[2];
    }

    public void setKey(SymmetricKey k) throws InvalidKeyException {
	if (k instanceof SymmetricKey) {
	    super.setKey(k);
	    setKeySchedules((SymmetricKey)key);
	    releaseOp();
	    resetLastCipherBlock();
	} else {
	    throw new InvalidKeyException("Key must be an instance of a " +
				      "SymmetricKey to be used with the DES_EDE" +
				      " cipher");
	}
    }

    private void setKeySchedules(SymmetricKey key) throws InvalidKeyException {
	// Splits the key by length: 24 bytes give three independent subkeys, 16 give k1 and k2 with k3
	// = k1, and 8 copy k1 into all three, so E-D-E with equal keys reduces to single DES. Any
	// other length throws IllegalArgumentException, not InvalidKeyException.
	if (key.getBytes().length == 24 ||
	    key.getBytes().length == 16 ||
	    key.getBytes().length == 8) {
	    byte[] key1 = new byte[8];
	    byte[] key2 = new byte[8];
	    byte[] key3 = new byte[8];
	    System.arraycopy(key.getBytes(), 0, key1, 0, 8);
	    if (key.getBytes().length > 8)
		System.arraycopy(key.getBytes(), 8, key2, 0, 8);
	    else
		System.arraycopy(key1, 0, key2, 0, 8);
	    if (key.getBytes().length > 16)
		System.arraycopy(key.getBytes(), 16, key3, 0, 8);
	    else
		System.arraycopy(key1, 0, key3, 0, 8);

	    k1Enc = new int[32];
	    k1Dec = new int[32];
	    k2Enc = new int[32];
	    k2Dec = new int[32];
	    k3Enc = new int[32];
	    k3Dec = new int[32];
	    DES.initKey(key1, k1Enc, true);
	    DES.initKey(key1, k1Dec, false);
	    DES.initKey(key2, k2Enc, true);
	    DES.initKey(key2, k2Dec, false);
	    DES.initKey(key3, k3Enc, true);
	    DES.initKey(key3, k3Dec, false);

	    // Allocates the scratch blocks once, on the first key, and reuses them on later rekeys.
	    if (mid1 == null) {
		mid1 = new byte[BLOCK_SIZE];
		mid2 = new byte[BLOCK_SIZE];
	    }
	    // clean up what we can
	    Utils.setArray(key1, (byte)0);
	    Utils.setArray(key2, (byte)0);
	    Utils.setArray(key3, (byte)0);
	}
	else {
	    throw new IllegalArgumentException("DES-EDE key must be 8, 16 or 24 " +
					       "bytes long.");
	}
    }

    
    public void setDecryptionKey(Key k) throws InvalidKeyException {
	super.setDecryptionKey(k);
	setKeySchedules((SymmetricKey)key);
	releaseOp();
	resetLastCipherBlock();
    }
    
    public void encryptOp(byte[] in, int inOffset, byte[] out,
			  int outOffset) throws CipherException {
	assertEncryption();
	// Ciphertext is E(k3, D(k2, E(k1, P))), with the middle stage decrypting under k2 and each
	// stage's output passed through mid1 and then mid2.
	DES.processBlock(in, inOffset, mid1, 0, k1Enc, workBuffer);
	DES.processBlock(mid1, 0, mid2, 0, k2Dec, workBuffer);
	DES.processBlock(mid2, 0, out, outOffset, k3Enc, workBuffer);
    }

    protected void encryptBlock(byte[] in, int inOffset, byte[] out,
				int outOffset) throws CipherException {
	DES.processBlock(in, inOffset, mid1, 0, k1Enc, workBuffer);
	DES.processBlock(mid1, 0, mid2, 0, k2Dec, workBuffer);
	DES.processBlock(mid2, 0, out, outOffset, k3Enc, workBuffer);
    }


    protected void decryptBlock(byte[] in, int inOffset, byte[] out,
				int outOffset) throws CipherException {
	// Undoes encryption in reverse order, D with k3, E with k2 and D with k1, so the same key
	// restores the original block.
	DES.processBlock(in, inOffset, mid1, 0, k3Dec, workBuffer);
	DES.processBlock(mid1, 0, mid2, 0, k2Enc, workBuffer);
	DES.processBlock(mid2, 0, out, outOffset, k1Dec, workBuffer);
    }

    public void decryptOp(byte[] in, int inOffset, byte[] out,
			  int outOffset) throws CipherException {
	assertDecryption();
	DES.processBlock(in, inOffset, mid1, 0, k3Dec, workBuffer);
	DES.processBlock(mid1, 0, mid2, 0, k2Enc, workBuffer);
	DES.processBlock(mid2, 0, out, outOffset, k1Dec, workBuffer);
    }

    public void initialize(AlgorithmIdentifier aid, Key k) 
	throws AlgorithmIdentifierException, InvalidKeyException {

	if (k instanceof SymmetricKey) {
	    if (k == null)
		throw new InvalidKeyException("Key cannot be null");
	    super.setKey((SymmetricKey)k);
	    setKeySchedules((SymmetricKey)key);
	    releaseOp();
	    // Drops the previous random source and IV before applyAlgID chooses the mode and IV for
	    // the new identifier.
	    rbs = null;
	    try {
		setIV(null);
	    } catch (CipherException ce) {
		throw new AlgorithmIdentifierException(ce.getMessage());
	    }
	    applyAlgID(aid);
	    // Assigned after applyAlgID because setupIV sets PKCS5 for a CBC identifier, so this
	    // overload always ends with no padding.
	    paddingID = Padding.NONE;
	} else
	    throw new InvalidKeyException("The key is not an instance of " + 
				     "SymmetricKey");
    }

    public void initialize(AlgorithmIdentifier aid, SymmetricKey k, 
			   Padding.ID pid)
	throws AlgorithmIdentifierException, InvalidKeyException, 
	       CipherException {
	
	if (k == null)
	    throw new InvalidKeyException("Key cannot be null");
	if (pid == null)
	    throw new CipherException("The paddingID parameter cannot be null");
	super.setKey((SymmetricKey)k);
	setKeySchedules((SymmetricKey)key);
	releaseOp();
	rbs = null;
	setIV(null);
	applyAlgID(aid);
	// The caller's padding is assigned last and overrides the PKCS5 that a CBC identifier sets
	// through setupIV.
	this.paddingID = pid;
    }

    /**
       Sets the block mode (0 = ECB, 1 = CBC); CBC also sets up an IV.
    */
    private void configureMode(int mode) {
	switch (mode) {
	case 0: {
	    this.mode = mode;
	    break;
	}
	case 1: {
	    this.mode = mode;
	    // CBC keeps any IV already set, otherwise draws a random one, and switches padding to
	    // PKCS5, while ECB leaves both IV and padding as they were.
	    setupIV(null);
	    break;
	}
	default: {
	    throw new IllegalArgumentException("invalid cipher mode " + mode);
	}
	}
    }

    /**
       Note, this does not bind key to AID.
    */
    public void setAlgID(AlgorithmIdentifier aid)
	throws AlgorithmIdentifierException {
	applyAlgID(aid);
	releaseOp();
    }

    /**
       Note, this does not guarantee AID is acceptable by key (if key attached).
    */
    private void applyAlgID(AlgorithmIdentifier aid)
	throws AlgorithmIdentifierException {
	if (aid.getOID().equals(AlgID.DES_EDE3_ECB.getOID())) {
	    configureMode(0);
	} else if (aid.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
	    // Sets the mode directly instead of calling configureMode, so the IV carried in the
	    // identifier reaches setupIV rather than null.
	    this.mode = 1;
	    setupIV(CryptoUtils.getIV(aid));
	} else {
	    throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " + aid + " for DES_EDE");
	}
    }

    private void setupIV(byte[] IV) {
	byte[] selectIV = getIV();
	String msg = "couldn't reset cipher IV";
	
	// Chooses the IV in order: the explicit argument, then the current IV, then blockSize random
	// bytes. For example, switching to CBC with no IV yet gives 8 fresh random bytes.
	if (IV != null) { // user's IV request should override others
	    selectIV = IV;
	    msg = "couldn't set IV provided with algID";
	} else if (selectIV != null) {
	    // do nothing, keep selectIV;
	} else if (selectIV == null) {
	    selectIV = getRBS().randomBytes(new byte[blockSize]);
	    msg = "couldn't randomize cipher IV";
	}

	try {
	    setIV(selectIV);
	} catch (CipherException ce) {
	    // Rethrows a setIV failure as an unchecked exception, with msg naming which IV source
	    // failed.
	    throw new IllegalStateException(msg + ":  " + ce.toString());
	}
	this.paddingID = Padding.PKCS5;
    }

    public AlgorithmIdentifier getAlgID() {
	if (mode == 0) {
	    return new AlgorithmIdentifier(AlgID.DES_EDE3_ECB.getOID());
	} else if (mode == 1) {
	    // The CBC identifier carries the current IV, so the same chain can be rebuilt from it.
	    return new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), getIV());
	} else {
	    throw new IllegalStateException("unknown mode " + mode);
	}
    }

    public void setMode(int mode) {
	switch (mode) {
	case 0: {
	    configureMode(mode);
	    break;
	}
	case 1: {
	    configureMode(mode);
	    break;
	}
	default: {
	    throw new IllegalArgumentException("The value, " + mode +
					", is not recognized as a valid " + 
					"block mode");
	}
	}
	
	// Runs after the mode change so the pending operation and the last cipher block are reset for
	// the new mode.
	releaseOp();
	resetLastCipherBlock();
    }

    public String toString() {
	// Shows only whether a key is present, never its bytes.
	return "DES-EDE" + (mode == 1 ? "-CBC" : "") +
	(getKey() == null ? "" : "; key = <set>")+
	"; iv = " + Utils.toHexString(getIV());
    }

    public void setEncryptionKey(Key k) throws InvalidKeyException {
	if (k instanceof SymmetricKey) {
	    super.setEncryptionKey(k);
	    setKeySchedules((SymmetricKey)key);
	    releaseOp();
	    resetLastCipherBlock();
	} else {
	    throw new InvalidKeyException("Key must be an instance of a " +
				      "SymmetricKey to be used with the DES_EDE" +
				      " cipher");
	}
    }

    public void erase() {
	super.erase();

	// The schedules and scratch blocks hold key-derived data, so they are zeroed after the base
	// class state is erased.
	Utils.setArray(k1Enc, 0);
	Utils.setArray(k2Enc, 0);
	Utils.setArray(k3Enc, 0);
	Utils.setArray(k1Dec, 0);
	Utils.setArray(k2Dec, 0);
	Utils.setArray(k3Dec, 0);
	Utils.setArray(mid1, (byte)0);
	Utils.setArray(mid2, (byte)0);
    }

}
