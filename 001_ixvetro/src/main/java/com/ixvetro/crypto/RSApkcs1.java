package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * This class implements the PKCS#1 v1.5 RSAES and PKCS#1 v2.0 RSAES-OAEP
 * algorithms for RSA encryption and decryption. It does not support the
 * encoding operations used for digital signatures. The raw RSA operation
 * is performed by the {@link RSA RSA} class.
 *
 * @see RSA
 */


public final class RSApkcs1 extends Cipher
{

	private static final int ENCODING_OAEP = 0;	
	private static final int ENCODING_V15 = 1;

	private MaskGenerator oaepMaskGenerator;
	private MessageDigest oaepDigest;

	private int encodingScheme;

	/**
	 * pSpecified label bytes for OAEP; their digest is the pHash that opens the data block. Null
	 * is hashed as empty input.
	 */
	private byte[] p;


	/**
	 * Constructs an RSA cipher using PKCS#1 v1.5 encoding.
	 */

	public RSApkcs1 ()
	{
		encodingScheme = ENCODING_V15;
	}

	/**
	 * Constructs an RSA cipher with the encoding scheme given by the
	 * algorithm identifier: rsaEncryption for PKCS#1 v1.5, or OAEP with
	 * its digest, mask generation and pSourceFunc parameters.
	 *
	 * @param algID algID specifying the encoding scheme and its parameters
	 * @exception AlgorithmIdentifierException if the algID is unsupported
	 * @see #erase
	 */
		
	public RSApkcs1 (AlgorithmIdentifier algID) throws AlgorithmIdentifierException
	{
		init (algID);
	}


	/**
	 * Initialize for encryption or decryption using an RSAPublicKey
	 * or RSAPrivateKey using the specified algorithm and default random bits
	 * source.
	 *
	 * @param algID algID specifying the encoding scheme and its parameters
	 * @param key a RSAPublicKey or RSAPrivateKey with which to operate
	 * @exception AlgorithmIdentifierException if the algID is unsupported
	 * @exception InvalidKeyException if the key is null or not an
	 *     RSAPublicKey or RSAPrivateKey.
	 */

	public void initialize (AlgorithmIdentifier algID, 
				Key key)
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		// A null key is rejected before the instanceof test so that it gets its own message.
		if ( key == null )
			throw new InvalidKeyException("Key cannot be null");

		if ( key instanceof RSAPublicKey ||
		     key instanceof RSAPrivateKey )
			;
		else
			throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
		
		// Throws if the algID is unsupported
		init (algID);

		super.erase(); // get rid of old operation

		// The cipher works on a clone of the key.
		this.key = (Key)key.clone();

		/*
		 * With an RSA key, both encryption and decryption
		 * use the same key.
		 */

		this.decryptionKey = this.key;
		this.encryptionKey = this.key;
		releaseOp();

