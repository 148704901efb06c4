package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
* The CRLInvalidityDateExtension.
* The invalidity date is a CRL entry extension 
* that provides the date on which it is known or suspected 
* that the private key was compromised or that the 
* certificate otherwise became invalid.  This date may be earlier 
* than the revocation date in the CRL entry, which is the date 
* at which the CA processed the revocation.
* <p/>
* The ASN.1 syntax for this extension is:
* <pre>    
*       invalidityDate ::=  GeneralizedTime
* </pre>
*
* @see X509Extension
**/
public class CRLInvalidityDateExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = 
          PKIX.id_ce_invalidityDate;
    /**
     * This stays null until a constructor sets it or it is decoded from the value.
     */
    private Date invalidityDate = null;

    /*
     * Constructs a new, uninitialized CRLInvalidityDateExtension.
     */
    public CRLInvalidityDateExtension() {
        super(TYPE);
    }

    /**
     * Constructs a non-critical CRLInvalidityDateExtension.
     *
     * @param invalidityDate the invalidity date.
     **/
    public CRLInvalidityDateExtension(Date invalidityDate) {
        this(invalidityDate, false);
    }

    /**
     * Constructs a CRLInvalidityDateExtension with criticality.
     *
     * @param invalidityDate the invalidity date.
     * @param critical the critical status.
     **/
    public CRLInvalidityDateExtension(Date invalidityDate, 
					    boolean critical) {
        super(TYPE, critical);
	// The Date is stored as given, not copied, and getInvalidityDate returns the same object.
	// Mutating it changes the field but not the encoded value.
	this.invalidityDate = invalidityDate;
        setValue(toByteArray());
    }

    /**
     * Constructs a CRLInvalidityDateExtension from the InputStream.
     *
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public CRLInvalidityDateExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    /**
     * Return the invalidity date
     *
     * @return the invalidity date.
     **/
    public Date getInvalidityDate () {
	if (!isDecoded) {
	    decodeValue();
	}
	return invalidityDate;
    }

    // hook not to be used by extender
    private byte[] toByteArray() {
	byte[] b = Utils.toBytes(new ASN1Date(invalidityDate, true));
        // The field now matches the encoded bytes, so the getter must not decode over it.
        isDecoded = true;
	return b;
    }

    // hook not to be used by extender
    private void decodeValue() {
        try {
	    // The whole value is read as one time value with no enclosing SEQUENCE. Parse errors
	    // surface as IllegalStateException.
	    invalidityDate = ASN1Date.inputValue(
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
     * Returns a string description of the CRLInvalidityDateExtension.
     *
     * @return a string description of this CRLInvalidityDateExtension.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
        return "CRLInvalidityDateExtension {"
	     + "oid = " + TYPE.toStringCompact()
	     + ", critical = " + getCritical()
	     + ", value = " + getInvalidityDate()
	     + "}";
    }
}
