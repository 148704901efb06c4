package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class implements the Digital Signature Algorithm.
 */
public final class DSA extends Signature {

  /** The OID of the key algorithm ("DSA"). */
  public final static ASN1ObjectID dsaKeyOID = AlgID.dsa.getOID ();
  /** The deprecated OID of the key algorithm ("DSA"). */
  public final static ASN1ObjectID dsaKeyOldOID = AlgID.dsaOld.getOID ();
  /** The OID of the signature algorithm ("SHA1/DSA"). */
  public final static ASN1ObjectID dsaSigOID = AlgID.dsaWithSHA1.getOID ();
  /** The deprecated OID of the signature algorithm ("SHA/DSA"). */
  public final static ASN1ObjectID dsaSigOldOID = AlgID.dsaWithSHA.getOID ();
  /** The deprecated OID of the signature algorithm ("SHA1/DSA"). */
  public final static ASN1ObjectID dsaSigOldOID2 = AlgID.dsaWithSHA1Old.getOID ();

  private ASN1ObjectID algOID = dsaSigOID;
  private DSAPublicKey publicKey;
  private DSAPrivateKey privateKey;
  private RandomBitsSource rbs;
  private MessageDigest sha;
  private byte[] hash;

  /**
   * Construct without a public key, private key, or document.
   */
  public DSA () {
  }

  /**
   * Construct with a public key but no private key or document.  (Useful
   * only for verifying signatures.)
   */
  public DSA (DSAPublicKey pk) {
    this ();
    publicKey = pk;
  }

  /**
   * Construct with no document.  To create a signature, set the document
   * or its digest before calling sign().
   * @param pub The signer's public key.  (Only useful for verifying
   * signatures; can be null.)
   * @param priv The signer's private key.  (Required only if the object
   * will be  used to create a signature.)
   */
  public DSA (DSAPublicKey pub, DSAPrivateKey priv) {
    this (pub, priv, RandomBitsSource.getDefault ());
  }

  /**
   * Construct with no document.  To create a signature, set the document
   * or its digest before calling sign().
   * @param pub The signer's public key.  (Only useful for verifying
   * signatures; can be null.)
   * @param priv The signer's private key.  (Required only if the object
   * will be  used to create a signature.)
   */
  public DSA (DSAPublicKey pub, DSAPrivateKey priv, RandomBitsSource rbs) {
    this ();
    publicKey = pub;
    privateKey = priv;
    this.rbs = rbs;
  }

  /**
   * Construct with the signer's public and private key and sign the
   * document.
   * @param pub The signer's public key.
   * @param priv the signer's private key.
   * @param doc The document to be signed.
   * @exception SignatureException If the document cannot be signed.
   */
  public DSA (DSAPublicKey pub, DSAPrivateKey priv, byte[] doc)
    throws SignatureException
  {
    this (pub, priv, RandomBitsSource.getDefault (), doc);
  }

  /**
   * Construct with the signer's public and private key and sign the
   * document.
   * @param pub The signer's public key.
   * @param priv the signer's private key.
   * @param doc The document to be signed.
   * @exception SignatureException If the document cannot be signed.
   */
  public DSA (DSAPublicKey pub, DSAPrivateKey priv, RandomBitsSource rbs,
    byte[] doc) throws SignatureException
  {
    this (pub, priv, rbs);
    setDocument (doc);
    sign ();
  }

  /**
   * Construct with a private key and sign the document.
   * @param priv the signer's private key.
   * @param doc The document to be signed.
   * @exception SignatureException If the document cannot be signed.
   */
  public DSA (DSAPrivateKey priv, byte[] doc)
    throws SignatureException
  {
    this (priv, RandomBitsSource.getDefault (), doc);
  }

  /**
   * Construct with a private key and sign the document.
   * @param priv the signer's private key.
   * @param doc The document to be signed.
   * @exception SignatureException If the document cannot be signed.
   */
  public DSA (DSAPrivateKey priv, RandomBitsSource rbs, byte[] doc)
    throws SignatureException
  {
    this (null, priv, rbs, doc);
  }

  /**
   * Construct with the signer's public key and given signature and document.
   * @param pub The signer's public key.
   * @param sigBytes The signature as a byte array.
   * @param doc The document signed.
   */
  public DSA (DSAPublicKey pub, byte[] sigBytes, byte[] doc) {
    this (pub);
    setSigBytes (sigBytes);
    setDocument (doc);
  }

