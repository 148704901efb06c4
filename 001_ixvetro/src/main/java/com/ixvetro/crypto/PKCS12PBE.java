/*
 * Implements PKCS#12 password-based encryption over SHA-1 with RC4, RC2-CBC or triple-DES-CBC.
 * initialize picks the cipher and key length from the algorithm OID, so it must run before any
 * encrypt or decrypt call. Each encrypt or decrypt call goes through processPBES12, which builds a
 * key with createPBES12 and runs one cipher pass. createPBES12 calls pbkdf12 with ID byte 1 for
 * key bytes and ID byte 2 for an IV, and createPKCS12MacKey uses ID byte 3 for HMAC keys. The salt
 * and iteration count come from the stored PBEAlgorithmIdentifier.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/*
 * PKCS12PBE implements PKCS#12 PBE
 */

public final class PKCS12PBE extends PBE {
  /**
   * PBE with 128-bit RC4 and SHA-1
   */
  public static final int SHA_128RC4 = 1;
  /**
   * PBE with 40-bit RC4 and SHA-1
   */
  public static final int SHA_40RC4 = 2;
  /**
   * PBE with 3-key 3-DES and SHA-1
   */
  public static final int SHA_3_3DES_CBC = 3;
  /**
   * PBE with 2-key 3-DES and SHA-1
   */
  public static final int SHA_2_3DES_CBC = 4;
  /**
   * PBE with 128-bit RC2 and SHA-1
   */
  public static final int SHA_128RC2_CBC = 5;
  /**
   * PBE with 40-bit RC2 and SHA-1
   */
  public static final int SHA_40RC2_CBC = 6;
  /**
   * Number of key bytes pbkdf12 derives, set by initialize: 5, 16 or 24.
   */
  private int keyLength;

  /*
   * derives the cipher key (and IV for CBC ciphers) from the password
   */
  private SymmetricKey createPBES12(String password)
    throws CipherException {
    // ID byte 1 asks pbkdf12 for cipher key material rather than an IV or MAC key.
    byte[] keyMaterial =
      pbkdf12(mdAlgID, password,
              ((PBEAlgorithmIdentifier)algID).getSalt(),
              ((PBEAlgorithmIdentifier)algID).getIterationCount(),
              (byte)1, keyLength);
    byte[] iv;
    SymmetricKey symKey;
    // RC4 is a stream cipher, so no IV is derived for it.
    if (cipherAlgID.getOID().equals(AlgID.RC4.getOID()))
      symKey = new SymmetricKey(keyMaterial, AlgID.RC4);
    else {
      // ID byte 2 derives an 8-byte IV from the same salt and iteration count, matching the 64-bit
      // block of DES and RC2.
      iv = pbkdf12(mdAlgID, password,
              ((PBEAlgorithmIdentifier)algID).getSalt(),
              ((PBEAlgorithmIdentifier)algID).getIterationCount(),
              (byte)2, 8);
      if  (cipherAlgID.getOID().equals(AlgID.RC2_CBC.getOID()))
        new SymmetricKey(keyMaterial, new RC2AlgorithmIdentifier(iv, keyLength * 8));
      if  (algID.getOID().equals(PBEAlgorithmIdentifier.
                                 pbeWithSHAAnd2_KeyTripleDES_CBC)) {
        // 2-key triple DES: reuse the first 8 bytes as the third key
        byte []newKeyMaterial = new byte[24];
        System.arraycopy(keyMaterial, 0, newKeyMaterial, 0, 16);
        System.arraycopy(keyMaterial, 0, newKeyMaterial, 16, 8);
        // The 16-byte buffer is wiped before its reference is replaced by the 24-byte K1|K2|K1
        // array.
        Utils.setArray(keyMaterial, (byte)0);
        keyMaterial = newKeyMaterial;
      }
      symKey = new SymmetricKey(keyMaterial,
                                new CBCAlgorithmIdentifier(cipherAlgID.getOID(),
                                                           iv));
    }
    // The derived bytes are wiped once the key object has been built from them.
    Utils.setArray(keyMaterial, (byte)0);
    return symKey;
  }

  /**
   * Derive a key for PKCS#12 PBE-based HMAC
   */

  public static byte[] createPKCS12MacKey(AlgorithmIdentifier algID,
                                          String password,
                                          byte[] salt, int iterationCount,
                                          int keyLength)
    throws CipherException {
    // Uses no instance state, so initialize is not needed; the caller supplies the digest
    // identifier, and ID byte 3 marks the output as MAC key material.
    FIPS_140_2.assertReadyState();
    return pbkdf12(algID, password, salt, iterationCount,
                   (byte)3, keyLength);
  }


  public byte[] decrypt(String password, byte[] data)
    throws CipherException {
    FIPS_140_2.assertReadyState();
    return processPBES12(password, data, false);
  }

