package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

/**
 * Finds certificates and checks them under the policy that made this verifier.
 *
 * @see CertificateTrustPolicy#makeCertificateVerifier
 */
public interface CertificateVerifier {

    /**
    *  Returns the certificate that corresponds to the
    *  <code>IssuerAndSerialNo</code> specified, after checking it, or null
    *  if there is no such certificate.
    *  @exception AuthenticationException if the certificate is not valid
    */
    public X509 getValidCertificate(IssuerAndSerialNo iasn)
    throws AuthenticationException;
}
