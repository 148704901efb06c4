package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * Triple-DES (encrypt-decrypt-encrypt) built on {@link com.ixvetro.crypto.DES DES},
 * using keys of 8, 16 or 24 bytes.
 */

public final class DES_EDE extends BlockCipher {
    
    private static final int BLOCK_SIZE = 8;
    
    /**
     * Constructor. The cipher mode defaults to 
     * ECB (mode 0).
     * @see #DES_EDE(int)
     */
    public DES_EDE() {
        this(0);
    }
    
    /**
     * Constructor.
     * @param mode ECB (0) or CBC (1) block cipher mode. See 
     * {@link com.ixvetro.crypto.BlockCipher#setMode(int)}.
     */
    public DES_EDE(int mode) {
        super(BLOCK_SIZE);
        init(mode);
        halves = new int[2];
    }

    /**
     * Initializes the engine. The mode is set from the algorithm identifier;
     * in CBC mode the initialization vector is taken from the identifier too.
     *
     * @param algID Must be of type <code>AlgorithmIdentifier</code> with
     * OID set to {@link com.ixvetro.crypto.AlgID#DES_EDE3_ECB} or 
     * {@link com.ixvetro.crypto.AlgID#DES_EDE3_CBC}.
     *
     * @param key must be of type <code>SymmetricKey</code> with 8, 16
     * or 24 bytes of key material.
     */
    public void initialize(AlgorithmIdentifier algID, Key key) 
            throws AlgorithmIdentifierException, InvalidKeyException {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException(
                "The key is not an instance of SymmetricKey");
        if (key == null) {
            throw new InvalidKeyException("Key cannot be null");
        }
        super.setKey((SymmetricKey) key);
        setKeyMaterial((SymmetricKey) this.key);
        releaseOp();
        rbs =  null;
        try {
            setIV(null);
        } catch (CipherException ce) { 
            throw new AlgorithmIdentifierException(ce.getMessage());
        }
        init(algID);
        paddingID = Padding.NONE;	
    }

