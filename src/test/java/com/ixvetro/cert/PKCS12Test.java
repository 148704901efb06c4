/*
 * Builds a password-protected PKCS#12 store with one safe holding certificate, key, CRL, secret
 * and nested-contents bags, and encodes it. It reads the store back and checks the MAC under the
 * right and wrong password, then checks each bag's contents in the order the bags were added.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

/**
 * Unencrypted safes; encrypted safes and shrouded key bags stop at the evaluation check.
 */
public class PKCS12Test {

    @Test
    public void bagsSafesAndTheMacReadBack() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        X500Name name = new X500Name("CN=Owner");
        X509 cert = TestCerts.issue("CN=Owner", keys, name, keys.getPrivate(), 1, true);
        CRL crl = new CRL(name, keys.getPrivate(), 7);
        crl.addCertificate(BigInteger.valueOf(3));

        PKCS12 pfx = new PKCS12();
        pfx.setPassword("secret");
        PKCS12Safe safe = new PKCS12Safe(pfx);
        PKCS12CertBag certBag = new PKCS12CertBag(safe, cert);
        certBag.setFriendlyName("my certificate");
        // The certificate bag and the key bag share local key ID 010203, which pairs the key with
        // its certificate.
        certBag.setLocalKeyID(new byte[] {1, 2, 3});
        PKCS12KeyBag keyBag = new PKCS12KeyBag(safe, keys.getPrivate());
        keyBag.setFriendlyName("my key");
        keyBag.setLocalKeyID(new byte[] {1, 2, 3});
        safe.addBag(certBag);
        safe.addBag(keyBag);
        safe.addBag(new PKCS12CRLBag(safe, crl));
        safe.addBag(new PKCS12SecretBag(safe, new ASN1ObjectID("1.2.3.4"), new ASN1OctetString(new byte[] {9})));
        // The nested bag holds its own list of bags, here one more certificate bag.
        Vector inner = new Vector();
        inner.addElement(new PKCS12CertBag(safe, cert));
        safe.addBag(new PKCS12SafeContentsBag(safe, inner));
        pfx.addAuthSafe(safe);
        byte[] enc = Utils.toBytes(pfx);

        PKCS12 back = new PKCS12("secret", new ByteArrayInputStream(enc));
        assertTrue(back.verify());
        // Only the letter case differs from the password, and the MAC check fails.
        assertFalse(new PKCS12("Secret", new ByteArrayInputStream(enc)).verify());
        Vector bags = ((PKCS12Safe) back.getAuthSafes().elementAt(0)).getBags();
        assertEquals(5, bags.size());
        PKCS12CertBag certBack = (PKCS12CertBag) bags.elementAt(0);
        assertEquals(cert, certBack.getCert());
        assertEquals("my certificate", certBack.getFriendlyName());
        assertArrayEquals(new byte[] {1, 2, 3}, certBack.getLocalKeyID());
        PKCS12KeyBag keyBack = (PKCS12KeyBag) bags.elementAt(1);
        assertEquals("my key", keyBack.getFriendlyName());
        assertArrayEquals(keys.getPrivate().getEncoded(), keyBack.getPrivateKey().getEncoded());
        assertArrayEquals(crl.getEncoded(), ((PKCS12CRLBag) bags.elementAt(2)).getCRL().getEncoded());
        assertEquals(new ASN1ObjectID("1.2.3.4"), ((PKCS12SecretBag) bags.elementAt(3)).getSecretType());
        assertEquals(cert, ((PKCS12CertBag) ((PKCS12SafeContentsBag) bags.elementAt(4)).getBags().elementAt(0)).getCert());
        // Reading the same bytes again into the parsed object leaves one authenticated safe, so
        // input replaces what was read before rather than adding to it.
        back.input(new ByteArrayInputStream(enc));
        assertEquals(1, back.getAuthSafes().size());
        assertTrue(back.verify());
        Vector chain = new Vector();
        chain.addElement(cert);
        // With one certificate in the chain, that certificate is the bottom one.
        assertEquals(cert, new KeyPairPKCS12(null, chain, -2).getBottomCert());
    }
}
