/*
 * Round-trips DSA and EC key pairs through their standard encodings and through Java
 * serialization, and checks that the keys still work. Public keys go through SubjectPublicKeyInfo
 * and inputSPKI, private keys through PrivateKeyInfo and inputPrivateKey, and each must come back
 * as the same class as the original. The recovered keys sign and verify an ASN.1 structure. The
 * deserialized pair signs raw bytes, and both its own public key and the original one must accept
 * the signature.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class KeyIOTest {

    /**
     * Writes the pair with ObjectOutputStream and reads it back from the bytes, so the result is a
     * new object built only from the serialized form.
     */
    private static KeyPair serialized(KeyPair pair) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buf);
        out.writeObject(pair);
        out.close();
        return (KeyPair) new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
    }

    @Test
    public void keysAreReadIntoTheirClasses() throws Exception {
        KeyPairGenerator dsa = KeyPairGenerator.getInstance(AlgID.dsa);
        dsa.initialize(512, RandomBitsSource.getDefault());
        KeyPairGenerator ec = KeyPairGenerator.getInstance(AlgID.ecKey);
        ec.initialize(256, RandomBitsSource.getDefault());
        KeyPair[] pairs = {dsa.generateKeyPair(), ec.generateKeyPair()};
        for (int i = 0; i < pairs.length; i++) {
            PublicKey pub = CryptoUtils.inputSPKI(CryptoUtils.subjectPublicKeyInfo(pairs[i].getPublic()));
            PrivateKey priv = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(
                CryptoUtils.privateKeyInfo(pairs[i].getPrivate()).getEncoded()));
            assertEquals(pairs[i].getPublic().getClass(), pub.getClass());
            assertEquals(pairs[i].getPrivate().getClass(), priv.getClass());

            ASN1Sequence signed = CryptoUtils.signASN1(new ASN1String("payload"), priv);
            assertTrue(CryptoUtils.verifySignedASN1(signed, pub));
            // 1 - i selects the other pair (0 gives 1, 1 gives 0), so a DSA signature is checked
            // against the EC public key and the reverse, and both checks must fail.
            assertFalse(CryptoUtils.verifySignedASN1(signed, pairs[1 - i].getPublic()));

            KeyPair back = serialized(pairs[i]);
            byte[] sig = CryptoUtils.sign("doc".getBytes(), back.getPrivate());
            assertTrue(CryptoUtils.verifySignature(back.getPublic(), "doc".getBytes(), sig));
            // The original public key also accepts the signature, so serialization kept the
            // private key's value.
            assertTrue(CryptoUtils.verifySignature(pairs[i].getPublic(), "doc".getBytes(), sig));
        }
    }
}
