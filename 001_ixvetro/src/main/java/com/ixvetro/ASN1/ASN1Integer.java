package com.ixvetro.ASN1;

import com.ixvetro.math.BigInt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Reading/writing ASN.1 INTEGER tagged objects.  
 *
 * INTEGER is represented by java class java.math.BigInteger.
 * This class has methods to read an INTEGER tagged object,
 * and to write an object of class java.math.BigInteger as
 * an ASN.1 INTEGER tagged object.
 * 
 * Reading an integer may be done using ASN1Integer.inputValue,
 * which returns a BigInteger that may then be converted
 * to int or long as needed.
 *
 * Writing an integer may be done using ASN1Integer.outputValue
 * with a BigInteger or an int argument.
 */
public class ASN1Integer implements ASN1TaggedObject {
  private ASN1Header header;
  private BigInteger value;

  /**
   * Construct an INTEGER with a value.
   */
  public ASN1Integer(BigInteger value) {
    initialize(value);
  }

  /**
   * Construct an INTEGER from a Java long value.
   */
  public ASN1Integer(long value) {
    this(BigInteger.valueOf(value));
  }

  /**
   * Construct an INTEGER from a BigInt value.
   */
  public ASN1Integer(BigInt value) {
    this(new BigInteger(value.toByteArray()));
  }

  /**
   * Construct an INTEGER with its value input from an input stream.
   */
  public ASN1Integer(InputStream is) throws IOException {
    initialize(inputValue(is));
  }

  private void initialize(BigInteger value) {
    this.value = value;
    // The header length must match the length of toByteArray, which bodyLength computes without
    // encoding.
    header = new ASN1Header(TAG_INTEGER, TAG_CLASS_UNIVERSAL, 
      METHOD_PRIMITIVE, bodyLength(value));
  }

  public ASN1Header getHeader() {return header;}

  public BigInteger getValue() {return value;}

  public BigInt getBigIntValue() {return BigInt.getInstance(value);}

  /**
   * Drop the value. A BigInteger can't be overwritten, so the value is only
   * replaced by zero.
   */
  public void erase() {initialize(BigInteger.ZERO);}

  public int intValue() {return value.intValue();}
  public long longValue() {return value.longValue();}

  /**
   * Compare with an int.
   */
  public boolean equals(int n) {
    // A bitLength above 31 cannot fit in an int. The sign bit is not counted, so -2^31 (bitLength
    // 31) still compares.
    if (value.bitLength() > 31) return false;
    return value.intValue() == n;
  }

  public String toString() {
    return "INTEGER " + value.toString();
  }

  /**
   * input the elements of an ASN.1 INTEGER object.
   */
  public void input(InputStream is) throws IOException {
    initialize(inputValue(is));
  }
    
  /**
   * Read the elements of an ASN.1 Integer object, and return its
   * value as a BigInteger.
   */
  public static BigInteger inputValue(InputStream is) throws IOException {
    ASN1Header h = new ASN1Header(is);
    h.checkTagClass(TAG_CLASS_UNIVERSAL);
    h.checkTag(TAG_INTEGER);
    h.checkEncodingMethod(METHOD_PRIMITIVE);
    // The body is read as big-endian two's complement. An empty body makes the BigInteger
    // constructor throw NumberFormatException.
    return new BigInteger(h.readBody(is));
  }

  public void output(OutputStream os) throws IOException {
    header.output(os);
    outputBody(os, value);
  }

  public int length() {return header.totalLength();}
  
  /**
   * Output the value of an integer.
   */
  public static void outputValue(OutputStream os, BigInteger value) throws IOException {
    outputValueWithTag(os, value, TAG_INTEGER, TAG_CLASS_UNIVERSAL);
  }

  /**
   * Output a Java int as an ASN.1 INTEGER.
   */
  public static void outputValue(OutputStream os, int value) throws IOException {
    outputValue(os, BigInteger.valueOf(value));
  }

  /**
   * Output the value of an integer with custom tag class and tag.
   * Use this function for non-INTEGER tagged objects when the
   * value is residing as a BigInteger.
   *
   * @param os The output stream
   * @param value The value to write
   * @param tag The tag value
   */
  public static void outputValueWithTag(OutputStream os, BigInteger value, int tag)
      throws IOException {
    // The three-argument form always uses the context-specific class.
    outputValueWithTag(os, value, tag, TAG_CLASS_CONTEXT_SPECIFIC);
  }

  /**
   * Compute length of body for encoding "value". 
   */
  private static int bodyLength (BigInteger value) {
    // Equals the length of toByteArray, sign bit included: 127 needs 1 octet, 128 needs 2 (00 80),
    // and 0 needs 1.
    return (value.bitLength() / 8) + 1;
  }

  private static void outputValueWithTag(OutputStream os, BigInteger value, int tag, int tagClass)
      throws IOException {
    // Tag and class share one octet with no constructed bit, so only tags below 31 are written
    // correctly here.
    os.write(tagClass + tag);
    ASN1Utils.outputLengthBytes(os, bodyLength(value));
    outputBody(os, value);
  }

  private static void outputBody(OutputStream os, BigInteger value) throws IOException {
    // toByteArray gives the minimal two's complement form that bodyLength counted.
    os.write(value.toByteArray());
  }

}
