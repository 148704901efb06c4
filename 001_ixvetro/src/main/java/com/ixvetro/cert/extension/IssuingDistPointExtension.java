package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * X.509 Issuing Distribution Point Extension. The object identifier is
 * id_ce_issuingDistributionPoint.
 */
public class IssuingDistPointExtension extends X509Extension {
  private static final ASN1ObjectID TYPE =
      PKIX.id_ce_issuingDistributionPoint;

  // Distribution point using GeneralName
  private CRLDistPointName distPointName = null;

  // Only revocations about user certificates
  private boolean onlyContainsUserCerts = false;

  // Only revocations about CA certificates
  private boolean onlyContainsCACerts = false;

  // Revocations for only some reasons
  private boolean[] reasons;
  private int reasonsCount;

  // Is an indirect CRL
  private boolean indirectCRL = false;

  /** Create an empty IssuingDistPointExtension. */
  public IssuingDistPointExtension() {
    super(TYPE);
  }

  /**
   * Create an IssuingDistPointExtension with the given criticality.
   */
  public IssuingDistPointExtension(boolean critical) {
    super(TYPE, critical);

    setValue(toByteArray());
  }

  /** Create an IssuingDistPointExtension from the raw input stream data. */
  public IssuingDistPointExtension(InputStream is) throws IOException {
    super(is);
  }

  /** Get the CRL distribution point name. */
  public CRLDistPointName getDistPointName() {
    if (!isDecoded) decodeValue();

    return distPointName;
  }

  /** Set the CRL distribution point name */
  public void setDistPointName(CRLDistPointName distPointName) {
    if (!isDecoded) decodeValue();
    this.distPointName = distPointName;
    setValue(toByteArray());
  }

  /**
   * Return true iff the CRL by this extension only contains user
   * certificates.
   */
  public boolean onlyContainsUserCerts() {
    if (!isDecoded) decodeValue();

    return onlyContainsUserCerts;
  }

  /**
   * Set whether the CRL by this extension only contains user certificates.
   */
  public void setOnlyContainsUserCerts(boolean value) {
    if (!isDecoded) decodeValue();
    onlyContainsUserCerts = value;
    setValue(toByteArray());
  }

  /**
   * Return true iff the CRL by this extension only contains CA
   * certificates.
   */
  public boolean onlyContainsCACerts() {
    if (!isDecoded) decodeValue();

    return onlyContainsCACerts;
  }

  /**
   * Set whether the CRL by this extension only contains CA certificates.
   */
  public void setOnlyContainsCACerts(boolean value) {
    if (!isDecoded) decodeValue();
    onlyContainsCACerts = value;
    setValue(toByteArray());
  }

  /** Return true iff the CRL is an indirect CRL. */
  public boolean isIndirectCRL() {
    if (!isDecoded) decodeValue();

    return indirectCRL;
  }

  /** Set whether the CRL is an indirect CRL. */
  public void setIsIndirectCRL(boolean value) {
    if (!isDecoded) decodeValue();
    indirectCRL = value;
    setValue(toByteArray());
  }

  /**
   * Return true iff the reason flag for the given reason is set.
   */
  public boolean hasReasonFlag(CRLReason reason) {
    if (!isDecoded) decodeValue();

    int i = reason.getValue();
    return (reasons != null && i < reasons.length)? reasons[i] : false;
  }

  /** Set the reason flag for the CRL by this extension. */
  public void setReasonFlag(CRLReason reason) {
    if (!isDecoded) decodeValue();
    doSetReasonFlag(reason);
    setValue(toByteArray());
  }

  /** Set the set of reason flags for the CRL by this extension. */
  public void setReasonFlags(CRLReason[] crlReasons) {
    if (!isDecoded) decodeValue();
    int len = crlReasons.length;
    for (int i = 0; i < len; i++)
      doSetReasonFlag(crlReasons[i]);
    setValue(toByteArray());
  }

  /** Clear the reason flag for the CRL by this extension. */
  public void clearReasonFlag(CRLReason reason) {
    if (!isDecoded) decodeValue();
    int i = reason.getValue();
    if (reasons != null && i < reasons.length)
      reasons[i] = false;

    setValue(toByteArray());
  }

  /** Clear all the reason flags for the CRL by this extension. */
  public void clearAllReasonFlags() {
    if (!isDecoded) decodeValue();
    if (reasons != null) {
      int len = reasons.length;
      for (int i = 0; i < len; i++)
        reasons[i] = false;
      setValue(toByteArray());
    }
  }

