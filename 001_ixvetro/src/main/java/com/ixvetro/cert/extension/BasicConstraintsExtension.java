package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
* The BasicConstraintsExtension.
* <p/>
* The values for the BasicConstraintsExtension are:
* <pre>
* BasicConstraints ::= SEQUENCE {
*      cA                      BOOLEAN DEFAULT FALSE,
*      pathLenConstraint       INTEGER (0..MAX) OPTIONAL }
* </pre>
*
* @see X509Extension
**/
public class BasicConstraintsExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;
  private boolean ca = false;
  private BigInteger pathLen = null;

  /*
   * Constructs a new, uninitialized BasicConstraintsExtension.
   */
  public BasicConstraintsExtension() {
    super(TYPE);
  }

  /**
   * Constructs a critical BasicConstraintsExtension with
   * the CA flag.
   * @param ca BasicConstraint
   **/
  public BasicConstraintsExtension(boolean ca) {
    // This constructor defaults to critical.
    this(ca, true);
  }

  /**
   * Constructs a BasicConstraintsExtension with
   * the CA flag and criticality.
   * @param ca BasicConstraint
   * @param critical sets critical status.
   **/
  public BasicConstraintsExtension(boolean ca, boolean critical) {
    super(TYPE, critical);
    this.ca = ca;
    setValue(toByteArray());
  }

  /**
   * Constructs a critical BasicConstraintsExtension with
   * only the pathlen parameter
   * @param pathLen BasicConstraint
   **/
  public BasicConstraintsExtension(BigInteger pathLen) {
    this(pathLen, true);
  }

  /**
   * Constructs a BasicConstraintsExtension with
   * the pathLen parameter.
   * @param pathLen BasicConstraint
   * @param critical sets critical status.
   **/
  public BasicConstraintsExtension(BigInteger pathLen, boolean critical) {
    super(TYPE, critical);
    // decodeValue rejects a path length unless cA is true, so this constructor forces ca on.
    ca = true;
    this.pathLen = pathLen;
    setValue(toByteArray());
  }

  /**
   * Constructs a BasicConstraintsExtension from the InputStream.
   * @param is the <code>InputStream</code> with the ASN.1 DER encoding
   * of the extension.
   * @exception IOException if decode error occurs.
   **/
  public BasicConstraintsExtension(InputStream is)

    throws IOException {
    super(is);
  }

  /**
   * Returns BasicConstraint.CA
   * @return BasicConstraint.CA
   **/
  public boolean getCA() {
    if (!isDecoded) {
      decodeValue();
    }
    return ca;
  }

  /**
   * Returns BasicConstraint.pathLen
   * @return BasicConstraint.pathLen
   **/
  public BigInteger getPathLen() {
    if (!isDecoded) {
      decodeValue();
    }
    return pathLen;
  }

  // hook not to be used by extender
  private byte[] toByteArray() {
    ASN1Sequence seq = new ASN1Sequence();
    // cA is DEFAULT FALSE and DER omits default values, so false writes nothing. Example: ca=true,
    // pathLen=0 gives SEQUENCE { TRUE, 0 }, and ca=false gives an empty SEQUENCE.
    if (ca) {
      seq.addElement(new ASN1Boolean(true));
    }
    if (pathLen != null) {
      seq.addElement(new ASN1Integer(pathLen));
    }

    byte[] b = Utils.toBytes(seq);
    // The fields now match the encoded bytes, so getters must not decode over them.
    isDecoded = true;
    return b;
  }

  // hook not to be used by extender
  private void decodeValue() {
    try {
      UnsyncByteArrayInputStream is
	  = new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream sis
	  = new ASN1SequenceInputStream(is);
      // tag 1 is BOOLEAN
      if (sis.hasMoreData() && sis.getCurrentTag() == 1) {
	ca = ASN1Boolean.inputValue(sis);
      }
      // Anything left after the optional BOOLEAN is read as pathLenConstraint, which is allowed
      // only when cA is true.
      if (sis.hasMoreData()) {
	if (!ca) {
	  throw new ASN1FormatException("Malformed extension contents");
	}
	pathLen = ASN1Integer.inputValue(sis);
      }
      sis.terminate();
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }
    // This is reached only after a full parse, so a failed decode is retried on the next call.
    isDecoded = true;
  }

    
    
  /**
   * Returns a string description of the BasicConstraintsExtension.
   *
   * @return a string description of this BasicConstraintsExtension.
   **/
  public String toString() {
    if (!isDecoded) {
      decodeValue();
    }
    return "basicConstraintsExtension {"
	+ "oid = " + TYPE.toStringCompact()
	+ ", critical = " + getCritical()
	+ ", value = [ CA = "
	+ getCA()
	+ (getPathLen() != null ? ", pathLen = " + getPathLen() : "")
	+ "]}";
  }
}
