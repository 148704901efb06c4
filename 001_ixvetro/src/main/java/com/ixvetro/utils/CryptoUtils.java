package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAParams;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *	Contains static crypto utilities
 */
public class CryptoUtils 
{	
	/////////////////////////////////////////////////////////////////////////////////
	// This table of des weak, semi-weak (plus duals) keys and antipodal keys that
	// distinguish only in parity
	/////////////////////////////////////////////////////////////////////////////////
	private static final byte[][] desWeakKeys = {
			Utils.fromHexString("0101010101010101"),
			Utils.fromHexString("1f1f1f1f0e0e0e0e"),
			Utils.fromHexString("e0e0e0e0f1f1f1f1"),
			Utils.fromHexString("fefefefefefefefe")
		},
		desSemiWeakKeys = {
			Utils.fromHexString("01fe01fe01fe01fe"), 
			Utils.fromHexString("fe01fe01fe01fe01"), 
			Utils.fromHexString("1fe01fe00ef10ef1"), 
			Utils.fromHexString("e01fe01ff10ef10e"), 
			Utils.fromHexString("01e001e001f101f1"), 
			Utils.fromHexString("e001e001f101f101"), 
			Utils.fromHexString("1ffe1ffe0efe0efe"), 
			Utils.fromHexString("fe1ffe1ffe0efe0e"), 
			Utils.fromHexString("011f011f010e010e"), 
			Utils.fromHexString("1f011f010e010e01"), 
			Utils.fromHexString("e0fee0fef1fef1fe"), 
			Utils.fromHexString("fee0fee0fef1fef1")
		},
		desPossiblyWeakKeys = {
			Utils.fromHexString("1f1f01010e0e0101"), 
			Utils.fromHexString("e00101e0f10101f1"), 
			Utils.fromHexString("011f1f01010e0e01"), 
			Utils.fromHexString("fe1f01e0fe0e01f1"), 
			Utils.fromHexString("1f01011f0e01010e"), 
			Utils.fromHexString("fe011fe0fe010ef1"), 
			Utils.fromHexString("01011f1f01010e0e"), 
			Utils.fromHexString("e01f1fe0f10e0ef1"), 
			Utils.fromHexString("e0e00101f1f10101"), 
			Utils.fromHexString("fe0101fefe0101fe"), 
			Utils.fromHexString("fefe0101fefe0101"), 
			Utils.fromHexString("e01f01fef10e01fe"), 
			Utils.fromHexString("fee01f01fef10e01"), 
			Utils.fromHexString("e0011ffef1010efe"), 
			Utils.fromHexString("e0fe1f01f1fe0e01"), 
			Utils.fromHexString("fe1f1ffefe0e0efe"), 
			Utils.fromHexString("fee0011ffef1010e"), 
			Utils.fromHexString("1ffe01e00efe01f1"), 
			Utils.fromHexString("e0fe011ff1fe010e"), 
			Utils.fromHexString("01fe1fe001fe0ef1"), 
			Utils.fromHexString("e0e01f1ff1f10e0e"), 
			Utils.fromHexString("1fe001fe0ef101fe"), 
			Utils.fromHexString("fefe1f1ffefe0e0e"), 
			Utils.fromHexString("01e01ffe01f10efe"), 
			Utils.fromHexString("fe1fe001fe0ef101"), 
			Utils.fromHexString("0101e0e00101f1f1"), 
			Utils.fromHexString("e01ffe01f10efe01"), 
			Utils.fromHexString("1f1fe0e00e0ef1f1"), 
			Utils.fromHexString("fe01e01ffe01f10e"), 
			Utils.fromHexString("1f01fee00e01fef1"), 
			Utils.fromHexString("e001fe1ff101fe0e"), 
			Utils.fromHexString("011ffee0010efef1"), 
			Utils.fromHexString("01e0e00101f1f101"), 
			Utils.fromHexString("1f01e0fe0e01f1fe"), 
			Utils.fromHexString("1ffee0010efef101"), 
			Utils.fromHexString("011fe0fe010ef1fe"), 
			Utils.fromHexString("1fe0fe010ef1fe01"), 
			Utils.fromHexString("0101fefe0101fefe"), 
			Utils.fromHexString("01fefe0101fefe01"), 
			Utils.fromHexString("1f1ffefe0e0efefe"), 
			Utils.fromHexString("1fe0e01f0ef1f10e"), 
			Utils.fromHexString("fefee0e0fefef1f1"), 
			Utils.fromHexString("01fee01f01fef10e"), 
			Utils.fromHexString("e0fefee0f1fefef1"), 
			Utils.fromHexString("01e0fe1f01f1fe0e"), 
			Utils.fromHexString("fee0e0fefef1f1fe"), 
			Utils.fromHexString("1ffefe1f0efefe0e"), 
			Utils.fromHexString("e0e0fefef1f1fefe")
		};
	
