/*
 * Computes a keyed hash as HMAC over an underlying MessageDigest, using two digest instances.
 * iHash absorbs the key XOR 0x36 block followed by the message, and oHash absorbs the key XOR 0x5c
 * block followed by the inner result. The private initialize derives both pad blocks from the key
 * and snapshots each digest's state after its pad, so init() can rewind to that point without
 * hashing the key again. A hash and a key must both be set before update or computeCurrent:
 * through a public constructor, setKey after setAlgID, or initialize(algID, key).
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * This class implements HMAC.
 */
public final class HMAC extends MAC {

    private byte[] key;
    private int keyOff;
    private int keyLen;
    private AlgorithmIdentifier hashAlgID;	// underlying hash alg ID

    private MessageDigest iHash;		// inner digest
    private MessageDigest oHash;		// outer digest

    private MDState iState;			// inner state after ipad xor'd
    private MDState oState;			// outer state after opad xor'd

    private byte[] ipad;
    private byte[] opad;

    public HMAC() {
    }

    public HMAC(AlgorithmIdentifier algID, byte[] key, int off, int len)
	throws AlgorithmIdentifierException {
	this.key = key;
	this.keyOff = off;
	this.keyLen = len;

	// Separate instances are needed because the inner and outer hashes are both in use during
	// computeCurrent.
	iHash = getInstance(algID);
	oHash = getInstance(algID);
	initialize();
    }

    public HMAC(AlgorithmIdentifier algID, byte[] key )
	throws AlgorithmIdentifierException {
	this(algID, key, 0, key.length);
    }


    private HMAC(byte[] key, int off, int len) {
	this.key = key;
	this.keyOff = off;
	this.keyLen = len;
    }

    public void setAlgID (AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {
	// HMAC identifiers are mapped to the hash they are built on, and any other OID is rejected
	// before any field changes.
	if (algID.getOID().equals(AlgID.hmacMD5.getOID()))
	    hashAlgID=AlgID.md5;
	else if  (algID.getOID().equals(AlgID.hmacSHA.getOID())) 
	    hashAlgID=AlgID.sha1;
	else 
	    throw new AlgorithmIdentifierException
		("Unrecognized algorithm identifier for HMAC: " +
		 algID.toString());

	iHash = getInstance(hashAlgID);
	oHash = getInstance(hashAlgID);

	// With no key yet, an empty key is stored and the pads are left to a later setKey; otherwise
	// the stored key is derived again for the new hash.
	if(key == null) {	// no key was set before.
	    key = new byte[0];
	    keyOff = 0;
	    keyLen = 0;
	}
	else initialize();
	
	this.algID = algID;
    }

    public AlgorithmIdentifier getAlgID () {
	return algID;
    }

    public void setKey(byte[] key, int off, int len) {
	this.key = key;
	this.keyOff = off;
	this.keyLen = len;

	initialize();
    }

    public void setKey(byte[] key) {
	setKey(key, 0, key.length);
    }

    /**
     * algID is an HMAC identifier, as setAlgID takes, or the identifier of the underlying hash, as
     * the constructor takes.
     */
    public void initialize(AlgorithmIdentifier algID, SymmetricKey key)
	throws AlgorithmIdentifierException {
	// An HMAC OID goes through setAlgID, and any other OID is taken as the bare hash and used as
	// it is.
	if (algID.getOID().equals(AlgID.hmacMD5.getOID())
	    || algID.getOID().equals(AlgID.hmacSHA.getOID()))
	    setAlgID(algID);
	else {
	    iHash = getInstance(algID);
	    oHash = getInstance(algID);
	}
	setKey(key.getBytes());
    }

    /**
     * The key array belongs to the caller; the pads derived from it are cleared.
     */
    public void erase() {
	Utils.setArray(ipad, (byte)0);
	Utils.setArray(opad, (byte)0);
    }

    public void init() {
	// Restores both digests to their states just after the pad blocks, discarding any message data
	// absorbed since.
	iHash.setState(iState);
	oHash.setState(oState);
	digestValid = false;
    }

    // initialize the HMAC
    // compute (hash K XOR ipad) and (K XOR opad)
    private void initialize() {
   	int blockLen = iHash.blockSize();
        int digestLen = oHash.getDigestLength();
	byte[] keyMat;

	// Keys longer than one block are hashed first, so a 100-byte key with a 64-byte block becomes
	// a key as long as the digest; shorter keys are used as they are.
	if (keyLen > blockLen) { 
	    iHash.init();
	    iHash.update(key, keyOff, keyLen);
	    iHash.computeCurrent();
	    keyMat = iHash.digestBits;
	    iHash.init();
	} else {
	    keyMat = new byte[keyLen];
	    System.arraycopy(key, keyOff, keyMat, 0, keyLen);
	}
		
	digestBits = new byte[digestLen];
	ipad = new byte[blockLen];
	opad = new byte[blockLen];
	Utils.setArray(ipad, (byte)0x36);
	Utils.setArray(opad, (byte)0x5c);
	// The key fills the front of each pad, and the bytes past it keep 0x36 or 0x5c, which equals
	// XOR with a zero-padded key.
	for(int i =0, j=0;i < keyMat.length; i++,j++) {
	    ipad[i] ^= keyMat[j];
	    opad[i] ^= keyMat[j];
	}
		
	iHash.init();
	oHash.init();
	iHash.update(ipad); 
	iHash.computeCurrent();
	oHash.update(opad);
	oHash.computeCurrent();
	// Clones are kept so that later hashing cannot alter these snapshots.
	iState = (MDState) iHash.getState().clone();
	oState = (MDState) oHash.getState().clone();

	digestValid = false;
    }

    public void update(byte b) {
	iHash.update(b);
	digestValid = false;
    }

    public void update(byte[] input, int off, int len) {
	iHash.update(input, off, len);
	digestValid = false;
    }

    public void computeCurrent() {
	// The inner digest is cloned first and put back afterwards, so the caller can keep appending
	// message data and ask for the MAC again.
	MessageDigest old = (MessageDigest) iHash.clone();
	
	iHash.computeCurrent();
	oHash.update(iHash.digestBits);
	oHash.computeCurrent();
	System.arraycopy(oHash.digestBits, 0, digestBits, 0, digestBits.length);
	digestValid = true;
	iHash = old;
	// The outer digest is rewound so the next computeCurrent starts from the opad state.
	oHash.setState(oState);
    }
	
    public String algName () {
	return "HMAC-" + oHash.algName();
    }

    public int blockSize() {
	return iHash.blockSize();
    }

    public int getDigestLength() {
        return oHash.getDigestLength();
    }

    public Object clone() {
	// The copy refers to the same key array, while the digests, states, pads and output are
	// cloned.
	HMAC dup = new HMAC(key, keyOff, keyLen);
	dup.iHash = (MessageDigest) iHash.clone();
	dup.oHash = (MessageDigest) oHash.clone();
	dup.iState = (MDState) iState.clone();
	dup.oState = (MDState) oState.clone();
	dup.ipad = (byte[]) ipad.clone();
	dup.opad = (byte[]) opad.clone();
	dup.digestBits = (byte[]) digestBits.clone();
	dup.digestValid = digestValid;

	return dup;
    }

    protected MDState getState() {
	// For HMAC, state is not well defined.
	return null;
    }

    protected void setState(MDState state) {
	// For HMAC, state is not well defined.
	throw new RuntimeException("setState not valid for HMAC class");
    }
}
