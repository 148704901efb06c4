/*
 * Implements PKCS #5 password-based encryption. initialize maps a PBE algorithm identifier to a
 * digest, a cipher identifier and a mode, and must run before any encrypt or decrypt call. Each
 * operation turns the password into bytes and derives a key. PBES1 uses pbkdf1, which takes key
 * and IV from one digest; PBES2 uses pbkdf2, which is HMAC-based and built on helper F. It then
 * runs a block cipher with PKCS5 padding, and the key wrappers encode or parse the plaintext
 * around these calls. Password, key and digest buffers are zeroed with Utils.setArray once used.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class PKCS5PBE extends PBE
{
    /**
     * Block-count bound for pbkdf2's length check: the derived key may not exceed this many HMAC
     * outputs.
     */
    private static final long MAX_LENGTH_PBKDF2 =
	((long)1 << 32) + 1;

    /**
     * Final arc values appended to the pkcs5 OID by initialize(int), each selecting a PBES1 digest
     * and cipher pair.
     */
    public final static int MD2_DES  = 1;
    public final static int MD2_RC2  = 4;
    public final static int MD5_DES  = 3;
    public final static int MD5_RC2  = 6;
    public final static int SHA1_DES = 10;
    public final static int SHA1_RC2 = 11;

    // 1 selects PBES1, 2 selects PBES2
    private int mode;

    /**
     * Computes one PBKDF2 block: U1 is the HMAC of the salt followed by the block index, each
     * later U is the HMAC of the previous U, and res accumulates the XOR of all iterationCount
     * values. res is the array from the first getDigestBits, so U starts as an alias of it.
     */
    private static byte []F(MAC hmac, byte []salt, int iterationCount, int blockIndex)
    {
	hmac.init();
	hmac.update(salt);
	hmac.update(Utils.wordToBytes(blockIndex));
	hmac.computeCurrent();
	byte res[] = hmac.getDigestBits();
	byte U[] = res;
	for (int j = 1; j < iterationCount; j++) {
	    hmac.init();
	    hmac.update(U);
	    hmac.computeCurrent();
	    // On the first pass U still aliases res, so it must not be cleared; on later passes U is
	    // the previous round's output, which is no longer needed.
	    if (U != res) {
		Utils.setArray(U, (byte)0);
	    }
	    U = hmac.getDigestBits();
	    for (int k = 0; k < res.length; k++) {
		res[k] = (byte)((res[k] & 0xff) ^ (U[k] & 0xff));
		res[k] &= (byte)0xff;
	    }
	    // Zeroes the HMAC's internal digest buffer after each round so the round's output is not
	    // left in the shared MAC object.
	    Utils.setArray(hmac.getDigestBitsInternal(), (byte)0);
	}
	if (U != res) {
	    Utils.setArray(U, (byte)0);
	}
	return res;
    }

    /**
     * Derives 16 bytes with pbkdf1 and splits them: the first 8 become the key, the last 8 the CBC
     * IV placed in the new algorithm identifier. RC2 is given 64 effective key bits, and RC4 gets
     * no IV.
     */
    private SymmetricKey createPBES1(byte password[]) throws CipherException
    {
	try {
	    // This reads the field algID; the local variable of the same name declared below shadows
	    // it only from that point on.
	    byte dk[] = pbkdf1(mdAlgID, password,
			       algID.getSalt(), algID.getIterationCount(),
			       16);
	    byte keyMat[] = new byte[8];
	    System.arraycopy(dk, 0, keyMat, 0, 8);
	    byte iv[] = new byte[8];
	    System.arraycopy(dk, 8, iv,     0, 8);
	    Utils.setArray(dk, (byte)0);
	    AlgorithmIdentifier algID = null;
	    if (cipherAlgID.getOID().equals(AlgID.RC2_CBC.getOID())) {
		algID = new RC2AlgorithmIdentifier(iv, 64);
	    } else if (cipherAlgID.getOID().equals(AlgID.RC4.getOID())) {
		algID = AlgID.RC4;
	    } else {
		algID = new CBCAlgorithmIdentifier(cipherAlgID.getOID(), iv);
	    }
	    SymmetricKey symKey = new SymmetricKey(keyMat, algID);
	    Utils.setArray(keyMat, (byte)0);
	    return symKey;
	} catch (InvalidKeyException ex) {
	    throw new CipherException(ex.toString());
	}
    }

    /**
     * Derives algID.getKeyLength() bytes with pbkdf2 and pairs them with cipherAlgID, the
     * encryption scheme taken from the PBES2 parameters.
     */
    private SymmetricKey createPBES2(byte password[]) throws CipherException
    {
	try {
	    byte keyMat[] = pbkdf2(mdAlgID, password,
				   algID.getSalt(), algID.getIterationCount(),
				   algID.getKeyLength());
	    SymmetricKey symKey = new SymmetricKey(keyMat, cipherAlgID);
	    Utils.setArray(keyMat, (byte)0);
	    return symKey;
	} catch (InvalidKeyException ex) {
	    throw new CipherException(ex.toString());
	}
    }

    /**
     * Encodes the password as US-ASCII first. If decryption fails, for instance because non-ASCII
     * characters were replaced by '?', it retries once with the platform default encoding. If
     * US-ASCII itself was unavailable, the default encoding was already used, so the failure is
     * rethrown as a CipherException with no retry.
     */
    public byte[] decrypt(String password, byte[] data) throws CipherException
    {
	FIPS_140_2.assertReadyState();
	byte pwdBytes[] = null;
	boolean localEncodingDone = false;
	try {
	    pwdBytes = password.getBytes("US-ASCII");
	} catch (UnsupportedEncodingException e) {
	    pwdBytes = password.getBytes();
	    localEncodingDone = true;
	}
	byte dec[] = null;
	try {
	    if (mode == 1) {
		dec = processPBES1(pwdBytes, data, false);
	    } else {
		dec = processPBES2(pwdBytes, data, false);
	    }
	} catch (Exception ex) {
	    if (localEncodingDone) {
		if (ex instanceof CipherException) {
		    throw (CipherException)ex;
		} else {
		    throw new CipherException(ex.toString());
		}
	    }
	    // Retry with the platform default encoding
	    Utils.setArray(pwdBytes, (byte)0);
	    pwdBytes = password.getBytes();
	    if (mode == 1) {
		dec = processPBES1(pwdBytes, data, false);
	    } else {
		dec = processPBES2(pwdBytes, data, false);
	    }
	}
	Utils.setArray(pwdBytes, (byte)0);
	return dec;
    }

    /**
     * Decrypts and parses the key. If either step throws, it decrypts again from the
     * platform-default password bytes and parses that result, letting a second failure propagate.
     */
    public PrivateKey decryptPrivateKey(String password, byte[] encPrivKey)
	throws CipherException, IOException
    {
	byte keyBytes[] = null;
	PrivateKey privKey = null;
	try {
	    keyBytes = decrypt(password, encPrivKey);
	    privKey =
		CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(keyBytes));
	} catch (Exception e) {
	    if (keyBytes != null) {
		Utils.setArray(keyBytes, (byte)0);
	    }
	    byte pwdBytes[] = password.getBytes();
	    if (mode == 1) {
		keyBytes = processPBES1(pwdBytes, encPrivKey, false);
	    } else {
		keyBytes = processPBES2(pwdBytes, encPrivKey, false);
	    }
	    Utils.setArray(pwdBytes, (byte)0);
	    privKey =
		CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(keyBytes));
	}
	Utils.setArray(keyBytes, (byte)0);
	return privKey;
    }

    public SymmetricKey decryptSymmetricKey(
	String password, byte[] encSymKey) throws CipherException
    {
	byte keyBytes[] = decrypt(password, encSymKey);
	SymmetricKey symmKey = new SymmetricKey(keyBytes);
	Utils.setArray(keyBytes, (byte)0);
	return symmKey;
    }

    /**
     * Unlike decrypt there is no retry; the ciphertext comes from the US-ASCII password bytes
     * unless that charset is missing.
     */
    public byte[] encrypt(String password, byte[] data) throws CipherException
    {
	FIPS_140_2.assertReadyState();
	byte pwdBytes[] = null;
	try {
	    pwdBytes = password.getBytes("US-ASCII");
	} catch (UnsupportedEncodingException e) {
	    pwdBytes = password.getBytes();
	}
	byte enc[] = null;
	if (mode == 1) {
	    enc = processPBES1(pwdBytes, data, true);
	} else {
	    enc = processPBES2(pwdBytes, data, true);
	}
	Utils.setArray(pwdBytes, (byte)0);
	return enc;
    }

    public byte[] encryptPrivateKey(
	String password, PrivateKey privKey) throws CipherException
    {
	// Refuses PrivateKeyPKCS8 instances, treating them as already encrypted.
	if (privKey instanceof PrivateKeyPKCS8) {
	    throw new CipherException("Cannot encrypt encrypted key");
	}
	return encrypt(password, KeyUtils.getEncodedInternal(privKey));
    }

    public byte[] encryptSymmetricKey(
	String password, SymmetricKey symKey) throws CipherException
    {
	return encrypt(password, symKey.getEncodedInternal());
    }

    /**
     * Builds the OID pkcs5.mode with no explicit salt or iteration count; for example, MD5_DES (3)
     * gives pkcs5 arc 3.
     */
    public void initialize(int mode) throws AlgorithmIdentifierException
    {
	ASN1ObjectID oid = new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs5, mode);
	initialize(new PBEAlgorithmIdentifier(oid));
    }

    public void initialize(int mode, byte[] salt, int iterationCount) throws
	AlgorithmIdentifierException
    {
	ASN1ObjectID oid = new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs5, mode);
	initialize(new PBEAlgorithmIdentifier(oid, salt, iterationCount));
    }

    /**
     * Accepts a PBEAlgorithmIdentifier directly, or re-parses any other identifier from its
     * encoding. PBES1 OIDs fix digest and cipher and set mode 1. id_PBES2 sets mode 2, maps either
     * HMAC-SHA1 OID to SHA-1 and HMAC-MD5 to MD5, and takes the cipher from the encryption scheme.
     * Any other OID or PRF throws.
     */
    public void initialize(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
	FIPS_140_2.assertReadyState();
	if (algID instanceof PBEAlgorithmIdentifier) {
	    this.algID = (PBEAlgorithmIdentifier)algID;
	} else {
	    try {
		this.algID = new PBEAlgorithmIdentifier(Utils.toStream(algID));
	    } catch (IOException ex) {
		throw new AlgorithmIdentifierException(ex.toString());
	    }
	}
	ASN1ObjectID oid = this.algID.getOID();
	if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC)) {
	    this.mdAlgID  = AlgID.md2;
	    this.cipherAlgID = AlgID.desCBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndRC2_CBC)) {
	    this.mdAlgID  = AlgID.md2;
	    this.cipherAlgID = AlgID.RC2_CBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC)) {
	    this.mdAlgID  = AlgID.md5;
	    this.cipherAlgID = AlgID.desCBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndRC2_CBC)) {
	    this.mdAlgID  = AlgID.md5;
	    this.cipherAlgID = AlgID.RC2_CBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndDES_CBC)) {
	    this.mdAlgID  = AlgID.sha_1;
	    this.cipherAlgID = AlgID.desCBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.pbeWithSHA1AndRC2_CBC)) {
	    this.mdAlgID  = AlgID.sha_1;
	    this.cipherAlgID = AlgID.RC2_CBC;
	    this.mode     = 1;
	} else if (oid.equals(PBEAlgorithmIdentifier.id_PBES2)) {
	    if (this.algID.getPseudorandomFunc().getOID().equals(
		AlgID.hmacWithSHA1.getOID()) ||
		this.algID.getPseudorandomFunc().getOID().equals(
		    AlgID.hmacSHA.getOID())) {
		this.mdAlgID = AlgID.sha_1;
	    } else if (this.algID.getPseudorandomFunc().getOID().equals(
		AlgID.hmacMD5.getOID())) {
		this.mdAlgID = AlgID.md5;
	    } else {
		throw new AlgorithmIdentifierException("Unknown key derivation algorithm identifier");
	    }
	    this.cipherAlgID = this.algID.getEncryptionScheme();
	    this.mode = 2;
	} else {
	    throw new AlgorithmIdentifierException("Unknown algorithm identifier: " + algID);
	}
    }

    /**
     * Hashes password and salt into T1, then hashes each T again, giving iterationCount hashes in
     * total; an iterationCount of 0 or 1 gives a single hash. The result is cut to dkLen, which
     * may not exceed the digest length. For example, MD5 with dkLen 16 returns T unchanged.
     */
    private static byte []pbkdf1(AlgorithmIdentifier mdAlgID,
					byte[] password,
					byte[] salt,
					int iterationCount, int dkLen)
	throws InvalidKeyException
    {
	MessageDigest md = null;
	try {
	    md = MessageDigest.getInstance(mdAlgID);
	} catch (AlgorithmIdentifierException ex) {
	    throw new InvalidKeyException(ex.toString());
	}
	if (dkLen > md.getDigestLength()) {
	    throw new InvalidKeyException("Derived key too long");
	}
	md.init();
	md.update(password);
	md.update(salt);
	md.computeCurrent();
	byte T[] = md.getDigestBitsInternal();
	for (int i = 1; i < iterationCount; i++) {
	    md.init();
	    md.update(T);
	    md.computeCurrent();
	    T = md.getDigestBitsInternal();
	}
	if (T.length == dkLen) {
	    return T;
	} else {
	    byte res[] = new byte[dkLen];
	    System.arraycopy(T, 0, res, 0, dkLen);
	    Utils.setArray(T, (byte)0);
	    return res;
	}
    }

    private static byte []pbkdf2(AlgorithmIdentifier mdAlgID,
				       byte[] password,
				       byte[] salt,
				       int iterationCount, int dkLen)
	throws InvalidKeyException
    {
	// The password becomes the HMAC key and is erased in finally once MAC creation has been
	// attempted, whether it succeeded or not.
	SymmetricKey key = new SymmetricKey(password);
	MAC hmac = null;
	try {
	    hmac = MAC.getInstance(mdAlgID, key);
	} catch (AlgorithmIdentifierException ex) {
	    throw new InvalidKeyException(ex.toString());
	} finally {
	    if (key != null) {
		key.erase();
	    }
	}
	int mdLength = hmac.getDigestLength();
	if ((dkLen & 0xffffL) > (MAX_LENGTH_PBKDF2 * mdLength)) {
	    throw new InvalidKeyException("Derived key too long");
	}
	// l counts full HMAC blocks, and a remainder needs one more, truncated block. For example,
	// SHA-1 (20 bytes) with dkLen 24 gives l = 1: block 1 fills bytes 0 to 19 and block 2 supplies
	// bytes 20 to 23.
	int l = dkLen / mdLength;
	byte res[] = new byte[dkLen];
	for (int i = 1; i < l+1; i++) {
	    byte T[] = F(hmac, salt, iterationCount, i);
	    System.arraycopy(T, 0, res, (i-1)*mdLength, mdLength);
	    Utils.setArray(T, (byte)0);
	}
	if (dkLen > l * mdLength) {
	    byte T[] = F(hmac, salt, iterationCount, l+1);
	    System.arraycopy(T, 0, res, l*mdLength, dkLen - l*mdLength);
	    Utils.setArray(T, (byte)0);
	}
	// Erased only after every block is done, since F reuses this one HMAC for each block.
	hmac.erase();
	return res;
    }

    /**
     * Uses the identifier built by createPBES1, which carries the derived IV, with PKCS5 padding.
     * Cipher and key are erased in finally even when the operation throws.
     */
    private byte[] processPBES1(byte password[],
				byte message[],
				boolean encrypt) throws CipherException
    {
	SymmetricKey key = createPBES1(password);
	Cipher cipher = null;
	byte enc[] = null;
	try {
	    cipher = Cipher.getInstance(key.getAlgID(), key, Padding.PKCS5);
	    if (encrypt) {
		enc = ((BlockCipher)cipher).encrypt(message, 0, message.length, true);
	    } else {
		enc = ((BlockCipher)cipher).decrypt(message, 0, message.length, true);
	    }
	} catch (AlgorithmIdentifierException ex) {
	    throw new CipherException(ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new CipherException(ex.toString());
	} finally {
	    if (cipher != null)	cipher.erase();
	    if (key != null)    key.erase();
	}
	return enc;
    }

    private byte[] processPBES2(byte password[],
				byte message[],
				boolean encrypt) throws CipherException
    {
	SymmetricKey key = createPBES2(password);
	Cipher cipher = null;
	byte enc[] = null;
	try {
	    // Uses cipherAlgID from the PBES2 parameters rather than the key's identifier; otherwise
	    // it mirrors processPBES1.
	    cipher = Cipher.getInstance(cipherAlgID, key, Padding.PKCS5);
	    if (encrypt) {
		enc = ((BlockCipher)cipher).encrypt(message, 0, message.length, true);
	    } else {
		enc = ((BlockCipher)cipher).decrypt(message, 0, message.length, true);
	    }
	} catch (AlgorithmIdentifierException ex) {
	    throw new CipherException(ex.toString());
	} catch (InvalidKeyException ex) {
	    throw new CipherException(ex.toString());
	} finally {
	    if (cipher != null)	cipher.erase();
	    if (key != null)    key.erase();
	}
	return enc;
    }
}
