/*
 * Abstract base for ciphers picked by algorithm identifier: the static getInstance methods map an
 * OID to a concrete subclass through OIDManager, build it reflectively, then hand it the algorithm
 * ID, key or padding. Subclasses supply the block transforms and the four-argument encrypt and
 * decrypt, while the overloads here fill in defaults and bridge to Coder's encodeOp and decodeOp.
 * Every key, padding, mode, IV and random-source setter calls releaseOp, which clears the recorded
 * direction so that assertEncryption or assertDecryption can fix it again on the next use. Setters
 * store the result of clone() on each key passed in and erase the keys they replace.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.IntConstant;
import com.ixvetro.utils.OIDManager;

public abstract class Cipher extends Coder 
{

  /**
   * key follows the most recently set key: setKey makes all three fields the same object, while
   * setEncryptionKey and setDecryptionKey point key at whichever one they just set.
   */
  protected Key encryptionKey, decryptionKey, key;
  protected RandomBitsSource rbs;
  
  /**
   * Direction this instance is locked to; null until the first assertEncryption or
   * assertDecryption call, and set back to null by releaseOp.
   */
  private Op op;
  /**
   * Defaults to 0, which equals NULL_PADDING, so pad and unpad use Padding.NONE unless setPadding
   * or a subclass padding ID says otherwise.
   */
  private int padding;
  protected int mode;
  
  /**
   * Runs once, when Cipher is first initialized and so before any subclass can be used: it loads
   * and instantiates the named class by reflection, and if that throws any Exception it prints a
   * notice and exits the JVM with status 1.
   */
  static
  {
	try
	{
		Class evc = Class.forName("com.ixvetro.crypto.EvalCertificate");
		evc.newInstance();
	}
	catch (Exception ex)
	{
	 	System.err.println('\007' + "This evaluation has expired! " +
		              "Please contact Example Vendor at " +
		              "www.vendor.example or 555-0100.");
		System.exit(1);
        }
  }


  /**
   * Looks up the class mapped to the OID under the "cipher" category; only setAlgID is applied,
   * and no key is set by this overload.
   */
  public static Cipher getInstance(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    OIDManager om = OIDManager.getOIDManager();
    Class target = om.getMapping(algID.getOID(), "cipher");

    if (target == null)
      throw new AlgorithmIdentifierException
        ("No class found for " + algID.getOID());

    Cipher cipher = instantiate(target);
    cipher.setAlgID(algID);
    return cipher;
  }

  public static Cipher getInstance(AlgorithmIdentifier algID, Key key)
    throws AlgorithmIdentifierException, 
           InvalidKeyException, 
           CipherException
  {
    OIDManager om = OIDManager.getOIDManager();
    Class target = om.getMapping(algID.getOID(), "cipher");

    if (target == null)
      throw new AlgorithmIdentifierException
        ("No class found for " + algID.getOID());

    Cipher cipher = instantiate(target);
    cipher.initialize(algID, key);
    return cipher;
  }

  /**
   * Only a subclass that overrides the three-argument initialize can succeed here; the base
   * version always throws AlgorithmIdentifierException.
   */
  public static Cipher getInstance(AlgorithmIdentifier algID,
                                   SymmetricKey key,
                                   Padding.ID paddingID)
    throws AlgorithmIdentifierException, 
           InvalidKeyException, 
           CipherException
  {
    OIDManager om = OIDManager.getOIDManager();
    Class target = om.getMapping(algID.getOID(), "cipher");

    if (target == null)
      throw new AlgorithmIdentifierException
        ("No class found for " + algID.getOID());

    Cipher cipher = instantiate(target);
    cipher.initialize(algID, key, paddingID);
    return cipher;
  }

  /**
   * The algorithm comes from the key itself, and a CipherException from initialize is rethrown as
   * AlgorithmIdentifierException with the same message, so callers see one exception type for
   * setup failures.
   */
  public static Cipher getInstance(PrivateKey key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
    AlgorithmIdentifier algID = key.getAlgID();

    OIDManager om = OIDManager.getOIDManager();
    Class target = om.getMapping(algID.getOID(), "cipher");

    if (target == null)
      throw new AlgorithmIdentifierException
        ("No class found for the private key with AlgorithmIdentifier: " +
          algID.getOID());

    Cipher cipher = instantiate(target);

    try
    {
      cipher.initialize(algID, key);
    }
    catch (CipherException ce)
    {
      throw new AlgorithmIdentifierException(ce.getMessage());
    }

    return cipher;
  }

  public static Cipher getInstance(PublicKey key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
    AlgorithmIdentifier algID = key.getAlgID();

    OIDManager om = OIDManager.getOIDManager();
    Class target = om.getMapping(algID.getOID(), "cipher");

    if (target == null)
      throw new AlgorithmIdentifierException
        ("No class found for the public key with AlgorithmIdentifier: " +
          algID.getOID());

    Cipher cipher = instantiate(target);

    try
    {
      cipher.initialize(algID, key);
    }
    catch (CipherException ce)
    {
      throw new AlgorithmIdentifierException(ce.getMessage());
    }

    return cipher;
  }

  protected Cipher()
  {
  }

  /**
   * The mapped class needs an accessible no-argument constructor; access and instantiation
   * failures, and a class that is not a Cipher subclass, all surface as
   * AlgorithmIdentifierException.
   */
  private static Cipher instantiate(Class target)
    throws AlgorithmIdentifierException
  {
    try
    {
      Cipher cipher = (Cipher)target.newInstance();
      return cipher;
    }
    catch (IllegalAccessException ex)
    {
      throw new AlgorithmIdentifierException
                  ("Unable to instantiate " +
                    target + ":" + ex.toString());
    }
    catch (InstantiationException ex)
    {
      throw new AlgorithmIdentifierException
                  ("Unable to instantiate " +
                    target + ":" + ex.toString());
    }
    catch (ClassCastException ex)
    {
      throw new AlgorithmIdentifierException
                  ("Class does not implement Cipher.");
    }
  }

  public abstract void initialize
    (AlgorithmIdentifier algID, Key key)
      throws AlgorithmIdentifierException, 
             InvalidKeyException, 
             CipherException;

  public void initialize
    (AlgorithmIdentifier algID, 
     SymmetricKey key, 
     Padding.ID paddingID)
    throws AlgorithmIdentifierException, 
           InvalidKeyException, 
           CipherException
  {
    throw new AlgorithmIdentifierException
      ("This Cipher instance is not a block Cipher");
  }

  /**
   * key must be non-null here, since clone() is called on it directly.
   */
  public Key cloneKey()
  {
    return (Key)key.clone();
  }

  public byte[] decrypt(byte[] input)
    throws CipherException
  {
    return decrypt(input, 0, input.length);
  }

  public byte[] decrypt(byte[] bytes, boolean unpad)
    throws CipherException 
  {
    return decrypt(bytes, 0, bytes.length, unpad);
  }

  /**
   * Unpadding is off for every overload that omits the flag; the encrypt overloads likewise
   * default padding to off.
   */
  public byte[] decrypt(byte[] input, int inOff, int len)
    throws CipherException
  {
    return decrypt(input, inOff, len, false);
  }

  public abstract byte[] decrypt
    (byte[] input, int inOff, int len, boolean unpad)
      throws CipherException;

  public abstract void decrypt
    (byte[] input, int inOff, int len, byte[] output, int outOff)
      throws CipherException;
  
  /**
   * Bridges Coder's per-block hook to a whole-array decrypt with no unpadding, so Coder.decode on
   * a Cipher decrypts each block-sized slice through the subclass's four-argument decrypt.
   */
  public final byte[] decodeOp(byte[] input)
    throws CipherException
  {
    return decrypt(input);
  }

  public byte[] encrypt(byte[] input)
    throws CipherException
  {
    return encrypt(input, 0, input.length);
  }

  public byte[] encrypt (byte[] bytes, boolean pad)
    throws CipherException
  {
    return encrypt(bytes, 0, bytes.length, pad);
  }

  public byte[] encrypt(byte[] input, int inOff, int len)
    throws CipherException
  {
    return encrypt(input, inOff, len, false);
  }

  public abstract byte[] encrypt
    (byte[] input, int inOff, int len, boolean pad)
      throws CipherException;

  public abstract void encrypt
    (byte[] input, int inOff, int len, byte[] output, int outOff)
      throws CipherException;
  
  /**
   * Same bridge for Coder.encode, with padding off for each block.
   */
  public final byte[] encodeOp(byte[] input)
    throws CipherException
  {
    return encrypt(input);
  }

  public void erase()
  {
    eraseKeys();
    releaseOp();
  }

  /**
   * key usually aliases one or both of the other fields, so the same object may be erased more
   * than once; null fields are skipped.
   */
  final void eraseKeys()
  {
    if (key != null)
      key.erase();
    if (decryptionKey != null)
      decryptionKey.erase();
    if (encryptionKey != null)
      encryptionKey.erase();
  }

  public abstract AlgorithmIdentifier getAlgID();

  public int getMode()
  {
    return mode;
  }

  public Padding.ID getPaddingID()
  {
    return null;
  }

  public abstract int getBlockSize();

  /**
   * Falls back to the shared default source when none was set.
   */
  RandomBitsSource getRBS()
  {
    if (rbs != null)
      return rbs;
    return RandomBitsSource.getDefault();
  }

  public byte[] getIV()
  {
    return null;
  }

  protected final void releaseOp()
  {
    op = null;
  }

  /**
   * The first call after releaseOp records DECRYPTION and later decryption calls pass; a call
   * while ENCRYPTION is recorded throws until a setter or erase clears op. For example,
   * assertEncryption then assertDecryption throws, but assertEncryption, setKey, assertDecryption
   * does not.
   */
  protected final void assertDecryption()
    throws CipherException
  {
    if (op == Op.DECRYPTION)
      return;
    if (op == null)
    {
      op = Op.DECRYPTION;
      return;
    }

    throw new CipherException
      ("A Cipher may not be used for decryption after it has been " +
	"been used for encryption without being re-initialized");
  }

  /**
   * Mirror image of assertDecryption for the encryption direction.
   */
  protected final void assertEncryption()
    throws CipherException
  {
    if (op == Op.ENCRYPTION)
      return;
    if (op == null)
    {
      op = Op.ENCRYPTION;
      return;
    }

    throw new CipherException
      ("A Cipher may not be used for encryption after it has been " +
	"been used for decryption without being re-initialized");
  }

  public abstract int blockSize();
  public abstract void decryptOp
    (byte[] input, 
     int inOff, 
     byte[] output, 
     int outOff) 
       throws CipherException;

  /**
   * The output array is sized to the input, so the result holds exactly as many bytes as were
   * given; the subclass fills it from offset 0.
   */
  public byte[] decryptOp(byte[] bytes) 
    throws CipherException
  {
    byte[] out = new byte[bytes.length];
    decryptOp(bytes, 0, out, 0);
    return out;
  }

  public abstract void encryptOp
    (byte[] input, 
     int inOff, 
     byte[] output, 
     int outOff)
       throws CipherException;

  public byte[] encryptOp(byte[] bytes) 
    throws CipherException
  {
    byte[] out = new byte[bytes.length];
    encryptOp(bytes, 0, out, 0);
    return out;
  }

  /**
   * Chooses the scheme in priority order: a non-null getPaddingID wins, otherwise the int padding
   * field selects PKCS5 or none, and any other stored value throws. The whole array is then padded
   * to a getBlockSize() boundary.
   */
  public byte[] pad(byte[] bytes)
    throws CipherException
  {
    int blockSize = getBlockSize();
    Padding.ID paddingID = null;
    if (getPaddingID() != null)
      paddingID = getPaddingID();
    else if (padding == PKCS5_PADDING)
      paddingID = Padding.PKCS5;
    else if (padding == NULL_PADDING)
      paddingID = Padding.NONE;
    else
      throw new CipherException
        ("Unknown padding method requested: " + padding);

    return BlockCipher.pad(paddingID, blockSize, bytes, 0, bytes.length);
  }

  /**
   * Uses the same selection as pad, so both agree as long as the settings are unchanged between
   * the two calls.
   */
  public byte[] unpad(byte[] bytes) throws CipherException
  {
    int blockSize = getBlockSize();
    Padding.ID paddingID = null;
    if (getPaddingID() != null)
      paddingID = getPaddingID();
    else if (padding == PKCS5_PADDING)
      paddingID = Padding.PKCS5;
    else if (padding == NULL_PADDING)
      paddingID = Padding.NONE;
    else
      throw new CipherException
        ("Unknown padding method requested: " + padding);

    return BlockCipher.unpad(paddingID, blockSize, bytes);
  }

  public abstract void setAlgID(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException;

  /**
   * Returns a key only when both directions hold equal symmetric keys, as after setKey; the
   * returned object is a clone of key, not of either direction field.
   */
  public SymmetricKey getKey()
  {
    if (decryptionKey instanceof SymmetricKey
    &&  encryptionKey instanceof SymmetricKey
    &&  decryptionKey.equals(encryptionKey))
      return (SymmetricKey)cloneKey();
    return null;
  }

  /**
   * Erases every held key before replacing them, then shares one stored clone among key,
   * encryptionKey and decryptionKey; passing null clears all three.
   */
  public void setKey(SymmetricKey key)
    throws InvalidKeyException
  {
    if (this.key != null)
      this.key.erase();
    if (decryptionKey != null)
      decryptionKey.erase();
    if (encryptionKey != null)
      encryptionKey.erase();
    if (key != null)
      this.key = (Key)key.clone();
    else
      this.key = null;
    decryptionKey = this.key;
    encryptionKey = this.key;

    releaseOp();
  }

  public Key getEncryptionKey()
  {
    if (encryptionKey != null)
      return (Key)encryptionKey.clone();
    return null;
  }

  /**
   * The old encryption key is erased only when it is not the same object as the decryption key, so
   * replacing one direction after setKey leaves the shared decryption key usable.
   */
  public void setEncryptionKey(Key key) 
    throws InvalidKeyException
  {
    if (encryptionKey != null
    &&  encryptionKey != decryptionKey)
      encryptionKey.erase();
    if (key != null)
      encryptionKey = (Key)key.clone();
    else
      encryptionKey = null;
    this.key = encryptionKey;

    releaseOp();
  }

  public Key getDecryptionKey()
  {
    if (decryptionKey != null)
      return (Key)decryptionKey.clone();
    return null;
  }

  /**
   * Same rule as setEncryptionKey, with the directions swapped.
   */
  public void setDecryptionKey(Key key)
    throws InvalidKeyException
  {
    if (decryptionKey != null
    &&  decryptionKey != encryptionKey)
      decryptionKey.erase();
    if (key != null)
      decryptionKey = (Key)key.clone();
    else
      decryptionKey = null;
    this.key = decryptionKey;

    releaseOp();
  }

  public static final int NULL_PADDING = 0;
  public static final int PKCS5_PADDING = 1;

  public int getPadding()
  {
    return padding;
  }
  
  /**
   * Only the values of Padding.NONE and Padding.PKCS5 are accepted; anything else throws
   * IllegalArgumentException and leaves padding and op unchanged.
   */
  public void setPadding(int padding)
  {
    if (padding == Padding.NONE.getValue())
      this.padding = Padding.NONE.getValue();
    else if (padding == Padding.PKCS5.getValue())
      this.padding = Padding.PKCS5.getValue();
    else
      throw new IllegalArgumentException
        ("The value, " + padding + ", is not recognized " +
	  "as a valid padding option.");

    releaseOp();
  }

  public static final int ECB = 0;
  public static final int CBC = 1;

  /**
   * Accepts only ECB (0) or CBC (1); other values throw without changing the mode or releasing op.
   */
  public void setMode(int mode)
  {
    if (mode == ECB || mode == CBC)
      this.mode = mode;
    else
      throw new IllegalArgumentException
        ("The value, " + mode + ", is not recognized " +
	  "as a valid block mode");

    releaseOp();
  }

  public void setRandomBitsSource(RandomBitsSource rbs)
  {
    this.rbs = rbs;
    releaseOp();
  }

  /**
   * The base class ignores the IV and only clears the recorded direction, matching getIV, which
   * returns null here.
   */
  public void setIV(byte[] iv) throws CipherException {

    releaseOp();
  }

  /**
   * Typed constants for the direction held in op, compared by identity in the assert methods.
   */
  private final static class Op extends IntConstant {
    static final Op ENCRYPTION = new Op(0);
    static final Op DECRYPTION = new Op(1);

    private Op(int value) {
      super(value);
    }

    public String toString() {
      switch(getValue()) {
      case 0:
        return "ENCRYPTION";
      case 1:
        return "DECRYPTION";
      default:
        return "UNKNOWN OPERATION";
      }
    }
  }
}
