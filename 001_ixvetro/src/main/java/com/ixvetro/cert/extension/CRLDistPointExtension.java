package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* The CRLDistPointExtension.
* <p/>
* The cRLDistributionPoints extension identifies how CRL information
* is obtained.
* <p/>
* The ASN.1 syntax for this extension is:
* <pre>
* cRLDistributionPoints ::= SEQUENCE OF DistributionPoint
* DistributionPoint ::= SEQUENCE {
*      distributionPoint       [0]     DistributionPointName OPTIONAL,
*      reasons                 [1]     ReasonFlags OPTIONAL,
*      cRLIssuer               [2]     GeneralNames OPTIONAL }
* DistributionPointName ::= CHOICE {
*      fullName                [0]     GeneralNames,
*      nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
* ReasonFlags ::= BIT STRING {
*      unused                  (0),
*      keyCompromise           (1),
*      cACompromise            (2),
*      affiliationChanged      (3),
*      superseded              (4),
*      cessationOfOperation    (5),
*      certificateHold         (6) }
* </pre>
*
* @see X509Extension
**/
public class CRLDistPointExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLDistributionPoints;
    /**
     * This is the live list. getCRLDistPoints returns this same Vector, and edits made through it
     * are encoded only on the next addCRLDistPoint.
     */
    private Vector distPoint = new Vector();

    /*
     * Constructs a new, uninitialized CRLDistPointExtension.
     */
    public CRLDistPointExtension() {
        super(TYPE);
    }

    /**
     * Constructs a non-critical CRLDistPointExtension with crlDistPoint.
     * @param crlDistPoint the <code>CRLDistPoint</code> to add.
     **/
    public CRLDistPointExtension(CRLDistPoint crlDistPoint) {
	this(crlDistPoint, false);
    }

    /**
     * Constructs a CRLDistPointExtension with crlDistPoint and criticality.
     * @param crlDistPoint the <code>CRLDistPoint</code> to add.
     * @param critical sets critical status.
     **/
    public CRLDistPointExtension(CRLDistPoint crlDistPoint, boolean critical) {
	super(TYPE, critical);
	// addCRLDistPoint also produces the encoded value, so this constructor needs no separate
	// setValue.
	addCRLDistPoint(crlDistPoint);
    }

    /**
     * Constructs a CRLDistPointExtension from the InputStream.
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public CRLDistPointExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    /**
     * Add a CRLDistPoint to the extension.
     * @param crlDistPoint the <code>CRLDistPoint</code> to add.
     **/
    public void addCRLDistPoint(CRLDistPoint crlDistPoint) {
	if (!isDecoded && getValue() != null) decodeValue();
	distPoint.addElement(crlDistPoint);
	// The whole list is re-encoded on every add.
	setValue(toByteArray());
    }

    /**
     * Return a vector of CRLDistPoint in this extension.<br>
     * There must be at least one entry if this extension is present.
     * @return Vector of CRLDistPoint.
     **/
    public Vector getCRLDistPoints() {
	if (!isDecoded) {
	    decodeValue();
	}
	return distPoint;
    }

    // hook not to be used by extender
    private byte[] toByteArray() {
	byte[] b = Utils.toBytes(new ASN1Sequence(distPoint));
        // The list now matches the encoded bytes, so getters must not decode over it.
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
	    // The existing Vector is cleared and refilled rather than replaced, so a reference handed
	    // out earlier sees the decoded points.
	    if (distPoint == null) {
		distPoint = new Vector();
	    }
	    else {
		distPoint.removeAllElements();
	    }
	    while (sis.hasMoreData()) {
		distPoint.addElement(new CRLDistPoint(sis));
	    }
	    sis.terminate();
	    // At least one DistributionPoint is required, so an empty list is rejected.
	    if (distPoint.size() == 0) {
                throw new ASN1FormatException("Malformed extension contents");
	    }
        }
        catch (IOException ex) {
	    throw new IllegalStateException(ex.toString());
        }
        // This is set only after a full parse, so a failed decode is retried on the next call.
        isDecoded = true;
    }
    
    /**
     * Returns a string description of the CRLDistPoint.
     *
     * @return a string description of this CRLDistPoint.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
	StringBuffer s = new StringBuffer( "crlDistPointExtension { "
	     + "oid = " + TYPE.toStringCompact()
	     + ", critical = " + getCritical()
	     + ", value = [" );
	if (getCRLDistPoints() != null) {
	    s.append( "CRLDistributionPoints = { " );
	    boolean mid = false;
	    int size = getCRLDistPoints().size();
	    for (int i = 0; i < size; i++) {
		if (mid) { s.append( ", " ); }
		s.append(((CRLDistPoint)getCRLDistPoints().elementAt(i)).toString());
		mid = true;
	    }
	    s.append( " }" );
	}
	s.append("] }");
        return s.toString();
    }
}
