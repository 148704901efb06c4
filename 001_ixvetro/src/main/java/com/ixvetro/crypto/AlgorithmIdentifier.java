package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**

    AlgorithmIdentifer
    An encapsulation of the ASN.1 AlgorithmIdentifier.
      
*/

public class AlgorithmIdentifier
  implements ASN1Object, Cloneable
{
  private ASN1ObjectID oid;
  private ASN1Object   parameters;
  private ASN1Sequence contents;


  /**
    Initialize with the given OID and parameters.
  */

  public AlgorithmIdentifier (ASN1ObjectID oid, ASN1Object parameters)
  {
    this.oid = oid;
    this.parameters = parameters;
  }

  /**
    Initialize with the given OID identifying an algorithm with no
    parameters.
  */

  public AlgorithmIdentifier(ASN1ObjectID oid) {
       this(oid, true);
    }

  /**
    Initialize with the given OID, which, in some usages, identifies
    an algorithm with no parameters.
  */

  public AlgorithmIdentifier(ASN1ObjectID oid, boolean useNULL) {
    this.oid = oid;
    if (useNULL)
      parameters = new ASN1Null();
    else
      parameters = null;
  }


  /**
    Creates an algorithm identifier by reading the data from
    <code>is</code>.
    
    @param is the input stream
    @see AlgorithmIdentifier#output
    @exception IOException if an I/O error occurred while reading from
    <code>is</code>, or the data could not be interpreted as an
    algorithm identifier.
  */

  public AlgorithmIdentifier(InputStream is) throws IOException {
    input(is);
  }

  /**
    Creates an algorithm identifier by converting the ASN.1 Sequence
    representation to an algorithm identifier.
    
    @param s the ASN.1 sequence
    @exception ASN1FormatException if the sequence could not be
    interpreted as an algorithm identifier.
  */

  public AlgorithmIdentifier (ASN1Sequence s) throws ASN1FormatException {
    input(s);
  }



  /**
    Create a blank algorithm identifier.
  */

  protected AlgorithmIdentifier () {}



  /**
    Gets the OID.
  */

  public ASN1ObjectID getOID () {
    return oid;
  }


  /**
    Gets the algorithm identifier parameters.
  */

  public ASN1Object getParameters () {
    return parameters;
  }

  /**
    Compares this algorithm identifier with another.
  */

  public boolean equals (Object o) {
    if (o == null || !(o instanceof AlgorithmIdentifier))
      return false;
    AlgorithmIdentifier ai = (AlgorithmIdentifier) o;
    if (!oid.equals(ai.getOID()))
      return false;
    if (parameters == null || parameters instanceof ASN1Null)
      return (ai.getParameters() == null || ai.getParameters() instanceof ASN1Null);
    if (ai.parameters == null || ai.parameters instanceof ASN1Null)
      return false;
    return Utils.areEqual(Utils.toBytes(parameters),
			  Utils.toBytes(ai.getParameters()));
  }

  /**
    Computes a hash code of this algorithm identifier.
  */

  public int hashCode() {
    return oid.hashCode()+
      (parameters == null || parameters instanceof ASN1Null ? 0 : Utils.hashBytes(parameters));
  }

  /**
    Returns a string representation of this algorithm identifier.
  */

  public String toString() {
    return "{ oid = "+oid.toStringCompact()+", parameters = "+parameters+" }";
  }

  /**
    Clones this algorithm identifier.
  */

  public Object clone() {
    AlgorithmIdentifier ai = new AlgorithmIdentifier();
    try {
      ai.oid = oid;
      if (oid != null) {
        int newValue[] = (int []) oid.getValue().clone();
        ai.oid = new ASN1ObjectID(newValue);
        }
      if (parameters != null)
        ai.parameters = ASN1Utils.inputASN1Object(Utils.toStream(parameters));
    }
    catch (IOException ioe) {
     throw new StreamableOutputException("Error writing algorithm identifier parameters to stream: "+
                                         ioe.getMessage());
  }
    try {
      if (contents != null)
        ai.contents = new ASN1Sequence(Utils.toStream(contents));
    }
    catch (IOException ioe) {
     throw new StreamableOutputException("Error writing algorithm identifier contents to stream: "+
                                         ioe.getMessage());
    }
    return ai;
  }

  /**
    Creates an algorithm identifier by reading the data from
    <code>is</code>.
    
    @param is the input stream
    @see com.ixvetro.crypto.AlgorithmIdentifier#output
    @exception IOException if an I/O error occurred while reading from
    <code>is</code>, or the data could not be interpreted as an
    algorithm identifier.
  */

  public void input(InputStream is) throws IOException {
    ASN1Sequence s = new ASN1Sequence(is);
    input(s);
  }

  /**
    Creates an algorithm identifier by converting the ASN.1 Sequence
    representation to an algorithm identifier.
    
    @param s the ASN.1 sequence
    @exception ASN1FormatException if the sequence could not be
    interpreted as an algorithm identifier.
  */

  private void input(ASN1Sequence s) throws ASN1FormatException {
    try {
      oid = (ASN1ObjectID) s.elementAt(0);
      if (s.size() == 1)
	parameters = null;
      else
	parameters = s.elementAt(1);
      contents = null;
    }
    catch (ClassCastException ex) {
      throw new ASN1FormatException(ex.toString());
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      throw new ASN1FormatException(ex.toString());
    }
  }

  /**
    Writes the algorithm identifier to <code>os</code>.
    If the parameters are null, then only the DER-encoding of the
    OID is output.
    
    @param os the output stream
    @see com.ixvetro.crypto.AlgorithmIdentifier#input
    @exception IOException if an I/O error occurred while writing to
    <code>os</code>.
    */

  public void output (OutputStream os) throws IOException {
       toASN1Sequence().output(os);
    }

  /**
    Computes the length of the ASN.1 encoding of this algorithm
    identifier. This is a convenience function equivalent to
    <pre>
    ASN1Sequence contents = new ASN1Sequence();
    contents.addElement(oid);
    if (parameters != null)
      contents.addElement(parameters);
    contents.length()
    </pre>
  */

  public int length () {
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence();
      s.addElement(oid);
      if (parameters != null)
        s.addElement(parameters);
      contents = s;
    }
    return contents;

  }
}
