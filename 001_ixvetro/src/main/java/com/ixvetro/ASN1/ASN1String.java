package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A string in ASN.1.
 * This class implements only a generic interface for the various
 * types of strings in ASN.1.
 */
public class ASN1String implements ASN1TaggedObject {

  /**
   * The ASN.1 header.
   */
  private ASN1Header header;

  /**
   * The string value.
   */
  private String value;

  /**
   * The string value encoded in UTF8, if the string type is
   * <code>UTF8String</code>. This attribute is necessary because the
   * length of the UTF8 encoding of a string depends upon the characters
   * in the string; therefore it must be calculated in the constructor.
   */
  private byte[] valueUTF8;

  /**
   * The default tag type, which is <code>IA5String</code>.
   */
  private static final int DEFAULT_TAG = 22;

  /**
   * Construct an ASN.1 string of type <code>IA5String</code>.
   */
  public ASN1String(String value) {
    super();
    initialize(value, DEFAULT_TAG);
  }

  /**
   * Construct an ASN.1 string of the specified type.
   */
  public ASN1String(String value, int type) {
    super();
    initialize(value, type);
  }

  /**
   * Construct an ASN.1 string by reading its value from a stream.
   */
  public ASN1String(InputStream is) throws IOException {
    super();
    input(is);
  }

  /**
   * Initialize the ASN.1 string.
   */
  private void initialize(String value, int tag) {
    this.value = value;
    int bodyLength;
    // The body length is in bytes for each type. "abc" takes 6 bytes as BMPString, 12 as
    // UniversalString and 3 for the one-byte types.
    if (tag == 12) {
      // UTF8String
      valueUTF8 = Utils.toUTF8(value);
      bodyLength = valueUTF8.length;
    } else if (tag == 30) {
      // BMPString
      bodyLength = 2 * value.length();
    } else if (tag == 28) {
      // UniversalString
      bodyLength = 4 * value.length();
    } else {
      bodyLength = value.length();
    }
    header = new ASN1Header(tag,
                            0,
                            0,
                            bodyLength);
  }

  public ASN1Header getHeader() {
    return header;
  }

  /**
   * Returns the actual string in this ASN.1 string.
   */
  public String getValue() {
    return value;
  }

  public int getTag() {
    return header.getTag();
  }

  /**
   * Returns a representation of the string, indicating the type of
   * string and the string's value itself.
   */
  public String toString() {
  StringBuffer s = new StringBuffer();
    // Only these tags have a name; any other tag makes toString throw.
    switch (header.getTag()) {
      case 12:
            s.append("UTF8String");
            break;
        case 19:
            s.append("PrintableString");
            break;
        case 20:
            s.append("T61String");
            break;
        case 22:
            s.append("IA5String");
            break;
        case 25:
            s.append("GraphicString");
            break;
        case 26:
            s.append("VisibleString");
            break;
        case 27:
            s.append("GeneralString");
            break;
        case 28:
            s.append("UniversalString");
            break;
        case 30:
            s.append("BMPString");
            break;
        default:
            throw new IllegalStateException("Unknown ASN.1 string type.");
    }
    s.append(" \"");
    s.append(value);
    s.append('"');
    return s.toString();
  }

  /**
   * Read an ASN.1 string object from an <code>InputStream</code>.
   */
  public void input(InputStream is) throws IOException {
    StringBuffer s = new StringBuffer();
    int tag = inputChunk(is, s);
    initialize(s.toString(), tag);
  }

  /**
   * Input only the value of an ASN.1 string from a stream containing
   * any of the supported ASN.1 string types. This method returns the
   * value of the string.
   *
   * @param is an <code>InputStream</code> assumed to contain an
   * ASN.1 string.
   */
  public static String inputValue(InputStream is) throws IOException {
    StringBuffer s = new StringBuffer();
    inputChunk(is, s);
    return s.toString();
  }

