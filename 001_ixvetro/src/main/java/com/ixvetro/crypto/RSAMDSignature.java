package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
This class implements signing and verifying using RSA encryption
using MD2, MD5 or SHA-1 digesting.
@see com.ixvetro.crypto.RSAPrivateKey
@see com.ixvetro.crypto.RSAPublicKey

*/


// note argument to Cipher when signing is the signing key, i.e., private key.
// randomBitSource is passed to the cipher when signing.

public final class RSAMDSignature extends Signature {

    public static final ASN1ObjectID rsaKeyOID =
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1);

    public static final ASN1ObjectID rsaMD2SigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2);

    public static final ASN1ObjectID rsaMD5SigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4);

    public static final ASN1ObjectID rsaSHASigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5);

    public static final ASN1ObjectID rsaSHASigOldOID =
	new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);

    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private AlgorithmIdentifier messageDigestAlgID;

    private static AlgorithmIdentifier defaultAlgID = AlgID.md5;
    private RandomBitsSource rbs;

    // precomputed hash, used instead of digesting the document
    private byte[] hash = null;



    public RSAMDSignature() {
	messageDigestAlgID = defaultAlgID;
    }


    public RSAMDSignature(RSAPublicKey pk, RSAPrivateKey priv) {
	publicKey = pk;
	privateKey = priv;
	setMessageDigestAlgID(defaultAlgID);
    }

    public RSAMDSignature(RSAPublicKey pk, RSAPrivateKey priv, byte[] doc) throws SignatureException{
	publicKey = pk;
	privateKey = priv;
	setMessageDigestAlgID(defaultAlgID);
	setDocument(doc);
	sign();
    }

    public RSAMDSignature(RSAPublicKey pk) {
	this(pk, defaultAlgID);
    }

    public RSAMDSignature(RSAPublicKey pk, ASN1ObjectID sigAlgOID) {
	this (pk, new AlgorithmIdentifier(sigAlgOID));
	try {
	    setAlgID(getMessageDigestAlgID());
	} catch (AlgorithmIdentifierException ex) {
	    // not a signature algorithm identifier; kept as given
	}
   }

    public RSAMDSignature(RSAPublicKey pk, AlgorithmIdentifier messageDigestAlgID) {
	publicKey = pk;
	setMessageDigestAlgID(messageDigestAlgID);
    }
	

    public RSAMDSignature(RSAPrivateKey priv) {
	this(priv, defaultAlgID);
    }

    public RSAMDSignature(RSAPrivateKey priv, AlgorithmIdentifier messageDigestAlgID) {
	privateKey = priv;
	setMessageDigestAlgID(messageDigestAlgID);
    }

    public RSAMDSignature(RSAPrivateKey priv, byte[] doc) throws SignatureException{
	this(priv, defaultAlgID, doc);
    }

    public RSAMDSignature(RSAPrivateKey priv, AlgorithmIdentifier messageDigestAlgID, byte[] doc)
	throws SignatureException {
	this(priv, messageDigestAlgID);
	setDocument(doc);
	sign();
    }

    public RSAMDSignature(RSAPublicKey k, byte[] sigBytes, byte[] doc) {
	this(k);
	setSigBytes(sigBytes);
	setDocument(doc);
    }


/**
 *@param algID md2WithRSAEncryption, md5WithRSAEncryption or sha_1WithRSAEncryption
 */

    public void setAlgID(AlgorithmIdentifier  algID) 
	throws AlgorithmIdentifierException {
	if (algID.equals(AlgID.md2WithRSAEncryption)) 
	    messageDigestAlgID = AlgID.md2;
	else if (algID.equals(AlgID.md5WithRSAEncryption)) 
	    messageDigestAlgID = AlgID.md5;
	else if (algID.equals(AlgID.sha_1WithRSAEncryption)) 
	    messageDigestAlgID = AlgID.sha_1;
	else throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for RSAMDSignature");
    }

    
/**
 *@return the RSA signature algorithm identifier for the digest in use
 */

    public AlgorithmIdentifier getAlgID() {
	if (messageDigestAlgID.equals(AlgID.md2)) 
	    return AlgID.md2WithRSAEncryption;
	else if (messageDigestAlgID.equals(AlgID.md5)) 
	    return AlgID.md5WithRSAEncryption;
	else if (messageDigestAlgID.equals(AlgID.sha_1)) 
	    return AlgID.sha_1WithRSAEncryption;
	else throw new IllegalStateException("No appropriate algorithm identifier.");
    }
    
