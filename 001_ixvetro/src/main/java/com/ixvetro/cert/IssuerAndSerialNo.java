package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Encapsulate X.509 issuer name and serial number,
 * which together uniquely identify a certificate.
 * <HR> Implements the identifier defined by PKCS#7 as:
 * <PRE>
 * IssuerAndSerialNumber ::= SEQUENCE {
 * issuer Name,
 * serialNumber CertificateSerialNumber }
 * </PRE>
 */
public final
class IssuerAndSerialNo implements ASN1Object {
    /**
     * Encoded as SEQUENCE { issuer, serialNumber }. contents caches that encoding, and update
     * clears it when input replaces the fields.
     */
    private X500Name issuer;
    private BigInteger serialNo;
    private ASN1Sequence contents;

    /**
     * Construct a new IssuerAndSerialNo with the given values
     * for issuer and serialNo.
     */
    public IssuerAndSerialNo (X500Name issuer, BigInteger serialNo) {
        this.issuer = issuer;
        this.serialNo = serialNo;
    }



    /**
     * Construct a new IssuerAndSerialNo with values
     * found in the given certificate (convenience method).
     */
    public IssuerAndSerialNo(X509 cert) {
        // cert must be non-null. Issuer and serial number are taken from it once, at construction.
        this (cert.getIssuer(), cert.getSerialNo());
    }



    /**
     * Construct a new IssuerAndSerialNo by reading it from a stream
     * (helper method).
     */
    public IssuerAndSerialNo (InputStream is) throws IOException {
        input (is);
    }



    /**
     * Return the issuer name.
     */
    public X500Name getIssuer() {
        return issuer;
    }



    /**
     * Return the certificate serial number.
     */
    public BigInteger getSerialNo() {
        return serialNo;
    }



    /**
     * Test for equality between two IssuerAndSerialNo objects
     * (helper method).
     */
    public boolean equals (Object o) {
        if (o == null || !(o instanceof IssuerAndSerialNo))
            return false;
        IssuerAndSerialNo iasn = (IssuerAndSerialNo) o;
        // Equality is by DER encoding, so two instances with the same issuer name and serial
        // number are equal however they were built.
        return Utils.areEqual(getEncoded(), iasn.getEncoded());
    }



    /**
     * Return a suitable hash value for this object
     * to support hashtable objects (helper method).
     */
    public int hashCode() {
        // Derived from the same encoding as equals, so equal objects get equal hash codes.
        return new String(getEncoded()).hashCode();
    }




    /**
     * Return a string representation (helper method for debugging).
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append ('{');
        buf.append ("issuer = ");
        buf.append (issuer != null ? issuer.toString() : "null");
        buf.append (", serialNo = ");
        buf.append (serialNo != null ? serialNo.toString() : "null");
        buf.append ('}');
        return buf.toString();
    }




    ///////////////////////////////////////////////////////////////////////////
    //
    // DER encoding/decoding methods
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    /**
     * Read the DER encoded data from the stream.
     */
    public void input (InputStream is) throws IOException {
        ASN1SequenceInputStream s =
            new ASN1SequenceInputStream (is);
        // Fields are read in SEQUENCE order: issuer first, then serial number.
        issuer = new X500Name (s);
        serialNo = ASN1Integer.inputValue(s);
        s.terminate();
        // Clears the cached encoding so it is rebuilt from the fields just read.
        update();
    }



    /**
     * Gets the DER encoded bytes (allocates byte array).
     */
    public byte[] getEncoded () {
        // Encodes through output, so it reuses the cached sequence when one is present.
        return Utils.toBytes (this);
    }



    /**
     * Write the output (DER encoded data) to the stream.
     */
    public void output (OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }



    /**
     * Returns the length of the encoded data.
     */
    public int length() {
        return toASN1Sequence().length();
    }


    private void update() {
        contents = null;
    }


    private ASN1Sequence toASN1Sequence() {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence ();
            s = new ASN1Sequence();
            s.addElement(issuer);
            s.addElement(new ASN1Integer (serialNo));
            contents = s;
        }

        return contents;
    }


};
