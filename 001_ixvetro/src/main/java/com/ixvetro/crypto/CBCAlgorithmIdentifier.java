package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

import java.io.IOException;
import java.io.InputStream;

/**

    CBCAlgorithmIdentifer
    An encapsulation of the ASN.1 CBCAlgorithmIdentifier.
    Used for algorithms with AlgIDs of the form:<pre>
    CBCAlgorithmIdentifier ::= SEQUENCE {
      algorithm ALGORITHM.&id({CBCAlgorithmSet}),
      parameters ALGORITHM.&Type({CBCAlgorithmSet}{@algorithm}) OPTIONAL 
    }
    where the parameters are interpreted to be an octet string containing the IV.
</pre>
      
*/

public class CBCAlgorithmIdentifier
  extends AlgorithmIdentifier
{
  private byte[] iv;


  /**
    Initialize with the given OID and parameters, which are assumed
    to be an octet string containing an IV.
  */

  public CBCAlgorithmIdentifier (ASN1ObjectID oid, ASN1Object parameters)
    throws AlgorithmIdentifierException
  {
    super(oid, parameters);
    decodeParameters();
  }

  /**
    Initialize with the given OID algorithm and IV.
  */

  public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv) {
    super(oid, makeParameters(iv));
    this.iv = iv;
    }

  public CBCAlgorithmIdentifier (AlgorithmIdentifier algorithm, byte[] iv)
    {
    this(algorithm.getOID(), iv);
  }


  /**
    Creates an algorithm identifier by reading the data from
    <code>is</code>.
    
    @param is the input stream
    @see CBCAlgorithmIdentifier#output
    @exception IOException if an I/O error occurred while reading from
    <code>is</code>, or the data could not be interpreted as an
    algorithm identifier.
  */

  public CBCAlgorithmIdentifier(InputStream is) throws IOException {
    input(is);
  }


  /**
    Gets the IV.
  */
  public byte[] getIV () {
    return iv;
  }


  private void decodeParameters()
    throws AlgorithmIdentifierException
  {
    ASN1Object params = getParameters();
    try {
      if (params != null && !(params instanceof ASN1Null))
        iv = ((ASN1OctetString) params).getValue();
      else
        iv = null;
    }
    catch (ClassCastException ex) {
      throw new AlgorithmIdentifierException(ex.toString());
    }
  }

  private static ASN1Object makeParameters(byte[] iv) {
    if (iv == null) return null;
    return new ASN1OctetString(iv);
  }


  public Object clone() {
    byte newIV[] = null;
    ASN1ObjectID newOID = null;
    ASN1ObjectID oid = getOID();
    if (iv != null)
      newIV = (byte[]) iv.clone();
    if (oid != null) {
      int newValue[] = (int []) oid.getValue().clone();
      newOID = new ASN1ObjectID (newValue);
    }
    return (CBCAlgorithmIdentifier)
      new CBCAlgorithmIdentifier (newOID, newIV);
  }




  /**
    Creates an algorithm identifier by reading the data from
    <code>is</code>.
    
    @param is the input stream
    @see CBCAlgorithmIdentifier#output
    @exception IOException if an I/O error occurred while reading from
    <code>is</code>, or the data could not be interpreted as an
    algorithm identifier.
  */

  public void input(InputStream is) throws IOException {
    super.input(is);
    try {
      decodeParameters();
    }
    catch (AlgorithmIdentifierException ex) {
      throw new IOException (ex.toString());
    }
  }


}
