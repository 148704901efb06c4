package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/**
 *  A collection of functions useful for various encode and
 *  decode operations.
 */
public class Utils
{

  static {

    // Runs once, when the class is first initialized, so the first call to any method here
    // triggers FIPS_140_2.powerUpSelfTest before that method does its own work.
    FIPS_140_2.powerUpSelfTest();

  }

  /**
   * Both ranges must lie inside their arrays; there is no other bounds check. Returns at the first
   * mismatch, and a len of 0 gives true.
   */
  public static boolean areEqual(byte [] a, int aOff,
                                 byte [] b, int bOff, int len)
  {
    if (a == b && (a == null || aOff == bOff))
      return true;
    else if (a == null || b == null)
      return false;

    for (int i = aOff, j = bOff, size = aOff + len; i < size; i++, j++)
      if (a[i] != b[j])
        return false;

    return true;
  }

  public static boolean areEqual(byte [] a, byte [] b)
  {
    if (a == b)
      return true;
    else if (a == null || b == null)
      return false;
    else if (a.length != b.length)
      return false;

    for (int i = 0, size = a.length; i < size; i++)
      if (a[i] != b[i])
        return false;

    return true;
  }
  
  /**
   * Base64 alphabet A-Z, a-z, 0-9, '+', '/'. Any other char, including '=', throws
   * IllegalArgumentException.
   */
  private static int base64_decode(char ch)
  {
    if (ch >= 'A' && ch <= 'Z')
      return ch - 'A';
    else if (ch >= 'a' && ch <= 'z')
      return (ch - 'a') + 26;
    else if (ch >= '0' && ch <= '9')
      return (ch - '0') + 52;
    else if (ch == '+')
      return 62;
    else if (ch == '/')
      return 63;
    else
      throw new IllegalArgumentException();
  }

  /**
   * Inverse of base64_decode for 0 to 63. Callers mask to six bits before calling.
   */
  private static char base64_encode(int x)
  {
    if (x < 26)
      return (char)('A' + x);
    else if (x < 52)
      return (char)('a' + (x - 26));
    else if (x < 62)
      return (char)('0' + (x - 52));
    else if (x == 62)
      return '+';
    else if (x == 63)
      return '/';
    else
      throw new IllegalArgumentException();
  }

  /**
   * Converts an array of bytes into an array of chars.
   *  @param b an array of bytes
   *  @param c an array of chars
   */
  public static void bytesToChars(byte b[], char c[]) {
    int i, j;

    // Bytes are read in big-endian pairs, so c needs at least (b.length+1)/2 slots. An odd final
    // byte becomes a char with a zero high byte.
    for (i = 0, j = 0; i < b.length/2; i++)
      c[i] = (char) (((b[j++] & 0xff) << 8) | (b[j++] & 0xff));

    if ((b.length % 2) == 1)
      c[b.length/2] = (char) (b[b.length-1] & 0xff);
  }

  /**
   * Converts an array of bytes to an array of longs.
   * <p>There should be 8 times as many bytes as longs.  Consecutive bytes
   *  are concatenated together and interpreted as a long (64 bits)
   *  before being input to the corresponding position in
   *  <code>l</code>.
   *
   *  @param b the array in bytes
   *  @param bOff offset from which to start reading bytes
   *  @param l the array in longs
   *  @param lOff offset from which to start writing longs
   *  @param lLen number of longs to be read/written
   */
  public static void bytesToLongs(byte b[], int bOff, long l[], int lOff, int lLen)
  {
    int i, j;
    
    // lLen is turned into the end index. b needs 8*lLen bytes from bOff, read high byte first.
    for (i = lOff, j = bOff, lLen += lOff; i < lLen; i++)
      l[i] = (((b[j++] & 0xffL) << 56) | ((b[j++] & 0xffL) << 48) |
	      ((b[j++] & 0xffL) << 40) | ((b[j++] & 0xffL) << 32) |
	      ((b[j++] & 0xffL) << 24) | ((b[j++] & 0xffL) << 16) |
	      ((b[j++] & 0xffL) << 8) | (b[j++] & 0xffL));
  }

  public static short bytesToShort(int b1, int b2) {
    // b1 is the high byte. Masking both keeps the sign extension of a negative byte from spilling
    // into the other half.
    return (short) ((b2 & 0xff) | ((b1 & 0xff) << 8));
  }

  /**
   *  Converts an array of bytes into an array of shorts.  Bytes are
   *  concatenated, big-endian, from <code>b</code> into
   *  <code>s</code>.
   *
   */
  public static void bytesToShorts(byte b[], short s[]) {
    int i, j;

    for (i = 0, j = 0; i < s.length; i++)
      s[i] = (short) (((b[j++] & 0xff) << 8) | (b[j++] & 0xff));
  }

  public static String bytesToUnicode(byte [] b) {
    // (length+1)/2 rounds up so an odd trailing byte has a slot: 5 bytes give 3 chars.
    char c[] = new char[(b.length + 1) / 2];

    Utils.bytesToChars(b, c);

    return new String(c);
  }

