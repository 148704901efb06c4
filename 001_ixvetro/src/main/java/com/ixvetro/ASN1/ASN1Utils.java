package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Utility class for the ASN.1 package.
 */
public class ASN1Utils {

  private ASN1Utils() {
    super();
  }

  /**
   * OID base of the RSA organization arc. Contains pkcsID.
   */
  public static final int[] rsaID = {1, 2, 840, 113549};

  /**
   * OID base for Netscape objects.
   */
  public static final int[] netscapeID = {2, 16, 840, 1, 113730};

  /**
   * OID base for Entrust objects.
   */
  public static final int[] entrustID = {1, 2, 840, 113533, 7};

  /**
   * OID base for the vendor's private objects.
   */
  public static final int[] ixvetroID = {1, 3, 6, 1, 4, 1, 2518};

  /**
   * OID for PKCS, the standard published by RSA Laboratories.
   */
  public static final int[] pkcsID = {1, 2, 840, 113549, 1};

  /**
   * Attribute type ID (2.5.4).
   */
  public static final int[] attrTypeID = {2, 5, 4};

  /**
   * OID for OIW-based algorithms.
   */
  public static final int[] oiwAlgID = {1, 3, 14, 3, 2};

  /**
   * OID base for X9.57 algorithms.
   */
  public static final int[] xcmID = {1, 2, 840, 10040, 4};

  /**
   * OID for X9.42 algorithms (including key agreement).
   */
  public static final int[] xkaID = {1, 2, 840, 10046};

  /**
   * OID base for X9.62 objects: elliptic curve keys, fields, curves and ECDSA.
   */
  public static final int[] xecdsaID = {1, 2, 840, 10045};

  /**
   * OID for IANA-registered objects.
   */
  public static final int[] iana = {1, 3, 6, 1, 5, 5, 8};

  /**
   * OID for NIST-registered algorithms, as maintained in the CSOR.
   */
  public static final int[] nistAlgorithms = {2, 16, 840, 1, 101, 3, 4};

  /**
   * OID base of the private enterprise arc 1.3.6.1.4.1.3029.
   */
  public static final int[] dds = {1, 3, 6, 1, 4, 1, 3029};

  /**
   * Read any ASN.1 object from an <code>InputStream</code>.
   */
  public static ASN1Object inputASN1Object(InputStream is) throws IOException {
    // The identifier octet is peeked at and then pushed back, so the chosen constructor reads the
    // whole encoding. pis must be passed on, because the pushed-back byte lives in its buffer.
    PushbackInputStream pis = new PushbackInputStream(is);
    int id = Utils.inputByte(pis);
    pis.unread(id);
    // universal tag class
    if ((id & 0xC0) == 0) {
      switch (id & 0x1F) {
        case 0:
          throw new ASN1FormatException("Unexpected end-of-contents octet.");
        case 1:
          return new ASN1Boolean(pis);
        case 2:
          return new ASN1Integer(pis);
        case 3:
          return new ASN1BitString(pis);
        case 4:
          return new ASN1OctetString(pis);
        case 5:
          return new ASN1Null(pis);
        case 6:
          return new ASN1ObjectID(pis);
        // string types
        case 12:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 25:
        case 26:
        case 27:
        case 28:
        case 30:
          return new ASN1String(pis);
        // UTCTime and GeneralizedTime
        case 23:
        case 24:
          return new ASN1Date(pis);
        case 16:
          return new ASN1Sequence(pis);
        case 17:
          return new ASN1Set(pis);
      }
    }
    // Bit 0x20 marks a constructed encoding.
    if ((id & 0x20) == 0) {
      return new ASN1GenericPrimitive(pis);
    } else {
      return new ASN1GenericConstructed(pis);
    }
  }

  /**
   * Read any ASN.1 object from a <code>byte[]</code>.
   */
  public static ASN1Object inputASN1Object(byte[] encoding) throws IOException {
    return inputASN1Object(new UnsyncByteArrayInputStream(encoding));
  }


  /**
   * Output a length, using the DL encoding.
   */
  public static void outputLengthBytes(OutputStream os, int n) throws IOException {
    // Lengths below 128 take a single byte. Longer lengths take 0x80 plus the byte count, then the
    // length big-endian; 300 becomes 0x82 0x01 0x2C.
    if (n >= 128) {
      // calculate the number bytes necessary to output
      // the length in the DL encoding
      int l;
      if (n >= 0x1000000) {
        l = 4;
      } else if (n >= 0x10000) {
        l = 3;
      } else if (n >= 0x100) {
        l = 2;
      } else {
        l = 1;
      }
      os.write(0x80 | l);
      for (l--;l>=0;l--) {
        os.write((n >> (8 * l)) & 0xFF);
      }
    } else {
      os.write(n);
    }
  }

  /**
   * Output an integer using base 128.
   */
  public static void outputBase128(int n, OutputStream os) throws IOException {
    // Seven bits are written per byte, most significant group first, with 0x80 set on every byte
    // but the last. 840 becomes 0x86 0x48.
    for (int i=lengthBase128(n)-1; i>=0;i--) {
      int b = (n >> (7*i)) & 0x7f;
      if (i != 0) {
	b = b | 0x80;
      }
      os.write(b);
    }
  }

