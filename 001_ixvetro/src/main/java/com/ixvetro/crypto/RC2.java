/*
 * Implements the RC2 block cipher on 8-byte blocks as a BlockCipher. initialize or setAlgID first
 * runs init, which checks the identifier's OID and reads the effective key length and IV, making a
 * random IV if none is given. setKeyMaterial then turns the symmetric key into 64 16-bit subkeys
 * in expKey. encryptOp and decryptOp check the cipher's direction and then run encryptBlock or
 * decryptBlock, which both read that shared schedule, so a key must be set before any block is
 * processed.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

final public class RC2 extends BlockCipher {

  /**
   * Effective key length in bits; setKeyMaterial uses it to limit the key material through eBits
   * and mask.
   */
  private int effectiveKeyLength;
  /**
   * True only when the identifier carried a positive effective length; otherwise setKeyMaterial
   * sets the length to eight times the key's byte count.
   */
  private boolean effectiveKeyLength_specified = false;
  private static final int BLOCK_SIZE = 8;
  /**
   * 64 subkeys built by setKeyMaterial and read by both block routines; null until a key is set.
   */
  private short expKey[];

  // RC2 key-expansion permutation table
  private static final byte sBox[] = {
    -39,  120,  -7, -60,  25, -35, -75, -19,
     40,  -23,  -3, 121,  74, -96, -40, -99,
    -58,  126,  55, -125, 43, 118, 83,  -114,
     98,   76, 100, -120, 68, -117, -5, -94,
     23,  -102, 89, -11, -121, -77,  79, 19,
     97,   69, 109, -115,  9, -127, 125, 50,
    -67,  -113, 64, -21, -122, -73, 123, 11,
    -16,  -107, 33, 34, 92, 107, 78, -126,
     84,  -42, 101, -109, -50, 96, -78, 28,
     115,  86, -64, 20, -89, -116, -15, -36,
     18,  117, -54, 31, 59, -66, -28, -47,
     66,  61, -44, 48, -93, 60, -74, 38,
    111,  -65, 14, -38, 70, 105, 7, 87,
     39,  -14, 29, -101, -68, -108, 67, 3,
    -8,  17, -57, -10, -112, -17, 62, -25,
      6,  -61, -43, 47, -56, 102, 30, -41,
      8,  -24, -22, -34, -128, 82, -18, -9,
    -124, -86, 114, -84, 53, 77, 106, 42,
    -106, 26, -46, 113, 90, 21, 73, 116,
     75,  -97, -48, 94, 4, 24, -92, -20,
    -62, -32, 65, 110, 15, 81, -53, -52,
     36,  -111, -81, 80, -95, -12, 112, 57,
    -103, 124,   58, -123, 35, -72, -76, 122,
     -4,   2,  54,  91, 37, 85, -105, 49,
     45,  93,  -6, -104, -29, -118, -110, -82,
      5, -33,  41, 16, 103, 108, -70, -55,
    -45,   0,   -26, -49, -31,  -98,  -88, 44,
     99,  22,    1,   63,  88,  -30, -119, -87,
     13,  56,   52,   27, -85,   51,  -1,  -80,
    -69,  72,   12,   95, -71,  -79, -51,  46,
    -59, -13,  -37,   71, -27,  -91, -100, 119,
     10,  -90,   32,  104, -2,  127,  -63, -83
  };

  public RC2() {
    super(BLOCK_SIZE);
    mode = 1;
  }

  public String algName() {
    return "RC2";
  }

  protected void decryptBlock(byte[] src, int pos,
                              byte[] dst, int out) throws CipherException {
    // Each word is little-endian: the low byte is masked to stop sign extension, then the high
    // byte is shifted above it.
    short  x0 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short  x1 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short  x2 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short  x3 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    // Runs encryption backwards: i walks the subkeys from 63 down to 0, four per pass.
    int i = 63;
    do {
      // The mashing is undone before the passes that use subkeys 19..16 and 43..40, because
      // encryption mashes right after those subkeys; words go in reverse order and are subtracted.
      if ((i == 19) | (i == 43)) {
        x3 -= expKey[x2 & 63];
        x2 -= expKey[x1 & 63];
        x1 -= expKey[x0 & 63];
        x0 -= expKey[x3 & 63];
      }

      // Each step inverts its encryption step: it rotates right by the amount encryption rotated
      // left, then subtracts the same two masked terms and subkey.
      x3 = (short) (Utils.rotrShort(x3, 5) 
                    -(~x2 & x0) -(x2 & x1) -expKey[i--]);
        
      x2 = (short) (Utils.rotrShort(x2, 3)
                    -(~x1 & x3) -(x1 & x0) -expKey[i--]);
        
      x1 = (short) (Utils.rotrShort(x1, 2)
                    -(~x0 & x2) -(x0 & x3) -expKey[i--]);
        
      x0 = (short) (Utils.rotrShort(x0, 1)
                    -(~x3 & x1) -(x3 & x2) -expKey[i--]);
    } while (i >= 0);

    dst[out++] = (byte) (x0);
    dst[out++] = (byte) (x0 >>> 8);
    dst[out++] = (byte) (x1);
    dst[out++] = (byte) (x1 >>> 8);
    dst[out++] = (byte) (x2);
    dst[out++] = (byte) (x2 >>> 8);
    dst[out++] = (byte) (x3);
    dst[out++] = (byte) (x3 >>> 8);
  }

  protected void encryptBlock(byte[] src, int pos,
                              byte[] dst, int out) throws CipherException {
    short x0 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short x1 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short x2 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    short x3 = (short) ((int) (src[pos++] & 0xff) | (src[pos++] << 8));
    // Sixteen passes of four steps use all 64 subkeys in order.
    int i = 0;
    do {
      x0 = Utils.rotlShort(
                           (x0+ (~x3 & x1) +(x3 & x2) +expKey[i++]), 1);
      x1 = Utils.rotlShort(
                           (x1+ (~x0 & x2) +(x0 & x3) +expKey[i++]), 2);
      x2 = Utils.rotlShort(
                           (x2+ (~x1 & x3) +(x1 & x0) +expKey[i++]), 3);
      x3 = Utils.rotlShort(
                           (x3+ (~x2 & x0) +(x2 & x1) +expKey[i++]), 5);

      // i has already moved past the pass, so mashing follows the fifth and eleventh passes; each
      // word adds the subkey picked by the low six bits of the word before it.
      if ((i == 20) | (i == 44)) {
        x0 += expKey[x3 & 63];
        x1 += expKey[x0 & 63];
        x2 += expKey[x1 & 63];
        x3 += expKey[x2 & 63];
      }
    } while (i < 64);
    dst[out++] = (byte) (x0);
    dst[out++] = (byte) (x0 >>> 8);
    dst[out++] = (byte) (x1);
    dst[out++] = (byte) (x1 >>> 8);
    dst[out++] = (byte) (x2);
    dst[out++] = (byte) (x2 >>> 8);
    dst[out++] = (byte) (x3);
    dst[out++] = (byte) (x3 >>> 8);
  }

  public void erase() {
    super.erase();
    // Zeroes the subkeys so key-derived values do not stay in memory after the base state is
    // cleared.
    Utils.setArray(expKey, (short) 0);
  }

  public AlgorithmIdentifier getAlgID() {
    FIPS_140_2.assertReadyState();
    // Builds a new identifier from the current IV and effective key length, the values decryption
    // will need.
    return new RC2AlgorithmIdentifier(getIV(), effectiveKeyLength);
  }
  
  public int getEffectiveKeyLength() {
    FIPS_140_2.assertReadyState();
    return effectiveKeyLength;
  }

  /**
   * Resets the effective-length state first so a value from an earlier identifier is not carried
   * over, and rejects any OID but RC2-CBC. A generic identifier is wrapped so its parameters are
   * parsed; a non-positive length leaves the default to setKeyMaterial. Without an IV, one block
   * of bytes from getRBS() is used, and setIV errors become AlgorithmIdentifierException.
   */
  private void init(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {

    effectiveKeyLength_specified = false;
    effectiveKeyLength = 0;

    if (!algID.getOID().equals(AlgID.RC2_CBC.getOID()))
      throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " +
                              algID + " for RC2");
    byte[] iv = null; // initialization vector
    RC2AlgorithmIdentifier rc2AlgID = null;
    if (!(algID instanceof RC2AlgorithmIdentifier)) {
      rc2AlgID = new RC2AlgorithmIdentifier(algID.getOID(), algID.getParameters());
    } else {
      rc2AlgID = (RC2AlgorithmIdentifier) algID;
    }
      
    iv = rc2AlgID.getIV();
    int eKL = rc2AlgID.getEffectiveKeyLength();
    if (eKL > 0) {
      effectiveKeyLength_specified = true;
      effectiveKeyLength = eKL;
    }
    if (iv == null) {
      iv = new byte[blockSize];
      getRBS().randomBytes(iv);
    }
    try {
      this.setIV(iv);
    } catch (CipherException ce) {
      throw new AlgorithmIdentifierException(ce.toString());
    }
  }

  public void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
    if (!(key instanceof SymmetricKey))
      throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    initialize(algID, (SymmetricKey) key, Padding.NONE, null);
  }

  public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
    initialize(algID, key, paddingID, null);
  }

  public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID, RandomBitsSource rbs) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {

    FIPS_140_2.assertReadyState();

    if (key == null) {
      throw new InvalidKeyException("Key cannot be null");
    }

    if (paddingID == null) {
      throw new CipherException("The paddingID parameter cannot be null");
    }  

    this.key = (SymmetricKey) key;
    this.rbs = rbs;
    // init must run before setKeyMaterial because it sets the flag that decides where the
    // effective key length comes from.
    init(algID);
    setKeyMaterial((SymmetricKey) this.key);
    releaseOp();
    this.paddingID = paddingID;
  }

  private void setKeyMaterial(SymmetricKey key2) throws InvalidKeyException {

    // Keys longer than 128 bytes are cut to their first 128; an empty key is rejected.
    int len = Math.min(key2.getBytesInternal().length, 128);

    if (len < 1) {
      throw new InvalidKeyException("Invalid RC2 key.");
    }

    if (!effectiveKeyLength_specified) {
      effectiveKeyLength = len * 8;
    }
    
    // eBits is the effective length in whole bytes, and mask keeps only the valid bits of its last
    // byte: for 63 bits, eBits is 8 and mask is 0xff >> 1 = 0x7f; for 40 bits, 5 and 0xff.
    int eBits = (effectiveKeyLength + 7) / 8;
    int mask = (0xff >> (8 * eBits - effectiveKeyLength));

    byte[] buf = new byte[128];
    System.arraycopy(key2.getBytesInternal(), 0, buf, 0, len);
    int i = len;

    // Extends the key to 128 bytes; each new byte is the table entry for the previous byte plus
    // the byte len places back, so with a 5-byte key buf[5] uses buf[4] + buf[0].
    while (i < 128) {
      buf[i] = sBox[(buf[i - 1] + buf[i - len]) & 0xff];i++;
    }
    // The masked byte is then fed backwards into every earlier byte, so the whole schedule depends
    // only on the effective bits.
    buf[128 - eBits] = sBox[mask & buf[128 - eBits] & 0xff];
    i = 128 - eBits - 1;

    while (i >= 0) {
      buf[i] = sBox[0xff & (buf[i + 1] ^ buf[i + eBits])];i--;
    }

    expKey = new short[64];
    i = 0;

    while (i < 128) {
      // Bytes pair little-endian: buf[0] is the low byte of expKey[0] and buf[1] its high byte.
      expKey[i/2] = (short)((buf[i+1] << 8) | (buf[i] & 0xff));i += 2;
    }
  }

  /**
   * Rebuilding the schedule when a key is held applies a changed effective length; key errors are
   * rethrown as AlgorithmIdentifierException.
   */
  public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    init(algID);
    if (this.key != null) {
      try {
        setKeyMaterial((SymmetricKey) this.key);
      } catch (InvalidKeyException ike) {
        throw new AlgorithmIdentifierException(ike.toString());
      }
    }
    releaseOp();
  }

  /**
   * Processes one 8-byte block at the given offsets once the direction check passes.
   */
  public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
    assertDecryption();
    decryptBlock(in, inOff, out, outOff);
  }

  public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
    assertEncryption();
    encryptBlock(in, inOff, out, outOff);
  }

  public String toString() {
    return algName();
  }
}
