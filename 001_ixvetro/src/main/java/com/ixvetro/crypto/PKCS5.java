package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Implement the PKCS #5/12 password-based encryption algorithms.
 *
 * In PKCS5 mode, this class deviates slightly from the standard
 * (usually) used for storing password-based encrypted data, as the
 * PKCS #5 standard only allows a fixed-length mangled version of
 * passwd to be used as the password. This implementation passes
 * ascii-encoded password with no mangling, which supports
 * variable-length passwords.
 */

public class PKCS5 implements ASN1Object, Serializable {
  /**
   * The identifier for no PKCS5 encryption.
   */
  public static final int NONE                  = -2;
  /**
   * The identifier for the MD-2 PKCS5 DES algorithm.
   */
  public static final int MD2_DES               = -1;
  /**
   * The identifier for the MD-5 PKCS5 DES algorithm.
   */
  public static final int MD5_DES               = 0;
  /**
   * The identifier for the 128bit PKCS12 RC4 algorithm.
   */
  public static final int SHA_128RC4            = 1;
  /**
   * The identifier for the 40bit PKCS12 RC4 algorithm.
   */
  public static final int SHA_40RC4             = 2;
  /**
   * The identifier for the PKCS12 3DES algorithm.
   */
  public static final int SHA_3DES              = 3;
  /**
   * The identifier for the PKCS12 2DES algorithm.
   */
  public static final int SHA_2DES              = 4;
  /**
   * The identifier for the 128bit PKCS12 RC2 algorithm.
   */
  public static final int SHA_128RC2            = 5;
  /**
   * The identifier for the 40bit PKCS12 RC2 algorithm.
   */
  public static final int SHA_40RC2             = 6;

  /**
   * Default PKCS5 salt length.
   */
  public static final int DEFAULT_SALT_LEN      = 8;
  /**
   * Default PKCS5 iteration count.
   */
  public static final int DEFAULT_ITER_COUNT    = 1024;

  private transient     String          passwd;

  private               byte[]          salt;
  private               int             count;
  private               int             mode;

  private transient     ASN1Sequence    contents;

  /**
   * Set the algorithm mode to be PKCS12/3DES with random salt and
   * DEFAULT_ITER_COUNT for the iteration count.  Use setPassword()
   * to set the password to encrypt with and then
   * encrypt()/decrypt().
   */

  public PKCS5() {
    this(SHA_3DES);
  }

  /**
   * Set the algorithm mode.  Use setPassword() to set the
   * password to encrypt with and then encrypt()/decrypt().
   */

  public PKCS5(int m) {
    this((String) null, (byte[]) null, DEFAULT_ITER_COUNT, m);
  }

  /**
   * Set the algorithm mode, iteration count and salt computation
   * source.
   * Use setPassword() to set the password to encrypt with
   * and then encrypt()/decrypt().
   *
   * @param m the mode.
   * @param c the count (> 0).
   * @param rbs the random salt source.
   */

  public PKCS5(int m, int c, RandomBitsSource rbs) {
    setMode(m);
    setCount(c);
    setSalt(makeSalt(rbs));
  }

  private byte[] makeSalt(RandomBitsSource rbs) {
    int saltLen = 0;
    switch (mode) {
    case MD5_DES:
    case MD2_DES:
    case SHA_128RC4:
    case SHA_40RC4:
    case SHA_3DES:
    case SHA_2DES:
    case SHA_128RC2:
    case SHA_40RC2:
      saltLen = DEFAULT_SALT_LEN;
      break;
    }
    return rbs.randomBytes(new byte[saltLen]);
  }

  /**
   * Set the algorithm mode and salt computation source.
   * Use setPassword() to set the password to encrypt with
   * and then encrypt()/decrypt().
   *
   * @param m the mode.
   * @param rbs the random salt source.
   */

  public PKCS5(int m, RandomBitsSource rbs) {
    this(m, DEFAULT_ITER_COUNT, rbs);
  }

  /**
   * Set the salt computation source.
   * Use setPassword() to set the password to encrypt with
   * and then encrypt()/decrypt().
   *
   * @param rbs the random salt source.
   */