  /**
   * Converts an integer to a byte array encoded in base 128.
   */
  public static byte[] toBytesBase128(int n) {
    byte[] buf = new byte[lengthBase128(n)];
    for (int i=buf.length-1; i>=0;i--) {
      int b = (n >> (7*i)) & 0x7f;
      if (i != 0) {
 	b = b | 0x80;
      }
      buf[buf.length - 1 - i] = (byte) b;
    }
    return buf;
  }

  /**
   * Read a number encoding in base 128 form.
   */

  public static int inputBase128(InputStream is) throws IOException{
    int i = 0;
    int b, n = 0;
    // Reading allows at most five groups, and each shift happens only while n is below 2^24, so
    // the result stays non-negative. A longer value throws.
    while (i <= 4 && (n & 0xff000000) == 0) {
      b = Utils.inputByte(is);
      n <<= 7;
      n |= b & 0x7f;
      i++;
      if ((b & 0x80) == 0){
	return n;
      }
    }
    throw new InvalidInputException("Component too large.");
  }

  /**
   * Returns the number of bytes necessary to output an integer in base 128.
   */
  public static int lengthBase128(int n) {
    // The thresholds are 2^28, 2^21, 2^14 and 2^7, one per added seven-bit group. Zero and
    // negative n give 1.
    if (n >= 0x10000000) {
      return 5;
    } else if (n >= 0x200000) {
      return 4;
    } else if (n >= 0x4000) {
      return 3;
    } else if (n >= 0x80) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Returns the number of bytes necessary to output an integer.
   */
  public static int lengthBase256(int n) {
    // The thresholds are powers of 256; zero and negative n give 1.
    if (n >= 0x1000000) {
      return 4;
    } else if (n >= 0x10000) {
      return 3;
    } else if (n >= 0x100) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Decides if <code>a</code> is a prefix of <code>b</code>.
   * Used in OID checking.
   */
  public static boolean isPrefix(int[] a, int[] b) {
    // An empty a is a prefix of every b.
    if(a.length > b.length) {
      return false;
    } else {
      int len = a.length;
      for(int i=0;i<len;i++) {
	if(a[i] != b[i]) {
	  return false;
	}
      }
      return true;
    }
  }

  /**
   * Output a header for a constructed ASN.1 object with an undefined length.
   */
  public static void outputHeader(OutputStream os, int tag, int tagClass) throws IOException{
    // Adding 32 sets the constructed bit, and the length octet 128 marks an indefinite length that
    // outputEndOfContents must close. tag must be below 31.
    os.write(tag + tagClass + 32);
    os.write(128);
  }

  /**
   * Output the two octets to end an ASN.1 object with an undefined length.
   */
  public static void outputEndOfContents(OutputStream os) throws IOException {
    os.write(0);
    os.write(0);
  }

  /**
   * Retrieve the tag from the first byte of the ASN.1 encoding.
   */
  public static int getTag(int tagOctet) {
    // Only the low five bits are returned, so the class and constructed bits are dropped.
    return tagOctet & 0x1F;
  }

  /**
   * Given an ASN.1 object, add an implicit tag to it.
   *
   * @param o the ASN.1 object.
   * @param tag the new tag.
   */
  public static ASN1Object addImplicitTag(ASN1Object o, int tag) {
    try {
      InputStream is = Utils.toStream(o);
      ASN1Header h = new ASN1Header(is);
      // A primitive body is rewrapped under the new tag. A constructed body keeps its encoding
      // method and length behind a new context-specific header, followed by the rest of the
      // original stream.
      if (h.getEncodingMethod() == 0) {
	return new ASN1GenericPrimitive(h.readBody(is), tag);
      } else {
	// context-specific tag class
	ASN1Header newHeader = new ASN1Header(tag, 128, h.getEncodingMethod(), h.getBodyLength());
	return new ASN1GenericConstructed(new SequenceInputStream(Utils.toStream(newHeader), is));
      }
    } catch (IOException ex) {
      // The IOException is rethrown unchecked, so callers need no throws clause.
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Read an ASN1 string in implicit-tag mode, where the header is only read partially.
   */
  public static String inputASN1String(ASN1Header h, InputStream is) throws IOException {
    // The header has already been read from is, so writing it back in front lets inputValue parse
    // a complete encoding.
    return ASN1String.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }

  /**
   * Read an ASN1 integer in implicit-tag mode, where the header is only read partially.
   */
  public static BigInteger inputASN1Integer(ASN1Header h, InputStream is) throws IOException {
    return ASN1Integer.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }

  /**
   * Read an ASN1 octet string in implicit-tag mode, where the header is only read partially.
   */
  public static byte[] inputASN1OctetString(ASN1Header h, InputStream is) throws IOException {
    return ASN1OctetString.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }

  /**
   * Read an ASN1 bit string in implicit-tag mode, where the header is only read partially.
   */
  public static byte[] inputASN1BitString(ASN1Header h, InputStream is) throws IOException {
    return ASN1BitString.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }

  /**
   * Read an ASN1 OID in implicit-tag mode, where the header is only read partially.
   */
  public static int[] inputASN1ObjectID(ASN1Header h, InputStream is) throws IOException {
    return ASN1ObjectID.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }

  /**
   * Read an ASN1 date in implicit-tag mode, where the header is only read partially.
   */
  public static Date inputASN1Date(ASN1Header h, InputStream is) throws IOException {
    return ASN1Date.inputValue(new SequenceInputStream(Utils.toStream(h), is));
  }
}
