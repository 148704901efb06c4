/*
 * Wraps the PasswordBasedMac algorithm identifier, whose parameters are a four-element sequence:
 * salt, one-way-function identifier, iteration count and MAC identifier. makeParameters builds
 * that sequence from values. decodeParameters splits it back into fields whenever the instance is
 * built from parameters or read through input, and the getters return those fields.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
   This class represents algorithm identifiers whose algorithms
   compute a MAC with a password-based symmetric key.
*/
public class PBMacAlgID extends AlgorithmIdentifier
{
  /**
   * These stay null when the parameters are absent or NULL.
   */
  private byte [] salt;
  private AlgorithmIdentifier owf;
  private BigInteger count;
  private AlgorithmIdentifier mac;

  public PBMacAlgID()
  {
    super(AlgID.PasswordBasedMac.getOID());
  }

  public PBMacAlgID(ASN1Object params) throws AlgorithmIdentifierException
  {
    super(AlgID.PasswordBasedMac.getOID(),params);
    decodeParameters();
  }

  public PBMacAlgID(InputStream is) throws IOException
  {
    // The base input sets the OID and parameters from the stream before the overridden decoding
    // runs.
    input (is);
  }

  public PBMacAlgID(byte [] salt,
                    AlgorithmIdentifier owf,
                    BigInteger count,
                    AlgorithmIdentifier mac) throws AlgorithmIdentifierException
  {
    // Encodes the values, then delegates to the parameters constructor, which decodes them back
    // into the fields.
    this(makeParameters(salt,owf,count,mac));
  }

  public Object clone ()
  {
    byte [] newSalt = null;
    AlgorithmIdentifier newOwf = null;
    AlgorithmIdentifier newMac = null;
    BigInteger newCount = null;

    if (salt != null)
      newSalt = (byte []) salt.clone ();
    if (owf != null)
      newOwf = (AlgorithmIdentifier) owf.clone ();
    if (mac != null)
      newMac = (AlgorithmIdentifier) mac.clone ();
    if (count != null)
      newCount = new BigInteger (count.toByteArray ());

    try
    {
      // Without a decoded salt, the copy is rebuilt from the same parameters object, or with none.
      if (salt == null)
        return (getParameters () == null) ? new PBMacAlgID () : new PBMacAlgID (getParameters ());

      PBMacAlgID ai = new PBMacAlgID (newSalt, newOwf, count, newMac);

      return ai;
    }
    catch (AlgorithmIdentifierException ex)
    {
      // Decoding failures are rethrown unchecked because clone declares no checked exceptions.
      throw new InvalidFormatException ("Invalid algorotihm identifier.");
    }
  }

  private void decodeParameters () throws AlgorithmIdentifierException
  {
    ASN1Object param;

    param = getParameters ();

    try
    {
      if (param == null || param instanceof ASN1Null)
        return;

      ASN1Sequence seq;

      // A non-sequence or wrongly typed element raises ClassCastException. That and index errors
      // are rethrown below as identifier errors.
      seq = (ASN1Sequence) param;

      salt = ((ASN1OctetString)seq.elementAt(0)).getValue ();
      owf = new AlgorithmIdentifier (Utils.toStream (seq.elementAt(1)));
      count = ((ASN1Integer)seq.elementAt(2)).getValue ();
      mac = new AlgorithmIdentifier (Utils.toStream (seq.elementAt(3)));

    }
    catch (IOException ex)
    {
      throw new AlgorithmIdentifierException (ex.toString ());
    }
    catch (ClassCastException ex)
    {
      throw new AlgorithmIdentifierException (ex.toString ());
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new AlgorithmIdentifierException (ex.toString ());
    }
  }

  public BigInteger getCount ()
  {
    return count;
  }

  public AlgorithmIdentifier getMacAlgID ()
  {
    return mac;
  }

  public AlgorithmIdentifier getOwfAlgID ()
  {
    return owf;
  }

  public byte [] getSalt ()
  {
    return salt;
  }

  /**
   * Decoding errors surface as IOException, so stream callers handle a single exception type.
   */
  public void input (InputStream is) throws IOException
  {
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

  private static ASN1Object makeParameters(byte salt[],
                                           AlgorithmIdentifier owf,
                                           BigInteger count,
                                           AlgorithmIdentifier mac)
  {
    // The element order must match the indices 0 to 3 that decodeParameters reads.
    ASN1Sequence param = new ASN1Sequence();
    param.addElement(new ASN1OctetString(salt));
    param.addElement(owf);
    param.addElement(new ASN1Integer(count));
    param.addElement(mac);
    return param;
  }

}
