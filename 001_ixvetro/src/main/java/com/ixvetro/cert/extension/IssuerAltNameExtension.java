package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X.509 Issuer Alternative Name Extension. The object identifier is
 * id_ce_issuerAltName.
 */
public class IssuerAltNameExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_issuerAltName;

  // Vector<GeneralName>
  private Vector issuerAltName = new Vector();

  /** Create an empty IssuerAltNameExtension. */
  public IssuerAltNameExtension() {
    super(TYPE);
  }

  /**
   * Create an IssuerAltNameExtension with a GeneralName and non-critical
   * extension.
   */
  public IssuerAltNameExtension(GeneralName issuerAltName) {
    this(issuerAltName, false);
  }

  /**
   * Create an IssuerAltNameExtension with a GeneralName and criticality.
   */
  public IssuerAltNameExtension(GeneralName issuerAltName, 
      boolean critical) {
    super(TYPE, critical);

    this.issuerAltName.addElement(issuerAltName);

    setValue(toByteArray());
  }

  /**
   * Create an IssuerAltNameExtension with a Vector of GeneralName objects
   * and non-critical extension.
   */
  public IssuerAltNameExtension(Vector issuerAltName) {
    this(issuerAltName, false);
  }

  /**
   * Create an IssuerAltNameExtension with a Vector of GeneralName objects
   * and criticality.
   */
  public IssuerAltNameExtension(Vector issuerAltName, boolean critical) {
    super(TYPE, critical);

    this.issuerAltName = issuerAltName;

    setValue(toByteArray());
  }

  /** Create an IssuerAltNameExtension from the raw input stream data. */
  public IssuerAltNameExtension(InputStream is) throws IOException {
    super(is);
  }

  /**
   * Get the Issuer Alternative Name enumeration. The elements are
   * GeneralName objects.
   */
  public Enumeration issuerAltName() {
    if (!isDecoded) decodeValue();

    return issuerAltName.elements();
  }

  /** Add an Issuer Alternative Name. */
  public void addIssuerAltName(GeneralName name) {
    if (!isDecoded && getValue() != null) decodeValue();
    issuerAltName.addElement(name);
    setValue(toByteArray());
  }

  private byte[] toByteArray() {
    byte[] b = Utils.toBytes(new ASN1Sequence(issuerAltName));
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(getValue());
      ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
      issuerAltName = new Vector();
      while (sis.hasMoreData())
        issuerAltName.addElement(new GeneralName(sis));
      sis.terminate();
      if (issuerAltName.size() == 0)
        throw new ASN1FormatException(
            "No GeneralName defined for extension");
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    isDecoded = true;
  }

  /** Return a string representation of the object. */
  @Override
  public String toString() {
    if (!isDecoded) decodeValue();

    StringBuffer s = new StringBuffer("issuerAltNameExtension {oid = "
        + TYPE.toStringCompact() + ", critical = " + getCritical()
        + ", value = [");

    if (issuerAltName != null) {
      s.append("issuerAltNames = {");
      boolean mid = false;
      for (int i = 0, size = issuerAltName.size(); i < size; i++) {
        if (mid) s.append(", ");
        s.append(((GeneralName) issuerAltName.elementAt(i)).toString());
        mid = true;
      }
      s.append('}');
    }
    s.append("]}");

    return s.toString();
  }
}
