package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* CRLCertificateIssuer extension.
* <p/>
* This CRL entry extension identifies the certificate issuer 
* associated with an entry in an indirect CRL, i.e., a CRL that 
* has the indirectCRL indicator set in its issuing 
* distribution point extension.  If this extension is not 
* present on the first entry in an indirect CRL, the certificate 
* issuer defaults to the CRL issuer.  On subsequent entries in 
* an indirect CRL, if this extension is not present, the 
* certificate issuer for the entry is the same as that for the 
* preceding entry.<br>
*<p/>
* The ASN.1 syntax for this extension is:
* <pre>
*        certificateIssuer ::=     GeneralNames
*</pre>
* <p/>
* The <code>GeneralNames</code> field is represented internally as 
* a Vector of generalized <code>GeneralName</code>.
*
* <p/>
* This extension can have multiple entries and is critical by default.
* 
* @see X509Extension
**/
public class CRLCertificateIssuerExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = 
          PKIX.id_ce_certificateIssuer;
    /**
     * The list starts empty so the single-name constructor and addIssuerName can append to it.
     * decodeValue replaces it with a fresh Vector.
     */
    private Vector certificateIssuer = new Vector();

    /*
     * Constructs a new, uninitialized CRLCertificateIssuerExtension.
     */
    public CRLCertificateIssuerExtension() {
        super(TYPE);
    }

    /**
     * Constructs a critical CRLCertificateIssuerExtension 
     * with one <code>GeneralName</code> parameter.
     *
     * @param certificateIssuer the certificate issuer.
     **/
    public CRLCertificateIssuerExtension(GeneralName certificateIssuer) {
        // This constructor defaults to critical, as the class description states.
        this(certificateIssuer, true);
    }

    /**
     * Constructs a CRLCertificateIssuerExtension 
     * with one <code>GeneralName</code> parameter and critical status.
     *
     * @param certificateIssuer the certificateIssuer.
     * @param critical the critical status.
     **/
    public CRLCertificateIssuerExtension(GeneralName certificateIssuer, 
	    	boolean critical) {
        super(TYPE, critical);
	this.certificateIssuer.addElement(certificateIssuer);
        setValue(toByteArray());
    }

    /**
     * Constructs a critical CRLCertificateIssuerExtension 
     * with Vector of <code>GeneralName</code> parameter.
     *
     * @param certificateIssuer the certificateIssuer.
     **/
    public CRLCertificateIssuerExtension(Vector certificateIssuer) {
        this(certificateIssuer, true);
    }

    /**
     * Constructs a CRLCertificateIssuerExtension 
     * with Vector of <code>GeneralName</code> parameter and critical status.
     *
     * @param certificateIssuer the certificateIssuer.
     * @param critical the critical status.
     **/
    public CRLCertificateIssuerExtension(Vector certificateIssuer, 
	    	boolean critical) {
        super(TYPE, critical);
	// The caller's Vector is kept, not copied, until addIssuerName decodes the value into a new
	// one.
	this.certificateIssuer = certificateIssuer;
        setValue(toByteArray());
    }

    /**
     * Constructs a CRLCertificateIssuerExtension from the InputStream.
     *
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public CRLCertificateIssuerExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    /**
     * Return the certificate issuers. 
     * There must be at least one entry if this extension is present.
     *
     * @return Enumeration of GeneralNames.
     **/
    public Enumeration certificateIssuer() {
	if (!isDecoded) {
	    decodeValue();
	}
	return certificateIssuer.elements();
    }

    /**
     * Add a GeneralName to the extension.
     **/
    public void addIssuerName(GeneralName name) {
	if (!isDecoded && getValue() != null) decodeValue();
	certificateIssuer.addElement(name);
	// The whole list is re-encoded on each addition, so the stored value keeps matching the
	// Vector.
	setValue(toByteArray());
    }

    // hook not to be used by extender
    private byte[] toByteArray() {
	// GeneralNames is a bare SEQUENCE OF GeneralName, so the whole Vector is written as one
	// SEQUENCE.
	byte[] b = Utils.toBytes(new ASN1Sequence(certificateIssuer));
        // The Vector now matches the encoded bytes, so a later getter must not decode over it.
        isDecoded = true;
	return b;
    }

    // hook not to be used by extender
    private void decodeValue() {
        try {
	    UnsyncByteArrayInputStream is =
	    	new UnsyncByteArrayInputStream(getValue());
	    ASN1SequenceInputStream sis = 
		    new ASN1SequenceInputStream(is);
	    certificateIssuer = new Vector();
	    while (sis.hasMoreData()) {
		certificateIssuer.addElement(new GeneralName(sis));
	    }
	    sis.terminate();
	    // GeneralNames needs at least one name, so an empty sequence is rejected.
	    if (certificateIssuer.size() == 0) {
                throw new ASN1FormatException("No GeneralName defined for extension");
	    }
        }
        catch (IOException ex) {
	    throw new IllegalStateException(ex.toString());
        }
        // This is set only after a successful parse, so a failed decode is retried on the next
        // access.
        isDecoded = true;
    }

    /**
     * Returns a string description of the CRLCertificateIssuerExtension.
     *
     * @return a string description of this CRLCertificateIssuerExtension.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
	StringBuffer s = new StringBuffer( "CRLCertificateIssuerExtension {"
	     + "oid = " + TYPE.toStringCompact()
	     + ", critical = " + getCritical()
	     + ", value = [" );
	if (certificateIssuer != null) {
	    s.append( "certificateIssuers = {" );
	    boolean mid = false;
	    int size = certificateIssuer.size();
	    for (int i = 0; i < size; i++) {
		if (mid) { s.append( ", " ); }
		s.append(((GeneralName)certificateIssuer.elementAt(i)).toString());
		mid = true;
	    }
	    s.append( "}" );
	}

	s.append("]}");
        return s.toString();
    }
}
