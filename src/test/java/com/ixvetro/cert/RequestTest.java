/*
 * Signs a PKCS#10 certificate request, parses it back and checks its signature, subject and key.
 * It then alters one signed byte and expects both parse paths to refuse the request. An SPKAC is
 * written as Base64 and read back only with its own challenge.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * PKCS#10 requests and SPKACs.
 */
public class RequestTest {

    @Test
    public void pkcs10RequestIsSignedParsedAndVerified() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        CertificateRequest request = new CertificateRequest(new X500Name("CN=Requester, O=Security"), keys);
        request.sign();
        byte[] enc = Utils.toBytes(request);
        CertificateRequest back = new CertificateRequest(enc);
        assertTrue(back.verifySignature());
        assertEquals(new X500Name("CN=Requester, O=Security"), back.getSubject());
        assertArrayEquals(keys.getPublic().getEncoded(), back.getPublicKey().getEncoded());

        // "Requester" becomes "Requestes" in the signed part
        String hex = Utils.toHexString(enc);
        // The hex offset halved is the byte offset of "Requester"; adding 8 reaches its ninth
        // letter, the final r.
        int at = hex.indexOf(Utils.toHexString("Requester".getBytes())) / 2 + 8;
        enc[at] = (byte) 's';
        try {
            // The altered request is refused while it is parsed, from a byte array and from a
            // stream alike.
            new CertificateRequest(enc);
            fail();
        } catch (IOException expected) {
        }
        try {
            new CertificateRequest(new ByteArrayInputStream(enc));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void spkacIsReadBackWithItsChallenge() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        String base64 = new SPKAC("challenge-123", keys).toBase64();
        SPKAC back = new SPKAC("challenge-123", base64);
        assertEquals("challenge-123", back.getChallenge());
        assertArrayEquals(keys.getPublic().getEncoded(), back.getPublicKey().getEncoded());
        try {
            // A different challenge makes reading the same Base64 fail.
            new SPKAC("another", base64);
            fail();
        } catch (IOException expected) {
        }
    }
}
