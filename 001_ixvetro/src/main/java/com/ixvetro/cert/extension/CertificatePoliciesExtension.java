package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * X.509 Certificate Policies Extension. The object identifier is
 * id_ce_certificatePolicies.
 */
public class CertificatePoliciesExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_certificatePolicies;

  // Vector<X509PolicyInformation>
  private Vector certPolicies;

  /** Create an empty CertificatePoliciesExtension. */
  public CertificatePoliciesExtension() {
    super(TYPE);
  }

  /**
   * Create a CertificatePoliciesExtension with a PolicyInformation and
   * non-critical extension.
   */
  public CertificatePoliciesExtension(X509PolicyInformation policy) {
    this(policy, false);
  }

  /**
   * Create a CertificatePoliciesExtension with a PolicyInformation and
   * criticality.
   */
  public CertificatePoliciesExtension(X509PolicyInformation policy,
      boolean critical) {
    super(TYPE, critical);

    certPolicies = new Vector();
    certPolicies.addElement(policy);

    setValue(toByteArray());
  }

  /**
   * Create a CertificatePoliciesExtension with a Vector of PolicyInformation
   * objects and non-critical extension.
   */
  public CertificatePoliciesExtension(Vector policies) {
    this(policies, false);
  }

  /**
   * Create a CertificatePoliciesExtension with a Vector of PolicyInformation
   * objects and criticality.
   */
  public CertificatePoliciesExtension(Vector policies, boolean critical) {
    super(TYPE, critical);

    certPolicies = policies;

    setValue(toByteArray());
  }

  /** Create a CertificatePoliciesExtension from the raw input stream data. */
  public CertificatePoliciesExtension(InputStream is) throws IOException {
    super(is);
  }

  public void addCertificatePolicy(X509PolicyInformation policy) {
    if (!isDecoded && getValue() != null) decodeValue();
    if (certPolicies == null) certPolicies = new Vector();
    certPolicies.addElement(policy);

    setValue(toByteArray());
  }

  /** Get the Vector of X509PolicyInformation. */
  public Vector getCertificatePolicies() {
    if (!isDecoded) decodeValue();

    return certPolicies;
  }

  private byte[] toByteArray() {
    byte[] b = Utils.toBytes(new ASN1Sequence(certPolicies));
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      UnsyncByteArrayInputStream is =
          new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);

      certPolicies = new Vector();
      while (sis.hasMoreData())
        certPolicies.addElement(new X509PolicyInformation(sis));

      sis.terminate();

      if (certPolicies.size() == 0)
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

    StringBuffer s = new StringBuffer("certificatePoliciesExtension {oid = "
        + TYPE.toStringCompact() + ", critical = " + getCritical()
        + ", value = [");

    if (getCertificatePolicies() != null) {
      s.append("certificatePolicies = {");
      boolean mid = false;
      for (int i = 0, size = getCertificatePolicies().size(); i < size; i++) {
        if (mid) s.append(", ");
        s.append(((X509PolicyInformation) getCertificatePolicies()
            .elementAt(i)).toString());
        mid = true;
      }
      s.append('}');
    }
    s.append("]}");

    return s.toString();
  }
}
