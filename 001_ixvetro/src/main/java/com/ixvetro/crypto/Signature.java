package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 *  A class modeled on <tt>java.security.Signature</tt>, but different.
 */
public abstract class Signature {
  protected Signature() {}

  /** Set the signature algorithm identifier. */
  public abstract void setAlgID(AlgorithmIdentifier sigAlgID) throws AlgorithmIdentifierException;

  /** Get the signature algorithm identifier. */
  public abstract AlgorithmIdentifier getAlgID();

  /** Get the digest encryption algorithm identifier. */
  public AlgorithmIdentifier getDigestEncryptionAlgID() {
    throw new IllegalStateException("Method not valid for "+getClass().getName());
  }

  /** Get an instance of a signature algorithm of the supplied type. */
  public static Signature getInstance(AlgorithmIdentifier sigAlgID)
  throws AlgorithmIdentifierException {
    OIDManager om = OIDManager.getOIDManager();
    // Looks up the class registered for this OID under the "signature" category; a null result
    // means nothing is registered, which is reported as AlgorithmIdentifierException.
    Class target = om.getMapping(sigAlgID.getOID(), "signature");
    Signature signature;

    if (target == null) { 
      throw new AlgorithmIdentifierException("No class found for "+sigAlgID.getOID());
    } try {
      // newInstance needs an accessible no-argument constructor. A mapped class that does not
      // extend Signature fails the cast and is reported as AlgorithmIdentifierException.
      signature = (Signature) target.newInstance();
    } catch (IllegalAccessException ex) {
      throw new AlgorithmIdentifierException("Unable to instantiate "+target+":"+ex.toString());
    } catch (InstantiationException ex) {
      throw new AlgorithmIdentifierException("Unable to instantiate "+target+":"+ex.toString());
    } catch (ClassCastException ex) {
      throw new AlgorithmIdentifierException("Class does not implement Signature.");
    }
    // The identifier is applied only after construction, so each subclass gets it through
    // setAlgID; exceptions from setAlgID propagate unchanged.
    signature.setAlgID(sigAlgID);
    return signature;
  }

  /** Get an instance of a signature algorithm appropriate for the supplied private key. */
  public static Signature getInstance(PrivateKey signingKey) throws SignatureException {
    OIDManager om = OIDManager.getOIDManager();
    // Key-based lookup uses the "useSignature" category and the key's own algorithm OID, not a
    // signature algorithm OID.
    Class target = om.getMapping(signingKey.getAlgID().getOID(), "useSignature");

    if (target == null) {
      throw new SignatureException("Cannot find a signature algorithm for this key with "+
                                   signingKey.getAlgID().getOID());
    } try {
      Signature sigObj;
      sigObj = (Signature) target.newInstance();
      // InvalidKeyException from setPrivateKey is rewrapped, so callers only ever see
      // SignatureException.
      sigObj.setPrivateKey(signingKey);
      return sigObj;
    } catch (IllegalAccessException ex) {
      throw new SignatureException("Unable to instantiate "+target+":"+ex.toString());
    } catch (InstantiationException ex) {
      throw new SignatureException("Unable to instantiate "+target+":"+ex.toString());
    } catch (ClassCastException ex) {
      throw new SignatureException(ex.toString());
    } catch (InvalidKeyException ex) {
      throw new SignatureException(ex.toString());
    }
  }   

  /* do not declare InvalidKeyException */
  /** Get an instance of a signature algorithm appropriate for the supplied public key. */
  public static Signature getInstance(PublicKey verificationKey) 
  throws AuthenticationException {
    OIDManager om = OIDManager.getOIDManager();
    // Same lookup as the signing case; every failure, including a rejected key, surfaces as
    // AuthenticationException.
    Class target = om.getMapping(verificationKey.getAlgID().getOID(), "useSignature");

    if (target == null) {
      throw new AuthenticationException("Can not find a signature algorithm for this key with "+
                                        verificationKey.getAlgID().getOID());
    } try {
      Signature sigObj;

      sigObj = (Signature) target.newInstance();
      sigObj.setPublicKey(verificationKey);
      return sigObj;
    } catch (IllegalAccessException ex) {
      throw new AuthenticationException("Unable to instantiate "+target+":"+ex.toString());
    } catch (InstantiationException ex) {
      throw new AuthenticationException("Unable to instantiate "+target+":"+ex.toString());
    } catch (ClassCastException ex) {
      throw new AuthenticationException(ex.toString());
    } catch (InvalidKeyException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /** Set the public key for verification. */
  public abstract void setPublicKey(PublicKey verificationKey) throws InvalidKeyException;

  /** Set the private key for signing. */
  public abstract void setPrivateKey(PrivateKey signingKey) throws InvalidKeyException;

  /** Set the RandomBitsSource. */
  public void setRandomBitsSource(RandomBitsSource rbs) {}
   

  /** Generate a signature.  All signatures are of some already-hashed data.   Before signing
      (or between signatures) this method (subclasses) must set the hash it is to use to sign. */
  public abstract byte[] sign() throws SignatureException;

  /** Verify a signature.  All signatures are of some already-hashed data.  Before
      verification (or between verifications) this method (subclasses) must set the hash that was
      supposed to be signed.  */
  public abstract boolean verify() throws AuthenticationException; 

  /** Set the document to be signed/verified.  Clears any hash previously set. */
  public void setDocument(byte[] doc) {
    // Clears any hash from an earlier sign or verify, so it cannot be paired with the new
    // document.
    setHash(null);
    document = doc;
  }

  /** Get the document to be signed/verified if one has been set.  Note that doc==null may
      also indicate that get/setHash have been used. */
  public byte[] getDocument() {
    return document;
  }

  /** Same as getSigBytes.  (This does NOT return the bytes of the underlying key!) */
  public byte[] getBytes() {
    return getSigBytes();
  }
  
  /** This does NOT set the bytes of the underlying key. */
  public void setBytes(byte[] sig) {
    setSigBytes(sig);
  }
  public byte[] getSigBytes() {
    // Returns a copy, so callers cannot alter the stored signature. setSigBytes keeps the caller's
    // array as given.
    return (byte[]) signatureBytes.clone();
  }
  public void setSigBytes(byte[] sig) {
    signatureBytes = sig;
  } 

  /** Set the hash to be signed. */
  public abstract void setHash(byte[] inputHash);


  /** Return an algorithm name for this signature algorithm. */
  public abstract String algName(); 

  /** The bytes of the signature. */
  protected byte[] signatureBytes;

  /** The document to be signed/verified, if one has been set. */
  protected byte[] document;
}
