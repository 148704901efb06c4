package com.ixvetro.cert;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AuthenticationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*  A <code>CertificateTrustPolicy</code> that allows a 
*  set of trusted CAs, and checks for revocation. 
*/
 public class TrustedCAPolicy implements CertificateTrustPolicy {

    private boolean requireCRL = false;
    private boolean requireCA = true;

    /**
     * Keyed by subject name. A second CA with the same subject replaces the first.
     */
    private Hashtable trustedTable = new Hashtable();


    /**
    *  Default no-arg constructor.
    */
    public TrustedCAPolicy() {}


    /**
    *  Constructs a <code>TrustedCAPolicy</code>
    *  with the specified trusted CAs and flags.
    */
    public TrustedCAPolicy(Vector trustedCACerts, 
                           boolean requireCRL, boolean requireCA) {
        setTrustedCAs(trustedCACerts);
        this.requireCRL = requireCRL;
        this.requireCA = requireCA;
    }


    /**
    *  Return a <code>TrustedCACertificateVerifier</code>
    *  associated with this policy.
    */
    public CertificateVerifier makeCertificateVerifier(
    Vector certificates, Vector crls) {

        return new TrustedCACertificateVerifier(certificates, crls);
    }

    
    /**
    *  Specify a trusted CA certificate.
    *  @param trustedCACert trusted CA certificate
    */
    public void addTrustedCA(X509 trustedCACert) {
        trustedTable.put(trustedCACert.getSubject(), trustedCACert);
    }


    /**
    *  Specify whether this policy requires CRLs for
    *  each certificate being verified.
    *  @param flag specifies whether verifiers  
    *         required CRLs for each certificate
    */
    public void setRequireCRLs(boolean flag) {
        requireCRL = flag;
    }


    /**
    *  Return whether verifiers created by this policy 
    *  require CRLs for each certificate.
    *  @return <code>true</code> if verifiers required a CRL
    *          for each certificate they verify, otherwise
    *          <code>false</code>
    */
    public boolean getRequireCRLs() {
        return requireCRL;
    }


    /**
    *  Set the flag to require every certificate issued by any
    *  issuer other than the target certificate to be issued by a 
    *  <code>PKIX</code> certificate authority.
    *  @param flag whether or not to require all certificate
    *        issuers except for the target certificate to 
    *        be PKIX CAs.
    */
    public void setRequireCAFlag(boolean flag) {
        requireCA = flag;
    }


    /**
    *  Return the flag that determines whether all certificate
    *  issuers except for the target certificate are required 
    *  to be PKIX CAs.
    */
    public boolean getRequireCAFlag() {
        return requireCA;
    }
    

    /**
    *  Set the set of trusted CA certificates.
    *  @param trustedCACerts <code>Vector</code> 
    *      of <code>X509</code> trusted CA certificates.
    */
    public void setTrustedCAs(Vector trustedCACerts) {
        // Replaces the whole trusted set rather than adding to it. A null argument leaves no
        // trusted CAs.
        trustedTable.clear();
        if (trustedCACerts == null) return;

        int size = trustedCACerts.size();
        for (int i = 0; i < size; i++) {
            X509 c = (X509)trustedCACerts.elementAt(i);
            trustedTable.put(c.getSubject(), c);
        }
    }


    /**
    *  Return an <code>Enumeration</code> of 
    *  the trusted CAs.
    *  @return An <code>Enumeration</code> of 
    *          the trusted CAs, each a
    *          <code>X509</code> certificate.
    */
    public Enumeration trustedCAs() {
        return trustedTable.elements();
    }



    /**
     * Built for one verification from a pool of candidate certificates and CRLs. Trust comes only
     * from the enclosing policy's table.
     */
    class TrustedCACertificateVerifier implements CertificateVerifier {
        private Hashtable iasnTable = new Hashtable();
        private Hashtable subjectTable = new Hashtable();
        private Hashtable crlTable = new Hashtable();

        TrustedCACertificateVerifier(Vector certificates, Vector crls) {
            int size;
            if (certificates != null) {
                size = certificates.size();
                for (int i = 0; i < size; i++) {
                    X509 cert = (X509)certificates.elementAt(i);
                    IssuerAndSerialNo iasn = new IssuerAndSerialNo(cert);
                    // Certificates are indexed by issuer and serial to find the target, and by
                    // subject to find issuers. With duplicate subjects, the later certificate
                    // wins.
                    iasnTable.put(iasn, cert);
                    subjectTable.put(cert.getSubject(), cert);
                }
            }
            
            if (crls != null) {
                size = crls.size();
                for (int i = 0; i < size; i++) {
                    CRL crl = (CRL)crls.elementAt(i);
                    // One CRL is kept per issuer name; a later CRL from the same issuer replaces
                    // an earlier one.
                    crlTable.put(crl.getIssuer(), crl);
                }
            }
        }

        
        /**
        *  Returns the <code>X509</code> certificate that corresponds
        *  to the <code>IssuerAndSerialNo</code> specified, or null
        *  if no such certificate exists.
        *
        *  @return <code>Certificate</code> corresponding to the
        *          <code>IssuerAndSerialNo</code> specified, or null if none
        */
        public X509 getValidCertificate(IssuerAndSerialNo iasn)
        throws AuthenticationException {    
            X509 cert = (X509)iasnTable.get(iasn);
               
            if (cert == null) {
                return null;
            }
            // A target that is itself one of the trusted certificates is returned at once, with no
            // signature or CRL check.
            X509 trustedCert = (X509)trustedTable.get(cert.getSubject());
            if (trustedCert != null
                && (trustedCert == cert || trustedCert.equals(cert))) {
                return cert; // cert is trusted
            }

            Vector certChain = new Vector();
            X500Name holder = null;

            while (cert != null) {
                Object obj = subjectTable.get(cert.getIssuer());
                // The issuer's certificate is already in the chain, so the names loop without ever
                // reaching a trusted CA.
                if (obj != null && certChain.contains(obj)) {
                    throw new AuthenticationException(
                        "Chain does not terminate with a trusted CA");
                }

                certChain.addElement(cert);
                holder = cert.getIssuer();
                cert = (X509)subjectTable.get(holder);
                
                // Trust is decided by the issuer name alone, before looking at whether the pool
                // holds that issuer's certificate.
                if (trustedTable.containsKey(holder)) {
                    break;
                }
                if (cert == null) {
                    throw new AuthenticationException(
                        "Chain does not terminate with a trusted CA");
                }
            }

            // Never null here, because the loop exits only when holder is a key of trustedTable.
            X509 certCA = (X509)trustedTable.get(holder);
            CRL crlist;

            boolean notFirstCert = false;
            // Verifies top-down, starting under the trusted CA. Each certificate becomes the
            // issuer of the next one down.
            while (!certChain.isEmpty()) {
                cert = (X509)certChain.lastElement();
                // The CRL is found by the issuer's subject name, matching how crlTable is keyed by
                // CRL issuer.
                crlist = (CRL) crlTable.get(certCA.getSubject());

                cert.setIssuerCertificate(certCA);
                if (crlist != null) {
                    cert.setIssuerCRL(crlist);
                } else if (requireCRL) {
                    throw new AuthenticationException(
                        "CRL not found for certificate");
                }

                // if the flag is set, every issuer below the trusted CA
                // must be marked as a CA
                if (requireCA && notFirstCert) {
                    BasicConstraintsExtension bc = 
                        (BasicConstraintsExtension)certCA.getExtension(
                        PKIX.id_ce_basicConstraints);
                    if (bc == null || !bc.getCA()) {
                        throw new AuthenticationException(
                            "Certificate is not a CA");
                    }
                }
                // Runs after the issuer certificate and CRL have been attached above.
                if (!cert.verify()) {
                    throw new AuthenticationException("Certificate invalid");
                }
                certCA = cert;
                certChain.removeElementAt(certChain.size()-1);
                notFirstCert = true;
            }
            // The last certificate removed is the first one added, which is the target.
            return cert;
        }
    }
}