  public PKCS5(RandomBitsSource rbs) {
    this(SHA_3DES, rbs);
  }

  /**
   * Set the password, salt, iteration count and algorithm mode.
   * Password is taken to be ASCII.
   *
   * @param p the password.
   * @param s the salt (must be 8 bytes long).
   * @param c the count (> 0).
   * @param m the mode.
   */

  public PKCS5(String p, byte[] s, int c, int m) {
    passwd = p;
    salt = s;
    count = c;
    setMode(m);
  }

  /**
   * Set the password, salt and algorithm mode. An
   * iteration count of DEFAULT_ITER_COUNT is used.
   * Password is taken to be ASCII.
   *
   * @param p the password.
   * @param s the salt (must be 8 bytes long).
   * @param m the mode.
   */

  public PKCS5(String p, byte[] s, int m) {
    this(p, s, DEFAULT_ITER_COUNT, m);
  }

  /**
   * Set the password, mode, iteration count and random salt
   * computation source. Password is taken to be ASCII.
   *
   * @param p the password.
   * @param m the mode.
   * @param c the count (> 0).
   * @param rbs the random salt source.
   */

  public PKCS5(String p, int m, int c, RandomBitsSource rbs) {
    this(m, c, rbs);
    passwd = p;
  }

  /**
   * Set the password, mode and random salt computation source. An
   * iteration count of DEFAULT_ITER_COUNT is used.
   * Password is taken to be ASCII.
   *
   * @param p the password.
   * @param m the mode.
   * @param rbs the random salt source.
   */

  public PKCS5(String p, int m, RandomBitsSource rbs) {
    this(m, rbs);
    passwd = p;
  }

  /**
   * Set the password and random salt computation source. An
   * iteration count of DEFAULT_ITER_COUNT is used.
   * Password is taken to be ASCII.
   *
   * @param p the password.
   * @param rbs the random salt source.
   */

  public PKCS5(String p, RandomBitsSource rbs) {
    this(rbs);
    passwd = p;
  }

  /**
   * Set the password, salt, iteration count and algorithm mode.
   * Password is taken to be binary (i.e, taken bytewise as chars).
   *
   * @param p the password.
   * @param s the salt.
   * @param i the count (> 0).
   * @param m the mode.
   */

  public PKCS5(byte[] p, byte[] s, int i, int m) {
    setPassword(p);
    setSalt(s);
    setCount(i);
    setMode(m);
  }

  /**
   * Set the password, salt and iteration count. An
   * algorithm mode of MD5_DES is assumed.
   * Password is taken to be binary (i.e, taken bytewise as chars).
   *
   * @param p the password.
   * @param s the salt.
   * @param i the count (> 0).
   */

  public PKCS5(byte[] p, byte[] s, int i) {
    this(p, s, i, MD5_DES);
  }

  public byte[] pad(byte[] bytes, int blockSize) throws CipherException {
    if (blockSize < 0 || blockSize > 255) {
      throw new CipherException("Block size has to be between 0 and 255");
    }
    byte[] padding = new byte[blockSize - bytes.length%blockSize];
    Utils.setArray(padding, (byte)padding.length);
    byte[] eb = new byte[bytes.length + padding.length];
    System.arraycopy(bytes, 0, eb, 0, bytes.length);
    System.arraycopy(padding, 0, eb, bytes.length, padding.length);
    return eb;
  }

  public byte[] unpad(byte[] bytes) throws CipherException {
    int padLen = bytes[bytes.length - 1]&0xFF;
    if (padLen == 0 || padLen > bytes.length) {
      throw new CipherException("Invalid padding string (or incorrect password)");
    }
    for (int i = bytes.length - padLen; i < bytes.length; i++) {
      if (bytes[i] != padLen) {
        throw new CipherException("Invalid padding string (or incorrect password)");
      }
    }
    byte[] out = new byte[bytes.length - padLen];
    System.arraycopy(bytes, 0, out, 0, out.length);
    return out;
  }

