/*
 * Builds random symmetric keys sized for a given algorithm identifier. getInstance looks up the
 * class registered for the identifier's OID under "symmetricKeyGenerator", creates it by
 * reflection and calls setAlgID, which records the identifier and picks a default key length in
 * bytes. The generateKey overloads fill a byte array of that length, or of a length the caller
 * gives, from a RandomBitsSource, using the default source when none is passed. DES and triple-DES
 * keys are drawn again until they pass the weak-key checks.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/**
 * This class generates symmetric keys for conventional cryptographic
 * algorithms.  It ensures that the generated keys align with the
 * algorithm identifiers used therewith.
 */

public class SymmetricKeyGenerator  {
   
  /**
   * Returns a SymmetricKeyGenerator object that generates keys for the
   * specified (conventional cryptography/ secret key) algorithm. 
   * @param algID 	the algorithm identifier
   * @exception IllegalArgumentException throw if the algorithm ID is 
   *                   unsupported or unregistered.
   */     
  
  public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier algID) 
  throws IllegalArgumentException {
  OIDManager om = OIDManager.getOIDManager();
  // A null mapping means no generator is registered for this OID.
  Class target = om.getMapping(algID.getOID(), "symmetricKeyGenerator");
    
  if (target == null) {
  throw new IllegalArgumentException("Can not find a symmetric key generator for this algorithm ID.");
  } 
  try {
    SymmetricKeyGenerator skg;      
    // Reflection failures, a registered class that is not a SymmetricKeyGenerator, and a rejected
    // identifier all surface to the caller as IllegalArgumentException.
    skg = (SymmetricKeyGenerator) target.newInstance();
    skg.setAlgID(algID);
    return skg;
  } catch (IllegalAccessException ex) {
    throw new IllegalArgumentException("Unable to access "+target+":"+ex.toString());
  } catch (InstantiationException ex) {
    throw new IllegalArgumentException("Unable to instantiate "+target+":"+ex.toString());
  } catch (ClassCastException ex) {
    throw new IllegalArgumentException(ex.toString());
  } catch (AlgorithmIdentifierException ex) {
    throw new IllegalArgumentException(ex.toString());
  }
}

  public void setAlgID(AlgorithmIdentifier algID) 
   throws AlgorithmIdentifierException {	
     ASN1ObjectID oid = algID.getOID();
     if (oid.equals(AlgID.RC2_CBC.getOID())) { 
         int keyLen = 0;
         // The RC2 effective key length is in bits, so 40 bits gives 5 bytes; a plain
         // AlgorithmIdentifier, or a result of 0 (for example 7 bits, since 7/8 is 0), falls back
         // to the 16-byte default.
         if (algID instanceof RC2AlgorithmIdentifier)
           keyLen = ((RC2AlgorithmIdentifier)algID).getEffectiveKeyLength()/8;
         length = keyLen > 0 ? keyLen : RC2_DEFAULT_LENGTH;
	} else
        if (oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID())) 
     	    length = DES_DEFAULT_LENGTH;
     	else
     	if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID())) 
            length = DES_EDE3_DEFAULT_LENGTH;
         else
         if (oid.equals(AlgID.blowfishECB.getOID()) || oid.equals(AlgID.blowfishCBC.getOID())) 
     	    length = BLOWFISH_DEFAULT_LENGTH; 
     	 else
         if (oid.equals(AlgID.RC4.getOID())) {
            length = ARCFOUR_DEFAULT_LENGTH;
         } else if (oid.equals(AlgID.aes128_ECB.getOID()) || oid.equals(AlgID.aes128_CBC.getOID())) {
            length = 128 / 8;
         } else if (oid.equals(AlgID.aes192_ECB.getOID()) || oid.equals(AlgID.aes192_CBC.getOID())) {
            length = 192 / 8;
         } else if (oid.equals(AlgID.aes256_ECB.getOID()) || oid.equals(AlgID.aes256_CBC.getOID())) {
            length = 256 / 8;
         } else 
            throw new AlgorithmIdentifierException("unknown symmetric key algorithm");
     // The identifier is stored only after its OID is recognised, so an unknown OID throws and
     // leaves the earlier identifier and length in place.
     this.algID = algID;
   
   }

  /** Get AlgorithmIdentifier. */
  public AlgorithmIdentifier getAlgID() {return algID;}

  /**
  * Generate a new key of the given length with bytes from rbs.  DES and
  * DES-EDE3 keys get odd parity and are regenerated while weak.
  */
  public SymmetricKey generateKey(RandomBitsSource rbs, int length) {
    // The length is not checked against the algorithm, so the caller must pass a size the cipher
    // accepts.
    byte[] keyBytes = new byte[length];
    ASN1ObjectID oid = algID.getOID();
    SymmetricKey key;

    if (oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID())  || 
      oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID()) 
       ) {
      DESKey desKey; 
      // Parity is set on every new draw before the checks run, so the weak-key tests see the key
      // as it will be used.
      do { 
        rbs.randomBytes(keyBytes);
        desKey = new DESKey(keyBytes, algID);
        desKey.setParity(1);
      } while (desKey.isWeak() || desKey.isSemiWeak() 
              || desKey.isPossiblyWeak());
      key = desKey;
    } else {
      rbs.randomBytes(keyBytes);
      key = new SymmetricKey(keyBytes, algID);
    }
    return key;    
  }
  
  /**
   * Uses the length chosen by setAlgID; setAlgID must have been called first, because generateKey
   * reads the OID from algID.
   */
  public SymmetricKey generateKey(RandomBitsSource rbs) {
    return generateKey(rbs, length);
  }

  /** Uses {@link RandomBitsSource#getDefault} */
  public SymmetricKey generateKey(int length) {
    return generateKey(RandomBitsSource.getDefault(), length);
  }

  public SymmetricKey generateKey() {
    return generateKey(RandomBitsSource.getDefault());
  }

  static byte[] genKey(RandomBitsSource rbs, int length) { 
    byte[] k = new byte[length];
    rbs.randomBytes(k);
    return k;
  }
  
  protected static final int BLOWFISH_DEFAULT_LENGTH = 448/8;    //56 bytes
  protected static final int DES_DEFAULT_LENGTH = 8;
  protected static final int DES_EDE3_DEFAULT_LENGTH = 24;
  protected static final int ARCFOUR_DEFAULT_LENGTH = 128/8;    //16 bytes
  protected static final int RC2_DEFAULT_LENGTH = 128/8;    //RC2-128
  protected AlgorithmIdentifier algID;
  /**
   * The byte count chosen by setAlgID; it stays 0 until setAlgID succeeds.
   */
  private int length; //for default length
}
