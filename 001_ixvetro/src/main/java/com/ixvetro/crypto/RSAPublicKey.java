package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents an RSA public key as found in the X.509
 * certificate framework. The format of objects created by this class
 * is X.509, which is the only format supported. Objects of this class
 * can be initialized from an <tt>AlgorithmIdentifier</tt> and the key
 * contents using the
 * {@link PublicKey#initialize(AlgorithmIdentifier,ASN1Object) initialize}
 * method. In this case:
 * <ul>
 * <li> The algorithm's parameters must be either an instance of
 * {@link com.ixvetro.ASN1.ASN1Null ASN1Null}, or null. </li>
 * <li> The <tt>ASN1Object</tt> argument must be an <tt>ASN1Sequence</tt>
 * holding two <tt>ASN1Integer</tt>s: modulus and exponent. </li>
 * </ul>
 * The public key can also be initialized from an encoded
 * SubjectPublicKeyInfo using the input methods of this class. In this case:
 * <ul>
 * <li> the <tt>ASN1Sequence</tt> must have two components </li>
 * <li> either both components are the modulus and exponent, or the
 * first component is the algorithm identifier and the second is the
 * subjectPublicKey bit string, which holds an ASN.1 Sequence of two
 * ASN1Integers: modulus, exponent. </li>
 * </ul>
 * The finalize method calls erase to attempt to remove the keying data
 * from memory.
 *
 * @see PublicKey
 * @see RSAKey
 * @see AlgID
 */


public class RSAPublicKey extends RSAKey implements PublicKey, Externalizable 
{

	/**
	 * Null until an identifier is supplied; getAlgID then falls back to rsaEncryption and keeps
	 * that value.
	 */
	private AlgorithmIdentifier algID = null;
	private ASN1Sequence keyContents = null;
	private ASN1Sequence spki = null; // Used for caching output version


	/**
	 * Constructs an empty RSAPublicKey. The key must be initialized
	 * using the input methods of this class or the initialize
	 * method before it can be used in a cipher. 
	 * @see #input
	 * @see #initialize
	 */

	public RSAPublicKey () 
	{}


	/**
	 * Constructs a new RSAPublicKey from a byte array containing
	 * the {@link #output output} version of an RSAPublicKey instance.
	 * The input data is checked for legality as it is processed.
	 *
	 * @param key byte array containing a valid ASN1 Sequence of the
	 *           SubjectPublicKeyInfo defined in X.509
	 * @exception IOException if a valid ASN1 Sequence of two
	 *          ASN1Integers is not encountered in the input      
	 */

	public RSAPublicKey (byte[] key) throws IOException
	{
		input (new UnsyncByteArrayInputStream(key));
	}


	/**
	 * Constructs a new RSAPublicKey from an InputStream containing
	 * the {@link #output output} version of an RSAPublicKey instance.
	 * The input stream is checked for legality as it is read.
	 *
	 * @param is InputStream delivering bytes containing a valid ASN1
	 *            Sequence of the SubjectPublicKeyInfo defined in X.509
	 * @exception IOException if a valid ASN1 Sequence of two
	 *          ASN1Integers is not encountered in the input      
	 */

	public RSAPublicKey (java.io.InputStream is) throws java.io.IOException
	{
		input (is);
	}

	
	/**
	 * Constructs a new RSAPublicKey from a BigInteger modulus and
	 * exponent.
	 *           
	 * @param mod BigInteger modulus for the new key
	 * @param exp BigInteger exponent for the new key
	 */

	public RSAPublicKey (BigInteger mod, BigInteger exp)
	{
		super (mod, exp);
	}


	/**
	 * Initializes the key using an AlgorithmIdentifier and an ASN1Object.
	 * The ASN1Object must contain an ASN1Sequence of two
	 * ASN1Integers: modulus and exponent, in that order.
	 * The parameters of the AlgorithmIdentifier must be null or
	 * <i>ASN1Null</i>.
	 *
	 * @param algID AlgorithmIdentifier for the key. 
	 * @param contents ASN1Object containing a valid ASN1Sequence of 
	 *          modulus and exponent
	 * @exception AlgorithmIdentifierException if the parameters of algID
	 *          are neither null nor ASN1Null
	 * @exception InvalidInputException if the contents are not a
	 *         sequence of two ASN1Integers
	 * @see AlgID
	 * @see PublicKey#initialize(AlgorithmIdentifier,ASN1Object)
	 */
	
	public void initialize (AlgorithmIdentifier algID, ASN1Object contents) 
		throws AlgorithmIdentifierException, InvalidInputException
	{
		// The parameters are checked before the contents are parsed, so a rejected identifier
		// leaves the key unchanged.
		ASN1Object params = algID.getParameters();
		if ( params != null && !(params instanceof ASN1Null)) 
			throw new AlgorithmIdentifierException(); 
		// The one-argument initialize resets algID to null, so the supplied identifier must be
		// stored after it and not before.
		initialize (contents);
		this.algID = algID;
	}
	

	private void initialize (ASN1Object contents) throws InvalidInputException 
	{
		ASN1Sequence s;

		// A non-sequence or non-integer element raises ClassCastException, and fewer than two
		// elements raises ArrayIndexOutOfBoundsException; both become InvalidInputException.
		// Elements past the second are not read here.
		try {
			s = (ASN1Sequence)contents;
			modulus  = ((ASN1Integer)s.elementAt(0)).getValue();
			exponent = ((ASN1Integer)s.elementAt(1)).getValue();
		}
		catch (ClassCastException ex) {
			throw new InvalidInputException(ex.toString());
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidInputException(ex.toString());
		}
		// The parsed sequence is kept as the contents, and the cached SubjectPublicKeyInfo is
		// dropped so the next output re-encodes the new values.
		keyContents = s;
		algID = null; // resolved lazily in getAlgID
		clearOutputCache();
	}
	

	/**
	 * Gets the AlgorithmIdentifier of this PublicKey.	
	 * If it has not been previously initialized from an AlgorithmIdentifier,
	 * the returned AlgorithmIdentifier will just represent normal
	 * rsaEncryption. Otherwise, it will return the same reference
	 * returned when initialized.
	 *
	 * @return AlgorithmIdentifier representing rsaEncryption, or as
	 *            provided during initialization
	 * @see AlgID
	 */
	
	public AlgorithmIdentifier getAlgID() 
	{
		if ( algID == null ) algID = AlgID.rsaEncryption;
		return algID;
	}


	/**
	 * Gets a string naming the format for this key.
	 *
	 * @return String "X.509"
	 */

	public String getFormat() { return "X.509"; }
	

	/**
	 * Gets the contents of this PublicKey as an ASN1Object.
	 *
	 * @return ASN1Object representing the contents of this key.
	 */

	public ASN1Object getContents() 
	{
		// A key built from BigIntegers has no parsed contents, so a sequence of modulus then
		// exponent is built on first use and reused.
		if ( keyContents == null ) {
			ASN1Sequence s = new ASN1Sequence();
			s.addElement(new ASN1Integer(modulus));
			s.addElement(new ASN1Integer(exponent));
			keyContents = s;
		}
		return keyContents;
	}


	/**
	 * Returns whether this key is a public key or not (private).
	 *
	 * @return boolean always true for RSAPublicKey
	 */

	public boolean isPublic() { return true; }


	/**
	 * Creates a human readable representation of the key.
	 *
	 * @return a human readable representation of the key
	 */

	public String toString() 
	{
		return "{ modulus = " + modulus + ", exponent = " + exponent 
			+ " }";
	}
	

	/**
	 * Erases the key data.
	 */

	public void erase() 
	{
		super.erase();
		// The contents sequence and cached SubjectPublicKeyInfo also carry the key values, so
		// they are dropped along with them.
		keyContents = null; 
		clearOutputCache();
	}

	
	/**
	 * Calls erase().
	 * @see #erase
	 */

	public void finalize() { erase(); }


	/**
	 * Creates a new, equivalent, independent clone of the key data,
	 * replicating the keying data as necessary.
	 *
	 * @return an equivalent, independent object
	 */

	public Object clone() 
	{
		// Each ASN.1 member is copied by encoding and re-parsing it, and each BigInteger is
		// rebuilt from its bytes, so the clone shares no mutable state with this key. clone cannot
		// throw checked exceptions, so IOException becomes StreamableOutputException.
		RSAPublicKey k = new RSAPublicKey();
		try {
			if ( algID != null)
				k.algID = new AlgorithmIdentifier(Utils.toStream(algID));
		}
		catch (java.io.IOException ex) {
			throw new StreamableOutputException("Error writing algorithm identifier to stream");
		}
		try {
			if ( keyContents != null )
				k.keyContents = new ASN1Sequence (Utils.toStream(keyContents));
		}
		catch (java.io.IOException ex) {
			throw new StreamableOutputException("Error writing key contents to stream");
		}
		try {
			if ( spki != null )
				k.spki = new ASN1Sequence (Utils.toStream(spki));
		}
		catch (java.io.IOException ex) {
			throw new StreamableOutputException("Error writing SPKI to stream");
		}
		if ( modulus != null )
			k.modulus = new BigInteger(modulus.toByteArray());
		if ( exponent != null )
			k.exponent = new BigInteger(exponent.toByteArray());
		return k;
	}


	/**
	 * Initializes this key from an InputStream containing an
	 * ASN1 Sequence of two components: either a SubjectPublicKeyInfo
	 * (an AlgorithmIdentifier and a BitString holding the key) or
	 * the modulus and exponent themselves.
	 * This method uses an ASN1Sequence to parse the input before
	 * checking the components and initializing the key. 
	 * @see com.ixvetro.ASN1.ASN1Sequence#ASN1Sequence(java.io.InputStream)
	 * @see #initialize(AlgorithmIdentifier,ASN1Object)
	 * @exception IOException if an AlgorithmIdentifier and a BitString 
	 *       containing a valid ASN1 Sequence of two
	 *       ASN1Integers is not encountered in the input.
	 */

	public void input (InputStream is) throws IOException
	{
		try {
			ASN1Sequence s = new ASN1Sequence(is);
			// Both accepted forms have exactly two components.
			if ( s.size() != 2 ) 
				throw new ASN1FormatException("Sequence has wrong number of components.");
			// A leading integer means a bare modulus and exponent; algID then stays null and
			// resolves to rsaEncryption.
			if ( s.elementAt(0) instanceof ASN1Integer ) {
				initialize(s);
			}
			else {
				// SubjectPublicKeyInfo form: the bit string's bytes are parsed again as the inner
				// modulus and exponent sequence.
				AlgorithmIdentifier inAlgID 
				= new AlgorithmIdentifier ((ASN1Sequence)s.elementAt(0));
				ASN1Object inContents = ASN1Utils.inputASN1Object
					(((ASN1BitString)s.elementAt(1)).getValue());
				initialize(inAlgID, inContents);
			}		
		}
		catch (AlgorithmIdentifierException ex) {
			throw new InvalidInputException(ex.toString());
		}
		catch (ClassCastException ex) {
			throw new InvalidInputException(ex.toString());
		}
	}


	/**
	 * Writes out the components of this key to an OutputStream.
	 * The data written is that of a subjectPublicKeyInfo as defined
	 * in X.509.
	 * @exception IOException if an error occurs.
	 */

	public void output (OutputStream os) throws java.io.IOException
	{
		// output and length share the same cached sequence, so length always matches the number of
		// bytes written.
		toASN1Sequence().output(os);
	}

	/**
	 * Gets the number of bytes output by output(OutputStream).
	 *
	 * @return the length in bytes
	 */

	public int length ()
	{
		return toASN1Sequence().length();
	}


	private void clearOutputCache()
	{
		spki = null;
	}


	private ASN1Sequence toASN1Sequence()
	{
		if ( spki == null ) {
			// Built on first use and reused until initialize or erase clears it.
			spki = CryptoUtils.subjectPublicKeyInfo(this);
		}
		return spki;
	}
	

	public void writeExternal (java.io.ObjectOutput os) throws java.io.IOException
	{
		// The key's encoding is written as a single byte[] object; readExternal expects exactly
		// that.
		os.writeObject(Utils.toBytes(this));
	}

	public void readExternal (java.io.ObjectInput is) 
		throws java.io.IOException, ClassNotFoundException
	{
		byte[] data;
		try {
			data = (byte[])is.readObject();
		}
		catch (ClassCastException ex) {
			throw new InvalidInputException(ex);
		}
		// The bytes go through input, so deserialized data gets the same format checks as any
		// encoded key.
		input (new UnsyncByteArrayInputStream(data));
	}
}
