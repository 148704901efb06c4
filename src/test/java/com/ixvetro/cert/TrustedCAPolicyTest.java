/*
 * Checks chain validation under a trust policy. A root, an intermediate it signs and a leaf the
 * intermediate signs are built fresh. The policy is given the trusted root and builds a verifier
 * over a pool of untrusted certificates and optional CRLs. The leaf is returned or refused with
 * AuthenticationException depending on trust, the intermediate's CA flag, signatures and
 * revocation.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

public class TrustedCAPolicyTest {

    /**
     * JUnit makes a new instance for each test, so each test gets new keys.
     */
    private final KeyPair rootKeys = TestCerts.keyPair();
    private final KeyPair interKeys = TestCerts.keyPair();
    private final X500Name rootName = new X500Name("CN=Root");
    private final X500Name interName = new X500Name("CN=Intermediate");

    /**
     * A one- or two-element Vector; a null second argument is left out.
     */
    private static Vector vector(Object a, Object b) {
        Vector v = new Vector();
        v.addElement(a);
        if (b != null) v.addElement(b);
        return v;
    }

    /** Root, intermediate and leaf, in that order. */
    private X509[] chain(boolean intermediateIsCa) throws Exception {
        // Passing false issues the intermediate without a basic constraints extension.
        return new X509[] {
            TestCerts.issue("CN=Root", rootKeys, rootName, rootKeys.getPrivate(), 1, true),
            TestCerts.issue("CN=Intermediate", interKeys, rootName, rootKeys.getPrivate(), 2, intermediateIsCa),
            TestCerts.issue("CN=Leaf", TestCerts.keyPair(), interName, interKeys.getPrivate(), 3, false)};
    }

    private static void refused(CertificateVerifier verifier, X509 cert) {
        try {
            verifier.getValidCertificate(new IssuerAndSerialNo(cert));
            fail();
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void chainUnderATrustedCaIsValid() throws Exception {
        X509[] chain = chain(true);
        X509 root = chain[0], inter = chain[1], leaf = chain[2];
        Vector pool = vector(inter, leaf);

        CertificateTrustPolicy policy = new TrustedCAPolicy(vector(root, null), false, true);
        CertificateVerifier verifier = policy.makeCertificateVerifier(pool, null);
        assertEquals(leaf, verifier.getValidCertificate(new IssuerAndSerialNo(leaf)));
        // An issuer and serial matching no certificate in the pool yields null rather than an
        // exception.
        assertNull(verifier.getValidCertificate(new IssuerAndSerialNo(rootName, BigInteger.TEN)));

        // With no trusted certificates the same chain is refused.
        refused(new TrustedCAPolicy(new Vector(), false, true).makeCertificateVerifier(pool, null), leaf);

        // a leaf signed with a key other than its issuer's
        X509 forged = TestCerts.issue("CN=Leaf", TestCerts.keyPair(), interName, TestCerts.keyPair().getPrivate(), 3, false);
        refused(policy.makeCertificateVerifier(vector(inter, forged), null), forged);
    }

    @Test
    public void intermediateMustBeACaWhenRequired() throws Exception {
        X509[] chain = chain(false);
        X509 root = chain[0], inter = chain[1], leaf = chain[2];
        Vector pool = vector(inter, leaf);
        // When the third argument is true, an intermediate without the CA flag breaks the chain;
        // with false the same chain is accepted.
        refused(new TrustedCAPolicy(vector(root, null), false, true).makeCertificateVerifier(pool, null), leaf);
        assertEquals(leaf, new TrustedCAPolicy(vector(root, null), false, false)
            .makeCertificateVerifier(pool, null).getValidCertificate(new IssuerAndSerialNo(leaf)));
    }

    @Test
    public void revocationIsCheckedWhenCrlsAreRequired() throws Exception {
        X509[] chain = chain(true);
        X509 root = chain[0], inter = chain[1], leaf = chain[2];
        Vector pool = vector(inter, leaf);
        TrustedCAPolicy policy = new TrustedCAPolicy(vector(root, null), true, true);
        CRL rootCrl = new CRL(rootName, rootKeys.getPrivate(), 7);
        CRL interCrl = new CRL(interName, interKeys.getPrivate(), 7);
        // Only the root's list is parsed against the root certificate; the intermediate's list is
        // passed as built.
        CRL readRoot = new CRL(root, new ByteArrayInputStream(rootCrl.getEncoded()));

        assertEquals(leaf, policy.makeCertificateVerifier(pool, vector(readRoot, interCrl))
            .getValidCertificate(new IssuerAndSerialNo(leaf)));
        // With CRLs required, leaving out the intermediate's list refuses the leaf.
        refused(policy.makeCertificateVerifier(pool, vector(readRoot, null)), leaf);
        // Serial 3 is the leaf's serial, so listing it in the intermediate's CRL revokes the leaf.
        interCrl.addCertificate(BigInteger.valueOf(3));
        refused(policy.makeCertificateVerifier(pool, vector(readRoot, interCrl)), leaf);
    }
}
