package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Manipulates the ASN.1 OBJECT IDENTIFIER.
 * This class internally represents the object id as an array
 * of integers, where the individual components of the identifier
 * are stored each as an element of this array.
 * 
 *
 * Thus, the object id 1.2.840.113549.1 will be represented
 * as the array  (1, 2, 840, 113549, 1).
 *  
 * ASN1ObjectID provides the functionality of constructing 
 * object ids from arrays of integer, reading/writing object ids, 
 * and comparison.
 * <p>
 * 
 * Getting children and determining a prefix relation is implemented
 * by the suffix method.  Here is an example:
 * <pre>
 *   int[] foo = {1, 2, 3, 4};
 *   ASN1ObjectID bar = new ASN1ObjectID(new int[] {1, 2, 3, 4, 5, 6});
 *   int[] p = bar.suffix(foo);  // p = [5, 6]
 * </pre>
 */
public class ASN1ObjectID implements ASN1TaggedObject {
  private ASN1Header header;
  private int[] value;
  /**
   * -1 means the hash has not been computed yet.
   */
  private int hash;
  /**
   * Cached encoding; equals and hashCode both rely on it, so it must be set whenever value
   * changes.
   */
  private byte[] encoded;

  /**
   * Construct an ASN.1 OBJECT IDENTIFIER object from an int[] array.
   */
  public ASN1ObjectID(int[] value) {
    initialize(value);
  }

  /**
   * Construct an ASN.1 OBJECT IDENTIFIER object from an input stream.
   */
  public ASN1ObjectID(InputStream is) throws IOException {
    input(is);
  }

  /**
   * Construct an ASN.1 OBJECT IDENTIFIER object from a concatenation 
   * of two arrays containing the elements (components) of the identifier.
   * Make a new Object ID by extending
   * the given prefix with the given suffix.
   */
  public ASN1ObjectID(int[] prefix, int[] suffix) {
    int[] v = new int[prefix.length + suffix.length];
    System.arraycopy(prefix, 0, v, 0, prefix.length);
    System.arraycopy(suffix, 0, v, prefix.length, suffix.length);
    initialize(v);
  }

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given suffix.
   */
  public ASN1ObjectID(ASN1ObjectID prefix, int[] suffix) {this(prefix.getValue(), suffix);}

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given component.
   */
  public ASN1ObjectID(ASN1ObjectID prefix, int suffix) {this(prefix.getValue(), suffix);}

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given component.
   */
  public ASN1ObjectID(int[] prefix, int suffix) {
    this(prefix, new int[] {suffix});
  }

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given suffix (2 components).
   */
  public ASN1ObjectID(int[] prefix, int suffix1, int suffix2) {
    this(prefix, new int[] {suffix1, suffix2});
  }

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given suffix (3 components).
   */
  public ASN1ObjectID(int[] prefix, int suffix1, int suffix2, int suffix3) {
    this(prefix, new int[] {suffix1, suffix2, suffix3});
  }

  /**
   * Construct an OBJECT IDENTIFIER by extending prefix with the
   * given suffix (4 components).
   */
  public ASN1ObjectID(int[] prefix, int suffix1, int suffix2, int suffix3, int suffix4) {
    this(prefix, new int[] {suffix1, suffix2, suffix3, suffix4});
  }

  /**
   * Construct an object identifier from a dot-separated 
   * string component. (eg. 1.3.6.1.4.8).
   */
  public ASN1ObjectID(String s) {
    StringTokenizer st = new StringTokenizer(s, ".");
    // StringTokenizer skips empty tokens, so "1..2" gives two components.
    int[] v = new int[st.countTokens()];
    try {
      for(int i=0, len=v.length; i<len; i++)
        v[i] = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException ex) {
      // Non-numeric components are reported as a format error instead of a NumberFormatException.
      throw new InvalidFormatException(ex.toString());
    }
    // Fewer than two components make encodeValue fail when it reads val[1].
    initialize(v);
  }

  private void initialize(int[] value) {
    this.value = value;
    encoded = encodeValue(value);
    header = new ASN1Header(TAG_OBJECT_ID, TAG_CLASS_UNIVERSAL, METHOD_PRIMITIVE, encoded.length);
    // A real hash of -1 is simply recomputed on each call.
    hash = -1;
  }

