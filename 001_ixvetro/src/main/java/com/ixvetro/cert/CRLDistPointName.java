/*
 * Holds a CRL distribution point name in one of two forms, a list of general names or a relative
 * distinguished name, and converts it to and from ASN.1. input reads the first tag byte, pushes
 * back a universal SEQUENCE or SET tag that keeps the constructed bit, and parses the matching
 * form while clearing the other. On output the chosen form is wrapped under context tag 0 (names)
 * or 1 (relative name). toASN1 builds that encoding once and caches it in contents, which input
 * clears but the constructors and addGeneralName leave as is.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

public class CRLDistPointName implements ASN1Object {

    private Vector fullName;
    private X500RDN relativeName;

    public CRLDistPointName(GeneralName name) {
	fullName = new Vector();
	fullName.addElement(name);
    }

    public CRLDistPointName(Vector fullName) {
	this.fullName = fullName;
    }

    public CRLDistPointName(X500RDN relativeName) {
	this.relativeName = relativeName;
    }

    public CRLDistPointName(InputStream is) throws IOException {
	input(is);
    }
    
    public void addGeneralName(GeneralName name) {
	if(fullName == null)
	    fullName = new Vector();
	fullName.addElement(name);
    }

    public Vector getFullName() {
	return fullName;
    }
    
    public X500RDN getRelativeName() {
	return relativeName;
    }

    public void input(InputStream is) throws IOException {
	contents = null;
	PushbackInputStream pis = new PushbackInputStream(is);
	int ch = pis.read();
	int tag = ASN1Utils.getTag(ch);
	if(tag == 0) {
	    // Swaps the context tag for universal SEQUENCE (16) and keeps the constructed bit, so the
	    // sequence reader accepts the name list; for example 0xA0 becomes 0x20 + 16 = 0x30.
	    pis.unread((ch & 0x20) + 16);
	    if(fullName == null)
		fullName = new Vector();
	    else
		fullName.removeAllElements();
	    
	    ASN1SequenceInputStream sis = new ASN1SequenceInputStream(pis);
	    while(sis.hasMoreData())
		fullName.addElement(new GeneralName(sis));
	    // Finishes the sequence so the stream is left just past the name list.
	    sis.terminate();
	    
	    relativeName = null;
	}
	else if(tag == 1) {
	    // Same swap for the relative name, using SET (17): 0xA1 becomes 0x20 + 17 = 0x31.
	    pis.unread((ch & 0x20) + 17);
	    fullName = null;
	    relativeName = new X500RDN(pis);
	}
	
	// Throws if parsing left neither form usable, for example an empty list under tag 0.
	if((fullName == null || fullName.size() == 0) &&
	   relativeName == null)
	    throw new ASN1FormatException("No name elements found in " +
					  "CRLDistPointName");
    }
	
    /**
     * Built once and then reused. addGeneralName does not clear it; input does.
     */
    private transient ASN1Object contents;
    private ASN1Object toASN1() {
	if(contents == null) {
	    // When both fields are set, the general name list wins and the relative name is not
	    // written.
	    if(fullName != null)
		contents = new ASN1GenericConstructed(fullName,
						      0);
	    else
		contents = ASN1Utils.addImplicitTag(relativeName, 1);
	}
	return contents;
    }

    public void output(OutputStream os) throws IOException {
	toASN1().output(os);
    }

    public int length() {
	return toASN1().length();
    }
};
