/*
 * Checks certificate revocation lists. A CA builds and signs a list with three entries and a CRL
 * number. The list is parsed back against the CA certificate, verified and searched by serial, and
 * the entry extensions are read back. Lists are refused for a wrong signer key or a wrong issuer
 * name.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.cert.extension.CRLInvalidityDateExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class CRLTest {

    @Test
    public void crlIsSignedParsedVerifiedAndLookedUp() throws Exception {
        KeyPair caKeys = TestCerts.keyPair();
        X500Name caName = new X500Name("CN=Test CA");
        // A self-signed CA certificate, read back from its encoding.
        X509 ca = TestCerts.issue("CN=Test CA", caKeys, caName, caKeys.getPrivate(), 1, true);

        CRL crl = new CRL(caName, caKeys.getPrivate(), 7);
        Vector reasons5 = new Vector();
        reasons5.addElement(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
        // Serial 5 carries a reason, serial 7 a reason and an invalidity date, and serial 9 no
        // extensions.
        crl.addCertificate(new RevokedCertificate(BigInteger.valueOf(5), new Date(), reasons5));
        Vector reasons7 = new Vector();
        reasons7.addElement(new CRLReasonExtension(CRLReason.SUPERSEDED));
        reasons7.addElement(new CRLInvalidityDateExtension(new Date(1000000000000L)));
        crl.addCertificate(new RevokedCertificate(BigInteger.valueOf(7), new Date(), reasons7));
        crl.addCertificate(BigInteger.valueOf(9));
        crl.addExtension(new CRLNumberExtension(BigInteger.valueOf(42)));
        crl.sign();

        // Parsing with the CA certificate lets verify check the signature with that certificate's
        // key.
        CRL back = new CRL(ca, new ByteArrayInputStream(crl.getEncoded()));
        assertTrue(back.verify());
        assertEquals(caName, back.getIssuer());
        assertTrue(back.isRevoked(BigInteger.valueOf(5)));
        assertTrue(back.isRevoked(BigInteger.valueOf(9)));
        // Serial 6 was never added, so it is not revoked.
        assertFalse(back.isRevoked(BigInteger.valueOf(6)));
        assertEquals(BigInteger.valueOf(42),
            ((CRLNumberExtension) back.getExtension(PKIX.id_ce_cRLNumber)).getCRLNumber());
        RevokedCertificate entry = back.getRevokedCertificate(BigInteger.valueOf(7));
        assertEquals(CRLReason.SUPERSEDED.getValue(),
            ((CRLReasonExtension) entry.getExtension(PKIX.id_ce_cRLReason)).getReason().getValue());
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(), ((CRLReasonExtension) back.getRevokedCertificate(
            BigInteger.valueOf(5)).getExtension(PKIX.id_ce_cRLReason)).getReason().getValue());
        // length is asked for before the extension is added, yet the entry read back from its
        // bytes still holds the reason, so the later addition reaches the encoding.
        RevokedCertificate late = new RevokedCertificate(BigInteger.valueOf(11), new Date());
        late.length();
        late.addExtension(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(), ((CRLReasonExtension) new RevokedCertificate(
            new ByteArrayInputStream(Utils.toBytes(late))).getExtension(PKIX.id_ce_cRLReason)).getReason().getValue());

        KeyPair otherKeys = TestCerts.keyPair();
        // Same CA name but a different key, so the genuine list fails to verify against it.
        X509 impostor = TestCerts.issue("CN=Test CA", otherKeys, caName, otherKeys.getPrivate(), 1, true);
        assertFalse(new CRL(impostor, new ByteArrayInputStream(crl.getEncoded())).verify());

        // a CRL of another issuer is refused and leaves the certificate's check as it was
        X509 cert = TestCerts.issue("CN=Ann", TestCerts.keyPair(), caName, caKeys.getPrivate(), 2, false);
        cert.setIssuerCertificate(ca);
        // The list names serial 2, the certificate's own serial, and uses the real CA key; only
        // its issuer name differs from the certificate's issuer.
        CRL foreign = new CRL(new X500Name("CN=Other CA"), caKeys.getPrivate(), 7);
        foreign.addCertificate(BigInteger.valueOf(2));
        try {
            cert.setIssuerCRL(foreign);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(cert.verify());
    }
}
