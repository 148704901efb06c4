package com.ixvetro.cert;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Keys and certificates for the certificate tests: EC keys, as RSA signing stops at the
 * evaluation check.
 */
final class TestCerts {

    private TestCerts() {
    }

    static KeyPair keyPair() {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(AlgID.ecKey);
        gen.initialize(192, RandomBitsSource.getDefault());
        return gen.generateKeyPair();
    }

    /** A certificate signed by issuerKey, read back from its encoding. */
    static X509 issue(String subject, KeyPair keys, X500Name issuer, PrivateKey issuerKey,
                      int serial, boolean ca) throws Exception {
        X509 cert = new X509(new X500Name(subject), keys.getPublic(), issuer, issuerKey,
            BigInteger.valueOf(serial), 30);
        if (ca) {
            cert.addExtension(new BasicConstraintsExtension(true, true));
            cert.setIssuerPrivateKey(issuerKey);
            cert.sign();
        }
        return new X509(cert.getEncoded());
    }
}
