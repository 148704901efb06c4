package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * This class represents the AES (Rijndael) algorithm described by FIPS PUB 197.
 * Support is provided for keys of 128, 192, and 256 bits.  Only the
 * 128-bit block is implemented for encryption and decryption.  Electronic-code
 * book (level 0) cipher mode and cipher-block chaining (level 1) cipher
 * mode are supported.  The mode can be changed using the <code>
 * setMode(int)</code> method.
 * <p>
 * Using the <code>AlgID.aes128_ECB</code>, <code>AlgID.aes192_ECB</code>,
 * <code>AlgID.aes256_ECB</code>, specifies an algorithm identifier for this
 * class using 128-, 192-, or 256-bit keys and blocksize of 16.  When using the 
 * algorithm identifier to initialize this class, the key must be the appropriate
 * bitsize to prevent an <code>InvalidKeyException</code> from being thrown.
 */

final public class AES extends BlockCipher
{
    /** Algorithm Identifier.  May be null  */
    private AlgorithmIdentifier algID = null;
    
    /**
     * Block length in 32-bit words (4, 6 or 8); only 4 can encrypt or decrypt.
     */
    private int nb;

    /**
     * Key length in 32-bit words: 4, 6 or 8.
     */
    private int nk;

    /**
     * Number of rounds, derived from nb and nk: 10, 12 or 14.
     */
    private int nr;
    
    /**
     * Expanded key of (nr+1)*nb words; round r uses words r*nb to r*nb+nb-1.
     */
    private int[] extEnKey;
    
    /**
     * Same layout as extEnKey, with the middle round keys passed through inverse MixColumns.
     */
    private int[] extDeKey;
    
    /**
     * Last encryption round key as bytes, for the final encryption step.
     */
    private byte[] enKeyBytes;
    
    /**
     * Round key 0 as bytes, for the final decryption step.
     */
    private byte[] deKeyBytes;
    
    private int state0, state1, state2, state3, state4;
    
    private int state5, state6, state7;
    
    private int temp0, temp1, temp2, temp3, temp4;
    
    private int temp5, temp6, temp7;
    
    private int[] state;

    private int[] temp;

    /* Bytemul table */
    private static int[][] mulTab = new int[256][8];

    /* Round constants, S-boxes and round tables */
    final private static int[] RC = new int[30];

    /**
     * Forward S-box, filled by initS.
     */
    final private static int[] ES = new int[256];

    /**
     * Inverse of ES, filled in the same pass.
     */
    final private static int[] DS = new int[256];

    /**
     * Encryption round tables, one per state row, filled from ES.
     */
    final private static int[] ET_0 = new int[256];

    final private static int[] ET_1 = new int[256];

    final private static int[] ET_2 = new int[256];

    final private static int[] ET_3 = new int[256];

    /**
     * Decryption round tables, one per state row, filled from DS.
     */
    final private static int[] DT_0 = new int[256];

    final private static int[] DT_1 = new int[256];

    final private static int[] DT_2 = new int[256];

    final private static int[] DT_3 = new int[256];

    /**
     * Inverse MixColumns tables for round-key bytes, with no S-box.
     */
    final private static int[] DM_0 = new int[256];

    final private static int[] DM_1 = new int[256];

    final private static int[] DM_2 = new int[256];

    final private static int[] DM_3 = new int[256];
    
    /** 
     * Stream for writing the intermediate states.
     * If not <code>null</code>, each state is written as an int array
     * to this stream during decryption and encryption.
     */
    private ObjectOutputStream traceOS = null;
    
    
    static {
        initGeneric();
    }

    /**
     * Create an <code>AES</code> object for a 128-bit blocking
     * parameter using a default key size of 128 bits.  Block mode is
     * set to electronic-code book (level 0) cipher mode.
     */
    public AES() {
        init(4, 4, 0);
    }
    
    /** 
     * Creates an <code>AES</code> object for a 128-bit blocking
     * parameter using the specified key size.  Block mode is 
     * set to electronic-code book (level 0) cipher mode.
     * 
     * @param keysize allowed key sizes are (128, 192, 256)
     * @throws IllegalArgumentException if the specified key size
     * is inconsistent with FIPS PUB 197
     */
    public AES(int keysize) {
        if (keysize != 128 && keysize != 192 && keysize != 256)
            throw new IllegalArgumentException("unknown keysize " + keysize);

        // keysize/32 gives the key length in words: 128 -> 4, 192 -> 6, 256 -> 8.
        init(4, keysize/32, 0);
    }

    /** 
     * Creates an <code>AES</code> object for a 128-bit blocking
     * parameter using the specified key size and block mode.
     * 
     * @param keysize allowed key sizes are (128, 192, 256)
     * @param mode 0 (level 0, electronic-code book) or 1 (level 1,
     * cipher-block chaining).
     * @throws IllegalArgumentException if the specified key size
     * is inconsistent with FIPS PUB 197
     */
    public AES(int keysize, int mode) {
        if (keysize != 128 && keysize != 192 && keysize != 256)
            throw new IllegalArgumentException("unknown keysize " + keysize);
        if (mode != 0 && mode != 1)
            throw new IllegalArgumentException("unknown blockmode " + mode);

        // Mode 1 runs initCBC(null). With no IV yet, a random one is drawn and padding becomes
        // PKCS5.
        if (mode == 0)
            init(4, keysize/32, 0);
        else
            init(4, keysize/32, 1);
    }
    
