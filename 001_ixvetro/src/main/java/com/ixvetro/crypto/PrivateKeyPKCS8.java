package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/*
 * Represents a PrivateKeyInfo with encrypted data, to be represented 
 * in ASN.1 as an EncryptedPrivateKeyInfo (see PKCS8).
 * This can be initialized with a PrivateKey object which implements
 * the ASN1Object interface.
 * The object outputs the PrivateKeyInfo as encrypted with secret key
 * derived from a password, using PKCS #5.
 */

public class PrivateKeyPKCS8
implements ASN1Object, PrivateKey, Externalizable {

    private PKCS5 pkcs5;
    private byte[] encKey;
    private PrivateKey key;
    private ASN1Sequence contents;
    private RandomBitsSource rbs;

    /**
     * A null object to facilitate use, useful for loading an existing
     * key meant to replace a key in the receiving object.
     * It permits the <code>initialize</code> method to be called
     * with a ASN1 sequence after creating a null object, since 
     * <code>getAlgID(  )</code> will be called to pass the alg ID
     * and it will still be <code>null</code>.
     */
    public PrivateKeyPKCS8() {
	pkcs5 = new PKCS5();
    }

    /**
     * Construct an object with encryption mode and random bits source
     * to be used when a key is assigned and encryption performed.
     */
    public PrivateKeyPKCS8(int mode, RandomBitsSource rbs) {
        pkcs5 = new PKCS5(mode, rbs);
	this.rbs = rbs;
    }

    public PrivateKeyPKCS8(int mode) {
	this(mode, RandomBitsSource.getDefault());
    }

    /**
     * Sets the private key.  The encrypted data will not be generated
     * until <tt>output</tt> is called.
     */
    public PrivateKeyPKCS8(PrivateKey key, RandomBitsSource rbs) {
	this(key, 3, rbs);
    }
    public PrivateKeyPKCS8(PrivateKey key) {
	this(key, RandomBitsSource.getDefault());
    }

    /**
     * Sets the private key, encryption mode, and random bits
     * source for generating salt.
     */
    public PrivateKeyPKCS8(PrivateKey key, int mode, RandomBitsSource rbs){
	this(mode, rbs);
	this.key = key;
    }

    public PrivateKeyPKCS8(PrivateKey key, int mode) {
	this(key, mode, RandomBitsSource.getDefault());
    }
 
    public PrivateKeyPKCS8(String passwd, PrivateKey key, RandomBitsSource rbs){
	this(key, passwd, 3, rbs);
    }

    public PrivateKeyPKCS8(String passwd, PrivateKey key) {
	this(passwd, key, RandomBitsSource.getDefault());
    }

    /**
     * Sets the private key, encryption password, encryption mode, 
     * and source of random bits for generating salt.
     */
    public PrivateKeyPKCS8(
	    PrivateKey key, String passwd, int mode, RandomBitsSource rbs) {
	this(key, mode, rbs);
	setPassword(passwd);
    }

    public PrivateKeyPKCS8(PrivateKey key, String passwd, int mode) {
	this(key, passwd, mode, RandomBitsSource.getDefault());
    }

    /**
     * Decrypts the private key from the stream within the calling object.
     *
     * @throws InvalidInputException If the data is not recognized
     *		as encrypted private key data.
     */
    public PrivateKeyPKCS8(String password, InputStream is)
    throws IOException {
	// Use default encryption mode.
        pkcs5 = new PKCS5();
	pkcs5.setPassword(password);
	input(is);
    }

    /**
     * Sets up private key for later decryption.
     *
     * @throws InvalidInputException If the data is not recognized
     *		as encrypted private key data.
     */
    public PrivateKeyPKCS8(InputStream is)
    throws IOException {
	// Use default encryption mode.
        pkcs5 = new PKCS5();
	input(is);
    }

    public PrivateKeyPKCS8(ASN1Sequence s)
    throws IOException {
	this(Utils.toStream(s));
    }

    /**
     * Decrypts the private key from the given file.
     *
     * @see #PrivateKeyPKCS8(String, InputStream)
     */
    public PrivateKeyPKCS8(String password, File f)
    throws IOException, FileNotFoundException {
	// Use default encryption mode.
        pkcs5 = new PKCS5();
	pkcs5.setPassword(password);
	InputStream is = new FileInputStream(f);
	try {
	    input(is);
	} finally {
	    is.close();
	}
    }

    /**
     * Sets up private key for later decryption with the given
     * password.
     */
    public PrivateKeyPKCS8(String password, ASN1Sequence s)
    throws IOException {
	this(password, Utils.toStream(s));
    }

    /**
     * Reads the object from an input stream.  The object doesn't have
     * to be initialized with the object ASN1 object, since the algorithm
     * parameters are part of the encoding.
     */
    public void input(InputStream is)
    throws IOException {
	ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
	pkcs5.inputAlgID(sis);
	encKey = ASN1OctetString.inputValue(sis);
	sis.terminate();
	// Remove the old ones only if everything has worked up to here,
	// so no partial contents result.
	key = null;
	contents = null;
	if (pkcs5.getPassword() != null) {
	    // Decrypt needs to be invoked to verify that the encryption
	    // was done with the correct password.
	    try {
		getKey();
	    } catch (IllegalStateException ex) {
		// Wrap it in an InvalidInputException.
		throw new InvalidInputException(ex.toString());
	    }
	}
    }

    public void input(ASN1Sequence s)
    throws IOException {
	input(Utils.toStream(s));
    }


    public void output(OutputStream os)
    throws IOException {
	try {
	    outputASN1().output(os);
	} catch (StreamableOutputException ex) {
	    throw new IOException(ex.toString());	// Re-throw
	}
    }

    private ASN1Sequence outputASN1()
    throws StreamableOutputException {
	if (contents == null) {
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(pkcs5.outputAlgIDASN1());
	    try{
		s.addElement(new ASN1OctetString(getEncryptedKey()));
	    } catch (CipherException ex) {
		throw new StreamableOutputException(ex.toString());
	    }
	    contents = s;
	}
	return contents;
    }

    /**
     * Returns the length of the encoding, in bytes.
     */
    public int length() {
	return outputASN1().length();
    }

    /**
     * Returns the encryption of the key, using the current
     * values for the key, password, etc.
     */
    private byte[] getEncryptedKey()
    throws CipherException {
	if (encKey == null) {
	    synchronized (this) {
		if (encKey == null) {
		    if (key == null)
			throw new IllegalStateException(
			    "Private key not found for encryption");
		    encKey =
			pkcs5.encrypt(Utils.toBytes(
				CryptoUtils.privateKeyInfo(key)));
		}
	    }
	}
	return encKey;
    }
 
    /**
     * Set the password used as a key to encrypt the private key.
     */
    public void setPassword(String pwd) {
	pkcs5.setPassword(pwd);
	if (key != null)
	    // Reset the encryption, if possible.
	    encKey = null;
	contents = null;
	
    }

    /**
     * Sets the PKCS5 encryption mode (key algorithm and mode).
     */
    public void setMode(int m) {
	pkcs5.setMode(m);
	if (key != null)
	    // Reset the encryption, if possible.
	    encKey = null;
	contents = null;
    }

    /**
     * Retrieves the method of encryption currently set.
     *
     * @see PKCS5
     */
    public int getMode() {
	return pkcs5.getMode();
    }
 
    public void setCount(int c) {
	pkcs5.setCount(c);
	if (key != null)
	    // Reset the encryption, if possible.
	    encKey = null;
	contents = null;
    }

    public void setSalt(byte[] salt) {
	pkcs5.setSalt(salt);
	if (key != null)
	    // Reset the encryption, if possible.
	    encKey = null;
	contents = null;
    }

    /**
     * Returns the key.  Will decrypt the key if not already done.
     * 
     * @throws IllegalStateException If no encrypted key is present
     *		or it cannot be decrypted.
     * @see #setPassword(String)
     */
    public PrivateKey getKey() {
        if (key == null) {
	    synchronized (this) {
		if (key == null) {
		    try {
			if (encKey == null)
			    throw new IllegalStateException(
				    "Encrypted private key not found");
			byte[] pkiBuf = pkcs5.decrypt(encKey);
			key =
			    CryptoUtils.inputPrivateKey(
				new UnsyncByteArrayInputStream(pkiBuf));
		    } catch (CipherException ex) {
			// Re-throw.
			throw new IllegalStateException(ex.toString());
		    } catch (IOException ex) {
			// Re-throw.
			throw new IllegalStateException(ex.toString());
		    }
		}
	    }
	}
	return key;
    }

    /**
     * Sets the key, resetting the encrypted data.
     */
    public void setKey(PrivateKey key) {
	this.key = key;
	encKey = null;
	contents = null;
    }

    /**
     * Returns a String image of the data stored in the object, for
     * debugging.
     */
    public String toString() {
	return "pkcs5 = {" + pkcs5 + "}, key = {" + key + "}";
    }

    /* Implementation of PrivateKey interface
     */
    public AlgorithmIdentifier getAlgID() {
	try {
	    return getKey().getAlgID();
	} catch (RuntimeException ex) {
	    return(null);
	}
    }

    public ASN1Object getContents() {
	return outputASN1();
    }
 
    /**
     * This method is unable to determine the type of key wrapped by
     * the PrivateKeyInfo without examining the algorithmIdentifier.
     * First, the binding objID manager is used to find the appropriate
     * class for the algorithmIdentifier. Once the appropriate
     * class is found, an instance of the class is created and then
     * <code>initialize( )</code> is called with parameters.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
    throws InvalidInputException, AlgorithmIdentifierException {
	if (key == null) {
	    // Use the binding mechanism to find the implementing class.
	    OIDManager om = OIDManager.getOIDManager();
	    Class target = om.getMapping(algID.getOID(),"privateKey");
	    if (target == null)
		throw new AlgorithmIdentifierException(
		    "Unrecognized algorithm OID " + algID.getOID());
	    try {
		PrivateKey pk = (PrivateKey) target.newInstance();
		pk.initialize(algID, contents);
		key = pk;
	    } catch (IllegalAccessException ex) {
		throw new AlgorithmIdentifierException(
			"Unable to instantiate " + target +
			": " + ex.toString());
	    } catch (InstantiationException ex) {
		throw new AlgorithmIdentifierException(
			"Unable to instantiate " + target +
			": " + ex.toString());
	    } catch (ClassCastException ex) {
		throw new AlgorithmIdentifierException(
			"Class does not implement PrivateKey.");
	    }
	} else
	    // Already a key object.
	    key.initialize(algID, contents);
	encKey = null;
	this.contents = null;
    }

    public Object clone() {
	PrivateKeyPKCS8 target = new PrivateKeyPKCS8();
	if (key != null)
	    target.key = (PrivateKey) key.clone();
	if (encKey != null)
	    target.encKey = (byte[]) encKey.clone();
	if (pkcs5 != null) {
	    target.pkcs5 = new PKCS5(pkcs5.getMode(), rbs);
	    target.pkcs5.setCount(pkcs5.getCount());
	    if (pkcs5.getSalt() != null)
		target.pkcs5.setSalt((byte[]) pkcs5.getSalt().clone());
	    target.pkcs5.setPassword(pkcs5.getPassword());
	} else
	    target.pkcs5 = null;
	target.rbs = rbs;
	return target;
    }

    public void erase() {
	if (key != null) {
	    key.erase();
	    key = null;
	}
	// Discard the PKCS5 object along with the encrypted data.
	pkcs5 = null;
	encKey = null;
	contents = null;
	rbs = null;
    }

    public String getAlgorithm() {
	try {
	    return getKey().getAlgorithm();
	} catch (RuntimeException ex) {
	    return(null);
	}
    }

    public int getBitLength() {
	try {
	    return getKey().getBitLength();
	} catch (RuntimeException ex) {
	    return 0;
	}
    }

    public byte[] getEncoded() {
	return Utils.toBytes(outputASN1());
    }

    public String getFormat() {
	try {
	    return getKey().getFormat();
	} catch (RuntimeException ex) {
	    return(null);
	}
    }

    public void writeExternal(ObjectOutput os)
    throws IOException {
	os.writeObject(Utils.toBytes(this));
    }

    public void readExternal(ObjectInput is)
    throws IOException, ClassNotFoundException {
	byte[] data;
	try {
	    data = (byte[]) is.readObject();
	} catch (ClassCastException ex) {
	    throw new InvalidInputException(ex);
	}
	input(new UnsyncByteArrayInputStream(data));
    }
}
