/*
 * Builds certificates with the setters and with the issuing constructors, including ones made from
 * a PKCS#10 request and from an SPKAC, and signs them with a CA's EC key. The encodings are parsed
 * again, and verification must pass with the right issuer and fail when the issuer certificate has
 * another key or lacks the CA flag. Extensions, names, serial, dates, key and fingerprint must
 * also read back.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.util.Enumeration;

import org.junit.Test;

public class X509Test {

    @Test
    public void caCertificateIssuesACertificateThatVerifies() throws Exception {
        KeyPair caKeys = TestCerts.keyPair();
        KeyPair keys = TestCerts.keyPair();
        X500Name caName = new X500Name("CN=Test CA, O=Security, C=US");
        byte[] caKeyID = CryptoUtils.generateKeyID(caKeys.getPublic());

        // The fields are set one at a time, and the issuer key is given before sign is called.
        X509 ca = new X509();
        ca.setSubject(caName);
        ca.setIssuer(caName);
        ca.setPublicKey(caKeys.getPublic());
        ca.setSerialNo(BigInteger.ONE);
        ca.setValidity(365);
        ca.addExtension(new BasicConstraintsExtension(true, true));
        ca.addExtension(new KeyUsageExtension(
            new int[] {KeyUsageExtension.KEY_CERT_SIGN, KeyUsageExtension.CRL_SIGN}, true));
        ca.addExtension(new SubjectKeyIDExtension(caKeyID));
        ca.setIssuerPrivateKey(caKeys.getPrivate());
        ca.sign();
        X509 caBack = new X509(ca.getEncoded());
        // The certificate is self-issued, so the parsed CA is its own issuer certificate.
        caBack.setIssuerCertificate(caBack);
        assertTrue(caBack.verify());
        assertEquals(ca, caBack);
        assertTrue(((BasicConstraintsExtension) caBack.getExtension(PKIX.id_ce_basicConstraints)).getCA());
        assertTrue(((KeyUsageExtension) caBack.getExtension(PKIX.id_ce_keyUsage)).hasUsageFlag(KeyUsageExtension.CRL_SIGN));
        // a flag set on a parsed extension joins the flags it held
        KeyUsageExtension usage = (KeyUsageExtension) new X509(ca.getEncoded()).getExtension(PKIX.id_ce_keyUsage);
        usage.setUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE);
        assertTrue(usage.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN));
        assertArrayEquals(caKeyID,
            ((SubjectKeyIDExtension) caBack.getExtension(PKIX.id_ce_subjectKeyIdentifier)).getSubjectKeyID());

        // As in TestCerts.issue, extensions added after this constructor are followed by
        // setIssuerPrivateKey and sign before the certificate is encoded.
        X509 cert = new X509(new X500Name("CN=Ann Example, OU=Lab, O=Security, C=US"), keys.getPublic(),
            caName, caKeys.getPrivate(), BigInteger.valueOf(2), 30);
        cert.addExtension(new SubjectAltNameExtension(new GeneralName(GeneralName.Type.RFC822_NAME, "ann@example.com")));
        cert.addExtension(new AuthorityKeyIDExtension(caKeyID));
        cert.setIssuerPrivateKey(caKeys.getPrivate());
        cert.sign();
        X509 back = new X509(cert.getEncoded());
        back.setIssuerCertificate(caBack);
        assertTrue(back.verify());
        assertEquals("Ann Example", back.getSubject().getCommonName());
        assertEquals(caName, back.getIssuer());
        assertEquals(BigInteger.valueOf(2), back.getSerialNo());
        // An EC key signs with ECDSA and SHA-1 here, and the parsed certificate reports that
        // algorithm's OID.
        assertEquals(AlgID.ecdsaWithSHA1.getOID(), back.getSigAlgOID());
        // Compared in whole seconds, as the encoded time keeps no milliseconds.
        assertEquals(cert.getNotAfterDate().getTime() / 1000, back.getNotAfterDate().getTime() / 1000);
        assertArrayEquals(keys.getPublic().getEncoded(), back.getPublicKey().getEncoded());
        Enumeration names = ((SubjectAltNameExtension) back.getExtension(PKIX.id_ce_subjectAltName)).subjectAltName();
        // The name's value prints as its ASN.1 type followed by the quoted text.
        assertEquals("IA5String \"ann@example.com\"", ((GeneralName) names.nextElement()).getValue().toString());
        assertArrayEquals(caKeyID,
            ((AuthorityKeyIDExtension) back.getExtension(PKIX.id_ce_authorityKeyIdentifier)).getAuthorityKeyID());
        // The fingerprint equals the MD5 digest of the certificate's encoding.
        assertArrayEquals(MessageDigest.getInstance(AlgID.md5).computeDigest(cert.getEncoded()), back.getFingerprint());

        // the same names, another key
        KeyPair otherKeys = TestCerts.keyPair();
        X509 impostor = TestCerts.issue("CN=Test CA, O=Security, C=US", otherKeys, caName, otherKeys.getPrivate(), 1, true);
        // A fresh copy, so the issuer set on back does not carry over.
        X509 misissued = new X509(cert.getEncoded());
        misissued.setIssuerCertificate(impostor);
        // The impostor has the CA's name but another key, so the signature does not check out.
        assertFalse(misissued.verify());
    }

    @Test
    public void issuerMustBeACertificateAuthority() throws Exception {
        KeyPair caKeys = TestCerts.keyPair();
        X500Name caName = new X500Name("CN=Not A CA");
        // Self-signed, with basic constraints marking it as not a CA.
        X509 notCa = new X509(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), BigInteger.ONE, 30);
        notCa.addExtension(new BasicConstraintsExtension(false));
        notCa.setIssuerPrivateKey(caKeys.getPrivate());
        notCa.sign();
        X509 cert = TestCerts.issue("CN=Leaf", TestCerts.keyPair(), caName, caKeys.getPrivate(), 2, false);
        cert.setIssuerCertificate(notCa);
        // The signature alone checks out, yet verify fails with an issuer that is not a CA.
        assertTrue(cert.verifyCertSignature());
        assertFalse(cert.verify());
    }

    @Test
    public void certificatesFromARequestAndAnSpkac() throws Exception {
        KeyPair caKeys = TestCerts.keyPair();
        X509 ca = TestCerts.issue("CN=CA", caKeys, new X500Name("CN=CA"), caKeys.getPrivate(), 1, true);
        KeyPair keys = TestCerts.keyPair();

        CertificateRequest request = new CertificateRequest(new X500Name("CN=Requester, O=Security"), keys);
        request.sign();
        // The request is parsed back from its bytes and handed to the constructor with the CA
        // certificate, its key, serial 3 and 10; the result is encoded and parsed again before
        // verifying.
        X509 fromRequest = new X509(new X509(new CertificateRequest(Utils.toBytes(request)), ca, caKeys.getPrivate(),
            BigInteger.valueOf(3), 10).getEncoded());
        fromRequest.setIssuerCertificate(ca);
        assertTrue(fromRequest.verify());
        assertEquals(request.getSubject(), fromRequest.getSubject());

        SPKAC spkac = new SPKAC("challenge", keys);
        // The SPKAC is built from a challenge and a key pair, so the subject name is passed
        // separately; the SPKAC is first read back from Base64 with its challenge.
        X509 fromSpkac = new X509(new X509(new X500Name("CN=Browser"), new SPKAC("challenge", spkac.toBase64()), ca,
            caKeys.getPrivate(), BigInteger.valueOf(4), 10).getEncoded());
        fromSpkac.setIssuerCertificate(ca);
        assertTrue(fromSpkac.verify());
        assertArrayEquals(keys.getPublic().getEncoded(), fromSpkac.getPublicKey().getEncoded());
    }
}
