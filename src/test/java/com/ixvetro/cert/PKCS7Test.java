/*
 * Encodes a PKCS#7 bundle of a CA certificate, a leaf it issued and a CRL, then parses it back.
 * The certificates must return equal and in order, and the CRL byte for byte. A certificate added
 * after encoding must appear in the next encoding.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvetro.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

/**
 * Certificate bundles. Signed data takes RSA keys, so sign and verify stop at the evaluation check.
 */
public class PKCS7Test {

    @Test
    public void certificatesAndCrlsReadBack() throws Exception {
        KeyPair caKeys = TestCerts.keyPair();
        X500Name caName = new X500Name("CN=CA");
        X509 ca = TestCerts.issue("CN=CA", caKeys, caName, caKeys.getPrivate(), 1, true);
        X509 leaf = TestCerts.issue("CN=Leaf", TestCerts.keyPair(), caName, caKeys.getPrivate(), 2, false);
        CRL crl = new CRL(caName, caKeys.getPrivate(), 7);
        crl.addCertificate(BigInteger.valueOf(9));
        Vector certs = new Vector();
        certs.addElement(ca);
        certs.addElement(leaf);
        Vector crls = new Vector();
        crls.addElement(crl);

        PKCS7 back = new PKCS7(new ByteArrayInputStream(new PKCS7(certs, crls).getEncoded()));
        // Vector equality compares element by element, so this also checks the order.
        assertEquals(certs, back.getCertificates());
        assertEquals(1, back.getCRLs().size());
        assertArrayEquals(crl.getEncoded(), ((CRL) back.getCRLs().elementAt(0)).getEncoded());

        // a bundle grows after it has been encoded
        PKCS7 grown = new PKCS7(leaf);
        // Encoding once first means the second encoding must include the certificate added
        // afterwards.
        grown.getEncoded();
        grown.addCertificate(ca);
        assertEquals(2, new PKCS7(new ByteArrayInputStream(grown.getEncoded())).getCertificates().size());
    }
}
