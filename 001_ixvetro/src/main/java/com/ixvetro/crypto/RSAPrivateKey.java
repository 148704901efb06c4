/*
 * Holds an RSA private key as the inherited modulus and private exponent plus the public exponent
 * and CRT components (the two primes, their exponents and the coefficient), and converts between
 * these fields and ASN.1. A key is set through the CRT constructor, or read from a file, stream or
 * byte array by input(), which takes either a three- or four-element PrivateKeyInfo or a bare
 * nine-element key sequence. Two caches hang off the fields: keyContents, the key sequence built
 * by getContents(), and pki, the PrivateKeyInfo used by output() and length(). Setters, parsing
 * and erase() reset them, and each path that sets the primes ends in checkPandQ().
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
RSA private key, encoded as a PKCS#8 data structure with RSA
specific key representation.
@see com.ixvetro.crypto.RSAPublicKey
*/

public class RSAPrivateKey extends RSAKey implements PrivateKey, Externalizable {

    /**
     * Null until the public initialize sets it after parsing; getAlgID() fills in rsaEncryption on
     * first call.
     */
    private AlgorithmIdentifier algID = null;
    /**
     * Cached nine-integer key sequence; null means getContents() rebuilds it from the fields.
     */
    private ASN1Sequence keyContents = null;
    private BigInteger publicExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;
    /**
     * Cached PrivateKeyInfo shared by output() and length(); cleared by clearOutputCache().
     */
    private ASN1Sequence pki = null;


    public RSAPrivateKey() {
    }

    public RSAPrivateKey(BigInteger mod, BigInteger exp) {
	super(mod, exp);
    }


/**
 *@param e exponent from public key pair
 *@param p prime1
 *@param q prime2
 *@param e1 prime exponent1
 *@param e2 prime exponent2
 *@param c coefficient
 */
 
    public RSAPrivateKey(BigInteger mod, BigInteger exp, BigInteger e, BigInteger p, BigInteger q, 
			 BigInteger e1, BigInteger e2, BigInteger c) {
	super (mod, exp);
	publicExponent = e;
	prime1 = p;
	prime2 = q;
	exponent1 = e1;
	exponent2 = e2;
	coefficient = c;

	getContents();
	checkPandQ();
    }

    public RSAPrivateKey(File f) throws FileNotFoundException, IOException {
	// The stream is closed in the finally block even when input() throws.
	InputStream is = new FileInputStream(f);
	try {
	    input(is);
	} finally {
	    is.close();
	}
    }

    public RSAPrivateKey(InputStream is) throws IOException {
	super();
	input (is);
    }

    public RSAPrivateKey(byte[] encoded) throws IOException {
	super();
	input (new UnsyncByteArrayInputStream(encoded));
    }


/**
 *@exception com.ixvetro.crypto.AlgorithmIdentifierException 
 *if parameters for algID not null or NULL
 *@exception com.ixvetro.utils.InvalidInputException invalid data in contents
 */

    public void initialize(AlgorithmIdentifier algID, ASN1Object contents) 
	throws AlgorithmIdentifierException, InvalidInputException {

	// Parameters must be absent or an ASN.1 NULL; anything else is rejected before any field is
	// touched.
	ASN1Object params = algID.getParameters();
	if (!(params == null || params instanceof ASN1Null))
	    throw new AlgorithmIdentifierException();

	initialize(contents);
	// Set after initialize(contents) because that call resets algID to null.
	this.algID = algID;
    }
    
/**
 *@param contents RSA.PrivateKey
 */

    private void initialize(ASN1Object contents) throws InvalidInputException {

	ASN1Sequence s;
	try {
	    s = (ASN1Sequence) contents;
	
	    // Element 0 must be version 0; elements 1 to 8 then give modulus, public exponent, private
	    // exponent, p, q, exponent1, exponent2 and coefficient, the same order getContents()
	    // writes.
	    ASN1Integer version = (ASN1Integer) s.elementAt(0);
	    if (!version.equals(0))
		throw new VersionException(version.getValue(), 0);

	    modulus = ((ASN1Integer)s.elementAt(1)).getValue();
	    publicExponent = ((ASN1Integer)s.elementAt(2)).getValue();
	    exponent = ((ASN1Integer)s.elementAt(3)).getValue();
	    prime1 = ((ASN1Integer)s.elementAt(4)).getValue();
	    prime2 = ((ASN1Integer)s.elementAt(5)).getValue();
	    exponent1 = ((ASN1Integer)s.elementAt(6)).getValue();
	    exponent2 = ((ASN1Integer)s.elementAt(7)).getValue();
	    coefficient = ((ASN1Integer)s.elementAt(8)).getValue();

	} catch(VersionException ex) {
	    throw new InvalidInputException (ex.toString());
	} catch (ClassCastException ex) {
	    throw new InvalidInputException (ex.toString());
	} catch (ArrayIndexOutOfBoundsException ex) {
	    throw new InvalidInputException (ex.toString());
	}

	// The parsed sequence itself becomes the cache, so getContents() returns the input structure
	// rather than rebuilding it.
	keyContents = s;
	algID = null;

	clearOutputCache();
	checkPandQ();
    }



/**
 *Ensures p > q, swapping the CRT components if needed.
 */
 