  private static int inputChunk(InputStream is, StringBuffer s) throws IOException {
    ASN1Header h = new ASN1Header(is);
    // Only the universal class is accepted. A constructed header means the value arrives as nested
    // chunks, each of which must carry the same tag, and they are appended to s in order.
    h.checkTagClass(0);
    int tag = h.getTag();
    // Printable, T61, IA5, Graphic, Visible, General, BMP, Universal, UTF8
    if (tag != 19
        && tag != 20
        && tag != 22
        && tag != 25
        && tag != 26
        && tag != 27
        && tag != 30
        && tag != 28
        && tag != 12) {
      throw new ASN1FormatException("Got tag " + tag +
                                    " instead of an ASN.1 string type.");
    }
    if (h.getEncodingMethod() != 0) {
      ASN1ConstructedInputStream cs = new ASN1ConstructedInputStream(is, h);
      for (;;) {
	if (!cs.hasMoreData()) {
	  break;
	}
	int chunkTag = inputChunk(cs, s);
	if (chunkTag != tag) {
	  throw new ASN1FormatException("Got tag " + chunkTag + " instead of " + tag + ".");
	}
      }
      cs.terminate();
    } else {
      byte[] b = h.readBody(is);
      int len;
      // BMP characters are read as big-endian two-byte units, so 0x00 0x41 gives 'A'. The loop
      // bound stops before a trailing unpaired byte.
      if (tag == 30) {
	len = b.length - 1;
	for (int i = 0; i < len; i += 2) {
	  s.append((char) ((b[i] << 8) | (b[i + 1] & 0xff)));
	}
      } else if (tag == 28) {
	// UniversalString characters are read as big-endian four-byte units.
	len = b.length - 3;
	for (int i = 0; i < len; i += 4) {
	  s.append((char) ((b[i] << 24) | (b[i + 1] << 16) | (b[i + 2] << 8) |
                     (b[i + 3] & 0xff)));
	}
      } else if(tag == 12) {
	s.append(Utils.fromUTF8(b));
      } else {
	// Each byte is read unsigned, so 0xE9 becomes U+00E9 rather than a negative char.
	len = b.length;
	for (int i = 0; i < len; i++) {
	  s.append((char) (b[i] & 0xff));
	}
      }
    }
    return tag;
  }

  /**
   * Output the ASN.1 string to a stream.
   */
  public void output(OutputStream os) throws IOException {
    header.output(os);
    int tag = header.getTag();
    if(tag == 12) {
      os.write(valueUTF8);
    } else if (tag == 30) {
      outputBodyBMP(os, value);
    } else if (tag == 28) {
      outputBodyUniversal(os, value);
    } else {
      outputBodyAscii(os, value);
    }
  }

  public int length() {
    return header.totalLength();
  }

  /**
   * Output the value of an ASN.1 string to a stream, without keeping
   * it in memory. The output will be an <code>IA5String</code>.
   *
   * @param os the <code>OutputStream</code> to output the IA5String.
   * @param value the string to output.
   */
  public static void outputValue(OutputStream os, String value) throws IOException {
    // This uses the universal tag class, written as 0.
    outputValueWithTag(os, value, DEFAULT_TAG, 0);
  }
  
  public static void outputValue(OutputStream os, String value, int tag) throws IOException {
    outputValueWithTag(os, value, tag, 0);
  }

  /**
   * Output the value of an ASN.1 string to a stream, without keeping
   * it in memory. The output uses the given tag number in the
   * context-specific tag class.
   *
   * @param os the <code>OutputStream</code> to output the string.
   * @param value the string to output.
   * @param tag an integer representing the actual tag to use
   * (i.e. printablestring, etc).
   */
  public static void outputValueWithTag(OutputStream os, String value,
                                        int tag) throws IOException {
    // This uses the context-specific tag class, written as 128.
    outputValueWithTag(os, value, tag, 128);
  }

  private static void outputValueWithTag(OutputStream os, String value,
					 int tag,
					 int tagClass) throws IOException {
    // The identifier octet is the class plus the tag number, with the constructed bit left clear,
    // so tag must be below 31. Tag 22 gives 0x16 in class 0 and 0x96 in class 128.
    os.write(tagClass + tag);
    if(tag == 12) {
      byte[] utf8 = Utils.toUTF8(value);
      ASN1Utils.outputLengthBytes(os, utf8.length);
      os.write(utf8);
    } else if (tag == 30) {
      ASN1Utils.outputLengthBytes(os, 2 * value.length());
      outputBodyBMP(os, value);
    } else if (tag == 28) {
      ASN1Utils.outputLengthBytes(os, 4 * value.length());
      outputBodyUniversal(os, value);
    } else {
      ASN1Utils.outputLengthBytes(os, value.length());
      outputBodyAscii(os, value);
    }
  }

  private static void outputBodyBMP(OutputStream os, String value) throws IOException {
    int len = value.length();
    for (int i=0;i<len;i++) {
      char c = value.charAt(i);
      // The high byte of each UTF-16 char is written first, then the low byte.
      os.write((byte) (c >> 8));
      os.write((byte) (c));
    }
  }

  private static void outputBodyUniversal(OutputStream os, String value) throws IOException {
    int len = value.length();
    for (int i=0;i<len;i++) {
      char c = value.charAt(i);
      os.write((byte) (c >> 24));
      os.write((byte) (c >> 16));
      os.write((byte) (c >> 8));
      os.write((byte) (c));
    }
  }

  private static void outputBodyAscii(OutputStream os, String value) throws IOException {
    int len = value.length();
    for (int i=0;i<len;i++) {
      // Only the low 8 bits of each char are written.
      os.write((byte) value.charAt(i));
    }
  }

}