  public ASN1Header getHeader() {return header;}

  /**
   * Return the value of this object identifier (an array of ints).
   */
  public int[] getValue() {return value;}

  /**
   * Return the encoding of the value of this object.
   */
  public byte[] getEncodedValue() {return encoded;}

  /** 
   * Construct a new object identifier as the (object identifier
   * of the) suffix that extends p to this object identifier.
   * Returns null if there is no such object.
   * Use this method to construct children of nodes.
   */
  public int[] suffix(int[] p) {
    int[] value = getValue();
    // Returns an empty array when p equals this identifier and null when p is not a prefix.
    if (ASN1Utils.isPrefix(p, value)) {
      int buf[] = new int[value.length - p.length];
      System.arraycopy(value, p.length, buf, 0, buf.length);
      return buf;
    } else {
      return null;
    }
  }

  /**
   * Check if the given object is equal to this one.
   * In other words, check whether the object id-s are
   * component-wise equal.
   */
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass())
      return false;
    // Compares encodings, so identifiers with equal component arrays are equal.
    return Utils.areEqual(encoded, ((ASN1ObjectID)o).getEncodedValue());
  }

  /**
   * Compare with a concatenation of two arrays.
   * Equivalent to <code>equals(new ASN1ObjectID(prefix, suffix))</code>.
   */
  public boolean equals(int[] prefix, int[] suffix) {
    return equals(new ASN1ObjectID(prefix, suffix));
  }

  /**
   * Compare with a concatenation of an array and a component.
   * Equivalent to <code>equals(new ASN1ObjectID(prefix, suffix))</code>.
   */
  public boolean equals(int[] prefix, int suffix) {
    return equals(prefix, new int[] {suffix});
  }

  /**
   * Compare with a concatenation of an array and two components.
   * Equivalent to <code>equals(new ASN1ObjectID(prefix, suffix))</code>.
   */
  public boolean equals(int[] prefix, int suffix1, int suffix2) {
    return equals(prefix, new int[] {suffix1, suffix2});
  }

  /**
   * Compare with a concatenation of an array and three components.
   * Equivalent to <code>equals(new ASN1ObjectID(prefix, suffix))</code>.
   */
  public boolean equals(int[] prefix, int suffix1, int suffix2, int suffix3) {
    return equals(prefix, new int[] {suffix1, suffix2, suffix3});
  }

  /**
   * Compare with a concatenation of an array and four components.
   * Equivalent to <code>equals(new ASN1ObjectID(prefix, suffix))</code>.
   */
  public boolean equals(int[] prefix, int suffix1, int suffix2, int suffix3, int suffix4) {
    return equals(prefix, new int[] {suffix1, suffix2, suffix3, suffix4});
  }

  /**
   * Return the hash code of this object.
   */
  public int hashCode() {
    // Derived from the same encoded bytes that equals compares, which keeps the two consistent.
    if (hash == -1) hash = new String(encoded).hashCode();
    return hash;
  }

  public String toString() {
    int[] value = getValue();
    final StringBuffer s = new StringBuffer();
    s.append("OBJECT IDENTIFIER {");
    for(int i=0, len=value.length; i<len; i++) {
      s.append(value[i]);
      if (i < len-1) s.append(" ");
    }
    s.append("}");
    return s.toString();
  }

  /**
   * Return the object identifier as a dot-separated string.
   * Eg. "1.2.3.4.5.6".
   */
  public String toStringCompact() {
    final StringBuffer s = new StringBuffer();
    for(int i=0, len=value.length; i<len; i++) {
      if (i > 0) s.append(".");
      s.append(value[i]);
    }
    return s.toString();
  }

  /**
   * input the elements of an ASN.1 OBJECT IDENTIFIER object.
   */
  public void input(InputStream is) throws IOException {
    initialize(inputValue(is));
  }

  /**
   * Read an ASN.1 OBJECT IDENTIFIER from an InputStream.
   * Return the value of the identifier as an array of ints.
   */
  public static int[] inputValue(InputStream is) throws IOException {
    return decodeValue(inputEncoded(is));
  }
  
  /** 
   * Read the encoded value of an OBJECT IDENTIFIER
   * from an input stream. 
   */
  private static byte[] inputEncoded (InputStream is) throws IOException {
    ASN1Header h = new ASN1Header(is);
    h.checkTagClass(TAG_CLASS_UNIVERSAL);
    h.checkTag(TAG_OBJECT_ID);
    h.checkEncodingMethod(METHOD_PRIMITIVE);
    return h.readBody(is);
  }

  /**
   * Decode the value of an object identifier represented
   * as a sequence of base128-encoded bytes.
   */
  private static int[] decodeValue (byte[] enc) throws IOException {
    // Grows by doubling and is trimmed to the exact count at the end.
    int[] val = new int[10];
    int i = 0;
    UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(enc);
    
    final int b = Utils.inputByte(is) &0xFF;
    // The first octet packs two components as 40*X+Y. Below 80, X is 0 or 1 (42 gives 1.2);
    // otherwise X is 2 and Y is the rest (88 gives 2.8).
    if (b < 80) {
      val[i++] = b / 40;
      val[i++] = b % 40;
    }
    else {
      val[i++] = 2;
      val[i++] = b - 80;
    }
    // Each remaining component is one base-128 number; the loop ends when the encoded bytes run
    // out.
    while (is.available() > 0) {
      if (i >= val.length) 
      {
        int[] tmp = new int[2*val.length];
        System.arraycopy(val, 0, tmp, 0, val.length);
        val = tmp;
      }
      val[i++] = ASN1Utils.inputBase128(is);
    }
    
    if (i<val.length) {
      int[] tmp = new int[i];
      System.arraycopy(val, 0, tmp, 0, i);
      val = tmp;
    }
    return val;
  }

  public void output(OutputStream os) throws IOException {
    header.output(os);
    outputBody(os, getValue());
  }

  public int length() {return header.totalLength();}

  /**
   * Encode the id-s as a byte array.
   */
  private static byte[] encodeValue(int[] val) {
    byte[] enc = new byte[bodyLength(val)];
    // The first two components share one octet, e.g. 1.2 becomes 42.
    enc[0] = (byte)(40 * val[0] + val[1]);
    int off = 1;
    for(int i=2, len=val.length; i<len; i++) {
      final byte[] b = ASN1Utils.toBytesBase128(val[i]);
      System.arraycopy(b, 0, enc, off, b.length);
      off += b.length;
    }
    return enc;
  }

  /**
   * Output the value of an OBJECT IDENTIFIER (given as an int[] array)
   * to an output stream.
   */
  public static void outputValue(OutputStream os, int[] value) throws IOException {
    outputValueWithTag(os, value, TAG_OBJECT_ID, TAG_CLASS_UNIVERSAL);
  }

  /**
   * Output the value of an OBJECT IDENTIFIER 
   * with custom tag class and tag.
   * Use this function for non-OBJECT IDENTIFIER-s when the
   * value is residing as an int[] array.
   * Unless implicitly tagged, object ids have TAG_OBJECT_ID (6)
   * as their tag.
   *
   * @param os The output stream
   * @param value The <code>ASN1ObjectID</code> value to write
   * @param tag The tag value
   */
  public static void outputValueWithTag(OutputStream os, int[] value, int tag)
      throws IOException {
    outputValueWithTag(os, value, tag, TAG_CLASS_CONTEXT_SPECIFIC);
  }
  
  /**
   * Compute length of body for encoding value of object id.
   * Need to know that length in order to encode it
   * according to TLV encoding rules.
   */
  private static int bodyLength (int[] value) {
    // Starts at 1 for the octet that holds the first two components.
    int len = 1;
    for(int i=2, size=value.length; i<size; i++)
      len += ASN1Utils.lengthBase128(value[i]);
    return len;
  }

  private static void outputValueWithTag(OutputStream os, int[] value, int tag, int tagClass)
      throws IOException {
    // Tag and class go in one octet as primitive, so only tags below 31 are written correctly.
    os.write(tagClass + tag);
    ASN1Utils.outputLengthBytes(os, bodyLength(value));
    outputBody(os, value);
  }

  private static void outputBody(OutputStream os, int[] value) throws IOException {
    // Must produce the same bytes as encodeValue, because bodyLength sized the length field from
    // that layout.
    os.write(40*value[0] + value[1]);
    for(int i=2, len=value.length; i<len; i++)
      ASN1Utils.outputBase128(value[i], os);
  }

}
