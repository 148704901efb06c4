/*
 * Checks Diffie-Hellman key agreement. Generated 1024-bit parameters give two key pairs whose
 * agreements yield equal secrets, whether a side's KeyAgreement is built from a private key or
 * from the dh identifier, and also after the keys are encoded and read back. A second test checks
 * the same for DiffieHellman objects, where the second side reuses the first side's prime and
 * generator.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

import org.junit.Test;

public class DHTest {

    @Test
    public void bothSidesAgree() throws Exception {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        DHParameterGenerator paramGen = new DHParameterGenerator();
        paramGen.initialize(1024, 160, rbs);
        DHParams params = paramGen.generateParameters();
        assertEquals(1024, params.getP().bitLength());
        // g raised to q is 1 mod p, so g lies in the subgroup of order q.
        assertEquals(BigInteger.ONE, params.getG().modPow(params.getQ(), params.getP()));

        DHKeyPairGenerator gen = (DHKeyPairGenerator) KeyPairGenerator.getInstance(AlgID.dh);
        gen.initialize(params, rbs);
        KeyPair a = gen.generateKeyPair();
        KeyPair b = gen.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance(a.getPrivate());
        ka.setPublicKey(b.getPublic());
        // Unlike ka, this side is created from the identifier alone and gets its private key
        // through setPrivateKey.
        KeyAgreement kb = KeyAgreement.getInstance(AlgID.dh);
        kb.setPrivateKey(b.getPrivate());
        kb.setPublicKey(a.getPublic());
        byte[] secret = ka.generateSecret();
        assertArrayEquals(secret, kb.generateSecret());

        // the same from the encoded keys
        DHKeyAgreement kc = new DHKeyAgreement(
            (DHPrivateKey) CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Utils.toBytes(a.getPrivate()))),
            (DHPublicKey) CryptoUtils.inputSPKI(b.getPublic().getEncoded()));
        // The private key goes through Utils.toBytes and inputPrivateKey, and the public key
        // through getEncoded and inputSPKI; the secret must still equal the one computed above.
        assertArrayEquals(secret, kc.generateSecret());
    }

    @Test
    public void diffieHellmanFromTheRegistryAgrees() throws Exception {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        DiffieHellman one = DiffieHellman.getInstance(rbs, 128);
        // Taking the first instance's prime and generator puts both sides in the same group, which
        // they must share to agree on a key.
        DiffieHellman two = DiffieHellman.getInstance(one.getPrime(), one.getGen(), rbs);
        assertEquals(one.getKey(two.myValue()), two.getKey(one.myValue()));
    }
}
