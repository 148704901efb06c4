package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * X.509 Delta CRL Indicator Extension. The object identifier is
 * id_ce_deltaCRLIndicator.
 */
public class DeltaCRLIndicatorExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_deltaCRLIndicator;

  // Base CRL Number
  private BigInteger baseCRLNumber = null;

  /** Create an empty DeltaCRLIndicatorExtension. */
  public DeltaCRLIndicatorExtension() {
    super(TYPE);
  }

  /**
   * Create an DeltaCRLIndicatorExtension with the given base CRL Number and
   * a critical extension.
   */
  public DeltaCRLIndicatorExtension(BigInteger baseCRLNumber) {
    this(baseCRLNumber, true);
  }

  /** Create a DeltaCRLIndicatorExtension with the given parameters. */
  private DeltaCRLIndicatorExtension(BigInteger baseCRLNumber,
      boolean critical) {
    super(TYPE, critical);

    this.baseCRLNumber = baseCRLNumber;
    setValue(toByteArray());
  }

  /**
   * Create an DeltaCRLIndicatorExtension from the raw input stream data.
   */
  public DeltaCRLIndicatorExtension(InputStream is) throws IOException {
    super(is);
  }

  /** Return the base CRL Number. */
  public BigInteger getBaseCRLNumber() {
    if (!isDecoded) decodeValue();

    return baseCRLNumber;
  }

  private byte[] toByteArray() {
    byte[] b = Utils.toBytes(new ASN1Integer(baseCRLNumber));
    isDecoded = true;
    return b;
  }

  private void decodeValue() {
    try {
      baseCRLNumber = ASN1Integer.inputValue(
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

    return "deltaCRLIndicatorExtension {oid = " + TYPE.toStringCompact()
        + ", critical = " + getCritical() + ", value = "
        + getBaseCRLNumber() + '}';
  }
}
