package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class CRLReasonExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLReason;

  private CRLReason reason = null;

  /** Create an empty CRLReasonExtension. */
  public CRLReasonExtension() {
    super(TYPE);
  }

  /**
   * Create a CRLReasonExtension with the given reason and non-critical
   * extension.
   */
  public CRLReasonExtension(CRLReason reason) {
    this(reason, false);
  }

  /**
   * Create a CRLReasonExtension with the given reason and criticality.
   */
  public CRLReasonExtension(CRLReason reason, boolean critical) {
    super(TYPE, critical);
    this.reason = reason;

    setValue(toByteArray());
  }

  /** Create a CRLReasonExtension from the raw input stream data. */
  public CRLReasonExtension(InputStream is) throws IOException {
    super(is);
  }

  /** Return the CRLReason object wrapped in this extension. */
  public CRLReason getReason() {
    if (!isDecoded) decodeValue();

    return reason;
  }

  // Encoding is the reason itself
  private byte[] toByteArray() {
    byte[] b = Utils.toBytes(reason);
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      reason = new CRLReason(
          new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    isDecoded = true;
  }

  /** Return a string representation of the object. */
  @Override
  public String toString() {
    if (!isDecoded) decodeValue();

    return "CRLReasonExtension {oid = " + TYPE.toStringCompact() +
        ", critical = " + getCritical() +
        ", reason = " + getReason() + '}';
  }
}
