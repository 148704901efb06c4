package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading/writing ASN.1 NULL tagged objects.
 */
public class ASN1Null implements ASN1TaggedObject {
  /**
   * One header shared by all instances: NULL is always primitive with length 0.
   */
  private final static ASN1Header header = 
    new ASN1Header(TAG_NULL, TAG_CLASS_UNIVERSAL, METHOD_PRIMITIVE, 0);

  /**
   * Construct a NULL object.
   */
  public ASN1Null() { }

  /**
   * Construct a NULL object from an input stream.
   */
  public ASN1Null(InputStream is) throws IOException {input(is);}

  public ASN1Header getHeader() {return header;}

  public String toString() {return "NULL";}

  /**
   * Read a NULL object.
   */
  public void input(InputStream is) throws IOException {
    // Nothing is stored; reading only checks that a well-formed NULL is present.
    ASN1Header h = new ASN1Header(is);
    h.checkTagClass(TAG_CLASS_UNIVERSAL);
    h.checkTag(TAG_NULL);
    h.checkEncodingMethod(METHOD_PRIMITIVE);
    // A non-zero length is rejected before its body is consumed.
    if (h.getBodyLength() != 0) 
      throw new ASN1FormatException("NULL object has non-zero length.");
  }

  public int length() {return header.totalLength();}

  public void output(OutputStream os) throws IOException {header.output(os);}

}