	/**
	 *	Constructs a public key from byte array.  For RSA keys, the byte array should
	 * be a binary encoding for a Subject Public Key Info structure.
	 *
	 * <BLOCKQUOTE>
		<PRE>
		SubjectPublicKeyInfo ::= SEQUENCE {
			algorithm	AlgorithmIdentifier,
			subjectPublicKey BIT STRING
		}
		</PRE>
		</BLOCKQUOTE>
	 *
	 *	The algorithm of the algorithm identifier identifies the algorithm
	 *	(e.g., RSA, DSA) to use.  The parameters of the algorithm identifier
	 * must be defined with the OIDManager to appropriately map the OID to
	 * a public key class that knows how
	 * to parse the subject public key asn.1 value.
	 *
     * @param stream the encoded public key
     * @returns the public key
     * @throws IOException for I/O errors or parse errors
	 */
	public static PublicKey inputSPKI(byte[] stream) throws IOException
	{
		return inputSPKI(new UnsyncByteArrayInputStream(stream));
	}
	
	/**
	 *	Constructs a public key from an input stream.  For RSA keys, the is should
	 * be a input stream encoding for a Subject Public Key Info structure.
	 *
	 * <BLOCKQUOTE>
		<PRE>
		SubjectPublicKeyInfo ::= SEQUENCE {
			algorithm	AlgorithmIdentifier,
			subjectPublicKey BIT STRING
		}
		</PRE>
		</BLOCKQUOTE>
	 *
	 *	The algorithm of the algorithm identifier identifies the algorithm
	 *	(e.g., RSA, DSA) to use.  The parameters of the algorithm identifier
	 * must be defined with the OIDManager to appropriately map the OID to
	 * a public key class that knows how
	 * to parse the subject public key asn.1 value.
	 *
     * @param is the inputstream containing the public key
     * @returns the public key
     * @throws IOException for I/O errors or parse errors
	 */
	public static PublicKey inputSPKI(InputStream is) throws IOException
	{
		// The algorithm identifier must be read first, because the sequence stream is consumed in
		// order and the BIT STRING after it is read below.
		ASN1SequenceInputStream s = new ASN1SequenceInputStream(is);
		AlgorithmIdentifier algID = new AlgorithmIdentifier(s);
		OIDManager om = OIDManager.getOIDManager();
		// The OID manager maps the OID to a class name under the "publicKey" property; without an
		// entry the key cannot be parsed.
		String target = om.getProperty(algID.getOID(), "publicKey");
		if (target == null)
			throw new IOException("Unrecognized algorithm identifier.");
		PublicKey pk;
		try
		{
			// The named class is created through its public no-argument constructor. Every
			// reflection failure, including a class that is not a PublicKey, is reported as
			// IOException.
			Class pkClass = Class.forName(target);
			pk =  (PublicKey)pkClass.newInstance();
		}
		catch (IllegalAccessException ex) {
			throw new IOException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (InstantiationException ex) {
			throw new IOException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (ClassNotFoundException ex) {
			throw new IOException("Class " + target + " not found.");
		}
		catch (ClassCastException ex)
		{
			throw new IOException("Class does not implement PublicKey.");
		}
		// The BIT STRING value is itself an encoding. It is parsed here as one ASN.1 object and
		// handed to the key together with the algorithm identifier.
		ASN1Object o = ASN1Utils.inputASN1Object(
				new UnsyncByteArrayInputStream(ASN1BitString.inputValue(s)));
		try
		{
			pk.initialize(algID, o);
		}
		catch (AlgorithmIdentifierException ex)
		{
			throw new IOException(ex.toString());
		}
		return pk;
	}
	
	/**
	 *	Constructs a public key from a subject public key structure.
	 *
	 * <BLOCKQUOTE>
		<PRE>
		SubjectPublicKeyInfo ::= SEQUENCE {
			algorithm	AlgorithmIdentifier,
			subjectPublicKey BIT STRING
		}
		</PRE>
		</BLOCKQUOTE>
	 *
     * @param s the ASN1 sequence containing the subject public key info
     * @returns the public key
     * @throws IOException for I/O errors
	 */
	public static PublicKey inputSPKI(ASN1Sequence s) throws IOException
	{
		return inputSPKI(new UnsyncByteArrayInputStream(Utils.toBytes(s)));
	}
	
	/**
	 *	Reads a private key from a file
     * @param f the file object for the key
     * @returns the private key
     * @throws IOException for I/O errors
	 */
	public static PrivateKey inputPrivateKey(File f) throws IOException
	{
		// The file stream is closed on every path, including parse failures thrown from
		// inputPrivateKey.
		FileInputStream in = new FileInputStream(f);
		try
		{
			return inputPrivateKey(in);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 *	Constructs a private key from an input stream.
	 *
	 * <BLOCKQUOTE>
		<PRE>
		PrivateKeyInfo ::= SEQUENCE {
			version Integer,
			algorithm AlgorithmIdentifier,
			privateKey OCTET STRING
		}
		</PRE>
		</BLOCKQUOTE>
	 *
	 * <P>The algorithm of the private key identifies the algorithm used.
	 * The parameters of the algorithm identifier must be defined with
	 * the OIDManager to appropriately map the OID to the PrivateKey class
	 * that knows how to parse the contents of the private key.
	 *
	 * <P>The version is checked to be 0.  A sequence of 9 integers is read
	 * as an RSAD key, a sequence of 5 integers as a DSA key.
	 *
	 * <P>The private key contents may be given as an octet string or
	 * directly as a sequence.
     * @param is the inputstream containing the private key
     * @returns the private key
     * @throws IOException for I/O errors or parse errors or unsupported
	 * 	status for certain structures
	 */
	public static PrivateKey inputPrivateKey(InputStream is) throws IOException
	{
		ASN1Sequence s = new ASN1Sequence(is);
		// Element 0 must be an integer equal to 0. This applies to every format, including the
		// bare 9 and 5 element sequences.
		ASN1Integer version = (ASN1Integer)s.elementAt(0);
		if (!version.equals(0))
			throw new VersionException(version.getValue(), 0);
		AlgorithmIdentifier algID = null;
		ASN1Object contents = null;
		// Length alone selects the format: 9 elements is read as a bare RSA key and 5 as a bare
		// DSA key, each with a fixed algorithm identifier and the whole sequence as contents. Any
		// other length is read as PrivateKeyInfo.
		if (s.size() == 9)
		{	// Old style RSAD sequence
			algID = AlgID.rsaEncryption;
			contents = s;
		}
		else if (s.size() == 5)
		{	// Old style DSA sequence
			algID = AlgID.dsaWithSHA1;
			contents = s;
		}
		else
		{
			algID = new AlgorithmIdentifier((ASN1Sequence)s.elementAt(1));
			ASN1Object pki = s.elementAt(2);
			// privateKeyInfo writes an OCTET STRING, which is unwrapped and parsed here; a
			// sequence given directly is also accepted.
			if (pki instanceof ASN1OctetString)
			{	// First check for an octet string.  If so, then we parse
				// the contents of the octet stream.
				contents = ASN1Utils.inputASN1Object(
					new UnsyncByteArrayInputStream(
						((ASN1OctetString)pki).getValue()));
			}
			else if (pki instanceof ASN1Sequence)
			{	// If it is a sequence, then we just take the sequence itself
				contents = pki;
			}
			else
				throw new IOException("Invalid private key contents");
		}
		// Now search the OID manager for what target we should use
		OIDManager om = OIDManager.getOIDManager();
		// The lookup uses the "privateKey" property, whereas inputSPKI uses "publicKey" for the
		// same OID.
		String target = om.getProperty(algID.getOID(), "privateKey");
		if (target == null)
			throw new IOException("Unrecognized algorithm identifier.");
		try
		{
			Class pkClass = Class.forName(target);
			PrivateKey pk =  (PrivateKey)pkClass.newInstance();
			pk.initialize(algID, contents);
			return pk;
		}
		catch (IllegalAccessException ex) {
			throw new IOException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (InstantiationException ex) {
			throw new IOException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (ClassNotFoundException ex) {
			throw new IOException("Class " + target + " not found.");
		}
		catch (ClassCastException ex)
		{
			throw new IOException("Class does not implement PrivateKey.");
		}
		catch (AlgorithmIdentifierException ex)
		{
			throw new IOException(ex.toString());
		}
	}

	/**
	 *	Reads a key pair from the input stream.
	 *
	 * <BLOCKQUOTE>
		<PRE>
		KeyPair ::= SEQUENCE {
			(1) version Integer,
			((3) prime Integer,
			(4) subPrime Integer,
			(5) base Integer),
			(6) publicValue Integer,
			(7) privateValue Integer
		}
		</PRE>
		</BLOCKQUOTE>
	 *
	 * <p>The fields in parenthesis are required if DSA is used.
     * @param is the inputstream containing the key pair
     * @returns the key pair
     * @throws IOException for I/O errors or parse errors
	 */
	public static KeyPair inputKeyPair(InputStream is) throws IOException
	{
		ASN1Sequence seq = new ASN1Sequence(is);
		// Only 9 elements (RSA) or 6 elements (DSA) are accepted; any other length throws
		// ASN1FormatException.
		if (seq.size() == 9)
		{	// Old style RSAD sequence
			RSAPrivateKey priv = new RSAPrivateKey();
			try
			{
				priv.initialize(AlgID.rsaEncryption, seq);
			}
			catch (AlgorithmIdentifierException ex)
			{
				throw new IOException(ex.toString());
			}
			// The RSA public key is derived from the private key rather than read from the input.
			return new KeyPair(priv.getPublicKey(), priv);
		}
		else if (seq.size() == 6)
		{	// DSA sequence
			// Layout: version 0, then prime, subPrime and base, then the public value and the
			// private value. Both keys share one DSAParams object.
			if (((ASN1Integer)seq.elementAt(0)).getValue().intValue() != 0)
				throw new ASN1FormatException("Invalid key pair format");
			DSAParams params = new DSAParams(
				(((ASN1Integer)seq.elementAt(1)).getValue()),
				(((ASN1Integer)seq.elementAt(2)).getValue()),
				(((ASN1Integer)seq.elementAt(3)).getValue()));
			DSAPublicKey pub = new DSAPublicKey(((ASN1Integer)seq.elementAt(4)).getValue(), params);
			DSAPrivateKey priv = new DSAPrivateKey(((ASN1Integer)seq.elementAt(5)).getValue(), params);
			return new KeyPair(pub,priv);
		}
		else
			throw new ASN1FormatException("Unknown key pair format");
	}
	
	/**
	 *	Generates a key id by simply taking the sha-1 hash of the public key contents
	 * (does not include the algorithm identifier)
	 * @returns the sha-1 digest of the key contents
	 */
	public static byte[] generateKeyID(PublicKey key)
	{
		SHA sha = new SHA();
		// Only the encoded key contents are hashed, so keys with equal contents but different
		// algorithm identifiers get the same ID.
		sha.update(Utils.toBytes(key.getContents()));
		sha.computeCurrent();
		return sha.digestBits;
	}
	
	/**
	 *	Sets the parity of the key.  This is only effective for DES keys
	 * @param parity 0 for even and 1 for odd parity
	 */
	public static void setKeyParity(SymmetricKey key, 
		int parity)
	{
		int value;
		if (parity != 1 && parity != 0)
			throw new IllegalArgumentException("Invalid parity argument");
		byte[] keyBytes = key.getBytes();
		for (int i = 0; i < keyBytes.length; i++)
		{
			value = keyBytes[i];
			// Bit 0 of fold is the XOR of bits 7 to 1, and only that bit is used, so the sign
			// extension from shifting a negative byte does not matter.
			int fold = (value >> 7 ^ value >> 6 ^ value >> 5 ^ value >> 4 ^ value >> 3 ^ value >> 2
				^ value >> 1);
			// The low bit is set so that the XOR of all eight bits equals parity. Example: 0x02
			// stays 0x02 for odd parity and becomes 0x03 for even. Bytes are changed in the array
			// returned by getBytes.
			if (parity == 1)
				keyBytes[i] = (byte)((value | 1) ^ fold & 1);
			else
				keyBytes[i] = (byte)((value & 0xfe) ^ fold & 0x01);
		}
	}
	
	/**
	 *	Checks the parity of the symmetric key.
	 */
	 public static boolean checkKeyParity(SymmetricKey key, int parity)
	 {
		int value;
		if (parity != 1 && parity != 0)
			throw new IllegalArgumentException("Invalid parity argument");
		byte[] keyBytes = key.getBytes();
		for (int i = 0; i < keyBytes.length; i++)
		{
			value = keyBytes[i];
			// Including value itself makes bit 0 the XOR of all eight bits, which is compared
			// directly with parity. An empty key passes.
			int fold = (value >> 7 ^ value >> 6 ^ value >> 5 ^ value >> 4 ^ value >> 3 ^ value >> 2
				^ value >> 1 ^ value);
			if ((fold & 1) != parity)
				return false;
		}
		return true;
	 }
	
	/**
	 *	Returns true if this is a possibly known weak DES key
	 */
	public static boolean isDesWeakKey(SymmetricKey key)
	{
		byte[] keyBytes = key.getBytes();
		// Returns at the first table entry that Utils.areEqual reports equal to the key bytes.
		for (int n = 0; n < desWeakKeys.length; n++)
		{
			if (Utils.areEqual(desWeakKeys[n], keyBytes))
				return true;
		}
		return false;
	}
	 
	/**
	 *	Returns true if this is a possibly known semi-weak DES key
	 */
	public static boolean isDesSemiWeakKey(SymmetricKey key)
	{
		byte[] keyBytes = key.getBytes();
		for (int n = 0; n < desSemiWeakKeys.length; n++)
		{
			if (Utils.areEqual(desSemiWeakKeys[n], keyBytes))
				return true;
		}	
		return false;
	}
	 
	/**
	 *	Returns true if this is a possibly known weak or semi-weak DES key.
	 */
	public static boolean isDesPossiblyWeakKey(SymmetricKey key)
	{
		byte[] keyBytes = key.getBytes();
		for (int n = 0; n < desPossiblyWeakKeys.length; n++)
		{
			if (Utils.areEqual(desPossiblyWeakKeys[n], keyBytes))
				return true;
		}
		return false;
	}

	/**
	 *	Returns the standard SubjectPublicKeyInfo structure for a public key
	 */
	public static ASN1Sequence subjectPublicKeyInfo(PublicKey pk)
	{
		ASN1Sequence spki = new ASN1Sequence();
		spki.addElement(pk.getAlgID());
		// Mirrors inputSPKI: the algorithm identifier, then the encoded key contents wrapped in a
		// BIT STRING.
		spki.addElement(new ASN1BitString(Utils.toBytes(pk.getContents())));
		return spki;
	}

	/**
	 *	Constructs the ASN1.PrivateKeyInfo sequence which is used to store
	 * PKCS#8 data
	 */
	public static ASN1Sequence privateKeyInfo(PrivateKey pk)
	{
		ASN1Sequence pki = new ASN1Sequence();
		// Version 0 and the OCTET STRING wrapper match what inputPrivateKey checks and unwraps.
		pki.addElement(new ASN1Integer(0L));
		pki.addElement(pk.getAlgID());
		pki.addElement(new ASN1OctetString(Utils.toBytes(pk.getContents())));
		return pki;
	}

	/**
	 *	Constructs an algorithm identifier for an algorithm that does not require
	 * parameters.
	 */
	public static ASN1Sequence makeAlgID(ASN1ObjectID id)
	{
		ASN1Sequence s = new ASN1Sequence();
		s.addElement(id);
		// The DSA signature OID gets no parameters field; every other OID gets an explicit NULL.
		if (!id.equals(DSA.dsaSigOID))
			s.addElement(new ASN1Null());
		return s;
	}
	
	/**
	 *	Constructs a signature algorithm identifier that would be used with
	 * the given signing key.  The algorithm ID sequence may then be used when
	 * formatting signatures in the X.509 style.
	 */
	public static ASN1Sequence signatureAlgID(PrivateKey key)
		throws IOException
	{
		AlgorithmIdentifier algID;
		try
		{
			algID = Signature.getInstance(key).getAlgID();
		}
		catch (SignatureException se) {
			throw new IOException(se.toString());
		}
		// The buffer is sized from algID.length(). getBytes throws IllegalStateException unless
		// the output fills it exactly, so length() must match the bytes written.
		FixedByteArrayOutputStream os = 
			new FixedByteArrayOutputStream(algID.length());
		algID.output(os);
		UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(os.getBytes());
		// Re-parsing the bytes yields the identifier as a plain ASN1Sequence.
		return new ASN1Sequence(is);
	}

	/**
	 * <p>Makes a signature object for a signing key.  This looks in the OID
	 * manager for a target for the key's algorithm OID.  The useSignature
	 * property of the OID manager then provides the name to load to create
	 * a signature object.
	 */
	public static Signature makeSignature(PrivateKey signingKey)
		throws SignatureException
	{
		OIDManager om = OIDManager.getOIDManager();
		// The key's algorithm OID is mapped to a signature class by the "useSignature" property.
		String target = om.getProperty(signingKey.getAlgID().getOID(), 
			"useSignature");
		if (target == null)
			throw new SignatureException("Can not find a signature algorithm for this key.");
		try
		{
			// Any failure to load, create or key the signature object is rethrown as
			// SignatureException, so callers see one exception type.
			Signature sigObj = (Signature) Class.forName(target).newInstance();
			sigObj.setPrivateKey(signingKey);
			return sigObj;
		}
		catch (IllegalAccessException ex) {
			throw new SignatureException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (InstantiationException ex) {
			throw new SignatureException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (ClassNotFoundException ex)
		{
			throw new SignatureException(ex.toString());
		}
		catch (ClassCastException ex)
		{
			throw new SignatureException(ex.toString());
		}
		catch (InvalidKeyException ex)
		{
			throw new SignatureException(ex.toString());
		}
	}

	/**
	 * <p>Makes a signature object for a verification key.  This looks in the OID
	 * manager for a target for the key's algorithm OID.  The useSignature
	 * property of the OID manager then provides the name to load to create
	 * a signature object.
	 */
	public static Signature makeSignature(PublicKey verificationKey)
		throws AuthenticationException
	{
		OIDManager om = OIDManager.getOIDManager();
		String target = om.getProperty(verificationKey.getAlgID().getOID(), 
			"useSignature");
		if (target == null)
			throw new AuthenticationException("Can not find a signature algorithm for this key.");
		try
		{
			// This is the same lookup as the signing variant, but failures surface as
			// AuthenticationException.
			Signature sigObj = (Signature) Class.forName(target).newInstance();
			sigObj.setPublicKey(verificationKey);
			return sigObj;
		}
		catch (IllegalAccessException ex) {
			throw new AuthenticationException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (InstantiationException ex) {
			throw new AuthenticationException("Unable to instantiate " + target + ":" + ex.toString());
		}
		catch (ClassNotFoundException ex)
		{
			throw new AuthenticationException(ex.toString());
		}
		catch (ClassCastException ex)
		{
			throw new AuthenticationException(ex.toString());
		}
		catch (InvalidKeyException ex)
		{
			throw new AuthenticationException(ex.toString());
		}
	}
	 
	 /**
	 *	Signs a document, returns raw signature bytes.  A default source of random
	 * bits is instantiated for signing.
	 *	@param data The document to be signed
     * @param key the signing key
     * @exception SignatureException for key problems
	 * @return the signature bytes
     */
    public static byte[] sign(byte[] data, PrivateKey key) throws SignatureException
	{
		return sign(data, key, RandomBitsSource.getDefault());
	}
	 
	 /**
	 *	Signs a document, returns raw signature bytes.  Using the supplied
	 * random bits source.
	 *	@param data The document to be signed
     * @param key the signing key
     * @param rbs the source of random bits
     * @exception SignatureException for key problems
	 * @return the signature bytes
     */
    public static byte[] sign(byte[] data, PrivateKey key,
		RandomBitsSource rbs) throws SignatureException
	{
		// The signature class comes from the key, which it is set up with.
		Signature sig = Signature.getInstance(key);
		// The document and the random source are both set before sign() is called.
		sig.setDocument( data);
		sig.setRandomBitsSource(rbs);
		sig.sign();
		return sig.getSigBytes();
	}
	
	/**
     * <p> Signs an ASN1 object (by taking the ASN1 representation),
	 * and creates a signed sequence
     */
    public static ASN1Sequence signASN1(ASN1Object o, PrivateKey key) throws SignatureException
    {	
    	return signASN1(o,key, RandomBitsSource.getDefault());
    }
    
	/**
	 *	Signs a document, and returns a document like the following:
	 *<PRE>
	 *<B>ASN1</B>
	 * SignedDoc ::= SEQUENCE {
	 *			o ASN1Object, -- the object that was signed
	 *			algID AlgorithmIdentifier, -- the signature algorithm identifier
	 *			sigBits BitString
	 * }
	 *</PRE>
	 *	@param o The object to be signed
     * @param privateKey the signing key
     * @param rbs the source of random bits
     * @exception SignatureException for key problems
     */
    public static ASN1Sequence signASN1(ASN1Object o, PrivateKey privateKey,
    		RandomBitsSource rbs) throws SignatureException
    {
		Signature sigObj = Signature.getInstance(privateKey);
    	// The signature covers the encoding of o, and o itself is stored as element 0, so
    	// verifySignedASN1 can re-encode it to get the same bytes.
    	sigObj.setDocument(Utils.toBytes(o));
    	sigObj.setRandomBitsSource(rbs);
    	ASN1Sequence s = new ASN1Sequence();
    	// verifySignedASN1 reads the elements by index in this order: object, algorithm
    	// identifier, signature BIT STRING.
    	s.addElement(o);
    	s.addElement(sigObj.getAlgID());
    	s.addElement(new ASN1BitString(sigObj.sign()));
    	return s;
    }
    
	/**			
	 *	Verifies the document by the signature algorithm of the provided key.
     * @param key the verification key
	 *	@param docBytes the signed information (typically a document hash or document)
	 * @param sigBytes the signature bytes
     * @exception AuthenticationException for key problems
	 * 	@return true if the signature was verified correctly	
     */
     public static boolean verifySignature(PublicKey key,
     	byte[] docBytes, byte[] sigBytes) throws AuthenticationException
     {
     	Signature sigObj = Signature.getInstance(key);
     	sigObj.setDocument(docBytes);
     	sigObj.setSigBytes(sigBytes);
     	return sigObj.verify();
     }
     
     /**
      *	Verifies a signed object.
      */
    public static boolean verifySignedASN1(ASN1Sequence s, PublicKey key)
    {
    	try
    	{
			byte[] data = Utils.toBytes(s.elementAt(0));
			byte[] sigBytes = ((ASN1BitString)s.elementAt(2)).getValue();
			// The algorithm comes from the signed sequence, not from the key; the key supplies
			// only the verification value.
			Signature sigObj = Signature.getInstance(new AlgorithmIdentifier(
					Utils.toStream(s.elementAt(1))));
			sigObj.setPublicKey(key);
			sigObj.setDocument(data);
			sigObj.setSigBytes(sigBytes);
			return sigObj.verify();
    	}
    	catch (AlgorithmIdentifierException ex) {}
    	catch (AuthenticationException ex)
    	{}
    	catch (InvalidKeyException ex) {}
    	catch (IOException ex) {
    	}
	    // false covers both a signature that does not verify and any of the caught parse, key or
	    // algorithm failures; callers cannot tell them apart.
	    return false;
    }
     

	/**
	 *	Gets the IV of the algorithm identifier if it is a cbc algorithm.
     */
	public static byte[] getIV(AlgorithmIdentifier algID)
		throws AlgorithmIdentifierException
	{
		// A CBC identifier supplies its IV directly. Any other identifier is rebuilt as a CBC
		// identifier from its OID and parameters, and failures propagate as
		// AlgorithmIdentifierException.
		if (algID instanceof CBCAlgorithmIdentifier)
			return ((CBCAlgorithmIdentifier)algID).getIV();
		else // This will figure out how to obtain an IV
		{
			CBCAlgorithmIdentifier cbcAlgID = new CBCAlgorithmIdentifier(
				algID.getOID(), algID.getParameters());
			return cbcAlgID.getIV();
		}
	}
}