    /**
     * Intialization.
     * @param key SymmetricKey
     * @param paddingID padding
     * @see com.ixvetro.crypto.BlockCipher#initialize(com.ixvetro.crypto.AlgorithmIdentifier, com.ixvetro.crypto.Key)
     */
    public void initialize(AlgorithmIdentifier algID, 
                           SymmetricKey key, Padding.ID paddingID)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        if (key == null) {
            throw new InvalidKeyException("Key cannot be null");
        }
        if (paddingID == null) {
            throw new CipherException("The paddingID parameter cannot be null");
        }
        super.setKey(key);
        setKeyMaterial((SymmetricKey) this.key);
        releaseOp();
        rbs =  null;
        setIV(null);
        init(algID);
        this.paddingID = paddingID;
    }

    private void init(int mode) {
        if (mode == 0) {
            this.mode = mode;
        } else if (mode == 1) {
            this.mode = mode;
            initCBC(null);
        } else {
            throw new IllegalArgumentException(
                "invalid cipher mode "+mode);
        }
    }
    
    private void init(AlgorithmIdentifier algID) 
            throws AlgorithmIdentifierException {
        if (algID.getOID().equals(AlgID.DES_EDE3_ECB.getOID())) {
            init(0);
        } else if (algID.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
            init(1);
            initCBC(CryptoUtils.getIV(algID));
        } else {
            throw new AlgorithmIdentifierException(
                "Unknown AlgorithmIdentifier "+ algID +" for DES_EDE");
        }
    }
    
    private void initCBC(byte [] iv_new) {
        byte [] iv_old = getIV();
        String failmsg = "couldn't reset cipher IV";
        if (iv_new != null) {
            failmsg = "couldn't set IV provided with algID";
        } else if (iv_old != null) {
            iv_new = iv_old;
            failmsg = "couldn't reset cipher IV";
        } else if (iv_old == null) { 
            iv_new = getRBS().randomBytes(new byte [ blockSize ]);
            failmsg = "couldn't randomize cipher IV";
        }
        try {
            setIV(iv_new);
        } catch (CipherException e) {
            throw new IllegalStateException(failmsg+":  "+e.toString());
        }
        paddingID = Padding.PKCS5;
    }
    
    private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
        if (key.getBytes().length != 24 && key.getBytes().length != 16 && key.getBytes().length != 8)
            throw new IllegalArgumentException("DES-EDE key must be 8, 16 or 24 bytes long.");
        byte key1[] = new byte[8]; 
        byte key2[] = new byte[8]; 
        byte key3[] = new byte[8];
        System.arraycopy(key.getBytes(), 0, key1, 0, 8);
        if (key.getBytes().length > 8)
            System.arraycopy(key.getBytes(), 8, key2, 0, 8);
        else
            System.arraycopy(key1, 0, key2, 0, 8);
        if (key.getBytes().length > 16)
            System.arraycopy(key.getBytes(), 16, key3, 0, 8);
        else
            System.arraycopy(key1, 0, key3, 0, 8);
        kEnc = new int [32];
        kDec = new int [32];
        kEnc2 = new int [32];
        kDec2 = new int [32];
        kEnc3 = new int [32];
        kDec3 = new int [32];
        DES.initKey(key1, kEnc, true);
        DES.initKey(key1, kDec, false);
        DES.initKey(key2, kEnc2, true);
        DES.initKey(key2, kDec2, false);
        DES.initKey(key3, kEnc3, true);
        DES.initKey(key3, kDec3, false);
        if (buf1 == null) {
            buf1 = new byte[8];
            buf2 = new byte[8];
        }
        Utils.setArray(key1, (byte) 0);
        Utils.setArray(key2, (byte) 0);
        Utils.setArray(key3, (byte) 0);
    }
    
    private int [] kEnc, kEnc2, kEnc3;
    private int [] kDec, kDec2, kDec3;
    private int [] halves;
    private byte [] buf1, buf2;
    
    protected void decryptBlock (
            byte [] input, int inOff,
            byte [] output, int outOff
            ) throws CipherException {
        DES.processBlock(input, inOff, buf1, 0, kDec3, this.halves);
        DES.processBlock(buf1, 0, buf2, 0, kEnc2, this.halves);
        DES.processBlock(buf2, 0, output, outOff, kDec, this.halves);
    }


    protected void encryptBlock (
            byte [] input, int inOff,
            byte [] output, int outOff
            ) throws CipherException {
        DES.processBlock(input, inOff, buf1, 0, kEnc, this.halves);
        DES.processBlock(buf1, 0, buf2, 0, kDec2, this.halves);
        DES.processBlock(buf2, 0, output, outOff, kEnc3, this.halves);
    }
    
    /**
     * Returns the string "DES-EDE".
     */
    public String algName() {
        return "DES-EDE";
    }
    
    /** 
     * zeroizes the engine, erasing the
     * key material and resetting the cipher
	 * operation.
     */
    public void erase() {
        super.erase();
        Utils.setArray(kEnc, 0);
        Utils.setArray(kEnc2, 0);
        Utils.setArray(kEnc3, 0);
        Utils.setArray(kDec, 0);
        Utils.setArray(kDec2, 0);
        Utils.setArray(kDec3, 0);
        Utils.setArray(buf1, (byte) 0);
        Utils.setArray(buf2, (byte) 0);
    }

    
    /**
     * Returns the algorithm identifier used for initialization of the
     * cipher engine. If the engine is in CBC block cipher mode, then
     * returns an object of type <code>CBCAlgorithmIdentifier</code>.
     */
    public AlgorithmIdentifier getAlgID() {
        if (mode == 0) {
            return new AlgorithmIdentifier(AlgID.DES_EDE3_ECB.getOID());
        } else if (mode == 1) {
            return new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), 
                                              this.getIV());
        } else 
            throw new IllegalStateException("unknown mode "+mode);
    }
    
    /**
     * Returns a description of the cipher, its mode, key and IV.
     */
    public String toString() {
        return ("DES-EDE"
                +(mode == 1 ? "-CBC" : "")+
                ((getKey() != null) ? 
                 ("; key = "
                  +(getKey().getBytes().length * 8)+" bits"
                 ) : ""
                )
                +"; iv = "+
                Utils.toHexString(getIV()));
    }
    
    ////
    //// Optimized block cipher methods
    ////
 
    public void decryptOp(
            byte [] in, int inOff,
            byte [] out, int outOff
            ) throws CipherException {
        this.assertDecryption();
        DES.processBlock(in, inOff, buf1, 0, kDec3, this.halves);
        DES.processBlock(buf1, 0, buf2, 0, kEnc2, this.halves);
        DES.processBlock(buf2, 0, out, outOff, kDec, this.halves);
    }


    public void encryptOp(
            byte [] in, int inOff,
            byte [] out, int outOff
            ) throws CipherException {
        this.assertEncryption();
        DES.processBlock(in, inOff, buf1, 0, kEnc, this.halves);
        DES.processBlock(buf1, 0, buf2, 0, kDec2, this.halves);
        DES.processBlock(buf2, 0, out, outOff, kEnc3, this.halves);
    }
    
    
    /*
     * Re-initializes the mode from the algorithm identifier and
     * releases the current cipher operation.
     * @see com.ixvetro.crypto.BlockCipher#setAlgID(com.ixvetro.crypto.AlgorithmIdentifier)
     */
    public void setAlgID(AlgorithmIdentifier algID) 
            throws AlgorithmIdentifierException {
         init(algID);      
         releaseOp();
    }
    
    /**
	 * @param key SymmetricKey object containing an 8, 16 or 24 byte key.
	 */
	public void setKey(SymmetricKey key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException(
						"Key must be an instance of a SymmetricKey to be used " +
						"with the DES_EDE cipher");
		super.setKey(key);	
		setKeyMaterial((SymmetricKey) this.key);
        releaseOp();
        resetLastCipherBlock();
	}

	/**
	 * @param key SymmetricKey object containing an 8, 16 or 24 byte key.
	 */
	public void setEncryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException(
						"Key must be an instance of a SymmetricKey to be used " +
						"with the DES_EDE cipher");
		super.setEncryptionKey(key);
		setKeyMaterial((SymmetricKey) this.key);
		releaseOp();
		resetLastCipherBlock();
	}
	
	/**
	 * @param key SymmetricKey object containing an 8, 16 or 24 byte key.
	 * @see com.ixvetro.crypto.BlockCipher#setDecryptionKey(com.ixvetro.crypto.Key)
	 */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
		super.setDecryptionKey(key);
		setKeyMaterial((SymmetricKey) this.key);
		releaseOp();
		resetLastCipherBlock();
	}

/**
 * Sets the block mode, ECB (0) or CBC (1).
 * @see com.ixvetro.crypto.BlockCipher#setMode(int)
 */
public void setMode(int mode) {
	if (mode == 0) {
		init(mode);
	}
	else if (mode == 1) {
		init(mode);
	}
	else throw new IllegalArgumentException("The value, "
					+ mode 
					+", is not recognized "
					+"as a valid block mode");
	releaseOp();
	resetLastCipherBlock();
}
}
