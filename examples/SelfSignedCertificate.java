/*
 * Generates an EC key pair and issues a certificate whose subject and issuer are the same name and
 * which is signed with the pair's own private key. It prints the certificate as Base64, parses
 * that text back and prints whether it verifies, its names and a SHA-1 hash of its encoding.
 */
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Makes an EC key pair and a self-signed certificate for a name, encodes it to
 * Base64, parses it back, verifies it and prints what it holds.
 */
public class SelfSignedCertificate {

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the distinguished name; otherwise a fixed sample name
        // is used.
        String name = args.length > 0 ? args[0] : "CN=Ann Example, O=Security, C=US";

        KeyPairGenerator gen = KeyPairGenerator.getInstance(AlgID.ecKey);
        gen.initialize(256, RandomBitsSource.getDefault());
        KeyPair keys = gen.generateKeyPair();

        X500Name subject = new X500Name(name);
        X509 cert = new X509(subject, keys.getPublic(), subject, keys.getPrivate(), BigInteger.ONE, 365);
        String base64 = Utils.toBase64(cert.getEncoded());
        System.out.println(base64);

        X509 parsed = new X509(Utils.fromBase64(base64));
        // A parsed certificate is checked against an issuer certificate, and a self-signed one is
        // its own issuer.
        parsed.setIssuerCertificate(parsed);
        System.out.println("verified:    " + parsed.verify());
        System.out.println("subject:     " + parsed.getSubject());
        System.out.println("issuer:      " + parsed.getIssuer());
        System.out.println("SHA-1:       " + Utils.toHexString(
            MessageDigest.getInstance(AlgID.sha_1).computeDigest(parsed.getEncoded())));
    }
}