  private void doSetReasonFlag(CRLReason reason) {
    if (reasons == null || reasons.length < CRLReason.LIST.length) {
      boolean[] newReasons = new boolean[CRLReason.LIST.length];
      if (reasons != null)
        System.arraycopy(reasons, 0, newReasons, 0, reasons.length);

      reasons = newReasons;
    }

    reasons[reason.getValue()] = true;
    reasonsCount++;
  }

  private byte[] toByteArray() {
    ASN1Sequence seq = new ASN1Sequence();

    if (distPointName != null)
      seq.addElement(
          new ASN1GenericConstructed(distPointName, 0));

    if (onlyContainsUserCerts)
      seq.addElement(
          new ASN1GenericPrimitive(new ASN1Boolean(true), 1));

    if (onlyContainsCACerts)
      seq.addElement(
          new ASN1GenericPrimitive(new ASN1Boolean(true), 2));

    if (reasons != null && reasonsCount > 0) {
      ASN1BitString b = new ASN1BitString(reasons.length);
      for (int i = 0; i < reasons.length; i++)
        if (reasons[i])
          b.setBit(i);
      seq.addElement(new ASN1GenericPrimitive(b, 3));
    }

    if (indirectCRL)
      seq.addElement(
          new ASN1GenericPrimitive(new ASN1Boolean(true), 4));

    byte[] b = Utils.toBytes(seq);
    isDecoded = true;
    return b;
  }

  /**
   * Decode the context-tagged fields of the extension value, encoding the
   * current fields first if there is no value yet.
   */
  private void decodeValue() {
    try {
      if (getValue() == null) setValue(toByteArray());

      UnsyncByteArrayInputStream is =
          new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);

      if (sis.hasMoreData() && sis.getCurrentTag() == 0) {
        ASN1ConstructedInputStream cis =
            new ASN1ConstructedInputStream(sis, 0);
        distPointName = new CRLDistPointName(cis);
        cis.terminate();
      } else
        distPointName = null;

      if (sis.hasMoreData() && sis.getCurrentTag() == 1) {
        sis.setCurrentTag(1);
        onlyContainsUserCerts = ASN1Boolean.inputValue(sis);
      } else
        onlyContainsUserCerts = false;

      if (sis.hasMoreData() && sis.getCurrentTag() == 2) {
        sis.setCurrentTag(1);
        onlyContainsCACerts = ASN1Boolean.inputValue(sis);
      } else
        onlyContainsCACerts = false;

      if (sis.hasMoreData() && sis.getCurrentTag() == 3) {
        sis.setCurrentTag(3);
        ASN1BitString b = new ASN1BitString(sis);
        reasons = new boolean[b.bitLength()];

        int i = 0;
        try {
          for (; i < reasons.length; i++){
            reasons[i] = b.testBit(i);
            reasonsCount ++;
          }
        } catch (ArrayIndexOutOfBoundsException ex) {
          throw new ASN1FormatException("Unknown reasons flag: " + i);
        }
      } else {
        reasons = null;
        reasonsCount = 0;
      }

      if (sis.hasMoreData() && sis.getCurrentTag() == 4) {
        sis.setCurrentTag(1);
        indirectCRL = ASN1Boolean.inputValue(sis);
      } else
        indirectCRL = false;

      sis.terminate();
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    isDecoded = true;
  }

  /** Return a string representation of the object. */
  @Override
  public String toString() {
    if (!isDecoded) decodeValue();

    StringBuffer s = new StringBuffer("issuingDistPointExtension {oid = "
        + TYPE.toStringCompact() + ", critical = " + getCritical()
        + ", value = [");

    boolean began = false;

    if (getDistPointName() != null) {
      s.append("distPointName = " + getDistPointName());
      began = true;
    }

    if (began) s.append(", ");
    s.append("onlyContainsUserCerts = " +
        onlyContainsUserCerts());

    s.append(", onlyContainsCACerts = " +
        onlyContainsCACerts());

    s.append(", onlySomeReasons = {");
    if (reasons != null) {
      boolean mid = false;
      for (int i = 0; i < reasons.length; i++) {
        if (reasons[i]) {
          if (mid) s.append(", ");
          s.append(CRLReason.LIST[i]);
          mid = true;
        }
      }
    } else
      s.append("null");
    s.append('}');

    s.append(", indirectCRL = " + isIndirectCRL());

    s.append("]}");

    return s.toString();
  }
}
