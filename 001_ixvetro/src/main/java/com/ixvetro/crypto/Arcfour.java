/*
 * Arcfour keeps a 256-entry permutation in state plus two indices, x and y. Key scheduling mixes
 * the key bytes into the permutation, and each processed byte then advances x and y, swaps two
 * entries and XORs the input with the entry at their sum. Encryption and decryption produce the
 * same XOR keystream and differ only in the mode assertion. Each initialize and setter resets the
 * permutation to identity and reruns key scheduling when a key is present, so the keystream
 * restarts from its beginning; the bulk methods and encryptOp/decryptOp share x, y and state, so
 * mixing them continues one stream.
 */
package com.ixvetro.crypto;

/**
Implements the Arcfour stream cipher.
*/
public final class Arcfour extends Cipher {
    /**
     * This is the arcfour stream cipher state (an array of
     * integers).
     */
    private int[] state;
    /**
     * x used to maintain state of cipher
     */
    private int x;

    /**
     * y used to maintain state of cipher
     */
    private int y;

    public Arcfour() {
        cipherStateInit();
    }


    /**
     * Calls the default setup method in Cipher and then initializes
     * the cipher state and sets up the key material
     */
    public void initialize(AlgorithmIdentifier algorithm,
			   Key key)
      throws AlgorithmIdentifierException, InvalidKeyException {

	if (!(key instanceof SymmetricKey))
	    throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        if (key == null)
	    throw new InvalidKeyException("Key cannot be null");
	if (!algorithm.getOID().equals(AlgID.RC4.getOID()))
	    throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");

	super.setKey((SymmetricKey)key);

	// The permutation must be back at identity before key scheduling, or the schedule would start
	// from whatever permutation earlier use left behind.
	cipherStateInit();
       	// Schedules from the key as stored by super.setKey rather than from the argument.
       	setKeyMaterial((SymmetricKey) this.key);
	releaseOp();

    }

      public void initialize(SymmetricKey key)
    throws InvalidKeyException
  {
    if (key == null)
      throw new InvalidKeyException("Key cannot be null");
    super.setKey(key);
    cipherStateInit();
    setKeyMaterial((SymmetricKey) this.key);
    releaseOp();
  }


    /**
     * Resets the cipher state to the identity permutation and clears
     * the x and y counters.
     */
    private void cipherStateInit() {
        if (state == null) {
            state = new int[256];
        }

        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }

        x = y = 0;
    }

    /**
     * Sets up the initial state of the cipher based on the key
     * material.
     */
    private void setKeyMaterial(SymmetricKey key) {
        byte[] key_byte = key.getBytes(); 
        int[] state_ = state;
        int i = 0, j = 0;
        int t;

        // Key bytes are reused cyclically: with a 5-byte key, i runs 0..4 and wraps to 0 at c=5.
        // An empty key array makes key_byte[0] throw ArrayIndexOutOfBoundsException.
        for (int c=0; c < 256; c++) {
            // The & 0xff reads the key byte as unsigned (byte -1 becomes 255), and the outer &
            // 0xff keeps j in 0..255.
            j = (j + (key_byte[i] & 0xff) + state_[c]) & 0xff;
            t = state_[c];
            state_[c] = state_[j];
            state_[j] = t;
            i++;
            i %= key_byte.length;
        }
    }

    /**
     * removePadding is ignored, so the result is always exactly length bytes.
     */
    public byte[] decrypt(byte[] inBuf, int inOff, int length, boolean removePadding) throws CipherException {
        byte[] retBuf = new byte[length];
        decrypt(inBuf, inOff, length, retBuf, 0);
        return retBuf;
    }

    public void decrypt(byte[] inBuf, int inOff, int length, byte[] outBuf, int outOff) throws CipherException {
        assertDecryption();

        // Works on local copies of x and y and writes them back at the end, so the next call
        // continues the same keystream.
        int   x_ = x;
        int   y_ = y;
        int   x_dummy, y_dummy;
        int   t;
        int i = inOff, o = outOff;
        int addr = inOff+length;
        int[] state_ = state;

        while (i < addr) {
            x_ = (x_ + 1) & 0xff;
            x_dummy = state_[x_];
            y_ = (y_ + x_dummy) & 0xff;

            y_dummy=state_[y_];
            state_[x_] = y_dummy;
            state_[y_] = x_dummy;

            // The keystream index wraps at 256: with entries 200 and 100, t is 300 & 0xff = 44.
            t = (x_dummy + y_dummy) & 0xff;
            // XOR with the keystream byte is its own inverse, which is why this loop is identical
            // to encrypt's.
            outBuf[o] = (byte) (state_[t] ^ inBuf[i]);

            i++;
            o++;
        }

        x=x_;
        y=y_;
    }

    /**
     * addPadding is ignored, since a stream cipher needs no padding.
     */
    public byte[] encrypt(byte[] inBuf, int inOff, int length, boolean addPadding) throws CipherException {
        byte[] retBuf = new byte[length];
        encrypt(inBuf, inOff, length, retBuf, 0);
        return retBuf;
    }

    public void encrypt(byte[] inBuf, int inOff, int length, byte[] outBuf, int outOff) throws CipherException {
        assertEncryption();

        int   x_ = x;
        int   y_ = y;
        int   x_dummy, y_dummy;
        int   t;
        int i = inOff, o = outOff;
        int addr = inOff+length;
        int[] state_ = state;

        while (i < addr) {
            x_ = (x_ + 1) & 0xff;
            x_dummy = state_[x_];
            y_ = (y_ + x_dummy) & 0xff;

            y_dummy=state_[y_];
            state_[x_] = y_dummy;
            state_[y_] = x_dummy;

            t = (x_dummy + y_dummy) & 0xff;
            outBuf[o] = (byte) (state_[t] ^ inBuf[i]);

            i++;
            o++;
        }
        x=x_;
        y=y_;
    }

    /**
     * The permutation is reset before the keys are erased, so no key-derived state remains in
     * state.
     */
    public void erase() {
        cipherStateInit();
        releaseOp();
        eraseKeys();
    }

    /**
     * Returns the string "Arcfour"
     */
    public String algName() {
        return "Arcfour";
    }

    /**
     * Returns a copy of the RC4 algorithm identifier.
     */
    public AlgorithmIdentifier getAlgID() {
      return (AlgorithmIdentifier) AlgID.RC4.clone();
    }

    /**
     * A block size of 1 lets any data length pass block-multiple checks.
     */
    public final int getBlockSize() {
        // treat it as a block Cipher with block size of 1
        return 1;
    }

    /**
     * Runs one keystream step for one byte and stores x and y immediately, so successive calls
     * continue the stream.
     */
    private byte performArcfourOperation(byte input) {
        int[] state_ = state;
        int x_ = x;
        int y_ = y;

        x_ = (x_ + 1) & 0xff;
        int x_dummy = state_[x_];
        y_ = (y_ + x_dummy) & 0xff;

        int y_dummy=state_[y_];
        state_[x_] = y_dummy;
        state_[y_] = x_dummy;

        int t = (x_dummy + y_dummy) & 0xff;
        byte output = (byte) (state_[t] ^ input);

        x=x_;
        y=y_;

        return output;
    }

