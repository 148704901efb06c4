/*
 * Builds and checks a signed public key and challenge. When built from a key pair, it puts the
 * key's SubjectPublicKeyInfo and the challenge as an IA5String into a sequence, signs that with
 * the private key, and caches the signed result; output, length and Base64 all use this cache.
 * When read from a stream or Base64 text, the received sequence becomes the cache. The key and
 * challenge are taken from it, the challenge is checked against any expected value, and the
 * signature is verified with the embedded key.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*  A signed public key and challenge (<code>SPKAC</code>): a public
*  key and a challenge string, signed with the corresponding
*  private key.
*/
public class SPKAC implements ASN1Object {

    private PublicKey pubKey;
    private String challenge;
    private PrivateKey privKey;
    /**
     * Signed sequence, produced by signing in outputASN1 or stored by input. Once set, it is
     * returned as is and never signed again.
     */
    private ASN1Sequence contents;
    /**
     * Random source for the signer. It stays null in instances that are only built to read data.
     */
    private transient RandomBitsSource rbs;
    
    public SPKAC() {
    }

    public SPKAC(KeyPair kp) {
        this(kp, RandomBitsSource.getDefault());
    }
    
    public SPKAC(KeyPair kp, RandomBitsSource rbs) {
        // An empty challenge is signed when none is given.
        this("", kp, rbs);
    }
    
    public SPKAC(String challenge, KeyPair kp) {
        this(challenge, kp, RandomBitsSource.getDefault());
    }

    public SPKAC(String challenge, KeyPair kp, RandomBitsSource rbs) {
        this.pubKey = kp.getPublic();
        this.privKey = kp.getPrivate();
        this.challenge = challenge;
        this.rbs = rbs;
    }

    public SPKAC(String challenge) {
        this.challenge = challenge;
    }

    public SPKAC(InputStream is) throws IOException {
        // This path leaves challenge null, so input accepts whatever challenge the data carries.
        this();
        input(is);
    }

    public SPKAC(String challenge, InputStream is) throws IOException {
        // A non-null expected challenge makes input reject data whose challenge differs.
        this(challenge);
        input(is);
    }

    public SPKAC(String challenge, String data) throws IOException {
        this(challenge);
        input(data);
    }

    public PublicKey getPublicKey() {
        return pubKey;
    }

    public String getChallenge() {
        return challenge;
    }
    
    public void output(OutputStream os) throws IOException {
        outputASN1().output(os);
    }

    private ASN1Sequence outputASN1() {
        if (contents != null) {
            return contents;
        }

        ASN1Sequence pkac = new ASN1Sequence();
        pkac.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
        // 22 is the IA5String tag
        pkac.addElement(new ASN1String(challenge, 22));
        try {
            contents = CryptoUtils.signASN1(pkac, privKey, rbs);
        } catch (SignatureException ex) {
            throw new StreamableOutputException(ex.toString());
        }
        return contents;
    }
    
    public void input(InputStream is) throws IOException {
       input(new ASN1Sequence(is));
    }

    void input(ASN1Sequence s) throws IOException {
        // Keeping the received sequence lets output and length reuse it with no private key.
        contents = s;

        String c = null;
        try {
            // Element 0 is the signed body: its element 0 is the SubjectPublicKeyInfo and its
            // element 1 is the challenge. A wrong element type becomes a format error.
            ASN1Sequence pkac = (ASN1Sequence)s.elementAt(0);
            pubKey = CryptoUtils.inputSPKI((ASN1Sequence)pkac.elementAt(0));
            c = ((ASN1String)pkac.elementAt(1)).getValue();
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        }
        if (challenge == null) {
            challenge = c;
        } else {
            if (!challenge.equals(c)) {
                throw new IOException("Challenge does not equal "
                    + "the expected value");
            }
        }

        // The check uses the key carried in the same data, so it shows the signer holds the
        // matching private key, not who the signer is.
        if (!CryptoUtils.verifySignedASN1(s, pubKey)) {
            throw new IOException("Invalid signature");
        }
    }

    public void input(String data) throws IOException {
        UnsyncByteArrayInputStream is = 
            new UnsyncByteArrayInputStream(Utils.fromBase64(data));
        input(is);
    }

    public int length() {
        return outputASN1().length();
    }    

    public String toBase64() throws IOException {
       // length() builds and caches the signed sequence, so output writes that same sequence into
       // a buffer of exactly that size.
       FixedByteArrayOutputStream os = 
            new FixedByteArrayOutputStream(length());
       output(os);
       return Utils.toBase64(os.getBytes());
    }

}