  public static int bytesToWord(int b1, int b2, int b3, int b4)
  {
    return (((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff));
  }

  public static void bytesToWords(byte b[], int bOff, int w[], int wOff, int wLen)
  {
    int i, j;

    // Same pattern with 4 bytes per int, so b needs 4*wLen bytes from bOff.
    for (i = wOff, j = bOff, wLen += wOff; i < wLen; i++)
      w[i] = (((b[j++] & 0xff) << 24) | ((b[j++] & 0xff) << 16) |
              ((b[j++] & 0xff) << 8) | (b[j++] & 0xff));
  }

  public static void bytesToWords(byte b[], int w[])
  {
    Utils.bytesToWords(b, 0, w, 0, w.length);
  }

  /**
   *  Converts an array of chars into an array of bytes.
   */
  public static void charsToBytes(char c[], byte b[]) {
    int i, j;

    // High byte first, so b needs 2*c.length bytes. The result is the UTF-16BE layout without a
    // byte order mark.
    for (i = 0, j = 0; i < c.length; i++) {
      b[j++] = (byte) (c[i] >> 8);
      b[j++] = (byte) c[i] ;
    }
  }

  public static Date daysFrom(Date d, int days)
  {
    Calendar c = Calendar.getInstance();

    c.setTime(d);
    // Calendar.add in the default zone moves by calendar days, keeping wall-clock time across
    // daylight-saving changes. Negative days go back.
    c.add(Calendar.DATE, days);

    return c.getTime();
  }

  public static Date daysFromNow(int days)
  {
    return Utils.daysFrom(new Date(), days);
  }

  public static void dumpHex(PrintStream out, byte[] data) 
  {
    String left = "";
    String right = "";
    byte[] buf = new byte[1];
    int dataLen = data.length;
    // Rounds up to a multiple of 16 so the last row's hex column is padded with blanks: 20 bytes
    // give 32.
    int padlength =  dataLen + ( (dataLen % 16 == 0) ? 0 : 16 - (dataLen % 16 ));
    
    for (int i = 0; i < padlength; i++) {
      if (i < dataLen) {
        buf[0] = data[i];
        left += Utils.toHexString(buf);
        // Bytes 32 to 125 print as themselves in the right column. All others, including negative
        // bytes, print as '.'.
        right += (data[i] >= 32 && data[i] <= 125) ? (char)(data[i] & 0xff) : "." ;
      }
      else {
        left += "  ";
      }
      // Rows are emitted only at multiples of 16, which padlength guarantees for the last row.
      // Empty data prints nothing.
      if ((i+1) % 16 == 0) {
        out.println(left + "\t" + right);
        left = right = "";
      }
      else left += " ";
    }   
  }


  public static String formatDate(Date d)
  {
    return Utils.formatDate(d, false);
  }

  /*
   * Formats the date in UTC as YYMMDDhhmmssZ, or as YYYYMMDDhhmmssZ
   * when longYear is set.
   */
  public static String formatDate(Date d, boolean longYear)
  {
    if (d == null)
      return null;

    // A zero-offset SimpleTimeZone makes every field read in UTC, whatever the default zone is.
    Calendar c = new GregorianCalendar(new SimpleTimeZone(0, ""));
    c.setTime(d);

    StringBuffer s = new StringBuffer();

    // Century first, then year within the century: four digits when longYear is set, otherwise
    // two.
    if (longYear) s.append(Utils.formatDateInt(c.get(Calendar.YEAR)/100));
    s.append(Utils.formatDateInt(c.get(Calendar.YEAR)%100));
    s.append(Utils.formatDateInt(c.get(Calendar.MONTH) + 1));
    s.append(Utils.formatDateInt(c.get(Calendar.DAY_OF_MONTH)));

    // transform to 24 hour field
    int hour = c.get(Calendar.HOUR);
    if (c.get(Calendar.AM_PM) == Calendar.PM) {
      hour += 12;
    }
    s.append(Utils.formatDateInt(hour));
    s.append(Utils.formatDateInt(c.get(Calendar.MINUTE)));
    s.append(Utils.formatDateInt(c.get(Calendar.SECOND)));
    s.append("Z");

    return s.toString();
  }

  static String formatDateInt(int n)
  {
    String s = Integer.toString(n);

    // Pads to two digits. Callers pass 0 to 99; larger values are not truncated.
    if (s.length() == 2)
      return s;
    else
      return "0" + s;
  }

  /**
   * Converts a Base64 string to bytes.
   *
   * @param s a base64 encoded string
   * @return the array of bytes contained in the input string
   */

  public static byte[] fromBase64(String s)
  {
    int sLen = s.length();
    int estimatedOutputLength = (sLen / 4) * 3;
    UnsyncByteArrayOutputStream output = new UnsyncByteArrayOutputStream(estimatedOutputLength);

    int i = 0;

    for (int j = 0; j < sLen; i+=3) {
      char c;

      // skip over EOL characters
      while (j < sLen && ((c = s.charAt(j)) == '\r' || c == '\n'))
        j++;

      // A trailing group shorter than four chars is dropped, and the bytes decoded so far are
      // returned without throwing.
      if (j+4 > sLen) // length not divisible by four. This indicates the string ended abnormally
        return output.toByteArray(); 

      // Only CR and LF are skipped. Any other character outside the alphabet, such as a space,
      // makes base64_decode throw IllegalArgumentException.
      char c0 = s.charAt(j);
      char c1 = s.charAt(j+1);
      char c2 = s.charAt(j+2);
      char c3 = s.charAt(j+3);

      // how many equal signs are there, if any?
      int rem = (c2 == '=') ? 1 : ((c3 == '=') ? 2 : 3);

      // get values
      int dech0 = Utils.base64_decode(c0);
      int dech1 = Utils.base64_decode(c1);
      int dech2 = 0, dech3 = 0;
      // The fall-through is deliberate: three output bytes need both c3 and c2, two need only c2.
      // Padded positions stay 0 and are never passed to base64_decode.
      switch(rem) {
      case 3:
        dech3 = Utils.base64_decode(c3);
      case 2:
        dech2 = Utils.base64_decode(c2);
      }

      // write decoded value(s)
      try {
        // Example: "TWE=" decodes to the values 19, 22 and 4, which yield the bytes 4D 61.
        output.write((dech0 << 2) + ((dech1 & 0x30) >> 4));
        if (rem != 1)
          output.write(((dech1 & 0x0F) << 4) + ((dech2 & 0x3C) >> 2));
        if (rem == 3)
          output.write(((dech2 & 0x03) << 6) + dech3);
      }
      catch (IOException ex) {
        // this shouldn't happen anyway
        throw new RuntimeException(ex.toString());
      }

      j += 4;
    }

    return output.toByteArray();
  }

  /**
   * Converts a hex string to bytes.
   *
   * @param s a hex encoded string
   * @return the array of bytes contained in the input string
   */
  public static byte[] fromHexString(String s)
  {
    // Empty input gives an empty array. A pair that is not hex makes parseInt throw
    // NumberFormatException.
    if (s.length() % 2 != 0)
      throw new NumberFormatException("malformed hex string (non-even length)");

    byte [] bytes = new byte[s.length() / 2];
    
    for (int i = 0, length = s.length() / 2; i < length; i++)
      bytes[i] = (byte)
        Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16 );

    return bytes;
  }

