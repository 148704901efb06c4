package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Password-based message authentication code.
 * A base key is derived from the password and the salt by iterating
 * a one-way function, and is then used as the key of the message
 * authentication code. The current implementation can
 * use either HMAC-SHA or HMAC-MD5 as the message authentication
 * code.
 *
 * <p>
 *
 * When parameters to the algorithm are defined explicitly, rather
 * than through the algorithmID, use the setters and the method
 * init() to prepare the object.
 */

public class PasswordBasedMAC
extends MessageDigest {
    public static final int DEFAULT_SALT_LEN = 8;
    public static final AlgorithmIdentifier DEFAULT_OWF = AlgID.sha1;
    public static final int DEFAULT_ITER_COUNT = 1024;
    public static final AlgorithmIdentifier DEFAULT_MAC = AlgID.hmacSHA;

    /** The salt
    */
    private byte[] salt;

    /** The OID of the owf to use for computing the key from the password.
    */
    private AlgorithmIdentifier owfAlgID;

    /** The iteration count of the owf.
    */
    private int count;

    /** The OID of the message digest algorithm to use for computing the
        message authentication code.
    */
    private AlgorithmIdentifier macAlgID;

    /** The source of random bits
    */
    private RandomBitsSource rbs;

    /** The password
    */
    private byte[] password;

    /** The base key, generated from the password
    */
    private byte[] baseKey;

    /** The underlying message digest used to generate the base key
    */
    private MessageDigest owf;

    /** The message authentication code algorithm
    */
    private MessageDigest mac;

    /**
     * Constructs an uninitialized PasswordBasedMac message digest.
     *
     */
    public PasswordBasedMAC() {
	// Do nothing
    }

    /**
     * Initializes with the default PasswordBasedMac algorithm ID.
     *
     * @param pw The user's password.
     *
     * @throws AlgorithmIdentifierException If the algorithm ID
     *		is invalid.
     */
    public PasswordBasedMAC (byte[] pw)
    throws AlgorithmIdentifierException {
	this(AlgID.PasswordBasedMac, pw);
    }

    /**
     * Initializes with associated algorithm ID and password.
     *
     * @param algID The algorithmID, containing this message digest's 
     *		OID and the necessary parameters for the algorithm.
     * @param pw The user's password.
     *
     * @throws AlgorithmIdentifierException If the contents of the 
     *		<tt>algID</tt> do not contain the OID for PasswordBasedMac, or
     *		is otherwise invalid.
     */
    public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] pw)
    throws AlgorithmIdentifierException {
	setAlgID(algID);
	setPassword(pw);
    }

    /**
     * Initializes with algorithm ID, password and random bits source.
     * If the algorithm ID has no parameters, the default
     * iteration count and message authentication code are used.
     *
     * @param rbs The source for random bits, for the salt.
     *
     */
    public PasswordBasedMAC(
        AlgorithmIdentifier algID,
        byte[] pw, 
	RandomBitsSource rbs) 
    throws AlgorithmIdentifierException {
	setRandomBitsSource(rbs);
	setAlgID(algID);
	setPassword(pw);
    }

    /**
     * Set the parameters from an algorithm identifier.
     *
     * @throws AlgorithmIdentifierException if the OID is
     *		not PasswordBasedMac's OID.
     */
    public void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {
	ASN1ObjectID oid = algID.getOID();
	if (!oid.equals(AlgID.PasswordBasedMac.getOID()))
	    throw new AlgorithmIdentifierException(
		"Invalid algorithm OID: "+oid);
        ASN1Object params = algID.getParameters();
        if (params != null) {
	    PBMacAlgID pbmAlgID = new PBMacAlgID(params);
	    salt = pbmAlgID.getSalt();
	    owfAlgID = pbmAlgID.getOwfAlgID();
	    count = pbmAlgID.getCount().intValue();
	    setMacAlgID(pbmAlgID.getMacAlgID());
	    this.algID = pbmAlgID;
	} else {
	    if (rbs != null) {
		salt = new byte[DEFAULT_SALT_LEN];
		rbs.randomBytes(salt);
	    } else
		salt = null;
	    owfAlgID = DEFAULT_OWF;
	    count = DEFAULT_ITER_COUNT;
	    macAlgID = DEFAULT_MAC;
	}
	baseKey = null;
	owf = MessageDigest.getInstance(owfAlgID);
	mac = MessageDigest.getInstance(macAlgID);
	digestBits = new byte[mac.getDigestLength()];
	digestValid = false;
    }
	

    public AlgorithmIdentifier getAlgID() {
	if (algID == null) {
	    // Force algID to get initialized if parts have been set.
	    if (salt == null && rbs != null) {
		salt = new byte[DEFAULT_SALT_LEN];
		rbs.randomBytes(salt);
	    }
	    if (salt != null
	    		&& owfAlgID != null && count > 0 && macAlgID != null) {
		try {
		    algID = new PBMacAlgID(salt, owfAlgID,
			    BigInteger.valueOf(count), macAlgID);
		} catch (AlgorithmIdentifierException ex) {
		    throw new IllegalStateException(ex.toString());
		}
	    } else
		return(AlgID.PasswordBasedMac);
	}
	return algID;
    }
 
    /**
     * Set the salt.
     */
    public void setSalt(byte[] salt) {
	this.salt = salt;
	algID = null;
	baseKey = null;
	digestValid = false;
    }

    /**
     * Retrieve the salt.
     */
    public byte[] getSalt() {
	return salt;
    }

    /**
     * Set the alg ID of the owf to use to generate the key from the password.
     */
    public void setOwfAlgID(AlgorithmIdentifier owfAlgID)
    throws AlgorithmIdentifierException {
	this.owfAlgID = owfAlgID;
	owf = MessageDigest.getInstance(owfAlgID);
	algID = null;
	baseKey = null;
	digestValid = false;
    }

    /**
     * Retrieve the OID of the owf to use to generate the key from the password.
     */
    public AlgorithmIdentifier getOwfAlgID() {
	return owfAlgID;
    }
 
    /**
     * Set the iteration count.
     */
    public void setCount(int count) {
	this.count = count;
	algID = null;
	baseKey = null;
	digestValid = false;
    }

    /**
     * Retrieve the iteration count.
     */
    public int getCount() {
	return count;
    }
 
    /**
     * Set the alg ID of the message authentication code.
     * Only HMAC-SHA and HMAC-MD5 are accepted.
     */
    public void setMacAlgID(AlgorithmIdentifier macAlgID)
    throws AlgorithmIdentifierException {
	ASN1ObjectID macOID = macAlgID.getOID();
	if (!macOID.equals(AlgID.hmacSHA.getOID())
		&& !macOID.equals(AlgID.hmacMD5.getOID()))
	    throw new AlgorithmIdentifierException(
	    		"Unsupported MAC algorithm: "+macOID);
	this.macAlgID = macAlgID;
	mac = MessageDigest.getInstance(macAlgID);
	digestBits = new byte[mac.getDigestLength()];
	algID = null;
	baseKey = null;
	digestValid = false;
    }

    /**
     * Retrieve the alg ID of the message authentication code.
     */
    public AlgorithmIdentifier getMacAlgID() {
	return macAlgID;
    }
 
    /**
     * Set the source of random bits.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
	this.rbs = rbs;
    }
 
    /**
     * Sets the password.
     *
     * @param pw The password.
     */
    public void setPassword(byte[] pw) {
	password = pw;
	baseKey = null;
	digestValid = false;
    }

    private byte[] genBaseKey() {
	if (salt == null) {
	    if (rbs == null)
		rbs = RandomBitsSource.getDefault();
	    salt = new byte[DEFAULT_SALT_LEN];
	    rbs.randomBytes(salt);
	}
	byte mdBuf[] = new byte[owf.getDigestLength()];
	// Compute initial hash.  Initial buffer is just the chunk
	// (password + salt).
	owf.init();
	owf.update(password);
	owf.update(salt);
	owf.computeCurrent();
	System.arraycopy(owf.digestBits, 0, mdBuf, 0, owf.digestBits.length);
	// Now do iterations on the message digest buffer.
	for (int i = 1; i < count; i++) {
	    System.arraycopy(owf.computeDigest(mdBuf), 0,
		    mdBuf, 0, owf.digestBits.length);
	}
	return mdBuf;
    }

    public void init() {
	try {
	    if (owf == null)
		owf = MessageDigest.getInstance(owfAlgID);
	    if (mac == null) {
		mac = MessageDigest.getInstance(macAlgID);
		digestBits = new byte[mac.getDigestLength()];
	    }
	} catch (AlgorithmIdentifierException ex) {
	    throw new IllegalStateException(ex.toString());
	}
	if (baseKey == null) {
	    baseKey = genBaseKey();
	    // Set the base key.
	    ((HMAC) mac).setKey(baseKey);
	}
	mac.init();
	digestValid = false;
    }

    public void update(byte b) {
	mac.update(b);
	digestValid = false;
    }

    public void update(byte input[], int off, int len) {
	mac.update(input, off, len);
	digestValid = false;
    }


    public void computeCurrent() {
	mac.computeCurrent();
	System.arraycopy(mac.digestBits, 0, digestBits, 0, digestBits.length);
	digestValid = true;
    }

    public String algName () { return "PasswordBasedMac"; }

    public int getDigestLength() { return mac.getDigestLength(); }

    public int blockSize() {
	return mac.blockSize();
    }

    protected MessageDigest.MDState getState() {
	return null;
    }

    protected void setState(MessageDigest.MDState state) {
       throw new RuntimeException(
        "Method setState(MDState) not valid for PasswordBasedMAC class");
    }

    public Object clone () {
	PasswordBasedMAC pbm = new PasswordBasedMAC();
    	pbm.digestBits = digestBits == null ? null : (byte[]) digestBits.clone();
    	pbm.digestValid = digestValid;
	pbm.salt = salt == null ? null : (byte[]) salt.clone();
	pbm.owfAlgID = owfAlgID == null ? null :
	    new AlgorithmIdentifier(owfAlgID.getOID(), owfAlgID.getParameters());
	pbm.count = count;
	pbm.macAlgID = macAlgID == null ? null :
	    new AlgorithmIdentifier(macAlgID.getOID(), macAlgID.getParameters());
	pbm.rbs = rbs;
	pbm.password = password == null ? null : (byte[]) password.clone();
	pbm.baseKey = baseKey == null ? null : (byte[]) baseKey.clone();
	pbm.owf = owf == null ? null : (MessageDigest) owf.clone();
	pbm.mac = mac == null || baseKey == null ? null : (MessageDigest) mac.clone();
	return pbm;
    }
}
