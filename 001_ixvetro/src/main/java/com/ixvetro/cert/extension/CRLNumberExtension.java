package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
* CRL number extension.
* <p/>
* This CRL extension conveys a monotonically increasing sequence 
* number for a given CRL scope and CRL issuer.  This extension 
* allows users to easily determine when a particular CRL supersedes 
* another CRL.
* <p/>
* The ASN.1 syntax for this extension is:
* <pre>
*       CRLNumber ::= INTEGER (0..MAX)
*</pre>
*
* @see X509Extension
**/
public class CRLNumberExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = 
          PKIX.id_ce_cRLNumber;
    /**
     * This stays null until a constructor sets it or it is decoded from the value.
     */
    private BigInteger crlNumber = null;

    /*
     * Constructs a new, uninitialized CRLNumberExtension.
     */
    public CRLNumberExtension() {
        super(TYPE);
    }

    /**
     * Constructs a non-critical CRLNumberExtension.
     *
     * @param crlNumber the crl number sequence.
     **/
    public CRLNumberExtension(BigInteger crlNumber) {
        this(crlNumber, false);
    }

    /**
     * Constructs a CRLNumberExtension with criticality.
     *
     * @param crlNumber the crl number sequence.
     * @param critical the critical status.
     **/
    public CRLNumberExtension(BigInteger crlNumber, 
					    boolean critical) {
        super(TYPE, critical);
	this.crlNumber = crlNumber;
        // The number is encoded as given. Example: 5 becomes the DER INTEGER 02 01 05, and 128
        // becomes 02 02 00 80, where the leading zero keeps it positive.
        setValue(toByteArray());
    }

    /**
     * Constructs a CRLNumberExtension from the InputStream.
     *
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public CRLNumberExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    /**
     * Return the crl number sequence
     *
     * @return the crl number sequence.
     **/
    public BigInteger getCRLNumber () {
	if (!isDecoded) {
	    decodeValue();
	}
	return crlNumber;
    }

    // hook not to be used by extender
    private byte[] toByteArray() {
	byte[] b = Utils.toBytes(new ASN1Integer(crlNumber));
        // The field now matches the encoded bytes, so the getter must not decode over it.
        isDecoded = true;
	return b;
    }

    // hook not to be used by extender
    private void decodeValue() {
        try {
	    // The whole value is read as one bare INTEGER. Parse errors surface as
	    // IllegalStateException.
	    crlNumber = ASN1Integer.inputValue(
	    			new UnsyncByteArrayInputStream
					    (getValue()));
        }
        catch (IOException ex) {
	    throw new IllegalStateException(ex.toString());
        }
        // This is reached only after a successful parse, so a failed decode is retried on the next
        // call.
        isDecoded = true;
    }

    /**
     * Returns a string description of the CRLNumberExtension.
     *
     * @return a string description of this CRLNumberExtension.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
        return "CRLNumberExtension {"
	     + "oid = " + TYPE.toStringCompact()
	     + ", critical = " + getCritical()
	     + ", value = " + getCRLNumber()
	     + "}";
    }
}