  /**
   * Choose SHA/DSA or SHA1/DSA signature algorithm.
   */
  public void setAlgID (AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    algOID = algID.getOID ();
  }
  /**
   * Get the algorithm identifier for this object.
   */
  public AlgorithmIdentifier getAlgID () {
    return new AlgorithmIdentifier (algOID, false);
  }
  /**
   * Get the algorithm identifier for the digest encryption algorithm.
   */
  public AlgorithmIdentifier getDigestEncryptionAlgID () {
    return AlgID.dsaWithSHA1;
  }
  /**
   * Get the default algorithm name for this object.
   */
  public String algName () {
    return "DSA";
  }
  /**
   * Use a digest already calculated.  Any document already set with
   * setDocument() is discarded.
   */
  public void setHash (byte[] hash) {
    this.hash = hash;
    document = null;
  }
  /**
   * Check public key type.
   * @param publicKey A DSAPublicKey.
   */
  public void setPublicKey (PublicKey publicKey)
    throws InvalidKeyException
  {
    if (publicKey instanceof DSAPublicKey) {
      this.publicKey = (DSAPublicKey) publicKey;
    }
    else {
      throw new InvalidKeyException ();
    }
  }
  /**
   * Check private key type.
   * @param privateKey A DSAPrivateKey.
   */
  public void setPrivateKey (PrivateKey privateKey)
    throws InvalidKeyException
  {
    if (privateKey instanceof DSAPrivateKey) {
      this.privateKey = (DSAPrivateKey) privateKey;
    }
    else {
      throw new InvalidKeyException ();
    }
  }
  /**
   * Set the source of random bits used by this object.
   */
  public void setRandomBitsSource (RandomBitsSource rbs) {
    this.rbs = rbs;
  }
  /**
   * Verify the signature against the document and public key.
   * @exception AuthenticationException If not properly initialized or
   * the signature is malformed.
   */
  public boolean verify ()
    throws AuthenticationException
  {
    try {
      // extract public params p, q, g, and y -
      DSAParams params = publicKey.getParams ();
      BigInteger p = params.getP ();
      BigInteger q = params.getQ ();
      BigInteger g = params.getG ();
      BigInteger y = publicKey.getY ();
      // extract signature -
      ASN1Sequence sig = new ASN1Sequence (
        new UnsyncByteArrayInputStream (getSigBytes ()));
      if (sig.size () != 2) {
        throw new AuthenticationException ("Invalid signature format");
      }
      BigInteger r, s;
      try {
        r = ((ASN1Integer) sig.elementAt (0)).getValue ();
        s = ((ASN1Integer) sig.elementAt (1)).getValue ();
      }
      catch (ClassCastException e) {
        throw new AuthenticationException ("Invalid signature format");
      }
      // sanity check -
      if (r.signum () <= 0 || r.compareTo (q) >= 0
        || s.signum () <= 0 || s.compareTo (q) >= 0)
      {
        throw new AuthenticationException ("Invalid signature format");
      }
      // generate M and digest M -
      byte[] digest;
      if (hash != null) {
        digest = hash;
      }
      else {
        if (sha == null) {
          try {
            sha = MessageDigest.getInstance (AlgID.sha_1);
          }
          catch (AlgorithmIdentifierException ex) {
            throw new RuntimeException (
              "SHA1 class not found. " + ex.toString ());
          }
        }
        if (getDocument () != null) {
          sha.init ();
          sha.update (getDocument ());
        }
        sha.computeCurrent ();
        digest = sha.digestBits;
      }
      BigInteger M = new BigInteger (1, digest);
      // go through motions -
      BigInteger sInv = s.modInverse (q);
      BigInteger u1 = sInv.multiply (M).mod (q);
      BigInteger u2 = sInv.multiply (r).mod (q);
      BigInteger r2 = g.modPow (u1, p).multiply (y.modPow (u2, p)).mod (p);
      // verify -
      return r2.mod (q).equals (r);
    }
    catch (IOException e) {
      throw new AuthenticationException (e.toString ());
    }
  }
  /**
   * Generate a signature using the document (or its digest) and private
   * key.
   * @exception SignatureException If not properly initialized.
   */
  public byte[] sign ()
    throws SignatureException
  {
    if (rbs == null) {
      rbs = RandomBitsSource.getDefault ();
    }
    // extract necessary parameters -
    DSAParams params = privateKey.getParams ();
    BigInteger p = params.getP ();
    BigInteger q = params.getQ ();
    BigInteger g = params.getG ();
    BigInteger x = privateKey.getX ();
    // generate M and digest M -
    byte[] digest;
    if (hash != null) {
      digest = hash;
    }
    else {
      if (sha == null) {
        try {
          sha = MessageDigest.getInstance (AlgID.sha_1);
        }
        catch (AlgorithmIdentifierException ex) {
          throw new RuntimeException (
            "SHA1 class not found. " + ex.toString ());
        }
      }
      if (getDocument () != null) {
        sha.init ();
        sha.update (getDocument ());
      }
      sha.computeCurrent ();
      digest = sha.digestBits;
    }
    BigInteger M = new BigInteger (1, digest);
    // generate k for this signature.  that is, 1 < k < q,
    // so simply generate random integers of the appropriate size,
    // checking for out-of-range, won't be too inefficient.
    BigInteger one = BigInteger.valueOf (1);
    BigInteger k;
    int kLen = q.bitLength ();
    for (;;) {
      k = rbs.randomBigInteger (kLen);
      if (k.compareTo (one) > 0 && k.compareTo (q) < 0) {
        break;
      }
    }
    // get k inverse -
    BigInteger kInv = k.modInverse (q);
    // go through motions
    BigInteger r = g.modPow (k, p).mod (q);
    BigInteger s = M.add (x.multiply (r)).mod (q);
    s = s.multiply (kInv).mod (q);
    // produce signature
    ASN1Sequence sig = new ASN1Sequence ();
    sig.addElement (new ASN1Integer (r));
    sig.addElement (new ASN1Integer (s));
    setSigBytes (Utils.toBytes (sig));
    return getSigBytes ();
  }
}
