package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * Specifies common constant object identifiers. This interface defines values for algorithm object identifiers.  It also specificies the object identifiers for two different key encipherment algorithms: DES in Cipher Block Chaining (CBC) mode and DES in Electronic Code Block (ECB) mode. These object identifiers are used to identify the object class for which they apply.  The available algorithm identifiers  are:
 *
 *  <ul>
 *  <li>{@code desECB}</li>
 *  <li>{@code desCBC}</li>
 *  <li>{@code DES_EDE3_ECB}</li>
 *  <li>{@code DES_EDE3_CBC}</li>
 *  <li>{@code rsaEncryption}</li>
 *  <li>{@code rsaWithV15Encoding}</li>
 *  <li>{@code RC2_CBC}</li>
 *  <li>{@code RC4}</li>
 *  <li>{@code BLOWFISH}</li>
 *  <li>{@code blowfishECB}</li>
 *  <li>{@code blowfishCBC}</li>
 *  <li>{@code aes128_ECB}</li>
 *  <li>{@code aes128_CBC}</li>
 *  <li>{@code aes192_ECB}</li>
 *  <li>{@code aes192_CBC}</li>
 *  <li>{@code aes256_ECB}</li>
 *  <li>{@code aes256_CBC}</li>
 *  <li>{@code dhKeyAgreement}</li>
 *  <li>{@code dh}</li>
 *  <li>{@code dsa}</li>
 *  <li>{@code dsaOld}</li>
 *  <li>{@code ecKey}</li>
 *  <li>{@code md2WithRSAEncryption}</li>
 *  <li>{@code md5WithRSAEncryption}</li>
 *  <li>{@code sha_1WithRSAEncryption}</li>
 *  <li>{@code dsaWithSHA1}</li>
 *  <li>{@code dsaWithSHA}</li>
 *  <li>{@code dsaWithSHA1Old}</li>
 *  <li>{@code ecdsaWithSHA1}</li>
 *  <li>{@code md2}</li>
 *  <li>{@code md4}</li>
 *  <li>{@code md5}</li>
 *  <li>{@code sha_1}</li>
 *  <li>{@code sha}</li>
 *  <li>{@code sha1}</li>
 *  <li>{@code sha_256}</li>
 *  <li>{@code sha_384}</li>
 *  <li>{@code sha_512}</li>
 *  <li>{@code hmacMD5}</li>
 *  <li>{@code hmacSHA}</li>
 *  <li>{@code hmacWithSHA1}</li>
 *  <li>{@code PasswordBasedMac}</li>
 *  <li>{@code DHBasedMac}</li>
 *  <li>{@code mgf1WithSHA1}</li>
 *  <li>{@code rsaWithOAEPEncoding}</li>
 *  </ul>
 */
public
interface AlgID
{
/** desECB Algorithm Identifier. This AlgorithmIdentifier identifies DES in Electronic Code Block (ECB) mode.
*/
static public final AlgorithmIdentifier desECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 6));

    /* identifies DES in Cipher Block Chaining (CBC) mode.
*/
static public final AlgorithmIdentifier desCBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 7));

/* identifies DES EDE encryption in ECB mode.
*/
 static
public final AlgorithmIdentifier DES_EDE3_ECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 17));

/* identifies DES EDE encryption in CBC mode
*/
static public final AlgorithmIdentifier DES_EDE3_CBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 7));

/* identifies a key encipherment algorithm
*/
static public final AlgorithmIdentifier rsaEncryption =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));

 /* identifies RSA key encipherment with the RSAES-PKCS1-v1_5 scheme
*/
static public final AlgorithmIdentifier rsaWithV15Encoding =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));

/* identifies RC2 mode in Cipher Block Chaining (CBC) mode
*/
static public final AlgorithmIdentifier RC2_CBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 2));

/* identifies RC4 encryption stream cipher algorithm
*/
static public final AlgorithmIdentifier RC4 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 4));

/* identifies the Blowfish symmetric block to be used in ECB mode. BLOWFISH is identical to blowfishECB.
*/ 
static public final AlgorithmIdentifier BLOWFISH =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1));

/* identifies the Blowfish symmetric block in ECB mode
*/
static public final AlgorithmIdentifier blowfishECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1));

/* identifies the Blowfish symmetric block in CBC mode
*/
static public final AlgorithmIdentifier blowfishCBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 2));

/* identifies an 128-bit AES key in ECB mode
*/
static public final AlgorithmIdentifier aes128_ECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 1));

/* identifies an 128-bit AES key in CBC mode
*/
static public final AlgorithmIdentifier aes128_CBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 2));

/* identifies an 192-bit AES key in ECB mode
*/
static public final AlgorithmIdentifier aes192_ECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 21));

/* identifies an 192-bit AES key in CBC mode
*/
static public final AlgorithmIdentifier aes192_CBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 22));

