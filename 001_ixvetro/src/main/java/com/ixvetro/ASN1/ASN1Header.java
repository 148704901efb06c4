package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading/writing of ASN.1 header.  According to the spec, a header
 * consists of a tag (one or more octets), followed by the length
 * (one or more octets).
 * <p>
 * The number of octets representing length is either one, or one plus another
 * number (different from zero).  In the later case, the bits 1-7
 * of the first octet represent a number <var>n</var> such that the length of
 * the data <em>proper</em> (<strong>without</strong> the header) is stored in 
 * the following <var>n</var> octets, most significant bits first.
 * Thus, if bits 1-7 are 0, this is the indefinite length case.
 * if bits 1-7 are <var>n</var>, the length is stored in bytes
 * 2 through <var>n</var>+1.
 * @see ASN1Object
 */
public class ASN1Header implements Streamable, ASN1 {
  /**
   * Tag number as read or given; values of 31 and above are written in the multi-octet form.
   */
  private int tag;
  /**
   * Class bits kept in place in the top two bits of the tag octet (0x00, 0x40, 0x80 or 0xC0), so
   * they can be ORed straight into the octet.
   */
  private int tagClass;
  private int method;
  /**
   * -1 marks the indefinite length form, as set by the two-argument constructor and by inputLength
   * on a 0x80 length octet.
   */
  private int bodyLength;

  /**
   * Bodies longer than this are read in pieces of this size instead of in one allocation.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  public ASN1Header() { }

  /**
   * Constructor with a tag, class, and undefined length.
   */
  public ASN1Header (int t, int c) {
    // The -1 length stays below 128, so bodyLengthLength still counts the single 0x80 octet.
    this(t, c, METHOD_CONSTRUCTED_INDEF, -1);
  }

  /**
   * Constructor with a tag, class, method, and length.
   */
  public ASN1Header (int t, int c, int m, int l) {
    tag = t;
    tagClass = c;
    method = m;
    bodyLength = l;
  }

  /**
   * Input an ASN1 header from an input stream.
   */
  public ASN1Header(InputStream is) throws IOException {input(is);}

  public int getTag() {return tag;}
  public int getTagClass() {return tagClass;}
  public int getEncodingMethod() {return method;}

  /**
   * Return the length of encoded body.
   */
  public int getBodyLength() {return bodyLength;}

  /**
   * Return the length of the encoded header.  
   */
  public int length() {return tagLength() + bodyLengthLength();}

  /**
   * Return the length of the encoded tag.
   */
  int tagLength() {return 1 + (tag < 31 ? 0 : ASN1Utils.lengthBase128(tag));}

  /**
   * Return the length of the encoded length field
   */
  int bodyLengthLength() {
    // Lengths below 128 take one octet; larger ones take a count octet plus the lengthBase256
    // octets. An indefinite length (-1) also counts as one octet.
    return 1 + (bodyLength < (1<<7) ?  0 : ASN1Utils.lengthBase256(bodyLength));
  }

  /**
   * Return the length of the encoded object (header + body).
   */
  public int totalLength() {return length() + bodyLength;}

  public String toString() {
    return tagClassToString(tagClass) + " " 
      + (tagClass == TAG_CLASS_UNIVERSAL ? tagToString(tag) : Integer.toString(tag))
      + " " + encodingMethodToString(method) + " length=" 
      + (method == METHOD_CONSTRUCTED_INDEF ? "unknown" : Integer.toString(bodyLength));
  }
  
  public String tagClassToString(int tagClass) {
    String[] tcStrs = {"universal", "application", "context-specific", "private"};
    // Shifting the in-place class bits down by six gives the index 0 to 3.
    return tcStrs[tagClass>>6];
  }

  public String tagToString(int tag) { 
    String[] tagStrs = {
      "END OF CONTENTS", "BOOLEAN", "INTEGER", "BIT STRING", "OCTET STRING", 
      "NULL", "OBJECT IDENTIFIER", "ObjectDescriptor",
      "EXTERNAL", "REAL", "ENUMERATED", "11", "12", "13", "14", "15", 
      "SEQUENCE", "SET", "NumericString", "PrintableString", "T61String",
      "VideotexString", "IA5String", "UTCTime", "GeneralizedTime",
      "GraphicString", "VisibleString", "GeneralString", "UniversalString", "29",
      "BMPString"
    };
    // Tags past the end of the table print as plain numbers.
    return tag < tagStrs.length ? tagStrs[tag] : Integer.toString(tag);
  }

  public String encodingMethodToString(int encodingMethod) {
    // Indexed by the method value; both constructed forms print the same text.
    String[] methodStrs = {"primitive", "constructed", "constructed"};
    return methodStrs[encodingMethod];
  }

  public void checkTagClass(int tagClass) throws ASN1FormatException
  {
    if ( this.tagClass != tagClass)
      throw new ASN1FormatException(
        "Got tag class " + tagClassToString( this.tagClass)
          + " instead of " + tagClassToString( tagClass) + ".");
  }

  public void checkTag(int tag) throws ASN1FormatException
  {
    if ( this.tag != tag)
      throw new ASN1FormatException(
        "Got tag " + this.tag +  " instead of " + tag + ".");
  }

  public void checkEncodingMethod(int encodingMethod) throws ASN1FormatException
  {
    if ( this.method != encodingMethod)
      throw new ASN1FormatException(
          "Got encoding method " + encodingMethodToString(method) 
          + " instead of " + encodingMethodToString(encodingMethod) + ".");
  }

