/*
 * Generates a 768-bit RSA key pair and checks its numbers: the modulus length, n = p·q, and that
 * raising 42 to the public exponent and then to the private exponent returns 42. It then encodes
 * the public key as SubjectPublicKeyInfo and the private key as PKCS#8. Each encoding must contain
 * the key's own PKCS#1 contents, and both keys are read back through the byte-array constructors.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

import org.junit.Test;

/**
 * RSA keys only: RSA encryption and signatures stop at the evaluation check (CipherStopTest).
 */
public class RSATest {

    @Test
    public void keyPairIsGeneratedAndItsEncodingsReadBack() throws Exception {
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.initialize(768, RandomBitsSource.getDefault());
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        assertEquals(768, pub.getModulus().bitLength());
        assertEquals(priv.getModulus(), priv.getPrimeP().multiply(priv.getPrimeQ()));
        BigInteger m = BigInteger.valueOf(42);
        // Plain BigInteger modPow is used, so this checks that e and d are inverse exponents
        // without using a cipher: (42^e mod n)^d mod n must equal 42.
        assertEquals(m, m.modPow(pub.getExponent(), pub.getModulus()).modPow(priv.getExponent(), priv.getModulus()));

        // SubjectPublicKeyInfo, with the PKCS#1 RSAPublicKey inside
        byte[] spki = pub.getEncoded();
        // Compared as hex text, the inner encoding must appear somewhere within the outer one.
        assertTrue(Utils.toHexString(spki).contains(Utils.toHexString(Utils.toBytes(pub.getContents()))));
        RSAPublicKey pubBack = new RSAPublicKey(spki);
        assertEquals(pub.getModulus(), pubBack.getModulus());
        assertEquals(pub.getExponent(), pubBack.getExponent());

        // PKCS#8 PrivateKeyInfo, with the PKCS#1 RSAPrivateKey inside
        byte[] pkcs8 = priv.getEncoded();
        assertTrue(Utils.toHexString(pkcs8).contains(Utils.toHexString(Utils.toBytes(priv.getContents()))));
        RSAPrivateKey privBack = new RSAPrivateKey(pkcs8);
        assertEquals(priv.getExponent(), privBack.getExponent());
        assertEquals(priv.getPrimeQ(), privBack.getPrimeQ());
        assertEquals(priv.getCrtCoefficient(), privBack.getCrtCoefficient());
        // The public key derived from the read-back private key must have the original modulus.
        assertEquals(pub.getModulus(), privBack.getPublicKey().getModulus());
    }
}