  public static String fromURLEncoded(String s)
  {
    UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream(s.length());

    for (int i = 0; i < s.length(); ) {
      int c = s.charAt(i);
      
      // '+' stands for a space and %XY for one byte given by two hex digits. Each resulting char
      // is written as a single byte.
      if (c == '+')
        c = ' ';
      else if (c == '%') {
        // The pre-increments consume both digits, and the i++ at the bottom then steps past the
        // second one.
        int firstDigit = Character.digit((char) s.charAt(++i), 16);
        int secondDigit = Character.digit((char) s.charAt(++i), 16);
        c = (((firstDigit & 0xF) << 4) | (secondDigit & 0xF));
      }
    
      try {
        out.write(c);
      }
      catch (IOException ex) {
        // this can't happen
        throw new RuntimeException(ex.toString());
      }

      i++;
    }

    return out.toString();
  }

  public static String fromUTF8(byte [] bytes)
  {
    StringBuffer s = new StringBuffer(bytes.length);

    for (int i=0, length=bytes.length; i < length; i++) {
      int b = bytes[i] & 0xff;
      // Only the ASCII, 2-, 3- and 4-byte lead patterns are accepted. A stray continuation byte or
      // a truncated sequence throws InvalidFormatException.
      if (b < 0x80)
        s.append((char)b);
      else if ((b & 0xe0) == 0xc0) {
        // expecting only one following byte
        if (i == bytes.length-1)
          throw new InvalidFormatException("Illegal UTF encoding");
        int b1 = bytes[++i] & 0xff;
        if ((b1 & 0xc0) != 0x80)
          throw new InvalidFormatException("Illegal UTF encoding");
        s.append((char)(((b & 0x1f) << 6) | (b1 & 0x3f)));
      }
      else if ((b & 0xf0) == 0xe0) {
        // expecting two following bytes
        if (i >= bytes.length-2)
          throw new InvalidFormatException("Illegal UTF encoding");
        int b1 = bytes[++i] & 0xff;
        int b2 = bytes[++i] & 0xff;
        if ((b1 & 0xc0) != 0x80 || (b2 & 0xc0) != 0x80)
          throw new InvalidFormatException("Illegal UTF encoding");
        s.append((char)(((b & 0x0f) << 12) | ((b1 & 0x3f) << 6) | (b2 & 0x3f)));
      }
      else if ((b & 0xf8) == 0xf0) {
        // expecting three following bytes, decoded into a surrogate pair
        if (i >= bytes.length-3)
          throw new InvalidFormatException("Illegal UTF encoding");
        int b1 = bytes[++i] & 0xff;
        int b2 = bytes[++i] & 0xff;
        int b3 = bytes[++i] & 0xff;
        if ((b1 & 0xc0) != 0x80 || (b2 & 0xc0) != 0x80 || (b3 & 0xc0) != 0x80)
          throw new InvalidFormatException("Illegal UTF encoding");
        // A four-byte sequence carries a code point above U+FFFF, which Java stores as a surrogate
        // pair. Example: F0 9F 98 80 gives 0x1F600; minus 0x10000 is 0xF600, so the pair is D83D
        // DE00.
        int sp = (((b & 0x07) << 18) | ((b1 & 0x3f) << 12) |
                  ((b2 & 0x3f) << 6) | (b3 & 0x3f)) - 0x10000;
        s.append((char) (0xd800 + (sp >> 10))); // high surrogate
        s.append((char) (0xdc00 + (sp & 0x3ff))); // low surrogate
      }
      else
        throw new InvalidFormatException("Illegal UTF encoding");
    }

    return s.toString();
  }

