package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements PKCS12's PFX structure (personal information exchange),
 * which holds all other PKCS12 structures, including SafeContents
 * structures.
 * <HR>
 * Implements the PKCS12 PFX structure as defined by the PKCS#12 specification:
 * <PRE>
 * Version ::= INTEGER {v3(3)}
 * AuthenticatedSafe ::= SEQUENCE OF ContentInfo -- Data if unencrypted
 * -- Encrypted Data if password-encrypted
 * -- EnvelopedData if public key-encrypted
 * MacData ::= SEQUENCE {
 * mac      DigestInfo,
 * macSalt  OCTET STRING,
 * iterations INTEGER DEFAULT 1 -- Note: The default is for historical
 * -- reasons and its use is deprecated.
 * }
 * PFX ::= SEQUENCE {
 * version    Version,
 * authSafe   ContentInfo,
 * macData    MacData OPTIONAL
 * }
 * </PRE>
 */

public
class PKCS12 implements ASN1Object {
    /**
     * macAlg, macSalt and iterations come from input or from the computeMAC defaults. macBytes and
     * contents are caches that reset clears.
     */
    private Vector authSafes = new Vector();
    private String passwd;
    private AlgorithmIdentifier macAlg;
    private byte[] macBytes;
    private byte[] macSalt;
    private BigInteger iterations;
    private ASN1Sequence contents;

    /**
     * Constructs an empty PFX structure.
     */
    public PKCS12() { super(); }


    /**
     * Reads data from the input stream.
     */
    public PKCS12 (InputStream is) throws IOException {
        this();
        input(is);
    }


    /**
     * Reads data from the input stream. Supplies a password value.
     */
    public PKCS12 (String passwd, InputStream is) throws IOException {
        this();
        setPassword(passwd);
        input (is);
    }


    /**
     * Reads data from the an <CODE>ASN1Sequence</CODE>. Supplies a password value.
     */
    public PKCS12 (String passwd, ASN1Sequence s) throws IOException {
        this();
        setPassword(passwd);
        input (s);
    }


    /**
     * Clears the cached encoding and MAC so the next output recomputes both. macAlg, macSalt and
     * iterations are kept and reused.
     */
    void reset() {
        contents = null;
        macBytes = null;
    }


    /**
     * Reads data from the input stream.
     */
    public void input(InputStream is) throws IOException {
        // reset does not empty authSafes, so a new list takes the safes read below.
        reset();
        authSafes = new Vector();
        ASN1SequenceInputStream pfxIS = new ASN1SequenceInputStream (is);
        int ver = ASN1Integer.inputValue(pfxIS).intValue();
        // Only PFX version 3 is accepted.
        if (ver != 3) {
            throw new ASN1FormatException("Expecting version 3, got version "+ver);
        }
        ASN1SequenceInputStream ciIS = new ASN1SequenceInputStream(pfxIS);
        ASN1ObjectID ct = new ASN1ObjectID(ciIS);
        // Content type 7.1 under pkcsID marks password integrity mode. 7.2 is rejected below as
        // public-key mode.
        if (ct.equals (ASN1Utils.pkcsID, 7, 1)) {
            // Without [0] content, no safes are added.
            if (ciIS.hasMoreData()) {
                // The data octets sit under explicit tag [0]. Their content is itself a DER
                // SEQUENCE of ContentInfo, each read as one PKCS12Safe.
                ASN1ConstructedInputStream cIS = new ASN1ConstructedInputStream (ciIS, 0);
                byte[] data = ASN1OctetString.inputValue(cIS);
                cIS.terminate();
                ASN1SequenceInputStream asIS = new ASN1SequenceInputStream (new UnsyncByteArrayInputStream (data));
                while (asIS.hasMoreData()) {
                    addAuthSafe (new PKCS12Safe(this, new ASN1Sequence (asIS)));
                }
                asIS.terminate();
            }
            ciIS.terminate();
            if (pfxIS.hasMoreData()) {
                ASN1SequenceInputStream mdIS = new ASN1SequenceInputStream (pfxIS);
                DigestInfo mac = new DigestInfo (mdIS);
                macAlg = mac.getDigestAlgID();
                macBytes = mac.getDigest();
                macSalt = ASN1OctetString.inputValue(mdIS);
                // iterations is DEFAULT 1 in MacData, so an absent value means 1.
                if (mdIS.hasMoreData()) {
                    iterations = ASN1Integer.inputValue(mdIS);
                } else {
                    iterations = BigInteger.valueOf (1);
                }
                mdIS.terminate();
            } else {
                // With no MacData, all MAC fields are cleared and verify returns false.
                macAlg = null;
                macBytes = null;
                macSalt = null;
                iterations = null;
            }
            pfxIS.terminate();
        } else if (ct.equals (ASN1Utils.pkcsID, 7, 2)) {
            throw new ASN1FormatException("Public-key integrity mode not supported");
        } else {
            throw new ASN1FormatException("Invalid integrity mode OID "+ct.toStringCompact());
        }
    }


