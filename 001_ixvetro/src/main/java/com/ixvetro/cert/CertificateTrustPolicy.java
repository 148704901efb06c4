package com.ixvetro.cert;

import java.util.Vector;

/**
 * A policy that decides which certificates are trusted.
 *
 * @see TrustedCAPolicy
 */
public interface CertificateTrustPolicy {

    /**
    *  Return a verifier that finds valid certificates under this policy.
    *  @param certificates <code>Vector</code> of <code>X509</code> certificates
    *         that a chain may be built from
    *  @param crls <code>Vector</code> of <code>CRL</code>s to check revocation with
    */
    public CertificateVerifier makeCertificateVerifier(Vector certificates, Vector crls);
}