  public static int hashBytes(Streamable o)
  {
    // Hashes the serialized bytes as a String built with the default charset, so the value can
    // differ between platforms.
    return new String(Utils.toBytes(o)).hashCode();
  }


  public static int input24bit(InputStream in) throws IOException
  {
    int b0 = in.read();
    int b1 = in.read();
    int b2 = in.read();

    // All three reads happen before the check, and any -1 means the stream ended inside the value.
    // The result has a zero top byte, so it lies in 0 to 0xFFFFFF.
    if (b0 == -1 || b1 == -1 || b2 == -1)
      throw new EOFException();
    else
      return Utils.bytesToWord(0x00, b0, b1, b2);
  }

  public static BigInteger inputBignum(int nBytes, InputStream is)
    throws IOException
  {
    byte [] buf = new byte[nBytes];

    Utils.inputByteArray(buf, is);

    BigInteger val = BigInteger.valueOf(0);

    try {
      // Signum 1 treats buf as an unsigned big-endian magnitude, so a leading 0x80 byte still
      // gives a positive value. An nBytes of 0 gives zero.
      val = new BigInteger(1, buf);
    }
    catch (NumberFormatException e) {
      throw new IOException(e.toString());
    }

    return val;
  }

  public static byte inputByte(InputStream is) throws IOException
  {
    int b = is.read();

    if (b == -1)
      throw new EOFException(); // must be EOF
    else
      return (byte)b;
  }

  public static void inputByteArray(byte [] buf, int off, int len,
                                    InputStream is) throws IOException
  {
    int b, cnt, end = off + len;

    // read may return fewer bytes than asked for. The loop keeps going until len bytes arrive; an
    // earlier end of stream throws and reports how many bytes arrived.
    for (cnt = off; cnt < end; cnt += b)
      if ((b = is.read(buf, cnt, end - cnt)) == -1)
        throw new IOException("End of stream reached before all " +
                              len + " expected bytes could be read. " +
                              "Only received " + (cnt - off) + 
                              " bytes before the end of the stream was reached");
  }

  public static byte [] inputByteArray(byte [] buf, InputStream is)
    throws IOException
  {
    Utils.inputByteArray(buf, 0, buf.length, is);

    return buf;
  }

  public static byte [] inputBytes(InputStream is, int len) throws IOException
  {
    byte [] buf = new byte[len];

    return Utils.inputByteArray(buf, is);
  }

  public static short inputShort(InputStream in) throws IOException
  {
    int b0 = in.read();
    int b1 = in.read();

    if (b0 == -1 || b1 == -1)
      throw new EOFException(); /* must be EOF */
    else
      return Utils.bytesToShort(b0, b1);
  }