/* identifies an 256-bit AES key in ECB mode
*/
static public final AlgorithmIdentifier aes256_ECB =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 41));

/* identifies an 256-bit AES key in CBC mode
*/
static public final AlgorithmIdentifier aes256_CBC =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 42));

/* identifies the Diffie-Hellman (DH) key agreement scheme.
*/
static public final AlgorithmIdentifier dhKeyAgreement =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 3, 1));

/* identifes the Diffie-Hellman key agreement algorithm
*/
static public final AlgorithmIdentifier dh =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xkaID, 2, 1));

/* identifies the Digital Signature Algotithm (DSA)
*/
static public final AlgorithmIdentifier dsa =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 1));

/* identifies the Digital Signature Algotithm (DSA)
*/
static public final AlgorithmIdentifier dsaOld =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 12));

/* identifies an elliptic curve key
*/
static public final AlgorithmIdentifier ecKey =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xecdsaID, 2, 1));

/* identifies MD2 with PKCS1 padding RSA Public-Key Cryptography Standard (PKCS)
*/
static public final AlgorithmIdentifier md2WithRSAEncryption =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));

/* identifies MD5 with PKCS1 padding RSA Public-Key Cryptography Standard (PKCS)
*/
static public final AlgorithmIdentifier md5WithRSAEncryption =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4));

/* identifies SHA-1 with PKCS1 padding RSA Public-Key Cryptography Standard (PKCS)
*/
static public final AlgorithmIdentifier sha_1WithRSAEncryption =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5));

/*  identifies SHA1 algorithm in DSS signature
*/
static public final AlgorithmIdentifier dsaWithSHA1 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 3));

/* identifies SHA algorithm in DSS signature
*/
 static
public final AlgorithmIdentifier dsaWithSHA =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 13));


/* identifies SHA1 algorithm in DSS signature
*/
 static
public final AlgorithmIdentifier dsaWithSHA1Old =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 27));

/*  identifies SHA1 algorithm in ECDSA signature
*/
 static
public final AlgorithmIdentifier ecdsaWithSHA1 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xecdsaID, 4, 1));

/*  identifies the 128-bit RSA Message-Digest Algorithm'
*/
 static
public final AlgorithmIdentifier md5 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 5));

/*  identifies the 128-bit MD4 message digest algorithm
*/
 static
public final AlgorithmIdentifier md4 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 4));

/*  identifies the 128-bit MD2 message digest algorithm
*/
 static
public final AlgorithmIdentifier md2 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 2));

/*  identifies the 160-bit Secure Hash Algorithm specified by NIST
*/
 static 
public final AlgorithmIdentifier sha_1 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));

/*  identifies the 160-bit Secure Hash Algorithm specified by NIST
*/
 static
public final AlgorithmIdentifier sha =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 18));

/*  identifies the 160-bit Secure Hash Algorithm specified by NIST
*/
 static
public final AlgorithmIdentifier sha1 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));

/*  identifies the 256-bit Secure Hash Algorithm specified by NIST
*/
 static
public final AlgorithmIdentifier sha_256 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 1));

/*  identifies the 384-bit Secure Hash Algorithm specified by NIST
*/
 static 
public final AlgorithmIdentifier sha_384 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 2));

/*  identifies the 512-bit Secure Hash Algorithm specified by NIST
*/
 static
public final AlgorithmIdentifier sha_512 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 3));

/*  hmacMD5 - Keyed-Hashing for MAC in MD5 algorithm
*/
 static
public final AlgorithmIdentifier hmacMD5 =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 1));

/*  hmacSHA - Keyed-Hashing for MAC In SHA algorithm
*/
 static 
public final AlgorithmIdentifier hmacSHA =
  new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));


/* hmacWithSHA1 - HMAC, a keyed message authentication code based on a hash function, in SHA1 algorithm.
*/
 static public final AlgorithmIdentifier hmacWithSHA1 = 
     new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 7));

/* PasswordBasedMac - keyed MAC for passwords.
*/
 static public final AlgorithmIdentifier PasswordBasedMac =
   new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.entrustID, 66, 13), null);

/* DHBasedMac - keyed MAC for password based Diffie-Hellman key agreement.
*/
 static public final AlgorithmIdentifier DHBasedMac =
   new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.entrustID, 66, 30), null);

/* mgf1WithSHA1 - algorithm to mask vector of octets with SHA1.  Its parameters are the SHA1 hash AlgorithmIdentifier.
*/ 
static public final AlgorithmIdentifier mgf1WithSHA1 =
new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 8), sha1);

/* rsaWithOAEPEncoding algorithm identifier is a static instance of
 * OAEPAlgorithmIdentifier, which identifies the RSAES-OAEP scheme for RSA key encipherment.
 */
static public final AlgorithmIdentifier rsaWithOAEPEncoding =
  new OAEPAlgorithmIdentifier();
};
