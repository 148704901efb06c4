package com.ixvetro.crypto;

public abstract class BlockCipher
  extends Cipher
{
  protected byte[] iv;


  private byte[] lastCipherBlock;

  protected int  blockSize;
  protected Padding.ID paddingID;


  protected BlockCipher () {
    blockSize = 0;
    mode = 0;
    paddingID = Padding.NONE;
  }



  protected BlockCipher (int blockSize) {
    this.blockSize = blockSize;
    mode = 0;
    paddingID = Padding.NONE;
  }

  /**
   * Initializes with the AlgorithmIdentifier, key and padding.
   *
   * @param aid the AlgorithmIdentifier
   * @param key the key
   * @param padding the padding
   * @exception AlgorithmIdentifierException if the AlgorithmIdentifier does not match the Cipher
   * @exception InvalidKeyException if the key is invalid for this cipher
   * @exception CipherException if some other error occurred
   */

  public abstract void initialize (AlgorithmIdentifier aid, SymmetricKey key, Padding.ID padding)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException;



  /**
   * Decrypts <code>length</code> bytes of <code>inBuf</code> starting at
   * <code>inOff</code> and returns the plain text, with the padding removed
   * if <code>removePadding</code> is set.
   *
   * @exception CipherException if the data size is not a multiple of the
   * block size or the padding is invalid
   */

  public byte[] decrypt (byte[] inBuf, int inOff, int length, boolean removePadding) throws CipherException {
      assertDecryption();
      if (length % blockSize != 0) {
          throw new CipherException("Data size is not a multiple of block size");
      }
      byte[] plainText = new byte [length];
      decrypt(inBuf, inOff, length, plainText, 0);
      return (removePadding) ? unpad(paddingID, blockSize, plainText) : plainText;
  }


  public void decrypt (byte[] inBuf, int inOff, int length, 
		       byte[] outBuf, int outOff) throws CipherException {
      
      assertDecryption();
      if (length % blockSize != 0) {
          throw new CipherException("Data size is not a multiple of block size");
      }

      
      if (mode == 0) {
          for (int i=inOff, o=outOff; i < inOff+length; i += blockSize, o += blockSize) {
	    decryptBlock (inBuf, i, outBuf, o);
	  }
          
          return;            
      }
      
      // If CBC mode
      byte[] cipherBlock = new byte[blockSize];
      for (int i=inOff, o=outOff; i < inOff+length; i += blockSize, o += blockSize) {

          System.arraycopy(inBuf, i, cipherBlock, 0, blockSize);
          decryptBlock (inBuf, i, outBuf, o);
          for (int j=0; j < blockSize; j++) {
              outBuf[o+j] ^= lastCipherBlock[j];
          }

          System.arraycopy(cipherBlock, 0, lastCipherBlock, 0, blockSize);
      }
  }


  /**
   * This method does the decryption operation on the <code>blocksize</code>
   * bytes starting at <code>cipherText[inputOffset]</code> and puts the
   * result into <code>plainText</code> starting at
   * <code>plainText[outputOffset]</code>.
   *
   * @param cipherText the bytes containing the block of cipher text bytes.
   * @param inputOffset the offset of the beginning of the block
   * @exception CipherException if a cryptographic error occurred
   */


  protected abstract void decryptBlock (byte[] cipherText, int inputOffset,
					byte[] plainText, int outputOffset)
    throws CipherException;

  public byte[] encrypt (byte[] inBuf, int inOff, int length, boolean addPadding) throws CipherException {
    assertEncryption();

    if (addPadding) {
        inBuf = pad(paddingID, blockSize, inBuf, inOff, length);
        inOff = 0;
        length = inBuf.length;
    } else if (length % blockSize != 0) {
        throw new CipherException("Data size is not a multiple of block size");
    }

    byte[] cipherText = new byte [length];
    encrypt(inBuf, inOff, length, cipherText, 0);
    return cipherText;
  }

  /**
   * Encrypts <code>length</code> bytes of <code>inBuf</code> starting at
   * <code>inOff</code> into <code>cipherText</code> starting at
   * <code>outputOffset</code>. The length must be a multiple of the
   * block size.
   */

  public void encrypt (byte[] inBuf, int inOff, int length, byte[] cipherText, int outputOffset) throws CipherException {
      assertEncryption();

      if (length % blockSize != 0) {
	throw new CipherException("Data size is not a multiple of block size");
      }
      
      
      if (mode == 0) {
          for (int i = inOff, o = outputOffset; i < inOff+length; i+= blockSize, o += blockSize) {
             encryptBlock (inBuf, i, cipherText, o);
              
          }
      } else {
          for (int i = inOff, o = outputOffset; i < inOff+length; i += blockSize, o += blockSize) {
              for (int j = 0; j < blockSize; j++) {
		lastCipherBlock[j] ^= inBuf[i+j];
	      }
              encryptBlock (lastCipherBlock, 0, cipherText, o);

              System.arraycopy(cipherText, o, lastCipherBlock, 0, blockSize);
          }          
      }
  }

  /**
   * This method does the encryption operation on the <code>blocksize</code>
   * bytes starting at <code>plainText[inputOffset]</code> and puts the
   * enciphered result into <code>cipherText</code> starting at
   * <code>cipherText[outputOffset]</code>.
   *
   * @param plainText the bytes containing the block of plain text bytes.
   * @param inputOffset the offset of the beginning of the block
   * @param cipherText the array in which to place the cipher text bytes.
   * @param outputOffset the offset to begin at in the ciphertext array.
   * @exception CipherException if a cryptographic error occurred
   */
  protected abstract void encryptBlock (byte[] plainText, int inputOffset,
					byte[] cipherText, int outOffset)
    throws CipherException;


  public void erase () {
    super.erase();
  }


  public final int getBlockSize() {
    return blockSize;
  }


  public final byte[] getIV ()
  {
    if (iv == null)
      return null;
    else
      return (byte[]) iv.clone();
  }

  public final Padding.ID getPaddingID() {
      return paddingID;
  }

    final void resetLastCipherBlock() {
        if (iv != null && lastCipherBlock != null) {
	    System.arraycopy(iv, 0, lastCipherBlock, 0, iv.length);
	}
    }
    

    static byte[] pad(Padding.ID paddingID, int blockSize, byte[] inBuf, int inOff, int length) throws CipherException {
	if (paddingID == Padding.PKCS5) {
	    if (blockSize < 0 || blockSize > 255) {
		throw new CipherException("Block size must be between 0 and 255");
	    }
	    byte paddingLength = (byte) (blockSize - (length % blockSize));
	    int paddedMessageLength = length + paddingLength;
	    byte[] paddedMessage = new byte[paddedMessageLength];
	    System.arraycopy(inBuf, inOff, paddedMessage, 0, length);

	    for (int i=length; i < paddedMessageLength; i++) {
		paddedMessage[i] = paddingLength;
	    }
	    return paddedMessage;
	}

	if (length % blockSize != 0) {
	    throw new CipherException("Data size is not a multiple of block size");
	}
	if (inOff == 0 && length == inBuf.length) {
	    return inBuf;
	}
	byte[] newMessage = new byte[length];
	System.arraycopy(inBuf, inOff, newMessage, 0, length);
	return newMessage;
    }
    
    static byte[] unpad(Padding.ID paddingID, int blockSize, byte[] inBuf) throws CipherException {
	if (paddingID == Padding.PKCS5) {
	    if (inBuf.length == 0) {
	        throw new CipherException("Invalid padding string (or incorrect password)");
	    }
	    int padLen = (int) inBuf[inBuf.length-1] & 0xFF;
	    if (padLen > blockSize) {
	        throw new CipherException("Invalid padding string (or incorrect password)");
	    }

	    for (int i=(inBuf.length-padLen); i < inBuf.length; i++) {
	        if (inBuf[i] != padLen) {
		    throw new CipherException("Invalid padding string (or incorrect password)");
		}
	    }
	    
	    byte[] out = new byte[inBuf.length-padLen];
	    System.arraycopy(inBuf, 0, out, 0, out.length);
	    return out;
	}

	if (inBuf.length % blockSize != 0) {
	    throw new CipherException("Data size is not a multiple of block size");
	}
	return inBuf;
    }



  public final int blockSize ()
  {
    return blockSize;
  }

  public int getPadding() {
      return paddingID.getValue();
  }

  public void setPadding(int padding) {
      if (padding == Padding.NONE.getValue()) {
	   paddingID = Padding.NONE; 
      } else if (padding == Padding.PKCS5.getValue()) {
	   paddingID = Padding.PKCS5;
      } else {
	   throw new IllegalArgumentException("The value, " + padding + ", is not recognized " +
					      "as a valid padding option.");
      }
      releaseOp();
      resetLastCipherBlock();
  }

  /**
   * This sets the Initialization Vector for the cipher object.
   * The IV must be exactly one block long; a null IV clears the
   * current IV and the chaining state.
   */
  public void setIV (byte[] iv)
     throws CipherException
    {

	    if (iv != null) {
		if (iv.length != blockSize) {
		    throw new CipherException("IV length is not equal to block size");
		}
		this.iv = (byte[])iv.clone();
		if (lastCipherBlock != null && lastCipherBlock.length == blockSize) {
		    System.arraycopy(this.iv, 0, lastCipherBlock, 0, this.iv.length);
		} else {
		    lastCipherBlock = (byte[])iv.clone();
		}
	    } else {
		this.iv = null;
		this.lastCipherBlock = null;
	    }
	    releaseOp();
    }

}
