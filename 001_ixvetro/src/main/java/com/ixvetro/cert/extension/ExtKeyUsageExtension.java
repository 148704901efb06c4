package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X.509 Extended Key Usage Extension. The object identifier is
 * id_ce_extKeyUsage.
 */
public class ExtKeyUsageExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_extKeyUsage;

  // Vector<ASN1ObjectID>
  private Vector keyPurposes = new Vector();

  /** Create an empty ExtKeyUsageExtension. */
  public ExtKeyUsageExtension() {
    super(TYPE);
  }

  /**
   * Create an ExtKeyUsageExtension with an ASN1ObjectID indicating a
   * key purpose and non-critical extension.
   */
  public ExtKeyUsageExtension(ASN1ObjectID keyPurpose) {
    this(keyPurpose, false);
  }

  /**
   * Create an ExtKeyUsageExtension with an ASN1ObjectID indicating a
   * key purpose and criticality.
   */
  public ExtKeyUsageExtension(ASN1ObjectID keyPurpose, boolean critical) {
    super(TYPE, critical);

    keyPurposes.addElement(keyPurpose);
    setValue(toByteArray());
  }

  /**
   * Create an ExtKeyUsageExtension with a Vector of ASN1ObjectID indicating
   * the key purposes and criticality.
   */
  public ExtKeyUsageExtension(Vector keyPurposes, boolean critical) {
    super(TYPE, critical);

    this.keyPurposes = keyPurposes;
    setValue(toByteArray());
  }

  /** Create an ExtKeyUsageExtension from the raw input stream data. */
  public ExtKeyUsageExtension(InputStream is) throws IOException {
    super(is);
  }

  /** Add an key purpose in the form of ASN1ObjectID. */
  public void addKeyPurpose(ASN1ObjectID keyPurpose) {
    if (!isDecoded && getValue() != null) decodeValue();
    keyPurposes.addElement(keyPurpose);
    setValue(toByteArray());
  }

  /**
   * Get the key purposes enumeration; these are all the intended key
   * purposes under which the public key can be used. The elements are
   * ASN1ObjectID objects.
   */
  public Enumeration getKeyPurposes() {
    if (!isDecoded) decodeValue();

    return keyPurposes.elements();
  }

  /**
   * Test whether a certain key purpose is among the key purposes.
   */
  public boolean hasKeyPurpose(ASN1ObjectID keyPurpose) {
    if (!isDecoded) decodeValue();

    return keyPurposes.contains(keyPurpose);
  }

  private byte[] toByteArray() {
    ASN1Sequence seq = new ASN1Sequence();
    for (int i = 0, size = keyPurposes.size(); i < size; i++)
      seq.addElement((ASN1ObjectID) keyPurposes.elementAt(i));

    byte[] b = Utils.toBytes(seq);
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      keyPurposes = new Vector();

      ASN1SequenceInputStream sis = new ASN1SequenceInputStream(
          new UnsyncByteArrayInputStream(getValue()));
      while (sis.hasMoreData())
        keyPurposes.addElement(new ASN1ObjectID(sis));
      sis.terminate();

      if (keyPurposes.size() == 0)
        throw new ASN1FormatException("Malformed extension contents");
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    isDecoded = true;
  }

  /** Return a string representation of the object. */
  @Override
  public String toString() {
    if (!isDecoded) decodeValue();

    StringBuffer s = new StringBuffer("extKeyUsageExtension {oid = "
        + TYPE.toStringCompact() + ", critical = " + getCritical()
        + ", value = [");

    if (keyPurposes != null) {
      s.append("OIDs of key usage = {");
      boolean mid = false;
      for (int i = 0, size = keyPurposes.size(); i < size; i++) {
        if (mid) s.append(", ");
        s.append(((ASN1ObjectID) keyPurposes.elementAt(i)).toString());
        mid = true;
      }
      s.append('}');
    }
    s.append("]}");

    return s.toString();
  }
}