  /**
   * Encrypt the given data with the given password using the
   * algorithm of the current mode.  If no password was specified,
   * a CipherException is thrown.
   */

  public byte[] encrypt(byte[] data) throws CipherException {
    switch (mode) {
    case MD2_DES:
    case MD5_DES:
      return encryptPKCS5(data);
    default:
    case NONE:
    case SHA_128RC4:
    case SHA_40RC4:
    case SHA_3DES:
    case SHA_2DES:
    case SHA_128RC2:
    case SHA_40RC2:
      return encryptPKCS12(data);
    }
  }

  private byte[] encryptPKCS5(byte[] data) throws CipherException {
    MessageDigest md;
    try {
      if (mode == MD5_DES) {
        md = MessageDigest.getInstance(AlgID.md5);
      }
      else {
        md = MessageDigest.getInstance(AlgID.md2);
      }
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    }

    byte[] mdBuf = new byte[16];
  
    if (passwd == null) {
      throw new CipherException("Encryption password not set");

    }
    md.updateASCII(passwd);
    if (salt == null) {
      salt = makeSalt(RandomBitsSource.getDefault());
    }
    md.update(salt);
    md.computeCurrent();
    System.arraycopy(md.digestBits, 0, mdBuf, 0, mdBuf.length);

    for (int i = 0, len = count - 1; i < len; i++) {
      md.init();
      md.update(mdBuf);
      md.computeCurrent();
      System.arraycopy(md.digestBits, 0, mdBuf, 0, mdBuf.length);
    }

    byte[] key = new byte[8];
    byte[] iv = new byte[8];
    System.arraycopy(mdBuf, 0, key, 0, 8);
    System.arraycopy(mdBuf, 8, iv, 0, 8);

    try {
      Cipher c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(iv)));
      c.setKey(new SymmetricKey(key));
      return c.encrypt(data, true);
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    } catch (InvalidKeyException ike) {
      throw new CipherException(ike.toString());
    }
  }

  private byte[] encryptPKCS12(byte[] data) throws CipherException {
    int keyLen = 0;
    int ivLen = 0;
    AlgorithmIdentifier hashType = null;

    switch(mode) {
    case SHA_128RC4:
      keyLen = 16;
      ivLen = 0;
      hashType = AlgID.sha_1;
      break;
    case SHA_40RC4:
      keyLen = 5;
      ivLen = 0;
      hashType = AlgID.sha_1;
      break;
    case SHA_3DES:
      keyLen = 24;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_2DES:
      keyLen = 16;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_128RC2:
      keyLen = 16;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_40RC2:
      keyLen = 5;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    }
    
    if (passwd == null) {
      throw new CipherException("Encryption password not set");
    }
    if (salt == null) {
      salt = makeSalt(RandomBitsSource.getDefault());
    }
    byte[] key = pkcs12PseudoRandomBytes((byte)1, keyLen, hashType,
                                         passwd, salt, count);
    byte[] iv = null;
    if (ivLen != 0) {
      iv = pkcs12PseudoRandomBytes((byte)2, ivLen, hashType,
                                   passwd, salt, count);
    }
    Cipher c = null;

    try {
      switch (mode) {
      case SHA_128RC4:
      case SHA_40RC4:
        c = Cipher.getInstance(AlgID.RC4);
        break;
      case SHA_3DES:
        c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
        break;
      case SHA_2DES:
        {
          byte[] key0 = new byte[24];
          System.arraycopy(key, 0, key0, 0, 16);
          System.arraycopy(key, 0, key0, 16, 8);
          key = key0;
          c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
        }
        break;
      case SHA_128RC2:
      case SHA_40RC2:
        c = Cipher.getInstance(new RC2AlgorithmIdentifier(iv, key.length*8));
        break;
      }
      c.setKey(new SymmetricKey(key));
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    } catch (InvalidKeyException ike) {
      throw new CipherException(ike.toString());
    }
    return c.encrypt(data, true);
  }

  public static byte[] pkcs12PseudoRandomBytes(byte ID, int n,
                                               AlgorithmIdentifier hashType,
                                               String passwd, byte[] salt,
                                               int count) throws CipherException {
    MessageDigest hash;
    try {
      hash = MessageDigest.getInstance(hashType);
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    }

    int u = hash.getDigestLength();
    int v = 64;
    byte[] hashBuf = new byte[u];

    if (passwd == null) {
      throw new CipherException("Encryption password not set");
    }
    byte[] pwd2 = Utils.unicodeToBytes(passwd);
    byte[] pwd = new byte[pwd2.length + 2]; // zero terminate the string.
    System.arraycopy(pwd2, 0, pwd, 0, pwd2.length);
    pwd[pwd.length - 2] = pwd[pwd.length - 1] = 0; // zero terminate the string.

    int p = pwd.length;
    int s = salt.length;

    byte[] D = new byte[v];
    Utils.setArray(D, ID);
    int sLen = (s == 0) ? 0 : (((s - 1)/v + 1)*v);
    int pLen = (p == 0) ? 0 : (((p - 1)/v + 1)*v);
    byte[] I = new byte[sLen + pLen];

    for (int off = 0; off < sLen; off += s) {
      System.arraycopy(salt, 0, I, off, Math.min(sLen - off, s));
    }
    for (int off = sLen, size = I.length; off < size; off += p) {
      System.arraycopy(pwd, 0, I, off, Math.min(I.length - off, p));
    }

    byte[] A = new byte[n];
    for (int i = 0; i < n; i += u) {
      hash.init();
      hash.update(D);
      hash.update(I);
      hash.computeCurrent();
      System.arraycopy(hash.digestBits, 0, hashBuf, 0, u);
      for (int j = 0, size = count - 1; j < size; j++) {
        hash.init();
        hash.update(hashBuf);
        hash.computeCurrent();
        System.arraycopy(hash.digestBits, 0, hashBuf, 0, u);
      }
      byte[] B1 = new byte[v];
      for (int off = 0; off < v; off += u) {
        System.arraycopy(hash.digestBits, 0, B1, off, Math.min(v - off, u));
      }
      BigInteger one = BigInteger.valueOf(1);
      BigInteger B2 = new BigInteger(1, B1).add(one); // always pos.
      BigInteger mask = one.shiftLeft(v*8).subtract(one);
      for (int j = 0, size = I.length; j < size; j += v) {
        byte[] Ij = new byte[v];
        System.arraycopy(I, j, Ij, 0, v);
        BigInteger Ij2 = new BigInteger(1, Ij).add(B2).and(mask);
        Utils.toByteArray(Ij2, I, j, v);
      }
      System.arraycopy(hash.digestBits, 0, A, i, Math.min(n - i, u));
    }
    return A;
  }

  /**
   * Decrypt the given data with the given password using the
   * algorithm of the current mode.  If no password was specified,
   * a CipherException is thrown.
   */

  public byte[] decrypt(byte[] data) throws CipherException {
    switch (mode) {
    case MD2_DES:
    case MD5_DES:
      return decryptPKCS5(data);
    default:
    case NONE:
    case SHA_128RC4:
    case SHA_40RC4:
    case SHA_3DES:
    case SHA_2DES:
    case SHA_128RC2:
    case SHA_40RC2:
      return decryptPKCS12(data);
    }
  }

  private byte[] decryptPKCS5(byte[] data) throws CipherException {
    MessageDigest md;
    try {
      if (mode == MD5_DES) {
        md = MessageDigest.getInstance(AlgID.md5);
      }
      else {
        md = MessageDigest.getInstance(AlgID.md2);
      }
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    }

    if (passwd == null) {
      throw new CipherException("Decryption password not set");
    }
    md.updateASCII(passwd);
    md.update(salt);
    md.computeCurrent();
    byte[] mdBuf = md.digestBits;

    for (int i = 0, len = count - 1; i < len; i++) {
      md.init();
      md.update(mdBuf);
      md.computeCurrent();
      mdBuf = md.digestBits;
    }

    byte[] key = new byte[8];
    byte[] iv = new byte[8];
    System.arraycopy(mdBuf, 0, key, 0, 8);
    System.arraycopy(mdBuf, 8, iv, 0, 8);

    Cipher c;
    try {
      c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(iv)));
      c.setKey(new SymmetricKey(key));
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    } catch (InvalidKeyException ike) {
      throw new CipherException(ike.toString());
    }
    return c.decrypt(data, true);
  }

  private byte[] decryptPKCS12(byte[] data) throws CipherException {
    int keyLen = 0;
    int ivLen = 0;
    AlgorithmIdentifier hashType = null;

    switch(mode) {
    case SHA_128RC4:
      keyLen = 16;
      ivLen = 0;
      hashType = AlgID.sha_1;
      break;
    case SHA_40RC4:
      keyLen = 5;
      ivLen = 0;
      hashType = AlgID.sha_1;
      break;
    case SHA_3DES:
      keyLen = 24;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_2DES:
      keyLen = 16;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_128RC2:
      keyLen = 16;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    case SHA_40RC2:
      keyLen = 5;
      ivLen = 8;
      hashType = AlgID.sha_1;
      break;
    }
    
    if (passwd == null) {
      throw new CipherException("Decryption password not set");
    }
    byte[] key = pkcs12PseudoRandomBytes((byte)1, keyLen, hashType,
                                         passwd, salt, count);
    byte[] iv = null;
    if (ivLen != 0) {
      iv = pkcs12PseudoRandomBytes((byte)2, ivLen, hashType,
                                   passwd, salt, count);
    }
    Cipher c = null;

    try {
      switch (mode) {
      case SHA_128RC4:
      case SHA_40RC4:
        c = Cipher.getInstance(AlgID.RC4);
        break;
      case SHA_3DES:
        c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
        break;
      case SHA_2DES:
        {
          byte[] key0 = new byte[24];
          System.arraycopy(key, 0, key0, 0, 16);
          System.arraycopy(key, 0, key0, 16, 8);
          key = key0;
          c = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
        }
        break;
      case SHA_128RC2:
      case SHA_40RC2:
        c = Cipher.getInstance(new RC2AlgorithmIdentifier(iv, key.length*8));
        break;
      }
      c.setKey(new SymmetricKey(key));
    } catch (AlgorithmIdentifierException aie) {
      throw new CipherException(aie.toString());
    } catch (InvalidKeyException ike) {
      throw new CipherException(ike.toString());
    }
    return c.decrypt(data, true);
  }

  /**
   * Compute (exactly) the length data would need to
   * be padded to for encryption.
   */

  public int encryptedLength(int dataLen) {
    int blockSize = 0;
    switch(mode) {
    case SHA_3DES:
    case SHA_2DES:
    case SHA_128RC2:
    case SHA_40RC2:
    case MD2_DES:
    case MD5_DES:
      blockSize = 8;
      break;
    case SHA_128RC4:
    case SHA_40RC4:
      blockSize = 1;
      break;
    }
    if (blockSize == 1) {
      return dataLen;
    }
    else {
      return dataLen + blockSize - dataLen%blockSize;
    }
  }

  /**
   * Set the algorithm mode.
   */

  public void setMode(int m) {
    mode = m;
    if (mode < MD2_DES || mode > SHA_40RC2) {
      throw new IllegalArgumentException("Unsupported mode " + m);
    }
    contents = null;
  }

  /**
   * Get the algorithm mode.
   */

  public int getMode() {
    return mode;
  }

  /**
   * Set the password to encrypt with.  The resulting output only
   * depends on the password when either one of encrypt() or
   * decrypt() are called.
   */

  public void setPassword(String p) {
    passwd = p;
  }

  /**
   * Set the password to use by taking its bytes as chars.
   * The password currently contains chars with zero high bits.
   */

  public void setPassword(byte[] p) {
    StringBuffer s = new StringBuffer(p.length);
    for (int i = 0, size = p.length; i < size; i++) {
      s.append((char)(p[i]&0xFF));
    }
    passwd = s.toString();
  }

  /**
   * Get the current password.
   */

  public String getPassword() {
    return passwd;
  }

  /**
   * Set the salt to use in password-generation.
   */

  public void setSalt(byte[] s) {
    salt = s;
    contents = null;
  }

  /**
   * Get the salt used in generating keys.
   */

  public byte[] getSalt() {
    return salt;
  }

  /**
   * Set the hash iteration count to use.  Must be nonzero.
   */

  public void setCount(int c) {
    count = c;
    contents = null;
  }

  /**
   * Get the hash iteration count to be used.
   */

  public int getCount() {
    return count;
  }

  public void setMode(ASN1ObjectID oid) throws IOException {
    if (oid.equals(ASN1Utils.pkcsID, 5, 1)) {
      setMode(MD2_DES);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 5, 3)) {
      setMode(MD5_DES);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 1)) {
      setMode(SHA_128RC4);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 2)) {
      setMode(SHA_40RC4);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 3)) {
      setMode(SHA_3DES);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 4)) {
      setMode(SHA_2DES);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 5)) {
      setMode(SHA_128RC2);
    }
    else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 6)) {
      setMode(SHA_40RC2);
    }
    else {
      throw new IOException("Unknown PKCS5/12 algorithm");
    }
  }

  public ASN1ObjectID getModeID() {
    switch(mode) {
    case MD2_DES:  return new ASN1ObjectID(ASN1Utils.pkcsID, 5, 1);
    case MD5_DES:  return new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);
    case SHA_128RC4: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 1);
    case SHA_40RC4: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 2);
    case SHA_3DES: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 3);
    case SHA_2DES: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 4);
    case SHA_128RC2: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 5);
    case SHA_40RC2: return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 6);
    }
    return null;
  }

  public void outputAlgID(OutputStream os) throws IOException {
    outputAlgIDASN1().output(os);
  }

  public ASN1Sequence outputAlgIDASN1() {
    ASN1Sequence aid = new ASN1Sequence();
    aid.addElement(getModeID());
    aid.addElement(outputASN1());
    return aid;
  }

  public void output(OutputStream os) throws IOException {
    outputASN1().output(os);
  }

  private ASN1Sequence outputASN1() {
    if (contents != null) return contents;

    if (salt == null) {
      salt = makeSalt(RandomBitsSource.getDefault());
    }
    ASN1Sequence s = new ASN1Sequence();
    s.addElement(new ASN1OctetString(salt));
    s.addElement(new ASN1Integer(count));
    contents = s;
    return contents;
  }

  public void inputAlgID(InputStream is) throws IOException {
    inputAlgID(new ASN1Sequence(is));
  }

  public void inputAlgID(ASN1Sequence s) throws IOException {
    try {
      setMode((ASN1ObjectID)s.elementAt(0));
      input((ASN1Sequence)s.elementAt(1));
    }
    catch (ClassCastException ex) {
      throw new ASN1FormatException(ex.toString());
    }
    catch (IndexOutOfBoundsException ex) {
      throw new ASN1FormatException(ex.toString());
    }
  }

  public void input(InputStream is) throws IOException {
    input(new ASN1Sequence(is));
  }

  private void input(ASN1Sequence s) throws IOException {
    contents = s;
    try {
      salt = ((ASN1OctetString)s.elementAt(0)).getValue();
      count = ((ASN1Integer)s.elementAt(1)).getValue().intValue();
    }
    catch (ClassCastException ex) {
      throw new ASN1FormatException(ex.toString());
    }
    catch (IndexOutOfBoundsException ex) {
      throw new ASN1FormatException(ex.toString());
    }
  }

  public int length() {
    return outputASN1().length();
  }

  public String algName() { return "PKCS5"; }

  public static String modeString(int mode) {
    String[] modeString = { "NONE", "MD2_DES", "MD5_DES", "SHA_128RC4", "SHA_40RC4", "SHA_3DES", "SHA_2DES", "SHA_128RC2", "SHA_40RC2" };
    return modeString[mode + 2];
  }

  /**
   * Describe the mode, salt and iteration count.
   */

  public String toString() {
    return "mode = " + modeString(mode) + ", salt = " +
      Utils.toHexString(salt) + ", count = " + count;
  }
}
