package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * The Data Encryption Standard (FIPS 46-3) with an 8-byte key, in ECB or CBC
 * mode. The static {@link #initKey initKey} and {@link #processBlock processBlock}
 * are shared with {@link com.ixvetro.crypto.DES_EDE DES_EDE}.
 */

public final class DES extends BlockCipher {

    private static final int BLOCK_SIZE = 8;

    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    /** The final permutation, the inverse of IP. */
    private static final int[] FP = new int[64];

    private static final int[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13,
        12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final int[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};

    /** The eight S-boxes, each 4 rows of 16. */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    static {
        for (int i = 0; i < 64; i++)
            FP[IP[i] - 1] = i + 1;
    }

    private int [] kEnc, kDec;
    private int [] halves = new int[2];

    /**
     * Constructor. The cipher mode defaults to ECB (mode 0).
     */
    public DES() {
        super(BLOCK_SIZE);
    }

    /**
     * Initializes the engine with no padding. The mode is set from the algorithm identifier,
     * {@link AlgID#desECB} or {@link AlgID#desCBC}; in CBC mode the initialization vector is
     * taken from the identifier, or drawn at random when it has none.
     *
     * @param key must be of type <code>SymmetricKey</code> with 8 bytes of key material.
     */
    public void initialize(AlgorithmIdentifier algID, Key key)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException(
                "The key is not an instance of SymmetricKey");
        initialize(algID, (SymmetricKey) key, Padding.NONE);
    }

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
        rbs = null;
        setIV(null);
        init(algID);
        this.paddingID = paddingID;
    }

    private void init(AlgorithmIdentifier algID)
            throws AlgorithmIdentifierException {
        if (algID.getOID().equals(AlgID.desECB.getOID())) {
            mode = 0;
        } else if (algID.getOID().equals(AlgID.desCBC.getOID())) {
            mode = 1;
            byte[] iv = CryptoUtils.getIV(algID);
            if (iv == null) iv = getIV();
            if (iv == null) iv = getRBS().randomBytes(new byte[blockSize]);
            try {
                setIV(iv);
            } catch (CipherException e) {
                throw new AlgorithmIdentifierException(e.getMessage());
            }
            paddingID = Padding.PKCS5;
        } else {
            throw new AlgorithmIdentifierException(
                "Unknown AlgorithmIdentifier "+ algID +" for DES");
        }
    }

    private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
        if (key.getBytes().length != 8)
            throw new InvalidKeyException("DES key must be 8 bytes long.");
        kEnc = new int[32];
        kDec = new int[32];
        initKey(key.getBytes(), kEnc, true);
        initKey(key.getBytes(), kDec, false);
    }

    /**
     * @param key SymmetricKey object containing an 8 byte key.
     */
    public void setKey(SymmetricKey key) throws InvalidKeyException {
        super.setKey(key);
        setKeyMaterial((SymmetricKey) this.key);
        releaseOp();
        resetLastCipherBlock();
    }

    /**
     * Re-initializes the mode from the algorithm identifier and
     * releases the current cipher operation.
     */
    public void setAlgID(AlgorithmIdentifier algID)
            throws AlgorithmIdentifierException {
        init(algID);
        releaseOp();
    }

    /**
     * Returns the algorithm identifier of the mode; in CBC mode a
     * <code>CBCAlgorithmIdentifier</code> with the IV.
     */
    public AlgorithmIdentifier getAlgID() {
        if (mode == 0)
            return new AlgorithmIdentifier(AlgID.desECB.getOID());
        return new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), getIV());
    }

    public String algName() {
        return "DES";
    }

    protected void decryptBlock(byte [] input, int inOff,
                                byte [] output, int outOff) throws CipherException {
        processBlock(input, inOff, output, outOff, kDec, halves);
    }

    protected void encryptBlock(byte [] input, int inOff,
                                byte [] output, int outOff) throws CipherException {
        processBlock(input, inOff, output, outOff, kEnc, halves);
    }

    public void decryptOp(byte [] in, int inOff, byte [] out, int outOff)
            throws CipherException {
        assertDecryption();
        processBlock(in, inOff, out, outOff, kDec, halves);
    }

    public void encryptOp(byte [] in, int inOff, byte [] out, int outOff)
            throws CipherException {
        assertEncryption();
        processBlock(in, inOff, out, outOff, kEnc, halves);
    }

    /**
     * Zeroizes the key schedule and resets the cipher operation.
     */
    public void erase() {
        super.erase();
        Utils.setArray(kEnc, 0);
        Utils.setArray(kDec, 0);
    }

    /**
     * Computes the key schedule of an 8-byte key: sixteen 48-bit round keys, each stored as two
     * ints of 24 bits in <code>subkeys[2r]</code> and <code>subkeys[2r+1]</code>, in the order of
     * use: round 1 first for encryption, round 16 first for decryption. The parity bits are
     * ignored.
     */
    static void initKey(byte[] key, int[] subkeys, boolean encrypt) {
        long cd = permute(toLong(key, 0), PC1, 64);
        long c = cd >>> 28, d = cd & 0xfffffffL;
        for (int r = 0; r < 16; r++) {
            c = ((c << SHIFTS[r]) | (c >>> (28 - SHIFTS[r]))) & 0xfffffffL;
            d = ((d << SHIFTS[r]) | (d >>> (28 - SHIFTS[r]))) & 0xfffffffL;
            long k = permute((c << 28) | d, PC2, 56);
            int i = encrypt ? r : 15 - r;
            subkeys[2 * i] = (int) (k >>> 24);
            subkeys[2 * i + 1] = (int) (k & 0xffffff);
        }
    }

    /**
     * Runs one 8-byte block through the sixteen rounds with the given key schedule. halves is
     * scratch space for the two 32-bit halves of the block.
     */
    static void processBlock(byte[] in, int inOff, byte[] out, int outOff,
                             int[] subkeys, int[] halves) {
        long block = permute(toLong(in, inOff), IP, 64);
        halves[0] = (int) (block >>> 32);
        halves[1] = (int) block;
        for (int r = 0; r < 16; r++) {
            long k = ((long) subkeys[2 * r] << 24) | subkeys[2 * r + 1];
            int f = feistel(halves[1], k);
            int l = halves[0];
            halves[0] = halves[1];
            halves[1] = l ^ f;
        }
        // The halves are swapped after the last round.
        block = permute(((long) halves[1] << 32) | (halves[0] & 0xffffffffL), FP, 64);
        for (int i = 7; i >= 0; i--) {
            out[outOff + i] = (byte) block;
            block >>>= 8;
        }
        halves[0] = halves[1] = 0;
    }

    private static int feistel(int r, long k) {
        long x = permute(r & 0xffffffffL, E, 32) ^ k;
        long s = 0;
        for (int i = 0; i < 8; i++) {
            int six = (int) (x >>> (42 - 6 * i)) & 0x3f;
            int row = ((six & 0x20) >>> 4) | (six & 1);
            s = (s << 4) | S[i][row * 16 + ((six >>> 1) & 0xf)];
        }
        return (int) permute(s, P, 32);
    }

    /**
     * Output bit i, counted from the most significant, is input bit table[i] of a value of
     * inBits bits, counted from 1 at its most significant bit.
     */
    private static long permute(long in, int[] table, int inBits) {
        long out = 0;
        for (int i = 0; i < table.length; i++)
            out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
        return out;
    }

    private static long toLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }
}