/**
 *@return rsaEncryption (oblivious to signing algorithm)
 */

    public AlgorithmIdentifier getDigestEncryptionAlgID() {
	return AlgID.rsaEncryption;
    }



    public void setMessageDigestAlgID(AlgorithmIdentifier messageDigestAlgID) {
	this.messageDigestAlgID = messageDigestAlgID;
    }

    
/**
 *@return the message digest algorithm identifier
 */

    public AlgorithmIdentifier getMessageDigestAlgID() {
	return messageDigestAlgID;
    }



/**
 *@return algName defined in <B>RSA</B> plus name of MessageDigest
 *after "/". 
 */

    public String algName() {

	if (messageDigestAlgID.equals(AlgID.md2)) 
	    return "RSA/MD2";
	else if (messageDigestAlgID.equals(AlgID.md5)) 
	    return "RSA/MD5";
	else if (messageDigestAlgID.equals(AlgID.sha_1)) 
	    return "RSA/SHA";
	else throw new IllegalStateException("No appropriate algorithm identifier.");
    }


/**
 *@return OID of the signature algorithm
 */

    public ASN1ObjectID algorithmOID() {
	return getAlgID().getOID();
    }



    public void setPublicKey(PublicKey publicKey) throws InvalidKeyException{
	if (publicKey instanceof RSAPublicKey) {
	    this.publicKey = (RSAPublicKey) publicKey;
	}
	else throw new InvalidKeyException();
    }

    public void setPrivateKey(PrivateKey privateKey) throws InvalidKeyException{
	if (privateKey instanceof RSAPrivateKey) {
	    this.privateKey = (RSAPrivateKey) privateKey;
	}
	else throw new InvalidKeyException();
    }


    // stores a precomputed hash and clears the document
    public void setHash(byte[] hash) {
	this.hash = hash;
	this.document = null;	
    }

    public void setRandomBitsSource(RandomBitsSource rbs) {
	this.rbs = rbs;
    }

/**
 *@return true if signature verified
 *@exception com.ixvetro.crypto.AuthenticationException if there is 
 *an error accessing the (soon-to-be-decrypted) signature
 */

    public boolean verify() throws AuthenticationException{

	try {
	    Cipher cipher = Cipher.getInstance(AlgID.rsaEncryption, publicKey);

	    byte[] digest = null;
	    byte[] decryptSig = null;
	    if(hash != null){
		// if set raw, the structure is different
		digest = hash;
		decryptSig = cipher.decrypt(getSigBytes());
	    } else {
		MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
		md.update(getDocument());
		md.computeCurrent();
		digest = md.digestBits;

		byte[] decryptedSigBytes = cipher.decrypt(getSigBytes());

		UnsyncByteArrayInputStream is = 
		    new UnsyncByteArrayInputStream(decryptedSigBytes);

		DigestInfo di = new DigestInfo(is);

		if (!di.getDigestAlgID().equals(messageDigestAlgID))
		    throw new AuthenticationException("Signature has unexpected MD type");

		decryptSig = di.getDigest();
	    }
	    cipher.erase();

	    boolean res = Utils.areEqual(digest, decryptSig);
	    if(!res && hash != null){
		// checking the general case:
		// create the DigestInfo and check
		try{
		    DigestInfo diComputed = new DigestInfo(new UnsyncByteArrayInputStream(hash));
		    DigestInfo diDecrypted = new DigestInfo(new UnsyncByteArrayInputStream(decryptSig));

		    // check that both structures use the same digest algorithm
		    if(!diComputed.getDigestAlgID().equals(diDecrypted.getDigestAlgID()))
			return false;

		    return Utils.areEqual(diComputed.getDigest(), 
					  diDecrypted.getDigest());

		} catch(IOException ex){
		    //do nothing..
		}
	    }
	    return res;
		

	    
	} catch(AlgorithmIdentifierException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch(ClassCastException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (CipherException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (java.io.IOException ex) {
	    throw new AuthenticationException(ex.toString());
	}
    }



    /**
     *@exception SignatureException no document or bad key
     *@return signature bytes
     */

    public byte[] sign() throws SignatureException {

	try {
	    byte[] digest = null;
	    if(hash != null){
		digest = hash;
	    } else {
		MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
		md.computeDigest(getDocument());
		
		digest = Utils.toBytes(new DigestInfo(md.getAlgID(), md.digestBits));
	    }

	    Cipher cipher = Cipher.getInstance(AlgID.rsaEncryption, privateKey);
	    cipher.setRandomBitsSource(rbs);
	    setSigBytes(cipher.encrypt(digest));
	    cipher.erase();
	    
	} catch(AlgorithmIdentifierException ex) {
	    throw new SignatureException(ex.toString());
	} catch (CipherException ex) {
	    throw new SignatureException(ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new SignatureException(ex.toString());
	}

	return getSigBytes();
    }


}
