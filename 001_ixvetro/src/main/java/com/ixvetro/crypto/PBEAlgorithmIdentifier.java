/*
 * Builds and parses password-based encryption algorithm identifiers in two parameter shapes. The
 * listed PKCS-5 and PKCS-12 OIDs use a flat salt and iteration count sequence; id_PBES2 uses a
 * nested structure holding a PBKDF2 entry and a cipher identifier. Constructors either encode
 * given values into the inherited parameters through makeParametersPBES1 or makeParametersPBES2,
 * or read an encoding through input. For PBES2 and stream input, decodeParameters then refills the
 * salt, count, key length, PRF and cipher fields from those parameters, and the getters return
 * them. clone rebuilds an instance either by re-reading the encoding or from the OID, salt and
 * count.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 This class represents algorithm identifiers whose algorithms
 take a symmetric key in the 'passwordphrase' form.

 <b>Important:</b> All static data members of this class represent the algorithm
 identifiers for the relevant algorithms.
 */

public class PBEAlgorithmIdentifier extends AlgorithmIdentifier
{
  /**
   PKCS-5 object identifier.
   */
  public static final ASN1ObjectID pkcs5
      = new ASN1ObjectID(ASN1Utils.pkcsID,5);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithMD2AndDES_CBC
      = new ASN1ObjectID(pkcs5,1);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithMD2AndRC2_CBC
      = new ASN1ObjectID(pkcs5,4);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithMD5AndDES_CBC
      = new ASN1ObjectID(pkcs5, 3);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithMD5AndRC2_CBC
      = new ASN1ObjectID(pkcs5, 6);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHA1AndDES_CBC
      = new ASN1ObjectID(pkcs5, 10);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHA1AndRC2_CBC
      = new ASN1ObjectID(pkcs5, 11);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID id_PBKDF2
      = new ASN1ObjectID(pkcs5, 12);

  /**
   PKCS-5 method identifier.
   */
  public static final ASN1ObjectID id_PBES2
      = new ASN1ObjectID(pkcs5, 13);

