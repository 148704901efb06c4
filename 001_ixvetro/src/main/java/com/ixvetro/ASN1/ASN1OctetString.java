package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstraction for ASN.1 OCTET STRING tagged object.
 * The value of such an object is treated internally
 * as a byte[] array.
 */
public class ASN1OctetString implements ASN1TaggedObject {
  private ASN1Header header;
  private byte[] value;

  /**
   * Construct an OCTET STRING.
   */
  public ASN1OctetString(byte[] value) {initialize(value);}

  /**
   * Read an OCTET STRING from an input stream.
   */
  public ASN1OctetString(InputStream is) throws IOException {
    initialize(inputValue(is));
  }

  private void initialize(byte[] value) {
    // The caller's array is kept as is, so later changes to its contents show up in output.
    this.value = value;
    header = makeHeader(value.length);
  }

  public ASN1Header getHeader() {return header;}

  /**
   * Return the octets of the string.
   */
  public byte[] getValue() {return value;}

  /** 
   * Construct the header for an OCTET STRING with specified length.
   */
  static public ASN1Header makeHeader(int length) {
    return new ASN1Header(TAG_OCTET_STRING, TAG_CLASS_UNIVERSAL, 
      METHOD_PRIMITIVE, length);
  }

  public String toString() {
    return "OCTET STRING " + Utils.toHexString(value);
  }

  /**
   * Construct an octet string from an input stream.
   */
  public void input(InputStream is) throws IOException {
    initialize(inputValue(is));
  }

  /**
   * Extract an OCTET STRING from an input stream
   */
  public static byte[] inputValue(InputStream is) throws IOException {
    ASN1Header h = new ASN1Header(is);
    h.checkTagClass(TAG_CLASS_UNIVERSAL);
    h.checkTag(TAG_OCTET_STRING);
    // The primitive form is the whole value.
    if (h.getEncodingMethod() == METHOD_PRIMITIVE) {
      return h.readBody(is);
    }
    // The constructed form is a series of nested OCTET STRING segments, each read recursively (a
    // segment may itself be constructed), and their contents are joined in order.
    UnsyncByteArrayOutputStream contents = new UnsyncByteArrayOutputStream();
    ASN1ConstructedInputStream cs = new ASN1ConstructedInputStream(is, h);
    while (cs.hasMoreData()) 
      contents.write(inputValue(cs));
    // Called only after hasMoreData reports no more segments.
    cs.terminate();
    return contents.toByteArray ();
  }

  public void output(OutputStream os) throws IOException {
    header.output(os);
    // Header length was taken from value.length at construction.
    os.write(value);
  }

  public int length() {return header.totalLength();}

  /**
   * Write an OCTET STRING object to a stream.
   */
  public static void outputValue(OutputStream os, byte[] value) throws IOException {
    outputValueWithTag(os, value, TAG_OCTET_STRING, TAG_CLASS_UNIVERSAL);
  }

  /**
   * Write an OCTET STRING object to a stream.
   * You can use this to select a range of characters
   * from a given byte array.
   *
   * @param os The output stream to write the string to.
   * @param value The byte[] array to get the octet string from.
   * @param offset The offset in the byte[] array.
   * @param len The number of bytes to write out from the byte[] array.
   */
  public static void outputValue(OutputStream os, byte[] value, int offset, int len) 
      throws IOException {
    outputValueWithTag(os, value, offset, len, TAG_OCTET_STRING, TAG_CLASS_UNIVERSAL);
  }

  /**
   * Write an OCTET STRING object to a stream with custom tag.
   */
  public static void outputValueWithTag(OutputStream os, byte[] value, int tag) 
      throws IOException {
    outputValueWithTag(os, value, tag, TAG_CLASS_CONTEXT_SPECIFIC);
  }

  /**
   * Write an OCTET STRING object to a stream with custom tag.
   * You can use this to select a range of characters
   * from a given byte array.
   *
   * @param os The output stream to write the string to.
   * @param value The byte[] array to get the octet string from.
   * @param offset The offset in the byte[] array.
   * @param len The number of bytes to write out from the byte[] array.
   * @param tag The tag value for this <code>ASN1OctetString</code>
   */
  public static void outputValueWithTag(OutputStream os, byte[] value, int offset, int len, int tag) 
      throws IOException {
    outputValueWithTag(os, value, offset, len, tag, TAG_CLASS_CONTEXT_SPECIFIC);
  }


  private static void outputValueWithTag(OutputStream os, byte[] value, int tag, int tagClass) 
      throws IOException {
    // Writes the whole array.
    outputValueWithTag(os, value, 0, value.length, tag, tagClass);
  }

  private static void outputValueWithTag(OutputStream os, byte[] value, int offset, int len, 
                                         int tag, int tagClass) 
      throws IOException {
    // Tag and class go in one primitive octet, so only tags below 31 are written correctly.
    os.write(tagClass + tag);
    ASN1Utils.outputLengthBytes(os, len);
    // The length written is len, so offset and len must stay inside the array.
    os.write(value, offset, len);
  }

}
