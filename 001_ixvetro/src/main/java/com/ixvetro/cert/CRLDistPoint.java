/*
 * Holds one CRL distribution point, made of an optional name, a set of reason flags and a list of
 * CRL issuer names, and converts it to and from ASN.1. input reads the context-tagged [0], [1] and
 * [2] fields in that order from a sequence. toASN1 builds the matching sequence and caches it in
 * contents until a mutator calls update to drop it. output and length both go through toASN1, so
 * at least one of the three fields must be present before either is called.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * DistributionPoint ::= SEQUENCE {
 *   distributionPoint          [0]     DistributionPointName OPTIONAL,
 *   reasons                    [1]     ReasonFlags OPTIONAL,
 *   cRLIssuer                  [2]     GeneralNames OPTIONAL }
 *
 * ReasonFlags ::= BIT STRING {
 *   unused                  (0),
 *   keyCompromise           (1),
 *   cACompromise            (2),
 *   affiliationChanged      (3),
 *   superseded              (4),
 *   cessationOfOperation    (5),
 *   certificateHold         (6) }
 *
 */
public class CRLDistPoint implements ASN1Object {
  private CRLDistPointName distPointName = null;
  /**
   * One flag per reason value, indexed by CRLReason.getValue(); null until a flag is set or a [1]
   * field is read.
   */
  private boolean[] reasons;
  /**
   * A nonzero count is what lets toASN1 write the [1] field; it is incremented on every set call
   * and per bit read, and never decremented.
   */
  private int reasonsCount;
  private Vector crlIssuer = null;

  public CRLDistPoint(CRLDistPointName distPointName) {
    this.distPointName=distPointName;
  }

  public CRLDistPoint(GeneralName crlIssuerName) {
    this.crlIssuer=new Vector();
    this.crlIssuer.addElement(crlIssuerName);
  }

  public CRLDistPoint(InputStream is) throws IOException {
    input(is);
  }

  public void setDistPointName(CRLDistPointName distPointName) {
    this.distPointName=distPointName;
    update();
  }

  public CRLDistPointName getDistPointName() {
    return distPointName;
  }

  public boolean hasReasonFlag(CRLReason reason) {
    int i=reason.getValue();
    // A missing array or an index past its end reads as false rather than throwing.
    return reasons!=null && i<reasons.length? reasons[i]: false;
  }

  public void setReasonFlag(CRLReason reason) {
    doSetReasonFlag(reason);
    update();
  }

  public void setReasonFlags(CRLReason[] crlReasons) {
    for(int i=0,len=crlReasons.length;i<len;++i)
      doSetReasonFlag(crlReasons[i]);

    update();
  }

  public void clearReasonFlag(CRLReason reason) {
    int i=reason.getValue();
    if(reasons!=null && i<reasons.length)
      reasons[i]=false;

    update();
  }

  public void clearAllReasonFlags() {
    if(reasons!=null) {
      for(int i=0,len=reasons.length;i<len;++i)
	reasons[i]=false;

      update();
    }
  }

  private void doSetReasonFlag(CRLReason reason) {
    // Grows the array to CRLReason.LIST.length, copying existing flags, so an array read from a
    // shorter bit string, such as 3 bits, still accepts any listed reason.
    if(reasons==null || reasons.length<CRLReason.LIST.length) {
      boolean[] newReasons;
      newReasons=new boolean[CRLReason.LIST.length];

      if(reasons!=null)
	System.arraycopy(reasons,0,newReasons,0,reasons.length);

      reasons=newReasons;
    }

    reasons[reason.getValue()]=true;
    ++reasonsCount;
  }

  public void addCRLIssuerName(GeneralName crlIssuerName) {
    if(crlIssuer==null)
      crlIssuer=new Vector();

    crlIssuer.addElement(crlIssuerName);
    update();
  }

  public Vector getCRLIssuerNames() { return crlIssuer; }

  public void input(InputStream is) throws IOException {
    update();
    ASN1SequenceInputStream sis=new ASN1SequenceInputStream(is);

    if(sis.hasMoreData() && sis.getCurrentTag()==0) {
      ASN1ConstructedInputStream distPointNameIS=
	 new ASN1ConstructedInputStream(sis,0);

      this.distPointName=new CRLDistPointName(distPointNameIS);
      distPointNameIS.terminate();
    }
    else {
      distPointName=null;
    }

    if(sis.hasMoreData() && sis.getCurrentTag()==1) {
      // The implicit [1] tag replaces the universal BIT STRING tag, so the tag is rewritten to 3
      // before ASN1BitString parses it; tag 2 below is rewritten to SEQUENCE (16) the same way for
      // the GeneralNames.
      sis.setCurrentTag(3); // BIT STRING

      ASN1BitString b=new ASN1BitString(sis);
      reasons=new boolean[b.bitLength()];
      int i=0;
      // A bit index that does not fit is reported as a format error naming that index.
      try {
	for(;i<reasons.length;++i) {
	  reasons[i]=b.testBit(i);
	  ++reasonsCount;
	}
      }
      catch(ArrayIndexOutOfBoundsException ex) {
	throw new ASN1FormatException("Unknown reasons flag: "+i);
      }
    }
    else {
      reasons=null;
      reasonsCount=0;
    }

    if(sis.hasMoreData() && sis.getCurrentTag()==2) {
      sis.setCurrentTag(16); // SEQUENCE

      crlIssuer=new Vector();
      ASN1SequenceInputStream crlIssuerIS=new ASN1SequenceInputStream(sis);

      while(crlIssuerIS.hasMoreData())
        crlIssuer.addElement(new GeneralName(crlIssuerIS));

      crlIssuerIS.terminate();
    }
    else {
      crlIssuer=null;
    }

    sis.terminate();

    // A distribution point with none of its three fields is rejected, matching the check in
    // toASN1.
    if(distPointName==null && reasons==null && crlIssuer==null) {
      throw new ASN1FormatException("Empty DRLDistPoint input");
    }
  }

  private transient ASN1Object contents=null;

  private ASN1Object toASN1() {
    if(contents==null) {
      if(distPointName==null && reasons==null && crlIssuer==null)
        throw new IllegalStateException("Invalid CRLDistPoint, all fields missing");

      ASN1Sequence s=new ASN1Sequence();

      if(distPointName!=null)
        s.addElement(new ASN1GenericConstructed(distPointName,0));

      if(reasons!=null && reasonsCount>0) {
	// The bit string keeps the array length: with a 7-element array and flags 1 and 4 set, a 7-bit
	// string with bits 1 and 4 set is written under primitive tag [1].
	ASN1BitString b=new ASN1BitString(reasons.length);
	for(int i=0;i<reasons.length;++i)
	  if(reasons[i])
	    b.setBit(i);

        s.addElement(new ASN1GenericPrimitive(b,1));
      }

      if(crlIssuer!=null)
        s.addElement(new ASN1GenericConstructed(crlIssuer,2));

      contents=s;
    }

    return contents;
  }

  public void output(OutputStream os) throws IOException {
    toASN1().output(os);
  }

  public int length() {
    return toASN1().length();
  }

  /**
   * Called by every mutator so that the next toASN1 rebuilds the sequence from the current fields.
   */
  private void update() {
    contents=null;
  }
}