  /**
   Base ID for the PKCS-12 methods for tranforming passwords
   into keys.
   */
  public static final ASN1ObjectID pkcs12PBEids
      = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1);

  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd128BitRC4
      = new ASN1ObjectID(pkcs12PBEids,1);
  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd40BitRC4
      = new ASN1ObjectID(pkcs12PBEids,2);
  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd3_KeyTripleDES_CBC
      = new ASN1ObjectID(pkcs12PBEids,3);
  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd2_KeyTripleDES_CBC
      = new ASN1ObjectID(pkcs12PBEids,4);
  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd128BitRC2_CBC
      = new ASN1ObjectID(pkcs12PBEids,5);
  /**
   PKCS-12 method identifier.
   */
  public static final ASN1ObjectID pbeWithSHAAnd40BitRC2_CBC
      = new ASN1ObjectID(pkcs12PBEids,6);

  /**
   * Salt length in bytes used when a salt is generated, either by the random-source constructor or
   * by decodeParameters when parameters are absent.
   */
  public static final int DEFAULT_SALT_LEN = 8;

  /**
   * Iteration count used in the same cases as DEFAULT_SALT_LEN.
   */
  public static final int DEFAULT_ITER_COUNT = 1024;

  private byte [] salt;

  private int iterationCount;

  /**
   * Zero means no key length is known. PBES1 decoding always sets zero; PBES2 decoding takes it
   * from the encoding or infers it from the cipher OID.
   */
  private int keyLength;   // If specified.

  /**
   * Null for PBES1; for decoded PBES2 it holds hmacWithSHA1 when the encoding omits the PRF.
   */
  private AlgorithmIdentifier prfAlgId;  //  If specified. Default is id-hmacWithSHA1.

  private AlgorithmIdentifier cipherAlgID; // If specified.

  /**
   * Fields stay null or zero until input is called on this instance.
   */
  public PBEAlgorithmIdentifier() throws IOException
  {
  }

  public PBEAlgorithmIdentifier(ASN1ObjectID oid)
      throws AlgorithmIdentifierException
  {
    this(oid,RandomBitsSource.getDefault());
  }

  public PBEAlgorithmIdentifier(ASN1ObjectID oid,
                                RandomBitsSource rbs)
      throws AlgorithmIdentifierException
  {
    // Draws DEFAULT_SALT_LEN (8) random bytes from rbs as the salt and uses the 1024 default
    // count.
    this(oid,
        rbs.randomBytes(new byte[DEFAULT_SALT_LEN]),
        DEFAULT_ITER_COUNT);
  }

  public PBEAlgorithmIdentifier(ASN1ObjectID oid,
                                byte [] salt,
                                int iterationCount)
      throws AlgorithmIdentifierException
  {
    // The parameters are encoded before the OID is checked, since super must run first. Any OID
    // outside the twelve listed, including id_PBES2, then throws. A null salt yields absent
    // parameters, but the fields are still set.
    super(oid,makeParametersPBES1(salt,iterationCount));

    if (!oid.equals(pbeWithMD2AndDES_CBC) &&
        !oid.equals(pbeWithMD2AndRC2_CBC) &&
        !oid.equals(pbeWithMD5AndDES_CBC) &&
        !oid.equals(pbeWithMD5AndRC2_CBC) &&
        !oid.equals(pbeWithSHA1AndDES_CBC) &&
        !oid.equals(pbeWithSHA1AndRC2_CBC) &&
        !oid.equals(pbeWithSHAAnd128BitRC4) &&
        !oid.equals(pbeWithSHAAnd40BitRC4) &&
        !oid.equals(pbeWithSHAAnd3_KeyTripleDES_CBC) &&
        !oid.equals(pbeWithSHAAnd2_KeyTripleDES_CBC) &&
        !oid.equals(pbeWithSHAAnd128BitRC2_CBC) &&
        !oid.equals(pbeWithSHAAnd40BitRC2_CBC))
      throw new AlgorithmIdentifierException("Invalid OID: "+oid);
    this.salt = salt;
    this.iterationCount = iterationCount;
  }

  public PBEAlgorithmIdentifier(InputStream is) throws IOException
  {
    super ();

    // The overridden input reads the OID and parameters and then decodes them into the fields.
    input (is);
  }

  // KeyDerivationFunc is assumed to be id-PBKDF2.
  public PBEAlgorithmIdentifier(byte salt[],
                                 int iterationCount,
                                 int keyLength,
                                 AlgorithmIdentifier prfAlgID,
                                 AlgorithmIdentifier cipherAlgID)
       throws AlgorithmIdentifierException
  {
    // The fields are set as input() would set them from the encoding.
    super(id_PBES2, makeParametersPBES2(salt, iterationCount, keyLength,
                  prfAlgID, cipherAlgID));
    // Re-parses the encoding just built so the fields match what input would give. For example, a
    // keyLength of 0 is replaced by a length inferred from the cipher OID.
    decodeParameters();
  }

  public PBEAlgorithmIdentifier(byte salt[],
                                 int iterationCount,
                                 AlgorithmIdentifier cipherAlgID)
       throws AlgorithmIdentifierException
  {
    // With keyLength 0 no length integer is encoded, and hmacWithSHA1 is left out as the default;
    // decodeParameters restores it as the PRF.
    super(id_PBES2, makeParametersPBES2(salt, iterationCount, 0,
                         AlgID.hmacWithSHA1, cipherAlgID));
    decodeParameters();
  }

  public Object clone()
  {
    byte[] newSalt = salt != null ? (byte []) salt.clone() : null;
    try
    {
      PBEAlgorithmIdentifier ai;
      // PBES2 instances are copied by serialising and re-reading. A PBES1 instance with a salt is
      // rebuilt from a salt copy. Without a salt, the one-argument constructor draws a fresh
      // random salt and the default count.
      if (id_PBES2.equals(getOID()))
        ai = new PBEAlgorithmIdentifier(Utils.toStream(this));
      else if (newSalt != null)
        ai = new PBEAlgorithmIdentifier(getOID(), newSalt, iterationCount);
      else
        ai = new PBEAlgorithmIdentifier(getOID());

      // Overwrites the decoded key length, PRF and cipher with this instance's values, cloning the
      // identifiers.
      ai.keyLength = keyLength;
      if (prfAlgId != null)
        ai.prfAlgId = (AlgorithmIdentifier) prfAlgId.clone ();
      if (cipherAlgID != null)
        ai.cipherAlgID = (AlgorithmIdentifier) cipherAlgID.clone ();

      return ai;
    }
    catch (AlgorithmIdentifierException ex)
    {
      // clone declares no checked exceptions, so encoding failures are rethrown unchecked.
      throw new IllegalStateException (ex.toString ());
    }
    catch (IOException ex)
    {
      throw new IllegalStateException (ex.toString ());
    }
  }

  public AlgorithmIdentifier getEncryptionScheme ()
  {
    return cipherAlgID;
  }

  public int getIterationCount ()
  {
    return iterationCount;
  }

  public int getKeyLength ()
  {
    return keyLength;
  }

  public AlgorithmIdentifier getPseudorandomFunc ()
  {
    return prfAlgId;
  }

  public byte [] getSalt ()
  {
    return salt;
  }

  public void input (InputStream is) throws IOException
  {
    // Base input fills the OID and parameters, which decodeParameters needs. A decoding failure is
    // reported as IOException.
    super.input (is);

    try
    {
      decodeParameters ();
    }
    catch (AlgorithmIdentifierException ex)
    {
      throw new IOException (ex.toString ());
    }
  }

  private void decodeParameters () throws AlgorithmIdentifierException
  {
    ASN1Object params = getParameters ();

    try
    {
      // Absent or NULL parameters give a fresh random 8-byte salt, count 1024 and cleared optional
      // fields.
      if (params == null || params instanceof ASN1Null)
      {
        salt = RandomBitsSource.getDefault().randomBytes(new byte[DEFAULT_SALT_LEN]);
        iterationCount = DEFAULT_ITER_COUNT;
        keyLength = 0;
        prfAlgId = null;
        cipherAlgID = null;
        return;
      }

      ASN1SequenceInputStream sis;
      if (getOID ().equals (pbeWithMD2AndDES_CBC) ||
              getOID ().equals (pbeWithMD2AndRC2_CBC) ||
              getOID ().equals (pbeWithMD5AndDES_CBC) ||
              getOID ().equals (pbeWithMD5AndRC2_CBC) ||
              getOID ().equals (pbeWithSHA1AndDES_CBC) ||
              getOID ().equals (pbeWithSHA1AndRC2_CBC) ||
              getOID ().equals (pbeWithSHAAnd128BitRC4) ||
              getOID ().equals (pbeWithSHAAnd40BitRC4) ||
              getOID ().equals (pbeWithSHAAnd3_KeyTripleDES_CBC) ||
              getOID ().equals (pbeWithSHAAnd2_KeyTripleDES_CBC) ||
              getOID ().equals (pbeWithSHAAnd128BitRC2_CBC) ||
              getOID ().equals (pbeWithSHAAnd40BitRC2_CBC))
      {
        // PBES1 parameters are SEQUENCE { OCTET STRING salt, INTEGER iterationCount }.
        sis = new ASN1SequenceInputStream (Utils.toStream (params));

        salt = ASN1OctetString.inputValue (sis);

        iterationCount = ASN1Integer.inputValue (sis).intValue();
        sis.terminate ();
        keyLength = 0;
        prfAlgId = null;
        cipherAlgID = null;
      }
      else if (getOID ().equals (id_PBES2))
      {
        ASN1SequenceInputStream pbkdf2Is;
        ASN1ObjectID oid;
        ASN1SequenceInputStream pbkdf2ParamsIs;

        // The expected shape is SEQUENCE { SEQUENCE { id_PBKDF2, SEQUENCE { salt, count, optional
        // keyLength, optional PRF } }, cipher AlgorithmIdentifier }.
        sis = new ASN1SequenceInputStream (Utils.toStream (params));
        pbkdf2Is = new ASN1SequenceInputStream (sis);
        oid = new ASN1ObjectID (pbkdf2Is);

        if (!oid.equals (id_PBKDF2))
          throw new AlgorithmIdentifierException
                          ("Invalid OID for the key derivation function");

        pbkdf2ParamsIs = new ASN1SequenceInputStream (pbkdf2Is);
        salt = ASN1OctetString.inputValue (pbkdf2ParamsIs);
        iterationCount = ASN1Integer.inputValue (pbkdf2ParamsIs).intValue ();
        // To see whether the keyLength is present or not:
        // It would appear in OID's 'params' as an integer (tag 0x02)
        if (pbkdf2ParamsIs.hasMoreData () && pbkdf2ParamsIs.getCurrentTag () == 2)
          keyLength = ASN1Integer.inputValue (pbkdf2ParamsIs).intValue ();
        else
          keyLength = 0;
        // After the optional key length, any remaining element is read as the PRF identifier.
        // Otherwise the default hmacWithSHA1 is used, matching makeParametersPBES2, which omits
        // it.
        if (pbkdf2ParamsIs.hasMoreData ())
        {
          prfAlgId = new AlgorithmIdentifier (pbkdf2ParamsIs);
        }
        else
          prfAlgId = AlgID.hmacWithSHA1;
        pbkdf2ParamsIs.terminate ();

        pbkdf2Is.terminate ();

        cipherAlgID = new AlgorithmIdentifier (sis);

        // Infers the key length in bytes from the cipher OID, for example aes256_CBC gives 32 and
        // DES_EDE3_CBC gives 24. An unrecognised cipher leaves it at 0.
        if (keyLength == 0)
        {
          ASN1ObjectID cipherOID = cipherAlgID.getOID ();
          if (cipherOID.equals (AlgID.desCBC.getOID ()) ||
              cipherOID.equals (AlgID.desECB.getOID ()))
            keyLength = 8;
          if (cipherOID.equals (AlgID.DES_EDE3_CBC.getOID ()) ||
              cipherOID.equals (AlgID.DES_EDE3_ECB.getOID ()))
            keyLength = 24;
          if (cipherOID.equals (AlgID.RC4.getOID ()) ||
              cipherOID.equals (AlgID.RC2_CBC.getOID ()) ||
              cipherOID.equals (AlgID.aes128_CBC.getOID ()) ||
              cipherOID.equals (AlgID.aes128_ECB.getOID ()))
            keyLength = 16;
          if (cipherOID.equals (AlgID.aes192_CBC.getOID ()) ||
              cipherOID.equals (AlgID.aes192_ECB.getOID ()))
            keyLength = 24;
          if (cipherOID.equals (AlgID.aes256_CBC.getOID ()) ||
              cipherOID.equals (AlgID.aes256_ECB.getOID ()))
            keyLength = 32;
          if (cipherOID.equals (AlgID.BLOWFISH.getOID ()) ||
              cipherOID.equals (AlgID.blowfishCBC.getOID ()) ||
              cipherOID.equals (AlgID.blowfishECB.getOID ()))
            keyLength = 16;
        } // if length not specified

        sis.terminate ();

      } // if it's the PBES2 scheme
      else
        throw new AlgorithmIdentifierException("Invalid OID: "+getOID());

    }
    catch (IOException ex)
    {
      // Stream errors from the nested reads are reported as identifier errors.
      throw new AlgorithmIdentifierException(ex.toString());
    }
  }



  private static ASN1Object makeParametersPBES1(byte salt[], int iterationCount)
  {
    // A null salt yields null, so the identifier carries no parameters.
    if (salt == null)
      return null;
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1OctetString(salt));
    seq.addElement(new ASN1Integer(iterationCount));
    return seq;
  }

  private static ASN1Object makeParametersPBES2(byte salt[],
                                                int iterationCount,
                                                int keyLength,
                                                AlgorithmIdentifier prfAlgID,
                                                AlgorithmIdentifier cipherAlgID)
  {
    ASN1Sequence seq = new ASN1Sequence();
    ASN1Sequence pbkdf2Seq = new ASN1Sequence();
    pbkdf2Seq.addElement(id_PBKDF2);

    ASN1Sequence pbkdf2ParamsSeq = new ASN1Sequence ();

    pbkdf2ParamsSeq.addElement (new ASN1OctetString (salt));
    pbkdf2ParamsSeq.addElement (new ASN1Integer (iterationCount));
    // Optional elements are written only when not default. For example, keyLength 0 with
    // hmacWithSHA1 gives a parameter sequence holding just the salt and the count.
    if (keyLength > 0)
      pbkdf2ParamsSeq.addElement (new ASN1Integer (keyLength));
    if (!AlgID.hmacWithSHA1.getOID ().equals (prfAlgID.getOID ()))
      pbkdf2ParamsSeq.addElement (prfAlgID);  // default:  hmacWithSHA1

    pbkdf2Seq.addElement(pbkdf2ParamsSeq);

    seq.addElement(pbkdf2Seq);
    // The cipher identifier follows the PBKDF2 sequence, matching the order decodeParameters
    // reads.
    seq.addElement(cipherAlgID);

    return seq;
  }

}