    private void checkPandQ() {

	// Example: prime1 = 11 and prime2 = 13 swap to 13 and 11, the prime exponents swap with them,
	// and the coefficient becomes 11⁻¹ mod 13 = 6, since 11 × 6 = 66 = 5 × 13 + 1.
	if (prime1.compareTo(prime2) < 0) {
	    BigInteger tm = prime1;	     
	    prime1 = prime2;
	    prime2 = tm;

	    tm = exponent1;
	    exponent1 = exponent2;
	    exponent2 = tm;

	    coefficient = prime2.modInverse(prime1);
	}
    }

    
    /**
     * Both caches are dropped so getContents() and output() rebuild from the new values; the CRT
     * fields are left unchanged.
     */
    public void setModulusExponent(BigInteger modulus, BigInteger exponent) {
	super.setModulusExponent(modulus, exponent);
	keyContents = null;
	clearOutputCache();
    }


/**
 *@return false
 */

    public boolean isPublic() {
	return false;
    }


/**
 *@return the PublicKey pair corresponding to this PrivateKey
 */
    public RSAPublicKey getPublicKey() {
	// A new public key is built on each call; its exponent is null when this key came from the
	// two-argument constructor.
	return new RSAPublicKey(modulus, publicExponent);
    }

    public BigInteger getPublicExponent() {
	return publicExponent;
    }

/**
 *Key's CRT components
 */
    public BigInteger getPrimeP(){
	return prime1;
    }
    /**
     *Key's CRT components
     */
    public  BigInteger getPrimeQ(){
	return prime2;
    }
    /**
     *Key's CRT components
     */
    public BigInteger getPrimeExponentP(){
	return exponent1;
    }
    /**
     *Key's CRT components
     */
    public BigInteger getPrimeExponentQ(){
	return exponent2;
    }

    /**
     *Key's CRT components
     */
    public BigInteger getCrtCoefficient(){
	return coefficient;
    }

    /** Get the name of the structure used to encode this key
     *@return "PKCS#8"
     */
    public String getFormat() {
	return "PKCS#8";
    }


/**
 *@return RSA.PrivateKey in canonical form for this private key,
 *an ASN1 structure containing all necessary components
 */
  
    public ASN1Object getContents() {

	// Built only once, then reused until a setter, parse or erase() clears it.
	if (keyContents == null) {
	    ASN1Sequence s = new ASN1Sequence();
	    try{
		s.addElement(new ASN1Integer(0L));
		s.addElement(new ASN1Integer(modulus));
		s.addElement(new ASN1Integer(publicExponent));
		s.addElement(new ASN1Integer(exponent));
		s.addElement(new ASN1Integer(prime1));
		s.addElement(new ASN1Integer(prime2));
		s.addElement(new ASN1Integer(exponent1));
		s.addElement(new ASN1Integer(exponent2));
		s.addElement(new ASN1Integer(coefficient));
	    } catch(NullPointerException ex) {
		throw new IllegalStateException("CRT representation required for ASN.1 output");
	    }
	    keyContents = s;
	}

	return keyContents;
    }

    
/**
 *@return rsaEncryption
 */

    public AlgorithmIdentifier getAlgID() {
	// Defaults lazily, so a key parsed from a bare sequence or built from numbers still reports
	// rsaEncryption.
	if (algID == null) algID = AlgID.rsaEncryption;
	return algID;
    }
    

    /**
     * Drops the component references and both caches; encoding needs the components to be set
     * again first.
     */
    public void erase() {
	super.erase();
	keyContents = null;
	publicExponent = null;
	prime1 = null;
	prime2 = null;
	exponent1 = null;
	exponent2 = null;
	coefficient = null;
	clearOutputCache();
    }

    public void finalize() {
	erase();
    }


/**
 *@return a new copy of this RSAPrivateKey object
 *@exception StreamableOutputException if cannot clone object
*/