    /**
     * Create an <code>AES</code> algorithm using an 
     * algorithm identifier.  
     * This can be useful for obtaining a copy
     * of an AES algorithm whose identifier is already known.
     * 
     * @param algID an algorithm identifier specifying the key 
     * size and block mode.  The identifier must be one of
     * <code>AlgID.aes128_ECB</code>, 
     * <code>AlgID.aes192_ECB</code>, <code>AlgID.aes256_ECB</code>,
     * <code>AlgID.aes128_CBC</code>, <code>AlgID.aes192_CBC</code>, 
     * or <code>AlgID.aes256_CBC</code>.
     * 
     * @throws AlgorithmIdentifierException if the specified identifier
     * is an unknown object identifier.
     */
    public AES(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException
    {
        // On a new object nb is still 0, so getAlgID returns null and setAlgID always takes the
        // full init(id) path.
        setAlgID(algID);
    }

    /**
     * Initialize the AES cipher with the specified algorithm identifier
     * and symmetric key.  The padding is set to <code>Padding.NONE</code>.
     * 
     * @throws AlgorithmIdentifierException if the specified identifier
     * is an unknown object identifier or the IV could not be reset.
     * @throws InvalidKeyException if the key is not a
     * <code>SymmetricKey</code> or its size does not match the identifier.
     */
    public void initialize(AlgorithmIdentifier algID, Key key) 
    throws AlgorithmIdentifierException, InvalidKeyException 
    {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        
        // Validate the algorithm identifier and key size.
        validateAlgID(algID);
        // Both checks run before any state changes, so a rejected identifier or key leaves the
        // cipher as it was.
        validateKeySize(algID, (SymmetricKey)key);
        
        rbs = null;
        try {
            // With the IV cleared first, a CBC identifier without its own IV gets a fresh random
            // IV in initCBC instead of the previous one.
            setIV(null);
        } catch (CipherException ce) {
            throw new AlgorithmIdentifierException(ce.getMessage());
        }
        
        // init must run before the key is set. It reallocates and zeroes the schedule arrays, and
        // for CBC it sets padding to PKCS5.
        init(algID);
        
        super.setKey((SymmetricKey)key);
        setKeyMaterial((SymmetricKey)this.key);
        
        // Free buffered cipher operation.
        releaseOp();
        
        // This must stay after init(algID), which sets PKCS5 for CBC identifiers, so this method
        // always ends with no padding.
        paddingID = Padding.NONE;
    }
    
    
    /**
     * Initialize the AES cipher to use the specified padding ID.
     * 
     * @param algID The algorithm identifier specifying the key 
     * size and block mode.  The identifier must be one of
     * <code>AlgID.aes128_ECB</code>, 
     * <code>AlgID.aes192_ECB</code>, <code>AlgID.aes256_ECB</code>,
     * <code>AlgID.aes128_CBC</code>, <code>AlgID.aes192_CBC</code>, 
     * or <code>AlgID.aes256_CBC</code>.
     * @param skey the symmetric AES key.
     * @param paddingID an ID specifying the padding.
     * @throws AlgorithmIdentifierException if the specified identifier
     * is an unknown object identifier.
     * @throws InvalidKeyException if the SymmetricKey is <code>null</code>.
     * @throws CipherException if <code>paddingID</code> is null.
     * 
     */
     public void initialize(AlgorithmIdentifier algID,
                           SymmetricKey skey,
                           Padding.ID paddingID)
     throws AlgorithmIdentifierException, InvalidKeyException, 
            CipherException
     {
        if (skey == null)
            throw new InvalidKeyException("Key cannot be null");
        if (paddingID == null)
            throw new CipherException("The paddingID parameter cannot be null");
        
        // Validate the algorithm identifier and key size.
        validateAlgID(algID);
        // Both checks run before any state changes, so a rejected identifier or key leaves the
        // cipher as it was.
        validateKeySize(algID, skey);
        
        rbs = null;
        
        // Reset the initialization vector.
        setIV(null);
        
        // Initialize the class variables (block size, key size, mode)
        // from the algorithm identifier.
        init(algID);
        
        // Set the internal key; setKeyMaterial uses this.key.
        super.setKey(skey);
        // key here is the field filled by super.setKey, not the parameter.
        setKeyMaterial((SymmetricKey)key);
        
        // Free buffered cipher operation.
        releaseOp();
        
        // Set the padding.
        this.paddingID = paddingID;
         
    }
    
    /**
      * Check the specified algorithm identifier.  Valid values
      * are <code>AlgID.aes128_ECB</code>, 
      * <code>AlgID.aes192_ECB</code>, <code>AlgID.aes256_ECB</code>,
      * <code>AlgID.aes128_CBC</code>, <code>AlgID.aes192_CBC</code>, 
      * or <code>AlgID.aes256_CBC</code>.
      * 
      * @exception AlgorithmIdentifierException if the specified algorithm
      * identifier does not match any valid values.
      */
    private void validateAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
    {
        // Only the OID is compared; other parameters in the identifier play no part here.
        if (!algID.getOID().equals(AlgID.aes128_ECB.getOID()) &&
            !algID.getOID().equals(AlgID.aes128_CBC.getOID()) &&
            !algID.getOID().equals(AlgID.aes192_ECB.getOID()) &&
            !algID.getOID().equals(AlgID.aes192_CBC.getOID()) &&
            !algID.getOID().equals(AlgID.aes256_ECB.getOID()) &&
            !algID.getOID().equals(AlgID.aes256_CBC.getOID()) )
        {
            throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier " + algID);
        }
    }
    
    /**
     * Compare the size in bytes of the specified key to the size as 
     * implied by the  algorithm identifier.
     *  
     * <p>If the key sizes do not match,
     * an <code>InvalidKeyException</code> is thrown.
     *  
     * @exception InvalidKeyException is thrown if the key sizes do not match.
     */
    private void validateKeySize(AlgorithmIdentifier algID, SymmetricKey key)
    throws InvalidKeyException
    {
        byte[] keyBytes = key.getBytes();
        
            // Each identifier accepts exactly one key length: 16, 24 or 32 bytes.
            if ((algID.getOID().equals(AlgID.aes128_ECB.getOID())  && keyBytes.length == 16) || 
                (algID.getOID().equals(AlgID.aes128_CBC.getOID())  && keyBytes.length == 16) ||    
                (algID.getOID().equals(AlgID.aes192_ECB.getOID())  && keyBytes.length == 24) ||
                (algID.getOID().equals(AlgID.aes192_CBC.getOID())  && keyBytes.length == 24) ||
                (algID.getOID().equals(AlgID.aes256_ECB.getOID())  && keyBytes.length == 32) ||
                (algID.getOID().equals(AlgID.aes256_CBC.getOID())  && keyBytes.length == 32) )
            {
               return;
            }
            // The key sizes do not match.
            throw new InvalidKeyException("Key size did not match size specified in the AlgorithmIdentifier"); 
    }
    
    /** 
      * Sets the Nk and Nb parameters. Sets Nr accordingly and reallocates
      * the key arrays with matching sizes.  Nb * 4 = blockSize.  Does not
      * free associated cipher contexts.
      * 
      * @param  nb  the blocking parameter (4, 6 or 8)
      * @param  nk  the key size (4, 6 or 8 words)
      */
    private void init(int nb, int nk) {
        if (nb != 4 && nb != 6 && nb != 8)
            throw new IllegalArgumentException("invalid Nb value " + nb);
        if (nk != 4 && nk != 6 && nk != 8)
            throw new IllegalArgumentException("invalid Nk value " + nk);
        this.nb = nb;
        this.blockSize = nb *4;
        this.nk = nk;
        // The round count is 10 only when nb and nk are both 4, 14 when either is 8, and 12
        // otherwise. Example: nb = 4, nk = 6 gives 12 rounds and a schedule of (12+1)*4 = 52
        // words.
        nr = (nb == 8 || nk == 8) ? 14 : (nb == 4 && nk == 4) ? 10 : 12;
        
        // Old key material is zeroed before the arrays are replaced, so the dropped arrays hold no
        // round keys.
        if (extEnKey != null) {
            Utils.setArray(extEnKey, 0);
        }
        if (extDeKey != null) {
            Utils.setArray(extDeKey, 0);
        }
        if (enKeyBytes != null) {
            Utils.setArray(enKeyBytes, (byte)0);
        }
        if (deKeyBytes != null) {
            Utils.setArray(deKeyBytes, (byte)0);
        }
        
        // The previous schedule is gone after this, so setKeyMaterial has to run again before any
        // block is processed.
        extEnKey = new int[(nr+1)*nb];
        extDeKey = new int[(nr+1)*nb];
        enKeyBytes = new byte[4*nb];
        deKeyBytes = new byte[4*nb];
    }
    
    /** 
      * Sets the cipher mode.
      *  
      * @param mode the cipher mode.  A value of 1 sets the mode to CBC;
      * a value of 0 sets the mode to ECB.
      * @throws IllegalArgumentException if the mode is neither 0 nor 1.
     */
    private void init(int mode) {
        // Switching to ECB leaves the IV and padding as they are.
        if (mode == 0)
            this.mode = 0;
        else if (mode == 1) {
            this.mode = 1;
            initCBC(null);
        } else {
            throw new IllegalArgumentException("invalid cipher mode " + mode + " for AES");
        }

    }

    /**
      * Initialize the class according to the block size, the key size and
      * the block mode specified by the parameters.  Does not
      * free associated cipher contexts.
      * 
      * @param nb the blocking parameter (4, 6 or 8)
      * @param nk the key size (4, 6 or 8 words)
      * @param mode 0  sets the <code>AlgID.aes<nk*32>_ECB</code> mode and
      * 1  sets the <code>AlgID.aes<nk*32>_CBC</code> mode.
     */
    private void init(int nb, int nk, int mode) {
        // Sizes must come first, because initCBC sizes a random IV by blockSize, which init(nb,
        // nk) sets.
        init(nb, nk);
        init(mode);
    }
    
    /**
     * Sets the block size, key size, and the mode based upon the
     * algorithm identifier.  
     * 
     *  <p> The <code>AlgID.aesNNN_CBC</code> IDs cause
     * the cipher mode to be set to cipher-block chaining.  The IVs are
     * set based upon the <code>CBCAlgorithmIdentifiers</code> or set
     * randomly in their absence.
     * 
     * @param algID having a valid values of <code>AlgID.aes128_ECB</code>, 
     * <code>AlgID.aes192_ECB</code>, <code>AlgID.aes256_ECB</code>,
     * <code>AlgID.aes128_CBC</code>, <code>AlgID.aes192_CBC</code>, 
     * or <code>AlgID.aes256_CBC</code>.
     * @throws AlgorithmIdentifierException if the specified identifier
     * is an unknown object identifier.
     */
    private void init(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
    {

        if ( algID.getOID().equals(AlgID.aes128_ECB.getOID()) ) {
            init(4,4,0);
        } else if ( algID.getOID().equals(AlgID.aes192_ECB.getOID()) ) {
            init(4,6,0);
        } else if ( algID.getOID().equals(AlgID.aes256_ECB.getOID()) ) {
            init(4,8,0);
        } else if ( algID.getOID().equals(AlgID.aes128_CBC.getOID()) ) {
            // CBC branches call initCBC directly instead of init(4, nk, 1). That route would first
            // run initCBC(null) and could draw a random IV before the identifier's own IV is
            // applied.
            init(4,4);
            initCBC(CryptoUtils.getIV(algID));
        } else if ( algID.getOID().equals(AlgID.aes192_CBC.getOID()) ) {
            init(4,6); 
            initCBC(CryptoUtils.getIV(algID));
        } else if ( algID.getOID().equals(AlgID.aes256_CBC.getOID()) ) {
            init(4,8);
            initCBC(CryptoUtils.getIV(algID));
        } else {
            throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier " + algID);
        }
    }
    
    /** 
      * Initialize the cipher mode to be cipher-block chaining.  
      * If <code>iv_new</code> is non-null,
      *  the <code>IV</code> is set with <code>iv_new</code>.  Otherwise
      *  the current IV is reused, or a new random IV is used if there
      *  is none.
      *  
      *  <p>The padding is set to <code>Padding.PKCS5</code>.
      *  <p>
      * @param iv_new the initialization vector for encryption
      */
    private void initCBC(byte[] iv_new) {
        byte[] iv_old, iv_cur;
        String failmsg = "couldn't reset cipher IV";
        // The previous IV is read before mode changes so it can be reused.
        iv_old  = getIV();
        mode = 1;
        if (iv_new != null) {
            iv_cur = iv_new;
            failmsg = "couldn't set IV provided with algID";
        } else if(iv_old != null) {
            iv_cur = iv_old;
                failmsg = "couldn't reset cipher IV";
        } else {
            // A random IV has blockSize bytes, 16 for nb = 4.
            iv_cur = new byte[blockSize];
            iv_cur = getRBS().randomBytes(iv_cur);
            failmsg = "couldn't randomize cipher IV";
        }
        
        try {
            setIV(iv_cur);
        } catch (CipherException cex) {
            // setIV failures become unchecked, since callers such as setMode declare no checked
            // exception.
            throw new IllegalStateException(failmsg + ":  " + 
                                                cex.toString());
        }
        paddingID = Padding.PKCS5;
    }

    /**
     * Sets the key using the byte value and updates the key size accordingly.  
     * <p>
     * The corresponding array sizes are adjusted.
     * <p>
     * @param key the symmetric key
     * @throws InvalidKeyException if the key length is invalid.
     */
    private void setKeyMaterial(SymmetricKey key)
    throws InvalidKeyException
    {
        int new_nk, i, m, keyLength;
        int b0, b1, b2, b3;
        byte[] b;
        byte[] keyBytes = key.getBytes();
        
        // Step 1: check the number and set the key size.
        keyLength = keyBytes.length * 8; // keySize is in bits.
        
        new_nk =  (keyLength == 128) ? 4 :
                  (keyLength == 192) ? 6 :
                  (keyLength == 256) ? 8 : -1; 
        
        // Only 16-, 24- and 32-byte keys pass; any other length throws before the schedule is
        // touched. A valid length that differs from nk calls init(nb, new_nk), which changes the
        // key size, round count and array sizes. So a 24-byte key turns an AES-128 instance into
        // AES-192.
        if (new_nk < 0)
            throw new InvalidKeyException("invalid keysize " + keyLength);

        // Step 2:  Reinitialize the arrays if the key size changed.
        if (new_nk != nk)
            init(nb, new_nk);

        // Step 3:  Set up the extended (encryption) key and the
        // decryption key.
        for (i = 0; i < nb * (nr+1); i++) {
            if (i < nk) {
                extEnKey[i] = Utils.bytesToWord(keyBytes[4*i],
                                                keyBytes[4*i+1],
                                                keyBytes[4*i+2],
                                                keyBytes[4*i+3]);
            }
            else {
                m = extEnKey[i-1];
                if (i % nk == 0) {
                    b0  = (byte)(m >> 24);
                    b1 = (byte)(m >> 16);
                    b2 = (byte)(m >> 8);
                    b3 = (byte)(m);
                    // Every nk-th word is rotated, substituted and XORed with a round constant.
                    // Repacking as b1, b2, b3, b0 from high byte to low is the one-byte left
                    // rotation, done before subByte. RC is indexed by i/nk, which is at least 1
                    // here, so RC[0] is never read.
                    m = subByte(((int)b0 & 0xff) |
                                (((int)b3 & 0xff) << 8) |
                                (((int)b2 & 0xff) << 16) |
                                (((int)b1& 0xff) << 24)) ^ RC[i/nk];
                } else if ((nk  > 6) && (i % nk == 4))
                    m = subByte(m);
                // For nk = 8, a word with i % nk == 4 gets subByte with no rotation or constant.
                // Each new word is then XORed with the word nk positions back. Example with nk =
                // 4: word 4 = word 0 ^ subByte(rotated word 3) ^ RC[1].
                extEnKey[i] = extEnKey[i-nk] ^ m;
            }
            // Round keys between the first (words 0..nb-1) and the last (words from nr*nb) go
            // through inverse MixColumns via the DM tables. This lets decrypt128 XOR them straight
            // after its DT lookups, in encryption's order. For AES-128 that is words 4..39 of 44;
            // words 0..3 and 40..43 are copied unchanged.
            if ((i >= nb) && (i < (nr * nb)) ) { 
                b = Utils.wordToBytes(extEnKey[i]);
                extDeKey[i] = 
                    DM_0[b[0] & 0xff] ^ 
                    DM_1[b[1] & 0xff] ^
                    DM_2[b[2] & 0xff] ^
                    DM_3[b[3] & 0xff];
            } else {
                extDeKey[i] = extEnKey[i];
            }
        }
        
        // These byte forms exist because the last step of encrypt128 and decrypt128 XORs single
        // bytes. enKeyBytes takes the final round key and deKeyBytes takes round key 0. For
        // AES-128 these are words 40..43 and 0..3.
        Utils.wordsToBytes(extEnKey, nr*nb, enKeyBytes, 0, nb);
        Utils.wordsToBytes(extDeKey, 0, deKeyBytes, 0, nb) ;
    }
        
    /** 
     * Decrypts a single block.  Only the 128-bit block is implemented.
     * <p>
     * @param b the input array
     * @param off the input offset
     * @param out the output array
     * @param o1 the output offset
     * @throws CipherException if the block size is not 128 bits
     */
    protected void decryptBlock(byte[] b, int off, byte[] out, int o1)
    throws CipherException {
        // Unlike decryptOp, this does not check the cipher direction.
        if (nb == 4) decrypt128(b, off, out, o1); 
        else if (nb == 6) {
            throw new CipherException("not implemented for blocksize 192");
        } else if (nb == 8) {
            throw new CipherException("not implemented for blocksize 256");
        } else {
            throw new CipherException("invalid blocksize " + nb);
        }
    }

    /** 
     * Encrypts a single block.  Only the 128-bit block is implemented.
     * <p>
     * @param b the input array
     * @param off the input offset
     * @param out the output array
     * @param outOff the output offset
     * @throws CipherException if the block size is not 128 bits
     */
    protected void encryptBlock(byte[] b, int off, byte[] out, int outOff)
    throws CipherException
    {
        if (nb == 4) encrypt128(b, off, out, outOff);
        else if (nb == 6) {
            throw new CipherException("not implemented for blocksize 192");
        } else if (nb == 8) {
            throw new CipherException("not implemented for blocksize 256");
        } else {
            throw new CipherException("invalid blocking parameter " + nb);
        }
    }

    /**
     * Returns the name and key size of the algorithm instance.
     * 
     * <p>
     * @return the name of the algorithm
     */
    public String algName() {
        return "AES-" + (nk*32);
    }
        
    /**
     * Returns the algorithm identifier matching the parameters of this
     * algorithm instance.
     * 
     * @return null if the blocking parameter, mode or key size
     * has no matching identifier.
     * 
     */
    public AlgorithmIdentifier getAlgID()
    {
        AlgorithmIdentifier algID = null;

        // After erase nb is 0, so this returns null.
        if ( nb == 4 ) {
            // The mode is electronic-code book.  Return
            // the appropriate algorithm identifier.
            if ( mode == 0 ) {
                     
                algID = (nk == 4) ?  AlgID.aes128_ECB : (nk == 6) ?  AlgID.aes192_ECB : 
                        (nk == 8) ? AlgID.aes256_ECB : null; 
                
            // The mode is cipher-block chaining.  The identifier
            // carries the IV.
            } else if (mode == 1) {
                // The CBC identifier carries the current IV, so the result changes whenever the IV
                // does.
                algID = (nk == 4) ? new CBCAlgorithmIdentifier(AlgID.aes128_CBC, getIV()) : 
                        (nk == 6) ? new CBCAlgorithmIdentifier(AlgID.aes192_CBC, getIV()) : 
                        (nk == 8) ? new CBCAlgorithmIdentifier(AlgID.aes256_CBC, getIV()) : null;
            } 
        
        // An unknown blocking parameter.  Return null.
        } else {
            algID = null;
        }
        return algID;
    }
        
    /**
     * Returns the key size of the algorithm in bytes.
     * <p>
     * @return the key size in bytes
     */
    public int getKeySize() {
        return 4*nk;
    }

    /**
     * Clear all security parameters from memory.  
     * 
     * <p> The cipher state is cleared.
     */
     public void erase() {
        
        super.erase();
        
        // Erase the algorithm arrays and variables.
        nr = nk = nb = blockSize = 0;
        // The arrays are zeroed in place and kept. With nb now 0, encryptOp and decryptOp throw
        // instead of running on the zeroed schedule.
        Utils.setArray(extEnKey, 0);
        Utils.setArray(extDeKey,0);
        Utils.setArray(enKeyBytes, (byte)0);
        Utils.setArray(deKeyBytes, (byte)0);
        state7 = state6 = state5 = 0;
        state4 = state3 = state2 = 0;
        state1 = state0 = 0;
        temp7 = temp6 = temp5 = 0;
        temp4 = temp3 = temp2 = 0;
        temp1 = temp0 = 0;
        
        // Set the trace OS to null
        if (traceOS != null ) 
            traceOS = null;
        
     }
     
     /** Returns the string representation of this cipher. */
     public String toString() {
        return algName();
     }
     
     /**
       * Set the algorithm identifier.  The identifier must be 
       * one of <code>aes128_ECB</code>, <code>aes192_ECB</code>, 
       * <code>aes256_ECB</code>,<code>aes128_CBC</code>, 
       * <code>aes192_CBC</code>, or <code>aes256_CBC</code>.
       * 
       * <p> If the identifier has the same object identifier and IV
       * as the current one, the cipher is not reinitialized; a CBC
       * identifier without IV then only resets the IV.  Otherwise the
       * cipher is reinitialized from the new identifier.
       * 
       * @param id an algorithm identifier
       * @exception AlgorithmIdentifierException is thrown if the
       * algorithm identifier is unknown.
       */
     public void setAlgID(AlgorithmIdentifier id)
     throws AlgorithmIdentifierException
     {
         AlgorithmIdentifier curID;
         byte[] extIV, newIV;
         
         
         // Get the current algorithm identifier to compare
         // against the new one.
         curID = getAlgID();
        
         // Compare the new algorithm identifier to the
         // current one.
         if ( curID != null && (curID.getOID().equals(id.getOID())) ) {
             
            // First, get and compare the IV.
            extIV = CryptoUtils.getIV(curID);
            newIV = CryptoUtils.getIV(id);
            
            // With the same OID only the IVs decide. If both are absent nothing changes, except
            // that a CBC identifier keeps the current IV or draws one. Differing IVs, or only one
            // present, reinitialize from id.
            if ( (extIV == null) && (newIV == null) ) {
                
                // Neither has an IV.  In CBC mode (ID aes###_CBC),
                // reset the IV.
                if ( id.getOID().equals(AlgID.aes128_CBC.getOID()) ||
                     id.getOID().equals(AlgID.aes192_CBC.getOID()) ||
                     id.getOID().equals(AlgID.aes256_CBC.getOID()) )
                {
                   initCBC(null); 
                }
                // otherwise:  don't do anything.  
            
            } else if ( (extIV != null) && (newIV != null) ) {
                // both IVs are non-null, therefore, compare them. 
                if ( !Utils.areEqual(extIV, newIV) ) {
                    init(id); // sets the IV of the new identifier
                }
        
            } else {
                // One IV is null and the other is not.
                init(id);
            }
        
         } else {
             // initialize with the new identifier
             init(id);
        }
        
        // Expand the current key again, since init(id) clears the key schedule.
        if (key != null) {
            try {
                setKeyMaterial((SymmetricKey)key);
            } catch (InvalidKeyException ike) {
                throw new AlgorithmIdentifierException(ike.getMessage());
            }
        }
        // Free buffered cipher operations.
        releaseOp();
        // Reset the last cipher block to 0's
        resetLastCipherBlock();
     }
     
     /**
       * Sets the key.
       * <p>
       * @param skey a 16-, 24-, or 32-byte symmetric key
       * @exception InvalidKeyException is thrown if the key length is
       * invalid.
       */
    public void setKey(SymmetricKey skey) 
    throws InvalidKeyException
    {
        // setKeyMaterial reads the key field filled by super.setKey, so the order matters. No
        // identifier check applies here, and a key of another valid length changes the key size.
        super.setKey(skey);
        setKeyMaterial((SymmetricKey)key);
        // Free any state.
        releaseOp();
        resetLastCipherBlock();
    }
    
    /** 
      * Set the encryption key of the cipher instance.
      * 
      * @param key a symmetric key
      * @exception InvalidKeyException an InvalidKeyException is thrown if the
      * key has a problem with it
      */
    public void setEncryptionKey(Key key)
    throws InvalidKeyException
    {
        // As in setKey, the key field set by the superclass call is expanded, which may change nk.
        super.setEncryptionKey(key);
        setKeyMaterial((SymmetricKey)this.key);
        // Free any state.
        releaseOp();
        resetLastCipherBlock();
    }
    
    /** 
      * Set the decryption key of the cipher instance.
      * 
      * @param key a symmetric key
      * @exception InvalidKeyException an InvalidKeyException is thrown if the
      * key has a problem with it
      */
    public void setDecryptionKey(Key key)
    throws InvalidKeyException
    {
        // As in setKey, the key field set by the superclass call is expanded, which may change nk.
        super.setDecryptionKey(key);
        setKeyMaterial((SymmetricKey)this.key);
        // Free any state.
        releaseOp();
        resetLastCipherBlock();
    }
    
    /** 
      * Set the mode of the block cipher.  The only two modes supported
      * by AES in this library are 0 (ECB) and 1 (CBC).
      * <p>
      * @param mode the mode value
      * @throws IllegalArgumentException if the block-chaining mode is invalid
      */
    public void setMode(int mode)
    {
       // Nothing is reinitialized when the mode is unchanged, but buffered state and the last
       // cipher block are still reset. Switching to CBC sets PKCS5 padding, and switching back to
       // ECB keeps it.
       if (mode != getMode()) {
            if ( (mode == 0) || (mode == 1) ) {
                init(mode);
            } else {
                throw new IllegalArgumentException(
                            "The value, " + mode + ", is not recognized " +
                            "as a valid block mode");
            }
        }
        // Free any state.
        releaseOp();
        resetLastCipherBlock();
        
    }
     
    /**
     * Encrypts using the <code>AES</code> algorithm.  
     * <p> 
     * The details of the key are recorded in the key schedule.  However,
     * the <code>toString</code> method does not reveal the key.
     * <p>
     * @param b the input array
     * @param off the offset of the block to be encrypted
     * @param out the output array of bytes
     * @param outOff the offset at which to store the encrypted data
     * @throws CipherException indicates that the cipher is 
     * being used in decryption mode, or the block size is not
     * 128.
     */
    public void encryptOp(byte[] b, int off, byte[] out, int outOff)
    throws CipherException
    {
        // Make sure this is an encryption session.
        assertEncryption();
                
        // Only 16-byte blocks are implemented; any other nb always throws.
        if (nb == 4)
            encrypt128(b, off, out, outOff);
        else if (nb == 6) {
            throw new CipherException("not implemented for blocksize 192");
        } else if (nb == 8) {
            throw new CipherException("not implemented for blocksize 256");
        } else {
            throw new CipherException("invalid blocking parameter " + nb);
        }
    }
    
    /** Encryption for a 128-bit block. */
    private void encrypt128(byte[] in, int inOff, byte[] out, int outOff)
    {
        
        int i;
        
        // Round key 0 fills words 0..3, so the round loop starts at word 4; this layout assumes nb
        // == 4.
        int rIdx = 4; // index into extEnKey
        
        // Create the first state by xor'ing the input bytes with the
        // extended encryption key.
        state0 = Utils.bytesToWord(in[inOff+0], in[inOff+1], in[inOff+2], in[inOff+3]) ^ extEnKey[0];
        state1 = Utils.bytesToWord(in[inOff+4], in[inOff+5], in[inOff+6], in[inOff+7]) ^ extEnKey[1];
        state2 = Utils.bytesToWord(in[inOff+8], in[inOff+9], in[inOff+10], in[inOff+11]) ^ extEnKey[2];
        state3 = Utils.bytesToWord(in[inOff+12], in[inOff+13], in[inOff+14], in[inOff+15]) ^ extEnKey[3];
        
    
        // Rounds 1..nr-1 use one table lookup per byte. The ET tables fold SubBytes and MixColumns
        // together. Taking the high byte from temp0, the next from temp1 and so on across the four
        // words performs ShiftRows. After the last pass rIdx is 4*nr, the start of the final round
        // key.
        for (i = 1; i < nr; i++) 
        {
            // Temp states 0-3 hold the state of the previous round.
            int temp0 = state0;    int temp1 = state1;
            int temp2 = state2;    int temp3 = state3;
            
            // These need to be zero-filled rightshifts; the unused
            // ("don't care") bits are filtered out with 0xff.
            state0 = ET_0[(temp0>>>24) & 0xff] ^ ET_1[(temp1>>>16) & 0xff] ^ 
                     ET_2[(temp2>>>8) & 0xff] ^  ET_3[temp3 & 0xff]  ^ extEnKey[rIdx];
            state1 = ET_0[(temp1>>>24) & 0xff] ^ ET_1[(temp2>>>16) & 0xff] ^ 
                     ET_2[(temp3>>>8) & 0xff] ^  ET_3[temp0 & 0xff ] ^ extEnKey[rIdx+1];
            state2 = ET_0[(temp2>>>24) & 0xff] ^ ET_1[(temp3>>>16) & 0xff] ^ 
                     ET_2[(temp0>>>8) & 0xff] ^  ET_3[temp1  & 0xff] ^ extEnKey[rIdx+2];
            state3 = ET_0[(temp3>>>24) & 0xff] ^ ET_1[(temp0>>>16) & 0xff] ^ 
                     ET_2[(temp1>>>8) & 0xff] ^  ET_3[temp2 & 0xff ] ^ extEnKey[rIdx+3];
            // With a trace stream set, each middle round's four state words are written as a new
            // int[4]. An IOException becomes an unchecked exception before out is written.
            if (traceOS != null) {
                try { 
                    traceOS.writeObject(new int[] {state0, state1, state2, state3});
                } catch (IOException ex) {
                    throw new RuntimeException("iv trace mode broken:  " + ex);
                }
            }
            rIdx += 4;       
        }
        
        // Calculate the output ciphertext block.
        out[outOff]   = (byte)( ES[(int)(state0>>>24)&0xff] ^ enKeyBytes[0]);
        // The final round has no MixColumns, so it uses the plain S-box ES and the last round key
        // as bytes. Each output column still draws its four bytes from four different state words.
        out[outOff+1] = (byte)( ES[(int)(state1>>>16)&0xff] ^ enKeyBytes[1]);
        out[outOff+2] = (byte)( ES[(int)(state2>>>8)&0xff] ^ enKeyBytes[2]);
        out[outOff+3] = (byte)( ES[(int)(state3)&0xff] ^ enKeyBytes[3]);
        
        out[outOff+4] = (byte)( ES[(int)(state1>>>24)&0xff] ^ enKeyBytes[4]);
        out[outOff+5] = (byte)( ES[(int)(state2>>>16)&0xff] ^ enKeyBytes[5]);
        out[outOff+6] = (byte)( ES[(int)(state3>>>8)&0xff] ^ enKeyBytes[6]);
        out[outOff+7] = (byte)( ES[(int)(state0)&0xff] ^ enKeyBytes[7]);
        
        out[outOff+8] = (byte)( ES[(int)(state2>>>24)&0xff] ^ enKeyBytes[8]);
        out[outOff+9] = (byte)( ES[(int)(state3>>>16)&0xff] ^ enKeyBytes[9]);
        out[outOff+10] = (byte)( ES[(int)(state0>>>8)&0xff] ^ enKeyBytes[10]);
        out[outOff+11] = (byte)( ES[(int)(state1)&0xff] ^ enKeyBytes[11]);
        
        out[outOff+12] = (byte)( ES[(int)(state3>>>24)&0xff] ^ enKeyBytes[12]);
        out[outOff+13] = (byte)( ES[(int)(state0>>>16)&0xff] ^ enKeyBytes[13]);
        out[outOff+14] = (byte)( ES[(int)(state1>>>8)&0xff] ^ enKeyBytes[14]);
        out[outOff+15] = (byte)( ES[(int)(state2)&0xff] ^ enKeyBytes[15]);
        
    }          
        
    /** 
     *  Decrypts using the <code>AES</code> algorithm.
     * 
     * The details of the key are recorded in the key schedule.  However,
     * the <code>toString</code> method does not reveal the key.
     *  
     * @param b the input array
     * @param off the offset of the block to be decrypted
     * @param out the output array of bytes
     * @param outOff the offset at which to store the decrypted data
     * @throws CipherException indicates that the cipher is 
     * being used in encryption mode, or the block size is not
     * 128.
     * */
    public void decryptOp(byte[] b, int off, byte[] out, int outOff)
    throws CipherException
    {
        // Ensure we are decrypting!
        assertDecryption();
        
        if (nb == 4) 
            decrypt128(b, off, out, outOff);
        else if (nb == 6) {
            throw new CipherException("not implemented for blocksize 192");
        } else if (nb == 8) {
            throw new CipherException("not implemented for blocksize 256");
        } else {
            throw new CipherException("invalid blocksize " + nb);
        }
        
    }
    
    /**
     * Decryption for a blocksize of 128
     * reads 16b at:  in[inOff : inOff + 15]
     * writes 16b at: out[outOff : outOff + 15]
     */
    private void decrypt128(byte[] in, int inOff, byte[] out, int outOff)
    {
        // Decryption runs the schedule backwards, starting with the last round key at word 4*nr
        // (nb == 4 assumed). Example for AES-128: it starts at word 40, the loop uses words 36,
        // 32, ..., 4 (nine rounds), and round key 0 comes from deKeyBytes.
        int rIdx = 4  * nr ; // index into extDeKey
        
        // Create the first state by xor'ing the input bytes with the
        // last block of keys.
        state0 = Utils.bytesToWord(in[inOff+0], in[inOff+1], in[inOff+2], in[inOff+3]) ^ extDeKey[rIdx];
        state1 = Utils.bytesToWord(in[inOff+4], in[inOff+5], in[inOff+6], in[inOff+7]) ^ extDeKey[rIdx+1];
        state2 = Utils.bytesToWord(in[inOff+8], in[inOff+9], in[inOff+10], in[inOff+11]) ^ extDeKey[rIdx+2];
        state3 = Utils.bytesToWord(in[inOff+12], in[inOff+13], in[inOff+14], in[inOff+15]) ^ extDeKey[rIdx+3];
        
        // For state0 the DT lookups take bytes from temp0, temp3, temp2, temp1, the reverse of
        // encryption, which is InvShiftRows. The middle keys in extDeKey already carry inverse
        // MixColumns, so they can be XORed after the lookups.
        for (rIdx-=4; rIdx > 0; rIdx-=4) {
            
            // Put the state into the corresponding temp 
            // variables.
            temp0 = state0;  temp1 = state1; 
            temp2 = state2; temp3 = state3;
                        
            // Zero-filled shifts, with the unused bits filtered by 0xff.
            state0 = DT_0[(int)(temp0>>>24 & 0xff)] ^ DT_1[(int)(temp3>>>16 & 0xff)] ^ 
                     DT_2[(int)(temp2>>>8 & 0xff)]  ^ DT_3[(int)(temp1 & 0xff)] ^ extDeKey[rIdx];
            state1 = DT_0[(int)(temp1>>>24 & 0xff)] ^ DT_1[(int)(temp0>>>16 & 0xff)]  ^ 
                     DT_2[ (int)(temp3>>>8 & 0xff)] ^ DT_3[(int)(temp2  & 0xff)] ^ extDeKey[rIdx+1];
            state2 = DT_0[ (int)(temp2>>>24 & 0xff)] ^ DT_1[(int) (temp1>>>16 & 0xff)]  ^ 
                     DT_2[ (int)(temp0>>>8 & 0xff)] ^ DT_3[(int)(temp3  & 0xff)] ^ extDeKey[rIdx+2];
            state3 = DT_0[ (int)(temp3>>>24 & 0xff)] ^ DT_1[(int) (temp2>>>16 & 0xff)]  ^ 
                     DT_2[(int)(temp1>>>8 & 0xff)] ^ DT_3[(int)(temp0 & 0xff)] ^ extDeKey[rIdx+3];
            
            if (traceOS != null) {
                try { 
                    traceOS.writeObject(new int[] {state0, state1, state2, state3});
                } catch (IOException ex) {
                    throw new RuntimeException("iv trace mode broken:  " + ex);
                    
                }
                
            }
            
        }  // end loop

        // Calculate the output plaintext block.  
        out[outOff]   = (byte)( DS[(int)(state0>>>24)&0xff] ^ deKeyBytes[0] );
        // The last step uses the inverse S-box DS and round key 0 as bytes, with the same reversed
        // word order per column.
        out[outOff+1] = (byte)( DS[(int)(state3>>>16)&0xff] ^ deKeyBytes[1] );
        out[outOff+2] = (byte)( DS[(int)(state2>>>8)&0xff] ^ deKeyBytes[2] );
        out[outOff+3] = (byte)( DS[ (int)state1&0xff] ^ deKeyBytes[3] );
        
        out[outOff+4] = (byte)( DS[(int)(state1>>>24)&0xff] ^ deKeyBytes[4] );
        out[outOff+5] = (byte)( DS[(int)(state0>>>16)&0xff] ^ deKeyBytes[5] );
        out[outOff+6] = (byte)( DS[(int)(state3>>>8)&0xff] ^ deKeyBytes[6] );
        out[outOff+7] = (byte)( DS[(int)state2&0xff] ^ deKeyBytes[7] );
        
        out[outOff+8] = (byte)( DS[(int)(state2>>>24)&0xff] ^ deKeyBytes[8] );
        out[outOff+9] = (byte)( DS[(int)(state1>>>16)&0xff] ^ deKeyBytes[9] );
        out[outOff+10] = (byte)( DS[(int)(state0>>>8)&0xff] ^ deKeyBytes[10] );
        out[outOff+11] = (byte)( DS[(int)state3&0xff] ^ deKeyBytes[11] );
        
        out[outOff+12] = (byte)( DS[(int)(state3>>>24)&0xff] ^ deKeyBytes[12] );
        out[outOff+13] = (byte)( DS[(int)(state2>>>16)&0xff] ^ deKeyBytes[13] );
        out[outOff+14] = (byte)( DS[(int)(state1>>>8)&0xff] ^ deKeyBytes[14] );
        out[outOff+15] = (byte)( DS[(int)state0&0xff] ^ deKeyBytes[15] );
        
    }
    
    /**
     * Returns the GF(2^8) product from mulTab. a must be 0..255 because it indexes the table, and
     * only the low eight bits of b count. Example: mul(0x57, 0x13) = 0xfe.
     */
    private static int mul(int a, int b) {
        int m = 0;
        for (int i = 0; i < 8; i++)
        if (((b >> i) & 1) != 0)
          m ^= mulTab[a][i];
        return m;
    }

    /**
     * Initialize mulTab table so mulTab[a][j] = a*(x^j) in GF(2^8) using 
     * the generating polynomial x^8+x^4+x^3+x+1.  That is, a*b is the XOR
     * of mulTab[a][j] over all j for which bit j of b is 1.
     */
    private static void initMulTab() {
        for (int x = 0; x < 256; x++) {

            mulTab[x][0] = x;

            for (int i = 1; i < 8; i++) {
                int b = mulTab[x][i-1];
      
                // If the top bit is clear the shift stays below x^8. Otherwise x^8 is replaced by
                // x^4+x^3+x+1 (0x1b) and the result is cut to eight bits. Example: 0x80 doubled is
                // 0x1b.
                if (((b >> 7) & 1) == 0) mulTab[x][i] = b << 1;
                else                     mulTab[x][i] = ((b << 1) ^ 0x1b) & 0xff;
            }
        }
    }

    /**
     * RC[j] holds x^(j-1) as the first byte of a word followed by three zero bytes. So RC[1] is
     * 0x01, RC[8] is 0x80, RC[9] is 0x1b and RC[10] is 0x36; RC[0] stays 0.
     */
    private static void initRC() {
        int b = 1;
        for (int i = 2; i <= 30; i++) {
          RC[i-1] = Utils.bytesToWord((byte)b, (byte)0, (byte)0, (byte)0);
          b = mul(2, b & 0xff);
        }
    }

    private static void initS() {
        for (int i = 0; i < 256; i++) {
            int b = inv(i);
            // Each set bit k of the inverse adds 0x1f rotated left by k bits, and 0x63 is added at
            // the end; this is the S-box affine map. Example: i = 0 has inverse 0, so ES[0] =
            // 0x63.
            ES[i] = (b & 1) * 0x1f ^
                    ((b >> 1) & 1) * 0x3e ^
                    ((b >> 2) & 1) * 0x7c ^
                    ((b >> 3) & 1) * 0xf8 ^
                    ((b >> 4) & 1) * 0xf1 ^
                    ((b >> 5) & 1) * 0xe3 ^
                    ((b >> 6) & 1) * 0xc7 ^
                    ((b >> 7) & 1) * 0x8f ^
                     0x63;
            // ES is a permutation of 0..255, so setting DS[ES[i]] = i in the same pass fills the
            // whole inverse box.
            DS[ES[i]] = i;
        }
    }

    private static void initET() {
        for (int i = 0; i < 256; i++) {
            byte s   = (byte)ES[i];
            // ET_0[i] is the MixColumns column for S-box output s in row 0: (2s, s, s, 3s).
            // ET_1..ET_3 are that word rotated right by one, two and three bytes for rows 1..3.
            byte s01 = (byte)mul(ES[i], 0x02);
            byte s11 = s;
            byte s21 = s;
            byte s31 = (byte)mul(ES[i], 0x03);
            ET_0[i] = Utils.bytesToWord(s01, s11, s21, s31);
            ET_1[i] = Utils.bytesToWord(s31, s01, s11, s21);
            ET_2[i] = Utils.bytesToWord(s21, s31, s01, s11);
            ET_3[i] = Utils.bytesToWord(s11, s21, s31, s01);
        }
    }

    private static void initDT() {
        for (int i = 0; i < 256; i++) {
            // DT tables combine the inverse S-box with the inverse MixColumns coefficients 0e, 09,
            // 0d, 0b, rotated per row like the ET tables.
            byte s12 = (byte)mul(DS[i], 0x0e);
            byte s02 = (byte)mul(DS[i], 0x09);
            byte s32 = (byte)mul(DS[i], 0x0d);
            byte s22 = (byte)mul(DS[i], 0x0b);
            DT_0[i] = Utils.bytesToWord(s12, s02, s32, s22);
            DT_1[i] = Utils.bytesToWord(s22, s12, s02, s32);
            DT_2[i] = Utils.bytesToWord(s32, s22, s12, s02);
            DT_3[i] = Utils.bytesToWord(s02, s32, s22, s12);
        }
    }

    private static void initDM() {
        for (int i = 0; i < 256; i++) {
            // These use the same coefficients applied to i itself, with no S-box. DM gives inverse
            // MixColumns of a round-key byte and is used only for the middle decryption keys.
            byte s02 = (byte)mul(i, 0x0e);
            byte s01 = (byte)mul(i, 0x09);
            byte s21 = (byte)mul(i, 0x0d);
            byte s11 = (byte)mul(i, 0x0b);
            DM_0[i] = Utils.bytesToWord(s02, s01, s21, s11);
            DM_1[i] = Utils.bytesToWord(s11, s02, s01, s21);
            DM_2[i] = Utils.bytesToWord(s21, s11, s02, s01);
            DM_3[i] = Utils.bytesToWord(s01, s21, s11, s02);
        }
    }
    
    
    
    // for p(x) calculation
    private static int degP(int n) {
        // Returns the index of the highest set bit, i.e. the degree of n as a polynomial over
        // GF(2). degP(0) is -1 and degP(0x11b) is 8.
        int i = 0;
        while ((n >> i) != 0) i++;
        return (i - 1);
    }
    
    // for p(x) calculation
    private static int divP(int a, int b) {
        int division = 0;
        int i;
        
        // Long division over GF(2): shifted copies of b are XORed into a until a's degree drops
        // below b's, and only the quotient is returned. b must be non-zero; with b = 0 the degree
        // gap never turns negative.
        while ( (i = degP(a) - degP(b)) >= 0) {
            a ^= b << i;
            division ^=  1 << i;
        }
        return division;
    }

    // for p(x) calculation
    private static int mulP(int a, int b) {
        // Carry-less product with no reduction modulo p(x), so the result can be wider than eight
        // bits.
        int p = 0;
        for (int i = 0; i <= degP(b); i++) {
            if (((b >> i) & 1) != 0) p ^= a << i;
        }
        return p;
    }

    // Multiplicative inverse modulo p(x) = x^8 + x^4 + x^3 + x^1 + 1 
    private static int inv(int a) {
        int p = 0x000011b;
        int prev_a, prev_y, y;
        // 0 has no inverse; the S-box definition maps it to 0.
        if (a == 0) return 0;
        
        // This is extended Euclid over GF(2)[x]. prev_a and a carry the remainders starting from
        // p(x) and a, and y tracks a's coefficient. When the remainder hits 0, prev_y is the
        // inverse. Example: inv(1) gives q = 0x11b, the remainder is 0 after one step, and 1 is
        // returned.
        for (prev_a=p, prev_y=0, y=1 ; a!= 0 ;) {
            int q = divP(prev_a, a);
            int new_a = prev_a ^ mulP(a, q);
            int new_y = prev_y ^ mulP(y, q);
            prev_a = a; a = new_a; prev_y = y; y = new_y;
        }
        return prev_y;
    }
    
    /**
     * Substitutes each of the four bytes through ES in place without rotating; the key schedule
     * rotates before calling it.
     */
    private static int subByte(int b) {
        byte b0 = (byte)(b>>24);
        byte b1 = (byte)(b>>16);
        byte b2 = (byte)(b>>8);
        byte b3 = (byte)(b);
        b0 = (byte)ES[(b0 & 0xff)];
        b1 = (byte)ES[(b1 & 0xff)];
        b2 = (byte)ES[(b2 &0xff)];
        b3 = (byte)ES[(b3 & 0xff)];
        return ((b3 & 0xff) | ((b2 & 0xff) << 8) | ((b1 & 0xff) << 16) | ((b0 & 0xff) << 24));
    }

    // Rotates a word left by one byte.
    private static int rotByte(int b) {
        byte[] bytes = Utils.wordToBytes(b);
        return Utils.bytesToWord(bytes[1], bytes[2], bytes[3], bytes[0]);
    }
  
    
    
    /**
     * Order matters here. mul reads mulTab, and initRC, initET, initDT and initDM all call mul, so
     * initMulTab runs first. initET and initDT read ES and DS, so initS must come before them.
     */
    static private void initGeneric() {    
        initMulTab();
        initRC();
        initS();
        initET();
        initDT();
        initDM();
    }
    
    /**
     * A non-null stream receives every middle-round state from encrypt128 and decrypt128; null
     * turns tracing off.
     */
    void setIVTraceOS(ObjectOutputStream oos) {
        traceOS = oos;
    }
    
    
}
