/*
 * Generates 512-bit DSA parameters and a key pair, then signs a fixed document. A verifier created
 * from the dsaWithSHA1 identifier must accept the signature, and CryptoUtils.verifySignature must
 * reject it for a document that differs in the case of one letter.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.CryptoUtils;

import java.math.BigInteger;

import org.junit.Test;

public class DSATest {

    private static final byte[] DOC = "hello world".getBytes();

    @Test
    public void generatedParametersSignAndVerify() throws Exception {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        DSAParams params = DSAKeyPairGenerator.generateParameters(512, rbs);
        assertEquals(512, params.getP().bitLength());
        // g to the power q is 1 mod p, so g generates a subgroup of order q.
        assertEquals(BigInteger.ONE, params.getG().modPow(params.getQ(), params.getP()));
        DSAKeyPairGenerator gen = (DSAKeyPairGenerator) KeyPairGenerator.getInstance(AlgID.dsa);
        gen.initialize(params, rbs);
        KeyPair pair = gen.generateKeyPair();

        // The signer takes its algorithm from the private key; the verifier below names its
        // algorithm explicitly.
        Signature signer = Signature.getInstance(pair.getPrivate());
        signer.setDocument(DOC);
        byte[] sig = signer.sign();
        Signature verifier = Signature.getInstance(AlgID.dsaWithSHA1);
        verifier.setPublicKey(pair.getPublic());
        verifier.setDocument(DOC);
        verifier.setSigBytes(sig);
        assertTrue(verifier.verify());
        assertFalse(CryptoUtils.verifySignature(pair.getPublic(), "hello World".getBytes(), sig));
    }
}