    public Object clone() {

	// Deep copy: the ASN.1 structures are rebuilt from Utils.toStream output and each integer from
	// its byte array. Null fields stay null in the copy.
	RSAPrivateKey k = new RSAPrivateKey();
	try {
	    if (algID != null) 
		k.algID = new AlgorithmIdentifier(Utils.toStream(algID));
	} catch (IOException ex) {
	    throw new StreamableOutputException("Error writing algorithm identifier to stream");
	}
				
	try {
	    if (keyContents != null) 
		k.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
	} catch (IOException ex) {
	    throw new StreamableOutputException("Error writing key contents to stream");
	}

	try {
	    if (pki != null) 
		k.pki = new ASN1Sequence(Utils.toStream(pki));	
	} catch (IOException ex) {
	    throw new StreamableOutputException("Error writing private key info to stream");
	}

	
	if (publicExponent != null) k.publicExponent = 
					new BigInteger(publicExponent.toByteArray());
	if (prime1 != null) k.prime1 = 
				new BigInteger(prime1.toByteArray());
	if (prime2 != null) k.prime2 = 
				new BigInteger(prime2.toByteArray());
	if (exponent1 != null) k.exponent1 = 
				   new BigInteger(exponent1.toByteArray());
	if (exponent2 != null) k.exponent2 = 
				   new BigInteger(exponent2.toByteArray());
	if (coefficient != null) k.coefficient = 
				     new BigInteger(coefficient.toByteArray());
	if (modulus != null) k.modulus = 
			     new BigInteger(modulus.toByteArray());
	if (exponent != null) k.exponent = 
			      new BigInteger(exponent.toByteArray());
	
	
	return k;
    }


/**
 *@param is input stream formatted as a PKCS#8 PrivateKeyInfo or
 *a bare RSA.PrivateKey sequence
 *@exception com.ixvetro.ASN1.ASN1FormatException sequence has the wrong
 *number of components
 *@exception com.ixvetro.utils.InvalidInputException invalid data
 */

    public void input(InputStream is) throws IOException{
	
	 try {
	     ASN1Sequence s = new ASN1Sequence(is);

	     // Nine elements mean a bare key, parsed with algID left null; three or four mean a
	     // PrivateKeyInfo whose fourth element is not read; any other size is an
	     // ASN1FormatException.
	     if (s.size() != 3 && s.size() != 4) {
		 if (s.size() == 9) {
		     initialize(s);
		     return;
		 } else throw new ASN1FormatException("Sequence has wrong number of components.");
	     }
		
	     ASN1Integer version = (ASN1Integer) s.elementAt(0);
	     if (!version.equals(0))
		 throw new VersionException(version.getValue(), 0);
	     
	     AlgorithmIdentifier inAlgID = new AlgorithmIdentifier((ASN1Sequence) s.elementAt(1));
	     // The octet string's bytes are parsed as a nested ASN.1 object, which is the key sequence
	     // handed to initialize.
	     ASN1Object inContents = ASN1Utils.inputASN1Object(((ASN1OctetString)s.elementAt(2)).getValue());

	     initialize(inAlgID, inContents);
	     
	 } catch (AlgorithmIdentifierException ex) {
	     throw new InvalidInputException(ex.toString());
	 } catch (ClassCastException ex) {
	     throw new InvalidInputException(ex.toString());
	 }

    }



/**
 *Writes this key as a PKCS#8 PrivateKeyInfo.
 */

    public void output(OutputStream os) throws IOException {
	// Uses the cached PrivateKeyInfo, so output() and length() build it only once between cache
	// clears.
	toASN1Sequence().output(os);
    }

    public int length() {
	return toASN1Sequence().length();
    }

    private void clearOutputCache() {
	pki = null;
    }
    
    private ASN1Sequence toASN1Sequence() {
	if (pki == null) pki = CryptoUtils.privateKeyInfo(this);
	return pki;
    }
    

    
    public String toString() {
	return "{ modulus = " + modulus + ", " + 
	    "exponent = " + exponent + " }";
    }
    
    /**
     * The key travels through Java serialization as one byte array from Utils.toBytes(this);
     * readExternal hands it back to input(), and a non-array object becomes InvalidInputException.
     */
    public void writeExternal(ObjectOutput os) throws IOException {
	os.writeObject(com.ixvetro.utils.Utils.toBytes(this));
    }

    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
	byte[] data;
	try {
	    data = (byte[]) is.readObject();
	} catch (ClassCastException ex) {
	    throw new InvalidInputException(ex);
	}
	input(new UnsyncByteArrayInputStream(data));
    }
    
}