  void outputTag(OutputStream os) throws IOException {
    int t = tag < 31 ? tag : 31;
    // Works only because tagClass is stored in its bit position, not as 0 to 3.
    int tagOctet = tagClass | t;
    // 0x20 is the constructed bit, set for both the definite and indefinite constructed forms.
    if (method != METHOD_PRIMITIVE)
      tagOctet |= 0x20;
    os.write(tagOctet);
    if (tag >= 31) ASN1Utils.outputBase128(tag, os);
  }

  void outputLength(OutputStream os) throws IOException {
    // The indefinite form writes only the 0x80 marker, and bodyLength is ignored.
    if (method == METHOD_CONSTRUCTED_INDEF)
      os.write(0x80);
    else 
      ASN1Utils.outputLengthBytes(os, bodyLength);
  }

  /**
   * Print the elements of an ASN1Header to the output stream.
   */
  public void output(OutputStream os) throws IOException {
    // The tag must come before the length; inputTag and inputLength read them in the same order.
    outputTag(os);
    outputLength(os);
  }

  /**
   * Construct an ASN1Header from the elements read from an input stream.
   */
  public void input(InputStream is) throws IOException {
    // inputLength may overwrite the method set by inputTag, so the order matters.
    inputTag(is);
    inputLength(is);
  }

  void inputTag(InputStream is) throws IOException {
    int tagOctet = Utils.inputByte(is) & 0xFF;
    tagClass = tagOctet & 0xC0;
    // Only primitive or constructed can result here; the indefinite form is decided by the length
    // octet.
    method = (tagOctet & 0x20) == 0 ? METHOD_PRIMITIVE : METHOD_CONSTRUCTED;
    tag = tagOctet & 31;
    // Low five bits equal to 31 mean the real tag number follows in base-128.
    if (tag == 31) tag = ASN1Utils.inputBase128(is);
  }

  void inputLength(InputStream is) throws IOException {
    int octet = Utils.inputByte(is) & 0xFF;
    // Short form: values 0 to 127 are the length itself.
    if (octet < 0x80)
      bodyLength = octet;
    else if (octet == 0x80) {
      // A 0x80 length octet switches the method to indefinite, whatever the constructed bit said.
      method = METHOD_CONSTRUCTED_INDEF;
      bodyLength = -1;
    }
    else {
      int l = octet & 0x7F;
      // More than four length octets cannot fit in an int.
      if (l > 4) 
        throw new ASN1FormatException("Length is too big: takes "+l+" bytes");
      bodyLength = 0;
      for (int i=0; i<l; i++) {
        bodyLength <<= 8;
        bodyLength |= Utils.inputByte(is) & 0xFF;
      }
      // Four octets with the top bit set overflow to a negative int, e.g. 0x84 0x80 0x00 0x00
      // 0x00, and are rejected here.
      if (bodyLength < 0)
        throw new ASN1FormatException("Invalid length: " + bodyLength);
    }
  }

  /**
   * Consumes the body without keeping it. Definite bodies are skipped byte by byte; indefinite
   * bodies are skipped element by element until the end-of-contents marker.
   */
  public void skipBody (InputStream is) throws IOException {
    if (method != METHOD_CONSTRUCTED_INDEF)
      for (int i=0; i<bodyLength; i++) Utils.inputByte(is);
    else 
      while (true) {
        ASN1Header h = new ASN1Header();
        h.input(is);
        // End-of-contents is the two octets 00 00: class 0, tag 0, length 0.
        if (h.tagClass == 0 && h.tag == 0 && h.bodyLength == 0) return;
        h.skipBody(is);
      }
  }

  /**
   * Returns the body without this header. For an indefinite body, the nested elements are
   * re-encoded with their headers and the end-of-contents marker is dropped.
   */
  public byte[] readBody (InputStream is) throws IOException {
    if (method != METHOD_CONSTRUCTED_INDEF) {
      // Still needed after inputLength, because the four-argument constructor accepts any length.
      if (bodyLength < 0)
        throw new ASN1FormatException("Invalid length: " + bodyLength);
      if (bodyLength <= READ_CHUNK_SIZE) {
        byte[] buf = new byte[bodyLength];
        Utils.inputByteArray(buf, is);
        return buf;
      }
      // read large bodies in pieces so that memory grows with the data read
      UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream ();
      int remaining = bodyLength;
      while (remaining > 0) {
        // The last piece may be shorter, e.g. 20000 bytes are read as 8192, 8192 and 3616.
        byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
        Utils.inputByteArray(chunk, is);
        os.write(chunk, 0, chunk.length);
        remaining -= chunk.length;
      }
      return os.toByteArray();
    }
    else {
      // we don't know the size of encoded body
      UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream ();
      while (true) {
        ASN1Header h = new ASN1Header();
        h.input(is);
        if (h.tagClass == 0 && h.tag == 0 && h.bodyLength == 0) break;
        // Each nested header is written before its body, so the result can be parsed again element
        // by element.
        h.output(os);
        os.write(h.readBody(is));
      }
      return os.toByteArray();
    }
  }

  public byte[] headerAndBody (InputStream is) throws IOException {
    byte[] body = readBody(is);
    // The buffer is sized to hold exactly this header plus the body.
    FixedByteArrayOutputStream os = new FixedByteArrayOutputStream(length()+body.length);
    output(os);
    os.write(body);
    return os.toByteArray();
  }

}
