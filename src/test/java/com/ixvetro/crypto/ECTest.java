/*
 * Checks ECDSA signatures and ECDH agreement on a 192-bit prime curve and on a 163-bit binary
 * curve, with the generator helper picking the field for each pass of the loop. A second test
 * initializes one generator twice and checks that its keys come from the second curve.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.CryptoUtils;

import org.junit.Test;

public class ECTest {

    private static final byte[] DOC = "ec doc".getBytes();

    /**
     * When binary is true, the generator gets a 163-bit curve over a binary field; otherwise it is
     * initialized with only the 192-bit size and the default field.
     */
    private static KeyPairGenerator generator(boolean binary) {
        ECKeyPairGenerator gen = (ECKeyPairGenerator) KeyPairGenerator.getInstance(AlgID.ecKey);
        if (binary)
            gen.initialize(163, RandomBitsSource.getDefault(), ECC.BINARY_FIELD);
        else
            gen.initialize(192, RandomBitsSource.getDefault());
        return gen;
    }

    @Test
    public void ecdsaAndEcdhOnPrimeAndBinaryCurves() throws Exception {
        // Pass 0 uses the prime curve and pass 1 the binary one.
        for (int i = 0; i < 2; i++) {
            KeyPairGenerator gen = generator(i == 1);
            KeyPair a = gen.generateKeyPair();
            KeyPair b = gen.generateKeyPair();

            Signature signer = Signature.getInstance(AlgID.ecdsaWithSHA1);
            signer.setPrivateKey(a.getPrivate());
            signer.setDocument(DOC);
            byte[] sig = signer.sign();
            assertTrue(CryptoUtils.verifySignature(a.getPublic(), DOC, sig));
            // Changing the case of one letter in the document, or using the other pair's public
            // key, must each make verification fail.
            assertFalse(CryptoUtils.verifySignature(a.getPublic(), "ec Doc".getBytes(), sig));
            assertFalse(CryptoUtils.verifySignature(b.getPublic(), DOC, sig));

            KeyAgreement ka = KeyAgreement.getInstance(a.getPrivate());
            ka.setPublicKey(b.getPublic());
            // The second side is created from the key identifier and given its private key
            // afterwards; both routes must produce the same shared secret.
            KeyAgreement kb = KeyAgreement.getInstance(AlgID.ecKey);
            kb.setPrivateKey(b.getPrivate());
            kb.setPublicKey(a.getPublic());
            assertArrayEquals(ka.generateSecret(), kb.generateSecret());
        }
    }

    @Test
    public void generatorFollowsItsLatestCurve() throws Exception {
        ECKeyPairGenerator gen = (ECKeyPairGenerator) KeyPairGenerator.getInstance(AlgID.ecKey);
        gen.initialize(ECC.prime192v1, RandomBitsSource.getDefault());
        // This second call replaces the prime192v1 setting, so the pair below is on prime256v1;
        // the bit-length check would read 192 if the first call had held.
        gen.initialize(ECParams.getECParams(ECC.prime256v1), RandomBitsSource.getDefault());
        KeyPair a = gen.generateKeyPair();
        Signature signer = Signature.getInstance(AlgID.ecdsaWithSHA1);
        signer.setPrivateKey(a.getPrivate());
        signer.setDocument(DOC);
        assertTrue(CryptoUtils.verifySignature(a.getPublic(), DOC, signer.sign()));
        assertEquals(256, ((ECPublicKey) a.getPublic()).getBitLength());
    }
}