  public PrivateKey decryptPrivateKey(String password, byte[] encPrivKey)
    throws CipherException, IOException {
    // The decrypted plaintext is parsed as an encoded private key, and the plaintext buffer is
    // then zeroed.
    byte[] keyBytes = processPBES12(password, encPrivKey, false);
    PrivateKey privKey = CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(keyBytes));
    Utils.setArray(keyBytes, (byte)0);
    return privKey;
  }

  public SymmetricKey decryptSymmetricKey(String password, byte[] encSymKey)
    throws CipherException {
    byte[] keyBytes = processPBES12(password, encSymKey, false);
    SymmetricKey symmKey = new SymmetricKey(keyBytes);
    Utils.setArray(keyBytes, (byte)0);
    return symmKey;
  }

  public byte[] encrypt(String password, byte[] data)
    throws CipherException {
    FIPS_140_2.assertReadyState();
    return processPBES12(password, data, true);
  }

  public byte[] encryptPrivateKey(String password, PrivateKey privKey)
    throws CipherException {
    // A key that is already in encrypted PKCS#8 form is refused rather than encrypted a second
    // time.
    if (privKey instanceof PrivateKeyPKCS8)
      throw new CipherException("Cannot encrypt encrypted key");
    return processPBES12(password, KeyUtils.getEncodedInternal(privKey),
                         true);
  }

  public byte[] encryptSymmetricKey(String password, SymmetricKey symKey)
    throws CipherException {
    return processPBES12(password, symKey.getEncodedInternal(), true);
  }

  public void initialize(int mode)
    throws AlgorithmIdentifierException {
    // Builds the OID by combining mode with the pkcs12PBEids arc; the SHA_* constants above supply
    // the mode values 1 to 6.
    initialize(new PBEAlgorithmIdentifier(new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids,mode)));
  }

  public void initialize(int mode, byte[] salt, int iterationCount)
    throws AlgorithmIdentifierException {
    initialize(new PBEAlgorithmIdentifier(new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids,mode),
                                          salt, iterationCount));
  }

  public void initialize(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException {
    FIPS_140_2.assertReadyState();
    // Any other AlgorithmIdentifier is re-parsed from its encoding, and an IOException is reported
    // as an AlgorithmIdentifierException.
    if (algID instanceof PBEAlgorithmIdentifier)
      this.algID = (PBEAlgorithmIdentifier)algID;
    else {
      try {
        this.algID = new PBEAlgorithmIdentifier(Utils.toStream(algID));
      } catch (IOException ex) {
        throw new AlgorithmIdentifierException(ex.toString());
      }
    }
    ASN1ObjectID oid = this.algID.getOID();
    // All six supported schemes use SHA-1 for key derivation.
    mdAlgID = AlgID.sha_1;
    if (oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd128BitRC4)) {
      cipherAlgID = AlgID.RC4;
      keyLength = 16;
    } else if (oid.equals(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC4)) {
      cipherAlgID = AlgID.RC4;
      keyLength = 5;
    } else if (oid.equals(PBEAlgorithmIdentifier.
                          pbeWithSHAAnd3_KeyTripleDES_CBC)) {
      cipherAlgID = AlgID.DES_EDE3_CBC;
      keyLength = 24;
    } else if (oid.equals(PBEAlgorithmIdentifier.
                          pbeWithSHAAnd2_KeyTripleDES_CBC)) {
      // 2-key triple DES; expanded to 24 bytes when the key is created
      cipherAlgID = AlgID.DES_EDE3_CBC;
      // Only 16 bytes are derived here; createPBES12 then copies the first 8 after them to make
      // 24.
      keyLength = 16;
    } else if (oid.equals(PBEAlgorithmIdentifier.
                          pbeWithSHAAnd128BitRC2_CBC)) {
      cipherAlgID = AlgID.RC2_CBC;
      keyLength = 16;
    } else if (oid.equals(PBEAlgorithmIdentifier.
                          pbeWithSHAAnd40BitRC2_CBC)) {
      cipherAlgID = AlgID.RC2_CBC;
      keyLength = 5;
    } else {
      throw new AlgorithmIdentifierException("Unknown algorithm identifier: "+algID);
    }
  }

  private static byte[] pbkdf12(AlgorithmIdentifier mdAlgID,
                                String passwordString, byte[] salt,
                                int iterationCount, byte idByte,
                                int keyLength)
    throws CipherException {
    // A null password is refused before any hashing starts.
    if (passwordString == null)
      throw new CipherException("Password not set");
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(mdAlgID);
    } catch (AlgorithmIdentifierException ex) {
      throw new CipherException(ex.toString());
    }
    int digestLength = md.getDigestLength();
    int blockSize = md.blockSize();
    // Create the diversifier.
    byte diversifier[] = new byte[blockSize];
    // The diversifier is one hash block (64 bytes for SHA-1) filled with idByte, so outputs for
    // key, IV and MAC differ.
    Utils.setArray(diversifier, idByte);
    // Prepare the password by flattening it into Unicode
    // encoding and appending two null bytes as terminator
    byte[] pwdBytes = Utils.unicodeToBytes(passwordString);
    // The password always ends in two zero bytes, so passwordBytes is never empty and
    // passwordBlockLength is at least one block.
    byte[] passwordBytes = new byte[pwdBytes.length+2]; // two trailing 0's
    System.arraycopy(pwdBytes, 0, passwordBytes, 0, pwdBytes.length);
    passwordBytes[passwordBytes.length-2] = 0; // trailing 0 byte
    passwordBytes[passwordBytes.length-1] = 0; // trailing 0 byte
    // Concatenate all data: salt and password
    int saltBlockLength = salt.length == 0 ? 0 :
                                             ((salt.length - 1)/ blockSize +1) * blockSize;
    // Each length is rounded up to a whole block: an 8-byte salt gives ((8-1)/64+1)*64 = 64, and
    // an empty salt gives 0, so it adds nothing to I.
    int passwordBlockLength = passwordBytes.length == 0 ? 0 :
      ((passwordBytes.length - 1)/ blockSize +1) * blockSize;
    // Fill out the S and P blocks.
    byte[] inputBlock =
      new byte[saltBlockLength + passwordBlockLength];
    // The salt is repeated across its section, with the last copy cut short; 8 bytes are copied 8
    // times to fill 64.
    for(int off=0;off< saltBlockLength;off+=salt.length)
      System.arraycopy(salt, 0, inputBlock, off, Math.min(saltBlockLength-off,
                                                          salt.length));
    for(int off=saltBlockLength;off<inputBlock.length;off+=passwordBytes.length)
      System.arraycopy(passwordBytes, 0, inputBlock, off, Math.min(inputBlock.length-off,
                                                                   passwordBytes.length));
    // The plain password bytes are wiped once they have been copied into inputBlock.
    Utils.setArray(passwordBytes, (byte)0);
    Utils.setArray(pwdBytes, (byte)0);