public final int blockSize () {
        return 1;
    }

  public void decryptOp (byte[] inBlock, int inOffset,
			 byte[] outBlock, int outOffset)
    throws CipherException
  {
    assertDecryption();
    // Only one byte is processed per call, matching the block size of 1.
    outBlock[outOffset] = performArcfourOperation(inBlock[inOffset]);
  }

  public void encryptOp (byte[] inBlock, int inOffset,
			 byte[] outBlock, int outOffset)
    throws CipherException
  {
    assertEncryption();
    outBlock[outOffset] = performArcfourOperation(inBlock[inOffset]);
  }


    public void setAlgID(AlgorithmIdentifier algorithm)
    throws AlgorithmIdentifierException
  {
    if (!algorithm.getOID().equals(AlgID.RC4.getOID()))
      throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");
    cipherStateInit();
    
    // Without a key, only the identity permutation is left in place until a key is set.
    if (key != null) {
	setKeyMaterial((SymmetricKey)key);
    }
    releaseOp();
  }

    public void setKey(SymmetricKey key)
    throws InvalidKeyException
   {
       super.setKey(key);
       cipherStateInit();
       setKeyMaterial((SymmetricKey)this.key);
       releaseOp();
   }

    public void setEncryptionKey(Key key)
    throws InvalidKeyException
  {
    if (!(key instanceof SymmetricKey))
      throw new InvalidKeyException ("Key must be an instance of a SymmetricKey to be used with the Arcfour cipher");
    super.setEncryptionKey(key);
    cipherStateInit();
    setKeyMaterial((SymmetricKey)this.key);
    releaseOp();
  }

    public void setDecryptionKey(Key key)
    throws InvalidKeyException
  {
    if (!(key instanceof SymmetricKey))
      throw new InvalidKeyException ("Key must be an instance of a SymmetricKey to be used with the Arcfour cipher");
    super.setDecryptionKey(key);
    cipherStateInit();
    setKeyMaterial((SymmetricKey)this.key);
    releaseOp();
  }

    /**
     * A mode change restarts the keystream, so the same key can decrypt what was encrypted before
     * the switch.
     */
    public void setMode(int mode)
  {
    super.setMode(mode);
    cipherStateInit();
    if (key != null)
      setKeyMaterial ((SymmetricKey) key);
    releaseOp();
  }

    public void setPadding(int padding)
  {
    // Padding has no effect on the cipher itself; the call still restarts the keystream.
    super.setPadding(padding);
    cipherStateInit();
    if (key != null)
      setKeyMaterial((SymmetricKey)key);
    releaseOp();
  }

    // The IV has no meaning for Arcfour, so this just resets the
    // cipher state from the key
    public void setIV(byte[] iv)
	throws CipherException {
	cipherStateInit();
	if (key != null)
	  setKeyMaterial((SymmetricKey)key);
	releaseOp();
    }
    

}