  public static int inputWord(InputStream in) throws IOException
  {
    int b0 = in.read();
    int b1 = in.read();
    int b2 = in.read();
    int b3 = in.read();

    if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1)
      throw new EOFException(); /* must be EOF */
    else
      return Utils.bytesToWord(b0, b1, b2, b3);
  }

  /**
   * Returns the number of bytes needed to store the given BigInt.
   *
   * @param val the BigInt
   *
   * @return the number of bytes needed to store the given BigInt
   */
  public static int length(BigInt val) 
  {
    // Same rule as the BigInteger overload: bits divided by 8, rounded up, with 1 for zero.
    int nBits = val.bitLength();

    if (nBits == 0)
      return 1;
    else
      return ((nBits - 1) / 8) + 1;
  }

  /**
   * Returns the number of bytes needed to store the given BigInteger.
   *
   * @param val the BigInteger
   *
   * @return the number of bytes needed to store the given BigInteger
   */
  public static int length(BigInteger val) 
  {
    // bitLength excludes the sign bit, so this counts magnitude bytes: 255 needs 1 and 256 needs
    // 2. Zero is reported as 1 byte.
    int nBits = val.bitLength();

    if (nBits == 0)
      return 1;
    else
      return ((nBits - 1) / 8) + 1;
  }

  public static byte [] longToBytes(long l)
  {
    byte [] b = new byte[8];

    b[0] = (byte)(l >> 56);
    b[1] = (byte)(l >> 48);
    b[2] = (byte)(l >> 40);
    b[3] = (byte)(l >> 32);
    b[4] = (byte)(l >> 24);
    b[5] = (byte)(l >> 16);
    b[6] = (byte)(l >> 8);
    b[7] = (byte)l;

    return b;
  }

  public static void longsToBytes(long l[], int lOff, byte b[], int bOff, int lLen)
  {
    int i, j;

    for (i = lOff, j = bOff, lLen += lOff; i < lLen; i++) {
      b[j++] = (byte)(l[i] >> 56);
      b[j++] = (byte)(l[i] >> 48);
      b[j++] = (byte)(l[i] >> 40);
      b[j++] = (byte)(l[i] >> 32);
      b[j++] = (byte)(l[i] >> 24);
      b[j++] = (byte)(l[i] >> 16);
      b[j++] = (byte)(l[i] >> 8);
      b[j++] = (byte)l[i];
    }
  }

  public static void longsToBytes(long l[], byte b[])
  {
    Utils.longsToBytes(l, 0, b, 0, l.length);
  }

  public static Date minutesFrom(Date d, int minutes)
  {
    Calendar c = Calendar.getInstance();

    c.setTime(d);
    // Moves by minutes in the default zone; negative values go back.
    c.add(Calendar.MINUTE, minutes);

    return c.getTime();
  }

  /**
   * Convenience method to write <code>w</code> to
   * <code>OutputStream</code>.  Output is in network byte (big-endian)
   * order.
   */
  public static void output(int w, OutputStream out) throws IOException
  {
    Utils.outputWord(w, out);
  }

  /**
   * Convenience method to write <code>l</code> to
   * <code>OutputStream</code>.  Output is in network byte (big-endian)
   * order.
   */
  public static void output(long l, OutputStream out) throws IOException
  {
    Utils.outputLong(l, out);
  }

  /**
   * Convenience method to write <code>n</code> to
   * <code>OutputStream</code>.  Output is in network byte (big-endian)
   * order without leading zeros.
   */
  public static void output(BigInteger n, OutputStream out) throws IOException
  {
    Utils.outputBignum(n, out);
  }

  /**
   * Convenience method to write <code>s</code> to
   * <code>OutputStream</code>.  Output is in network byte (big-endian)
   * order.
   */
  public static void output(short s, OutputStream out) throws IOException
  {
    Utils.outputShort(s, out);
  }

  public static void output24bit(int w, OutputStream out) throws IOException
  {
    // Only the low 24 bits of w are written, high byte first.
    out.write((byte)(w >> 16));
    out.write((byte)(w >> 8));
    out.write((byte)w);
  }

  public static void outputBignum(BigInteger val, OutputStream os)
    throws IOException
  {
    os.write(Utils.toByteArray(val));
  }

  public static void outputLong(long l, OutputStream out) throws IOException
  {
    out.write((byte)(l >> 56));
    out.write((byte)(l >> 48));
    out.write((byte)(l >> 40));
    out.write((byte)(l >> 32));
    out.write((byte)(l >> 24));
    out.write((byte)(l >> 16));
    out.write((byte)(l >> 8));
    out.write((byte)l);
  }

  /**
   * Takes an int; only its low 16 bits are written.
   */
  public static void outputShort(int s, OutputStream out) throws IOException
  {
    out.write((byte)(s >> 8));
    out.write((byte)s);
  }

  public static void outputString(String s, OutputStream os)
    throws IOException
  {
    // getBytes uses the platform default charset.
    os.write(s.getBytes());
  }

  public static void outputWord(int w, OutputStream out) throws IOException
  {
    out.write((byte)(w >> 24));
    out.write((byte)(w >> 16));
    out.write((byte)(w >> 8));
    out.write((byte)w);
  }

  public static Date parseDate(String s)
  {
    return Utils.parseDate(s, false);
  }

  public static Date parseDate(String s, boolean longYear)
  {
    if (s == null) return null;

    int off=-2, year=0, month, day, hour, minute, second=0;

    // The four-digit-year form is also chosen when 'Z', '+' or '-' sits at index 14, which is
    // exactly where it falls after YYYYMMDDhhmmss.
    if (longYear || (s.indexOf('Z') == 14 || s.indexOf('+') == 14 ||
                     s.indexOf('-') == 14)) {
      off+=2; year  = 100*Utils.parseDateInt(s, off);
      off+=2; year += Utils.parseDateInt(s, off);
    }
    else {    
      // Two-digit years use a window: 50 to 99 map to 1950-1999, and 00 to 49 map to 2000-2049.
      off+=2; year  = 1900+Utils.parseDateInt(s, off);
      if (year < 1950) year += 100;
    }
    off+=2; month  = Utils.parseDateInt(s, off);
    off+=2; day    = Utils.parseDateInt(s, off);
    off+=2; hour   = Utils.parseDateInt(s, off);
    off+=2; minute = Utils.parseDateInt(s, off);
    // Seconds are optional. They are read only when a digit follows the minutes; otherwise second
    // stays 0 and the zone marker starts there.
    if ((s.charAt(off+2) >= '0') && (s.charAt(off+2) <= '9')) {
        off+=2; second = Utils.parseDateInt(s, off);
    }

    int tzOffset = 0;

    off+=2;
    // Anything other than 'Z' is read as a sign followed by hhmm. Example: +0530 gives
    // (5*60+30)*60*1000 = 19,800,000 ms, and a '-' negates it.
    if (s.charAt(off) != 'Z') {
      int hrOff  = Utils.parseDateInt(s, off + 1);
      int minOff = Utils.parseDateInt(s, off + 3);
      tzOffset = (hrOff * 60 + minOff) * 60 * 1000;
      if (s.charAt(off) == '-') tzOffset = -tzOffset;
    }

    TimeZone tz = new SimpleTimeZone(tzOffset, "");

    Calendar c = Calendar.getInstance(tz);

    // Calendar months are zero-based, hence month-1. clear drops the milliseconds of the current
    // time that getInstance starts from.
    c.clear();
    c.set(year, month-1, day, hour, minute, second);

    return c.getTime();
  }

  static int parseDateInt(String s, int offset)
  {
    return 10*(s.charAt(offset)-48) + (s.charAt(offset + 1)-48);
  }

  public static String plural(int n, String noun)
  {
    return n + " " + noun + (n==1 ? "" : "s");
  }

  /**
   * Rotate left.
   *
   * @param x the int being rotated 
   * @param s number of bits to rotate
   *
   * @return the rotated int
   */
  public static int rotl(int x, int s) {
    // Java takes int shift counts mod 32, so an s of 0 returns x unchanged. s is expected in 0 to
    // 31.
    return((x << s) | (x >>> (32-s)));
  }

  public static short rotlShort(int x, int s) {
    int X = x & 0xffff;
    // x is masked to 16 bits first so the right shift brings in zeros. s is expected in 0 to 16.
    return((short) ( (X << s) | (X >> (16-s)) ));
  }

  /**
   * Rotate right.
   *
   * @param x the int being rotated 
   * @param s number of bits to rotate
   *
   * @return the rotated int
   */
  public static int rotr(int x, int s) {
    return((x >>> s) | (x << (32-s)));
  }

  public static short rotrShort(int x, int s) {
    int X = x & 0xffff;
    return((short) ( (X >> s) | (X << (16-s)) ));
  }

  public static void setArray(byte [] arr, byte b)
  {
    // A null array is a no-op, as in every setArray overload.
    if (arr == null) return;
    for (int i = 0, size = arr.length; i < size; i++)
      arr[i] = b;
  }
  public static void setArray(byte [] arr, int off, int len, byte b)
  {
    if (arr == null) return;
    for (int i = off, n=off + len; i < n; i++)
      arr[i] = b;
  }

  public static void setArray(int [] arr, int w)
  {
    if (arr == null) return;
    for (int i = 0, size = arr.length; i < size; i++)
      arr[i] = w;
  }

  public static void setArray(short [] arr, short s)
  {
    if (arr == null) return;
    for (int i = 0, size = arr.length; i < size; i++)
      arr[i] = s;
  }
  public static byte [] shortToBytes(short s)
  {
    byte [] b = new byte[2];

    b[0] = (byte)(s >> 8);
    b[1] = (byte)s;

    return b;
  }

  /**
   *  Converts an array of shorts into an array of bytes.  Shorts are
   *  split, big-endian, from <code>s</code> into
   *  <code>b</code>.
   *
   *  @param s an array of shorts
   *  @param b an array of bytes
   */
  public static void shortsToBytes(short s[], byte b[]) {
    int i, j;

    for (i = 0, j = 0; i < s.length; i++) {
      b[j++] = (byte) (s[i] >> 8);
      b[j++] = (byte) s[i];
    }
  }

  /**
   * Singles out EOL characters and removes them.
   *
   */
  public static String stripEOL(String s)
  {
    StringBuffer strBuf = new StringBuffer(s.length());

    for (int i = 0, size = s.length(); i < size; i++) {
      char ch = s.charAt(i);

      if (ch != '\r' && ch != '\n')
        strBuf.append(ch);
    }

    return strBuf.toString();
  }

  /**
   * Returns base64-encoded representation of <code>data</code>.  The
   * representation includes EOL characters, which are obtained from
   * <code>System.getProperty("line.separator")</code>.
   *
   * @param data bytes to be encoded into Base64
   *
   * @return string representation of <code>data</code> in Base64.
   */
  public static String toBase64(byte [] data)
  {
    return Utils.toBase64(data, true);
  }

  /**
   * Returns base64-encoded representation of <code>data</code>.  The
   * representation includes the EOL characters as specified
   * <code>lineSeparator</code>.
   *
   * @param data bytes to be encoded into Base64
   * @param lineSeparator the end of line character(s) to separate lines
   *
   * @return string representation of <code>data</code> in Base64.
   */
  public static String toBase64(byte [] data, String lineSeparator)
  {
    // Four chars per started triple, plus one separator per 48-byte block and one more for the
    // trailing separator.
    int estimatedOutputLength = ((data.length + 2) / 3) * 4 +
      ((data.length / 48) + 1) * lineSeparator.length();
    StringBuffer output = new StringBuffer(estimatedOutputLength);
    
    for (int i = 0, size = data.length; i < size; i+=3) {
      // rem is how many input bytes remain for this group (1 to 3); 1 leaves two '=' and 2 leaves
      // one. Example: 4D 61 encodes as "TWE=".
      int rem = Math.min(data.length - i, 3);
      output.append(Utils.base64_encode((data[i] & 0xFC)>> 2));
      
      switch (rem) {
      case 1:
        output.append(Utils.base64_encode((data[i] & 0x03) << 4));
        break;
      
      case 2:
      case 3:
        output.append(Utils.base64_encode(((data[i] & 0x03) << 4) + 
                                   ((data[i + 1] & 0xF0) >> 4)));
      }
      switch (rem) {
      case 1:
        output.append('=');
        break;
      
      case 2:
        output.append(Utils.base64_encode((data[i + 1] & 0x0F) << 2));
        break ;
      
      case 3:
        output.append(Utils.base64_encode(((data[i + 1] & 0x0F) << 2) + 
                                   ((data[i + 2] & 0xC0) >> 6)));
        break;
      }

      switch (rem) {
      case 1:
      case 2:
        output.append('=');
        break ;
      
      case 3:
        output.append(Utils.base64_encode(data[i+2] & 0x3F));
        break;
      }

      // Every 48 input bytes fill 64 output chars. The separator goes after the group starting at
      // offset 45 within each block, which is the last group of that block.
      if ((i % 48) == 45)
        output.append(lineSeparator);
    }

    // need to tack one on? Not when the last group, at offset 45 of its block, ended a line.
    if ( (data.length - 1) % 48 < 45 )
      output.append(lineSeparator);

    return output.toString();
  }

  /**
   * Returns base64-encoded representation of <code>data</code>.  The
   * representation optionally includes EOL characters obtained from
   * <code>System.getProperty("line.separator")</code>.
   *
   * @param data bytes to be encoded into Base64
   *
   * @param insertSeparators true means EOL characters will be included;
   *  false means they won't.
   *
   * @return string representation of <code>data</code> in Base64.
   */
  public static String toBase64(byte [] data, boolean insertSeparators) 
  {
    // An empty separator yields one unbroken line.
    String lineSeparator = insertSeparators ? System.getProperty("line.separator") :
      "";
    
    return Utils.toBase64(data, lineSeparator);
  }

  /**
   * Converts a <code>BigInt</code> to an array of bytes.  Will not
   * include any leading zeros; if you want any leading zeros to
   * appear, use the <code>toByteArray(BigInt, byte [], int, int)</code> method.
   *
   * @param val the number
   *
   * @return the array of bytes that represents <code>val</code>
   */
  public static byte [] toByteArray(BigInt val)
  {
    // remove leading zeros if necessary
    byte [] buf = val.toByteArray();

    // buf must hold at least one byte, or buf[0] throws.
    if (buf[0] == 0) {
      byte [] buf2 = new byte[buf.length - 1];
      System.arraycopy(buf, 1, buf2, 0, buf2.length);
      return buf2;
    }
    else
      return buf;
  }

  /**
   * Converts a <code>BigInt</code> to an array of bytes, padded with
   * leading zeros to fill <code>len</code> bytes.
   *
   * @param val the number
   *
   * @param buf the buffer in which to return the number
   *
   * @param off the index in <code>buf</code> at which to start writing the number
   *
   * @param len the number of bytes of <code>buf</code> to fill
   *
   * @throws ArithmeticException if the argument is too big to fit
   *   in <code>buf</code>
   */
  public static void toByteArray(BigInt val, byte [] buf, int off, int len)
    throws ArithmeticException
  {
    // remove leading zeros if necessary
    byte [] buf2 = Utils.toByteArray(val);

    // The check is made after stripping, so a value whose only extra byte was the sign byte still
    // fits: 255 fits in len 1.
    if (buf2.length > len)
      throw new ArithmeticException("The argument is too big to fit in " +
                                    "the destination buffer");

    // Clears the whole target range first, so bytes left over from earlier use become leading
    // zeros.
    setArray(buf, off, len, (byte)0);

    // Right-aligns the value so the zeros set above become its leading bytes. Example: 0x80 into
    // len 4 gives 00 00 00 80.
    System.arraycopy(buf2, 0, buf, off + (len - buf2.length), buf2.length);
  }

  /**
   * Converts a <code>BigInteger</code> to an array of bytes.  Will not
   * include any leading zeros; if you want any leading zeros to
   * appear, use the <code>toByteArray(BigInteger, byte [], int, int)</code> method.
   *
   * @param val the number
   *
   * @return the array of bytes that represents <code>val</code>
   */
  public static byte [] toByteArray(BigInteger val)
  {
    // remove leading zeros if necessary
    byte [] buf = val.toByteArray();

    // BigInteger.toByteArray is two's complement and prepends a 00 byte when the top bit is set
    // (128 gives 00 80). Dropping that byte leaves the unsigned magnitude. Zero comes back as an
    // empty array, and a negative value keeps its leading FF.
    if (buf[0] == 0) {
      byte [] buf2 = new byte[buf.length - 1];
      System.arraycopy(buf, 1, buf2, 0, buf2.length);
      return buf2;
    }
    else
      return buf;
  }

  /**
   * Converts a <code>BigInteger</code> to an array of bytes, padded with
   * leading zeros to fill <code>len</code> bytes.
   *
   * @param val the number
   *
   * @param buf the buffer in which to return the number
   *
   * @param off the index in <code>buf</code> at which to start writing the number
   *
   * @param len the number of bytes of <code>buf</code> to fill
   *
   * @throws ArithmeticException if the argument is too big to fit
   *   in <code>buf</code>
   */
  public static void toByteArray(BigInteger val, byte [] buf,
                                 int off, int len) throws ArithmeticException
  {
    // remove leading zeros if necessary
    byte [] buf2 = Utils.toByteArray(val);

    if (buf2.length > len)
      throw new ArithmeticException("The argument is too big to fit in " +
                                    "the destination buffer");

    setArray(buf, off, len, (byte)0);

    System.arraycopy(buf2, 0, buf, off + (len - buf2.length), buf2.length);
  }

  public static byte [] toBytes(Streamable o)
  {
    try {
      // The buffer is sized from o.length(). An IOException from output is rethrown unchecked as
      // StreamableOutputException.
      FixedByteArrayOutputStream os = new FixedByteArrayOutputStream(o.length());
      o.output(os);
      return os.getBytes();
    }
    catch (IOException ex) {
      throw new StreamableOutputException(ex);
    }
  }

  public static byte[] toBytes(InputStream is) throws IOException
  {
    UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();

    int c;
    byte [] buf = new byte[4096];

    // Reads to end of stream in 4096-byte chunks; the stream is not closed here.
    while ((c = is.read(buf)) != -1)
      os.write(buf, 0, c);

    return os.toByteArray();
  }

  public static String toHexString(byte [] b)
  {
    // null is treated as empty rather than throwing.
    if (b == null)
      return "";
    else
      return Utils.toHexString(b, 0, b.length);
  }

  public static String toHexString(byte [] b, int off, int len)
  {
    String hexDigits = "0123456789abcdef";

    StringBuffer s = new StringBuffer();

    for (int i=off, n=off+len; i<n; i++) {
      // High nibble first, in lowercase digits. Example: 0x0F gives "0f".
      s.append(hexDigits.charAt((b[i] & 0xff) >> 4));
      s.append(hexDigits.charAt(b[i] & 0x0f));
    }

    return s.toString();
  }

  public static InputStream toStream(Streamable o)
  {
    return new UnsyncByteArrayInputStream(Utils.toBytes(o));
  }

  public static String toString(Vector v)
  {
    if (v == null)
      return "null";

    StringBuffer s = new StringBuffer();

    s.append("{ ");

    // An empty vector gives "{  }".
    for (int i = 0, n=v.size(); i < n; i++) {
      s.append(v.elementAt(i).toString());
      if (i != n-1)
        s.append(", ");
    }

    s.append(" }");

    return s.toString();
  }

  public static String toURLEncoded(String s)
  {
    // x-www-form-urlencoded encoding using the platform default charset
    return URLEncoder.encode(s);
  }

  public static byte[] toUTF8(String s)
  {
    UnsyncByteArrayOutputStream buf = new UnsyncByteArrayOutputStream((int) (s.length() * 2));

    /* 
       Each char is translated into one to three UTF-8 bytes; a
       surrogate pair is translated into four UTF-8 bytes.
    */

    try { 
      for (int j = 0, len = s.length(); j < len; j++)
	{
	  char c = s.charAt(j);
	  
	  if (c < 0x0080)
	    buf.write((byte)c);
	  else if (c < 0x0800) {
	    // In Java, & binds tighter than | and >> binds tighter than both, so each byte is masked
	    // before the marker bits are set. Example: U+00E9 becomes C3 A9.
	    buf.write(0xc0 | c >> 6);
	    buf.write(0x80 | c & 0x3f);
	  }
	  else if (c >= 0xd800 && c < 0xdc00 && j != s.length()-1 && 
		   s.charAt(j + 1) >= 0xdc00 && s.charAt(j + 1) < 0xe000)  {
	    /* found a close surrogate pair */
	    int sp = ((c - 0xd800) << 10) + (s.charAt(j + 1) - 0xdc00) + 0x10000;
	    // Recombines a high and a low surrogate into one code point and writes it as four bytes. A
	    // surrogate without its partner falls through to the three-byte branch below.
	    buf.write(0xf0 | sp >> 18);
	    buf.write(0x80 | sp >> 12 & 0x3f);
	    buf.write(0x80 | sp >> 6 & 0x3f);
	    buf.write(0x80 | sp & 0x3f);
	    j++; // the low surrogate has been consumed
	  }
	  else {
	    buf.write(0xe0 | c >> 12);
	    buf.write(0x80 | c >> 6 & 0x3f);
	    buf.write(0x80 | c & 0x3f);
	  }
	}
    }
    catch (IOException ex) {
      // This can't happen.
      throw new RuntimeException(ex.toString());
    }

    return buf.toByteArray();
  }

  public static byte [] unicodeToBytes(String s)
  {
    char [] c = new char[s.length()];
    // Two bytes per UTF-16 unit.
    byte [] b = new byte[c.length << 1];

    s.getChars(0, c.length, c, 0);
    Utils.charsToBytes(c, b);

    return b;
  }

  public static byte [] wordToBytes(int w)
  {
    byte [] b = new byte[4];

    b[0] = (byte)(w >> 24);
    b[1] = (byte)(w >> 16);
    b[2] = (byte)(w >> 8);
    b[3] = (byte)w;

    return b;
  }

  public static void wordsToBytes(int w[], int wOff, byte b[], int bOff, int wLen)
  {
    int i, j;

    for (i = wOff, j = bOff, wLen += wOff; i < wLen; i++) {
      b[j++] = (byte)(w[i] >> 24);
      b[j++] = (byte)(w[i] >> 16);
      b[j++] = (byte)(w[i] >> 8);
      b[j++] = (byte)w[i];
    }
  }

  public static void wordsToBytes(int w[], byte b[])
  {
    Utils.wordsToBytes(w, 0, b, 0, w.length);
  }

  /**
   * Returns the XOR of two arrays of bytes.  Bytes are XOR'd starting
   * with the rightmost bytes.  For example,
   *
   * <pre>
   * a  3d 87 32
   * b  f2 32
   *
   * c  3d 75 00
   * </pre>
   *
   *
   * @param a the first array of bytes
   * @param b the second array of bytes
   *
   * @return the XOR of them
   */
  public static byte [] xor(byte [] a, byte [] b)
  {
    // Neither argument may be null. The result always has the length of the longer array.
    int aLen = a.length;
    // j is the length difference; b[i-j] lines each byte of b up with a from the right.
    int j = aLen - b.length;

    // is a shorter than b?
    if (j < 0)
      return Utils.xor(b, a); // a is smaller than b
    else {
      byte [] c = new byte[aLen];

      /* the first j bytes of c will be equal to the first j bytes of
         a. */

      System.arraycopy(a, 0, c, 0, j);

      for (int i = j; i < aLen; i++)
        c[i] = (byte)(a[i] ^ b[i-j]);

      return c;
    }
  }
}