    /**
     * Reads data from an <CODE>ASN1Sequence</CODE>.
     */
    public void input (ASN1Sequence s) throws IOException {
        // The sequence is re-encoded into a stream and parsed by the stream form.
        input (Utils.toStream(s));
    }


    /**
     * Writes the output to the <CODE>OutputStream</CODE>.
     */
    public void output(OutputStream os) throws IOException {
        toASN1().output(os);
    }


    private ASN1Sequence toASN1() {
        // The cached encoding is reused until reset.
        if (contents != null) return (contents);
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(new ASN1Integer(3L));
        ASN1Sequence ci = new ASN1Sequence();
        ci.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
        byte[] data = Utils.toBytes(new ASN1Sequence(authSafes));
        ci.addElement(new ASN1GenericConstructed(new ASN1OctetString(data), 0));
        s.addElement(ci);
        ASN1Sequence md = new ASN1Sequence();
        // A MAC read by input is reused as is. It is recomputed only after reset, or when none was
        // read.
        if (macBytes == null) {
            // Generate the macBytes and fill the structure
            try {
                computeMAC();
            } catch (AlgorithmIdentifierException ex) {
                throw new StreamableOutputException(ex.toString());
            } catch (CipherException ex) {
                throw new StreamableOutputException(ex.toString());
            }
        }
        md.addElement(new DigestInfo (macAlg, macBytes));
        md.addElement(new ASN1OctetString (macSalt));
        // DER omits a value equal to its DEFAULT, so an iteration count of 1 is not written; input
        // restores 1 when it is absent.
        if (iterations.intValue() != 1) {
            md.addElement(new ASN1Integer (iterations));
        }
        s.addElement(md);
        contents = s;
        return (s);
    }


    private void computeMAC()
         throws AlgorithmIdentifierException, CipherException {
        // Defaults are SHA-1, 8 random salt bytes and 1024 iterations. The MAC key is as long as
        // the digest, for example 20 bytes for SHA-1.
        if (macAlg == null) macAlg = AlgID.sha_1;
        if (macSalt == null) {
            macSalt = RandomBitsSource.getDefault().randomBytes (new byte[8]);
        }
        if (iterations == null) iterations = BigInteger.valueOf(1024);
        // ID byte 3 selects MAC key material in the PKCS#12 key derivation
        byte[] macKey = PKCS5.pkcs12PseudoRandomBytes (
                            (byte) 3,
                            MessageDigest.getInstance (macAlg)
                                .getDigestLength(),
                            macAlg,
                            passwd,
                            macSalt,
                            iterations.intValue());
        HMAC hmac = new HMAC (macAlg, macKey);
        // The MAC covers the DER encoding of the SEQUENCE of safes, the same bytes placed in the
        // [0] octet string.
        byte[] data = Utils.toBytes(new ASN1Sequence(authSafes));
        macBytes = hmac.computeDigest(data);
    }


    /**
     * Returns the length of the encoded data.
     */
    public int length() {
        return toASN1().length();
    }


    public String getPassword() {
        return (passwd);
    }


    public void setPassword(String pw) {
        // Only a change from one non-null password to another clears the MAC. Setting the first
        // password keeps a MAC read by input, so verify can check it.
        if (passwd != null && ! passwd.equals (pw)) {
            reset();
        }
        passwd = pw;
    }


    public Vector getAuthSafes() { return (authSafes); }


    public void setAuthSafes (Vector authSafes) {
        // The given vector is used directly and not copied.
        this.authSafes = authSafes;
        reset();
    }


    public void addAuthSafe(PKCS12Safe s) {
        authSafes.addElement(s);
        reset();
    }


    /**
     * Verify the correctness of the PFX structure given a password.
     * Return whether the correctness verification was successful.
     */
    public boolean verify()
         throws AuthenticationException {
        try {
            // Missing MAC fields give false rather than an exception.
            if (macBytes == null || macAlg == null || macSalt == null
                    || iterations == null) {
                return false;
            }
            byte[] macKey = PKCS5.pkcs12PseudoRandomBytes (
                                (byte) 3,
                                MessageDigest.getInstance (macAlg)
                                    .getDigestLength(),
                                macAlg,
                                passwd,
                                macSalt,
                                iterations.intValue());
            HMAC hmac = new HMAC(macAlg, macKey);
            // The digest is computed over the safes encoded afresh, the same input computeMAC
            // uses.
            byte[] data = Utils.toBytes(new ASN1Sequence(authSafes));
            byte[] newMacBytes = hmac.computeDigest(data);
            return (Utils.areEqual(macBytes, newMacBytes));
        } catch (CipherException ex) {
            // Failures in key derivation or HMAC surface as AuthenticationException.
            throw new AuthenticationException(ex.toString());
        } catch (AlgorithmIdentifierException ex) {
            throw new AuthenticationException(ex.toString());
        }
    }



    /**
     * Helper method for debugging. Displays string representation of object.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append('{');
        boolean mid = false;
        for (Enumeration e = authSafes.elements(); e.hasMoreElements(); ) {
            if (mid) s.append(", ");
            s.append('[');
            s.append(e.nextElement().toString());
            s.append(']');
            mid = true;
        }
        s.append('}');
        return (s.toString());
    }
}
