package com.ixvetro.crypto;

import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public class SymmetricKey implements Key {

  /**
   * Construct a SymmetricKey from a byte array of shared secret data.
   * @param keyBytes bytes of shared secret data.
   * @param algorithm the algorithm that this key is used with
   */

  public SymmetricKey(byte[] keyBytes, String algorithm) {
    this.setBytes(keyBytes);
    this.algorithm = algorithm;
  }

  public SymmetricKey(byte[] keyBytes, AlgorithmIdentifier algID) {
    this.setBytes(keyBytes);
    this.algID = algID;
  }

  public SymmetricKey(byte[] shared_secret)  {
    this(shared_secret, (AlgorithmIdentifier) null);
  }

  public SymmetricKey() {
    // Creates an empty key with algID and algorithm both null.
    this(new byte[0]);
  }

  public String getAlgorithm() {
    return algorithm;
  }

  /** Get AlgorithmIdentifier.  (Defaults to null). */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }
  /** Set AlgorithmIdentifier. */
  public void setAlgID(AlgorithmIdentifier algID) {
    this.algID = algID;
  }

  
  /** 
* Return the number of bytes in key (only meaningful when set).  
* @see setBytes 
*/  
  public int keySize() { return keyBytes.length; }
  /**
   * Sets the bytes represented by this key, without checking them.  Assumes that algID is
   * correct.  Copies all of <i>bytes</i> into the SymmetricKey's bytes,
   * starting with <i>bytes[0]</i>.
   * @param bytes     the key bytes
   */
  public void setBytes(byte[] bytes) {
    // Copies the input, so later changes to the caller's array do not alter the key. A null
    // argument throws NullPointerException.
    keyBytes = new byte[bytes.length];
    System.arraycopy(bytes, 0, keyBytes, 0, bytes.length);
  }

  /**
   * Returns the stored array itself, so any change made through it, including erase(), affects the
   * key.
   */
  public byte[] getBytes() { return keyBytes; }
  
  /**
  * Same as getBytes.
  */
  public byte[] getEncoded() { return getBytes(); }

  byte[] getBytesInternal() { return keyBytes; }

  byte[] getEncodedInternal() { return keyBytes; }

  public int getBitLength() { 
    // Eight bits per byte; for example, 16 key bytes give 128.
    if (keyBytes == null) 
      return 0;
    else 
      return 8*keyBytes.length; 
    
  }
  public String getFormat() { return "RAW";}

  /**
   * @return true only if all bytes in keys are equal.
   */
  public boolean equals(Object obj) {
    // Equality looks only at the key bytes. algID and algorithm are ignored, so equal bytes under
    // different algorithms compare equal.
    if (this == obj)
      return true;
    else if (obj == null || !(obj instanceof SymmetricKey))
      return false;
    else if (!Utils.areEqual(((SymmetricKey)obj).getBytes(), this.getBytes()))
      return false;
    else 
      return true;
  }

  public void erase() {
    Utils.setArray(keyBytes, (byte)0);
  }

  /**
   * Zeroes the key bytes when the object is collected.
   */
  public void finalize() {  
    erase();
  }

  /**
   * For testing only -- do NOT print out secret keys in production code!
   */
  public String toString() {
    return Utils.toHexString(getBytes());
  }

  public Object clone() {
    SymmetricKey k = new SymmetricKey();
    // algID is copied by encoding it and parsing it back; an IOException becomes the unchecked
    // StreamableOutputException.
    try { if (algID != null) k.algID = new AlgorithmIdentifier(Utils.toStream(algID));
    } catch (IOException ex) { throw new StreamableOutputException("Error " +
        "writing algorithm identifier to stream"); }
    if (keyBytes != null) k.keyBytes = (byte[]) keyBytes.clone();
    if (algorithm != null) k.algorithm = new String(algorithm);
    return k;
  }
  /**
   * The symmetric key represented by bytes.
   */
  byte[] keyBytes;

  /**
   * The algorithm identifier, if any.
   */
  private AlgorithmIdentifier algID;

  /**
    * The algorithm that this key is used with.
    */
  private String algorithm;

}