// iterate
    byte[] derivedKey = new byte[keyLength];
    // One digest is produced per round: with SHA-1 and keyLength 24, rounds start at offsets 0 and
    // 20, and the second copies only 4 bytes.
    for (int outOffset = 0; outOffset < keyLength; outOffset+=digestLength) {
// Calculate Ai
      md.init();
      md.update(diversifier);
      md.update(inputBlock);
      md.computeCurrent();
      // Runs iterationCount-1 more hashes after the first one, so a count of 0 or 1 still yields
      // one hash.
      for (int j = 0; j < iterationCount -1; j ++) {
        md.init();
        md.update(md.getDigestBitsInternal());
        md.computeCurrent();
      }
      byte[] bBlock = new byte[blockSize];
      // B is the digest repeated to fill one block: 20+20+20+4 bytes for SHA-1.
      for (int off = 0; off < blockSize; off+=digestLength)
        System.arraycopy(md.getDigestBitsInternal(), 0, bBlock, off, Math.min(blockSize - off, digestLength));
// Update each input block: Ij = (Ij + B + 1) mod 2^(blockSize*8)
      BigInt bPlusOne = new BigInt(1, bBlock).add(BigInt.ONE);
      // The mask keeps each sum to blockSize*8 bits, so any carry out of the block is dropped.
      BigInt mask = BigInt.ONE.shiftLeft(blockSize * 8).subtract(BigInt.ONE);
      for (int j = 0, size2 = inputBlock.length; j < size2; j += blockSize) {
        byte[] block = new byte[blockSize];
        System.arraycopy(inputBlock, j, block, 0, blockSize);
        BigInt sum = new BigInt(1, block).add(bPlusOne).and(mask);
        Utils.toByteArray(sum, inputBlock, j, blockSize);
      }
      System.arraycopy(md.getDigestBitsInternal(), 0, derivedKey,
                       outOffset, Math.min(keyLength-outOffset,digestLength));
    }
    // The last digest is wiped inside the digest object after the key has been copied out.
    Utils.setArray(md.getDigestBitsInternal(), (byte)0);
    return derivedKey;
  }

  /**
   * Derives a fresh key for each call and runs one encrypt or decrypt pass over the whole message.
   */
  private byte[] processPBES12(String password, byte[] message,
                               boolean encrypt)
    throws CipherException {
    byte[] enc;
    try {
      SymmetricKey key = createPBES12(password);
      Cipher cipher = null;
      try {
        // Block ciphers run through BlockCipher with PKCS5 padding; RC4 uses the plain Cipher
        // calls with no padding.
        if (!cipherAlgID.getOID().equals(AlgID.RC4.getOID())) {
          cipher = Cipher.getInstance(key.getAlgID(), key, Padding.PKCS5);
          if (encrypt)
            enc = ((BlockCipher)cipher).
              encrypt(message, 0, message.length, true);
          else enc = ((BlockCipher)cipher).
                 decrypt(message, 0, message.length, true);
        } else {
          cipher = Cipher.getInstance(key.getAlgID(), key);
          if (encrypt)
            enc = cipher.encrypt(message);
          else enc = cipher.decrypt(message);
        }
      } finally {
        // The cipher and key are erased even when the cipher throws.
        if (cipher != null)
          cipher.erase();
        if (key != null)
          key.erase();
      }
    } catch (AlgorithmIdentifierException ex) {
      // Key and algorithm errors are rethrown as CipherException, so callers see one exception
      // type.
      throw new CipherException(ex.toString());
    } catch (InvalidKeyException ex1) {
      throw new CipherException(ex1.toString());
    }
    return enc;
  }

}