		rbs = null;	// use default random bits source
	}


	/**
	 * Initialize using a supplied algorithm, key and random bits source.
	 *
	 * @param algID algID specifying the encoding scheme and its parameters
	 * @param key the RSA key with which to operate
	 * @param rbs a RandomBitsSource from which random bits will be
	 *    extracted for padding
	 * @exception AlgorithmIdentifierException if the algID is unsupported
	 * @exception InvalidKeyException if the key is null or not an
	 *     RSAPublicKey or RSAPrivateKey.
	 */

	public void initialize (AlgorithmIdentifier algID, 
				Key key, 
				RandomBitsSource rbs)
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		if ( key == null )
			throw new InvalidKeyException("Key cannot be null");
		if ( key instanceof RSAPublicKey ||
		     key instanceof RSAPrivateKey )
			;
		else
			throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
		
		// Throws if the algID is unsupported
		init (algID);

		super.erase(); // get rid of old operation

		this.key = (Key)key.clone();

		/*
		 * With an RSA key, both encryption and decryption
		 * use the same key.
		 */

		this.decryptionKey = this.key;
		this.encryptionKey = this.key;
		releaseOp();

		this.rbs = rbs;
	}


	private void init (AlgorithmIdentifier algID) throws AlgorithmIdentifierException
	{
		// rsaEncryption selects PKCS#1 v1.5 and accepts only absent or NULL parameters.
		if ( algID.getOID().equals(AlgID.rsaEncryption.getOID()) ) {
			if ( algID.getParameters() != null &&
			     !(algID.getParameters() instanceof ASN1Null) )
				throw new AlgorithmIdentifierException("The rsaEncryption OID must be accompanied by NULL parameters");
			encodingScheme = ENCODING_V15;
		}
		else if ( algID.getOID().equals(OAEPAlgorithmIdentifier.OAEP_OID) ) {
			OAEPAlgorithmIdentifier oaepAlgID;
			// A plain identifier carrying the OAEP OID is accepted by re-parsing its parameters.
			if ( algID instanceof OAEPAlgorithmIdentifier )
				oaepAlgID = (OAEPAlgorithmIdentifier)algID;
			else
				oaepAlgID = new OAEPAlgorithmIdentifier(algID.getParameters());
			AlgorithmIdentifier pSourceFunc = oaepAlgID.getPSourceFunc();
			if ( !pSourceFunc.getOID().equals(OAEPAlgorithmIdentifier.P_SPECIFIED_OID) )
				throw new AlgorithmIdentifierException("Only pSpecified AlgIDs are supported for OAEP encoding");		
			ASN1Object params = pSourceFunc.getParameters();
			if ( params instanceof ASN1OctetString ) 
				p = ((ASN1OctetString)params).getValue();
			else
				throw new AlgorithmIdentifierException("pSourceFunc parameters must be an instance of ASN1OctetString");
			oaepDigest = MessageDigest.getInstance(oaepAlgID.getHashFunc());
			oaepMaskGenerator = MaskGenerator.getInstance(oaepAlgID.getMaskGenFunc());
			encodingScheme = ENCODING_OAEP;
		}
		else
			throw new AlgorithmIdentifierException("Unsupported AlgorithmIdentifier: "+algID);
	}

	


	private byte[] decodeOAEP (byte[] em) throws CipherException
	{
		int i;

		int emLen = em.length;

		if ( oaepDigest == null )
			throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has been explicitly set to null");
		if ( oaepMaskGenerator == null )
			throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has been explicitly set to null");

		int hLen = oaepDigest.getDigestLength(); 

		// em is maskedSeed (hLen bytes) followed by maskedDB, and DB must hold pHash plus the 0x01
		// separator. Example: SHA-1 (hLen 20) and a 128-byte modulus give em of 127 bytes, a
		// 107-byte DB and at most 86 message bytes.
		if ( emLen < 2*hLen + 1 )
			throw new CipherException("Decoding error");

		byte[] maskedSeed = new byte[hLen];
		System.arraycopy(em, 0, maskedSeed, 0, hLen);
		int dbLen = emLen - hLen;
		byte[] maskedDb = new byte[dbLen];
		System.arraycopy(em, hLen, maskedDb, 0, dbLen);

		byte[] seed = null;
		byte[] dataBlock = null;
		try {
			// This reverses encodeOAEP: the seed is recovered first from maskedDb, then the seed
			// unmasks the data block.
			seed = Utils.xor(maskedSeed, 
					 oaepMaskGenerator.generateMask(maskedDb,hLen));
			dataBlock = Utils.xor(maskedDb,
					      oaepMaskGenerator.generateMask(seed,dbLen));
		}
		catch (MaskException me ) {
			me.printStackTrace();
			throw new CipherException(me.getMessage());
		}
		byte[] pHash = new byte[hLen];
		System.arraycopy(dataBlock, 0, pHash, 0, hLen);

		oaepDigest.init();
		if ( p != null )
			oaepDigest.update(p);
		oaepDigest.computeCurrent();

		if ( !Utils.areEqual(pHash, oaepDigest.getDigestBits()) )
			throw new CipherException("Decoding error");
		
		// Zero padding follows pHash and must end in a 0x01 byte. An all-zero tail or any other
		// byte is an error, and an empty message is allowed.
		for ( i = hLen; i < dbLen && dataBlock[i] == 0; i++ );
		if ( i == dbLen || dataBlock[i] != 1 )
			throw new CipherException("Decoding error");

		byte[] message = new byte[dbLen - i - 1];
		System.arraycopy(dataBlock, i+1, message, 0, message.length);

		return message;
	}


	private byte[] encodeOAEP (byte[] message, int emLen) throws CipherException
	{
		if ( oaepDigest == null )
			throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has not been configured");
		if ( oaepMaskGenerator == null )
			throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has not been configured");

		int hLen = oaepDigest.getDigestLength(); 
		int mLen = message.length;

		// Same bound as in decodeOAEP: emLen 127 with hLen 20 allows at most 86 bytes.
		if ( mLen > emLen - 2*hLen - 1 )
			throw new CipherException("Message too long");

		// generate pHash
		
		oaepDigest.init();
		if ( p != null )
			oaepDigest.update(p);
		oaepDigest.computeCurrent();

		// build dataBlock

		byte[] dataBlock = new byte[emLen - hLen];
		System.arraycopy(oaepDigest.getDigestBits(), 0, 
				 dataBlock, 0,
				 hLen);
		// The length check keeps this index at or above hLen. The bytes between pHash and the 0x01
		// separator stay zero from allocation.
		dataBlock[dataBlock.length-mLen-1] = 1;
		System.arraycopy(message, 0,
				 dataBlock, dataBlock.length-mLen,
				 mLen);

		// generate and xor seed bytes

		byte[] seed = new byte[hLen];
		getRBS().randomBytes(seed);

		byte[] maskedDb = null;
		byte[] maskedSeed = null;
		try {
			// DB is masked with MGF(seed), then the seed with MGF(maskedDb); decodeOAEP undoes
			// these in reverse order.
			maskedDb = Utils.xor(dataBlock, 
					     oaepMaskGenerator.generateMask(seed, dataBlock.length));
			maskedSeed = Utils.xor(seed,
					       oaepMaskGenerator.generateMask(maskedDb, hLen));
		}
		catch (MaskException me) {
			throw new CipherException(me.getMessage());
		}
		byte[] em = new byte[emLen];
		System.arraycopy(maskedSeed, 0, em, 0, hLen);
		System.arraycopy(maskedDb, 0, em, hLen, maskedDb.length);
		return em;
	}
	

	// Block type 1 (all 0xFF padding) is accepted only with a public key,
	// block type 2 (random padding) only with a private key.

	private byte[] decodeV15 (byte[] em) throws CipherException
	{
		int emLen = em.length;
		// The minimum is a type byte, eight padding bytes and the zero separator, which is 10
		// bytes for an empty message.
		if ( emLen < 10 )
			throw new CipherException("Decoding error");
		boolean isPublic = ((RSAKey)getDecryptionKey()).isPublic();
		int expectedType = isPublic ? 1 : 2;
		int checkFF = isPublic ? 1 : 0;

		// Every byte is examined so that the running time does not
		// depend on where the padding ends or which check fails.
		int bad = (em[0] & 0xFF) ^ expectedType;
		int found = 0;
		int index = 0;
		for ( int j = 1; j < emLen; j++ ) {
			int b = em[j] & 0xFF;
			// For b in 0..255, b | -b has its sign bit set only when b is nonzero, so isZero is 1
			// exactly when b == 0.
			int isZero = ((b | -b) >>> 31) ^ 1;
			// first is 1 only at the first zero byte, where -first is all ones and records j in
			// index.
			int first = isZero & (found ^ 1);
			index |= (-first) & j;
			found |= isZero;
			int d = b ^ 0xFF;
			int notFF = (d | -d) >>> 31;
			// For type 1 every byte before the separator must be 0xFF; for type 2, checkFF is 0
			// and any padding value passes.
			bad |= checkFF & (found ^ 1) & notFF;
		}
		bad |= found ^ 1;
		// index - 9 is negative only when index < 9, meaning fewer than eight padding bytes.
		// Example: index 9 means padding at 1..8, which passes.
		bad |= (index - 9) >>> 31;
		if ( bad != 0 )
			throw new CipherException("Decoding error");
		// The message may be empty when the separator is the last byte.
		byte[] message = new byte[emLen - index - 1];
		System.arraycopy(em, index+1, message, 0, message.length);
		return message;
	}


	private byte[] encodeV15 (byte[] message, int emLen) throws CipherException
	{
		int mLen = message.length;
		int paddingAndFormatting = emLen - mLen;
		// Ten bytes of overhead leave at least eight padding bytes. Example: a 127-byte block
		// carries at most 117 message bytes.
		if ( paddingAndFormatting < 10 )
			throw new CipherException("Message too long");

		byte[] em = new byte[emLen];

		// A public key gives type 2 with random padding; a private key gives type 1 with 0xFF
		// padding. decodeV15 expects the opposite key kind.
		if ( ((RSAKey)getEncryptionKey()).isPublic() ) {
			RandomBitsSource rbsToUse = getRBS();
			em[0] = 2;
			byte b;
			for ( int i = 1; i < paddingAndFormatting - 1; i++ ) {
				// Zero is redrawn because a zero byte would be taken as the separator.
				for ( b = rbsToUse.randomByte(); b == 0; b = rbsToUse.randomByte() )
					;
				em[i] = b;
			}
		}
		else {
			em[0] = 1;
			for ( int i = 1; i < paddingAndFormatting - 1; i++ )
				em[i] = (byte)0xFF;
		}
		em[paddingAndFormatting-1] = 0;
		System.arraycopy(message, 0, em, paddingAndFormatting, mLen);
		return em;
	}


	public byte[] decrypt (byte[] input, int inOff, int len, boolean unpad)
		throws CipherException
	{
		assertDecryption();

		RSAKey key = (RSAKey)getDecryptionKey();
		BigInteger modulus = key.getModulus();
		int k = Utils.length(modulus);

		byte[] data = null;

		if ( inOff == 0 && len == input.length )
			data = input;
		else {
			data = new byte[len];
			System.arraycopy(input, inOff, data, 0, len);
		}
			
		// The ciphertext must be exactly the modulus length in bytes.
		if ( data.length != k )
			throw new CipherException("Decryption error");

		BigInteger y = new BigInteger(1, data);


		if ( y.compareTo(modulus) >= 0 )
			throw new CipherException("Decryption error");

		RSA rsa = new RSA();
		rsa.setKey(key);
		BigInteger x = rsa.performOp(y);
		// True when the top byte of the k-byte encoding of x is zero. It is checked only after
		// decoding, and every failure below is reported as the same error, so callers cannot tell
		// which check failed.
		boolean leadingZero = x.compareTo(BigInteger.valueOf(256).pow(k - 1)) < 0;

		byte[] em = Utils.toByteArray(x);

		// The low k-1 bytes are copied right-aligned, with zeros filling any shorter result.
		byte[] target = new byte[k-1];
		int copyLen = Math.min(em.length, target.length);
		System.arraycopy(em, em.length-copyLen, target, target.length-copyLen, copyLen);

		try {
			byte[] message;
			switch ( encodingScheme ) {
			case ENCODING_OAEP:
				message = decodeOAEP(target);
				break;
			case ENCODING_V15:
				message = decodeV15(target);
				break;
			default:
				throw new CipherException("Unknown encoding method");
			}
			if ( !leadingZero )
				throw new CipherException("Decryption error");
			return message;
		}
		catch ( CipherException ce ) {
			throw new CipherException("Decryption error");
		}
	}


	public void decrypt (byte[] input, int inOff, int len, 
			     byte[] output, int outOff)
		throws CipherException
	{
		assertDecryption();
		byte[] result = decrypt(input, inOff, len);
		System.arraycopy(result, 0, output, outOff, result.length);
	}


	public byte[] encrypt (byte[] input, int inOff, int len, boolean pad)
		throws CipherException
	{
		assertEncryption();

		RSAKey key = (RSAKey)getEncryptionKey();
		int k = Utils.length(key.getModulus());

		byte[] em = new byte[k-1];

		byte[] data = null;
		if ( inOff == 0 && len == input.length )
			data = input;
		else {
			data = new byte[len];
			System.arraycopy(input, inOff, data, 0, len);
		}

		try {
			switch ( encodingScheme ) {
			case ENCODING_OAEP:
				// Encoding to k-1 bytes keeps the representative below 256^(k-1), so it is always
				// smaller than the k-byte modulus.
				em = encodeOAEP(data, k-1);
				break;
			case ENCODING_V15:
				em = encodeV15(data, k-1);
				break;
			default:
				throw new CipherException("Unknown encoding method: "+encodingScheme);
			}
		}
		catch (CipherException ce ) {
			// Every encoding failure is reported as an over-long message.
			throw new CipherException("Message too long");
		}

		RSA rsa = new RSA();
		rsa.setKey(key);
		byte[] opResult = Utils.toByteArray(rsa.performOp(new BigInteger(1, em)));
		// The result is left-padded with zeros to exactly the modulus length k.
		byte[] target = new byte[k];
		System.arraycopy(opResult, 0, target, k-opResult.length, opResult.length);
		return target;
	}


	public void encrypt (byte[] input, int inOff, int len, 
			     byte[] output, int outOff)
		throws CipherException
	{
		assertEncryption();
		byte[] result = encrypt(input, inOff, len);
		System.arraycopy(result, 0, output, outOff, result.length);
	}


	/**
	 * Gets an algorithm identifier corresponding to the encoding
	 * scheme in use: an OAEP identifier with the configured digest,
	 * mask generator and parameters, or rsaEncryption otherwise.
	 *
	 * @see #initialize
	 * @see AlgID
	 */

	public AlgorithmIdentifier getAlgID ()
	{
		AlgorithmIdentifier algID = null;
		// Built fresh on each call from the current digest, mask generator and p.
		if ( encodingScheme == ENCODING_OAEP )
			algID
				= new OAEPAlgorithmIdentifier(oaepDigest.getAlgID(),
							      oaepMaskGenerator.getAlgID(),							  
							      new AlgorithmIdentifier(OAEPAlgorithmIdentifier.P_SPECIFIED_OID,
										      new ASN1OctetString(p)));
		else
			algID = AlgID.rsaEncryption;
		return algID;
	}


	public String algName ()
	{
		switch ( encodingScheme ) {
		case ENCODING_OAEP:
			return "RSAES-OAEP";
		case ENCODING_V15:
			return "RSAES-PKCS1-v1_5";
		default:
			return "Unknown encoding method: "+encodingScheme;
		}
	}


	public int getBlockSize () { return 0; }


	/**
	 * Erases keys and OAEP parameters, resetting the cipher to
	 * PKCS#1 v1.5 encoding.
	 */

	public void erase()
	{
		super.erase();
		// Resetting to v1.5 keeps getAlgID from reaching the OAEP fields that are cleared below.
		// The label bytes are zeroed in place.
		encodingScheme = ENCODING_V15;
		if ( p != null ) {
			Utils.setArray(p, (byte)0);
		}
		if ( oaepDigest != null ) {
			oaepDigest.init();
			oaepDigest = null;
		}
		if ( oaepMaskGenerator != null ) {
			oaepMaskGenerator.erase();
			oaepMaskGenerator = null;
		}
	}


	public int blockSize ()
	{
		return 0;
	}


	public void decryptOp (byte[] in, int inOff, byte[] out, int outOff)
		throws CipherException
	{
		// Only whole-message encrypt and decrypt are supported.
		throw new CipherException("decryptOp illegally used with PKCS1");
	}


	public void encryptOp (byte[] in, int inOff, byte[] out, int outOff)
		throws CipherException
	{
		throw new CipherException("encryptOp illegally used with PKCS1");
	}


	public void setAlgID (AlgorithmIdentifier algID)
		throws AlgorithmIdentifierException
	{
		init(algID);
		releaseOp();
	}

	public void setKey (SymmetricKey key) throws InvalidKeyException
	{
		throw new InvalidKeyException("Key must be an instance of an RSAKey to be"+
					      "used with the RSApkcs1 Cipher");
	}
		
	public void setEncryptionKey (Key key) throws InvalidKeyException
	{
		// null fails both instanceof tests, so it is rejected here too.
		if ( key instanceof RSAPublicKey ||
		     key instanceof RSAPrivateKey )
			;
		else
			throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
		super.setEncryptionKey(key);		
	}


	public void setDecryptionKey (Key key) throws InvalidKeyException
	{
		if ( key instanceof RSAPublicKey ||
		     key instanceof RSAPrivateKey )
			;
		else
			throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
		super.setDecryptionKey(key);
	}
}
