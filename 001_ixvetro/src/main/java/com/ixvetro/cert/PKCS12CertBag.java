/*
 * Wraps an X.509 certificate in a PKCS#12 bag, reading and writing the same nested layout. The
 * encoding is built once by outputASN1 and kept in contents for output and length. Every mutator
 * goes through reset, which drops that cache and forwards the reset to the owning safe so the
 * enclosing encoding is rebuilt too.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12CertBag extends PKCS12Bag {

    /**
     * Owning safe; null is allowed and only skips the upward reset.
     */
    private PKCS12Safe parent;
    private X509 cert;
    /**
     * Cached encoding, rebuilt after it is set to null.
     */
    private ASN1Sequence contents;

    public PKCS12CertBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    public PKCS12CertBag(PKCS12Safe parent, X509 cert) {
	this(parent);
	this.cert = cert;
    }

    public PKCS12CertBag(PKCS12Safe parent, InputStream is) throws IOException {
	this(parent);
	input(is);
    }

    public PKCS12CertBag(PKCS12Safe parent, ASN1Sequence s) throws IOException {
	this(parent);
	input(s);
    }


    void reset() {
	contents = null;
	if ( parent != null ) parent.reset();
    }

    public void input(InputStream is) throws IOException {
	input(new ASN1Sequence(is));
    }

    /**
     * Element 1 must be a [0] wrapper around a sequence holding the certificate type identifier
     * and a [0] octet string with the DER certificate. Only one type identifier is accepted;
     * others raise IOException.
     */
    public void input(ASN1Sequence s) throws IOException {
	reset();
	try {
	    ASN1GenericConstructed bc = (ASN1GenericConstructed) s.elementAt(1);
	    ASN1Sequence cb = (ASN1Sequence) bc.elementAt(0);
	    ASN1ObjectID ct = (ASN1ObjectID) cb.elementAt(0);
	    if ( ct.equals(ASN1Utils.pkcsID, 9, 22, 1) ) {
		ASN1GenericConstructed c = (ASN1GenericConstructed) cb.elementAt(1);
		// The octet string's bytes are parsed as a complete X509 structure.
		cert = new X509(new UnsyncByteArrayInputStream(((ASN1OctetString) c.elementAt(0)).getValue()));
	    } else {
		throw new IOException("Unsupported certificate type "+ct);
	    }		
	} catch ( ClassCastException ex ) {
	    throw new ASN1FormatException(ex.toString());
	} catch ( IndexOutOfBoundsException ex ) {
	    throw new ASN1FormatException(ex.toString());
	}
    }

    public void output(OutputStream os) throws IOException {
	outputASN1().output(os);
    }

    /**
     * Returns the cache when present. Otherwise it builds the type identifier, the wrapped
     * certificate and the optional attributes, and caches the result.
     */
    private ASN1Sequence outputASN1() {
	if ( contents != null ) {
	    return contents;
	}
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 3));
	ASN1Sequence cb = new ASN1Sequence();
	cb.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 22, 1));
	cb.addElement(new ASN1GenericConstructed(new ASN1OctetString(Utils.toBytes(cert)), 0));
	s.addElement(new ASN1GenericConstructed(cb, 0));
	ASN1Set attr = outputAttrsASN1();
	if ( attr != null ) {
	    s.addElement(attr);
	}
	contents = s;
	return s;
    }

    public int length() {
	return outputASN1().length();
    }

    public X509 getCert() {
	return cert;
    }

    public void setCert(X509 cert) {
	this.cert = cert;
	reset();
    }

    /**
     * cert must be non-null here, since its toString is always called.
     */
    public String toString() {
	String s = "";
	if ( friendlyName != null ) {
	    s += "friendlyName = \""+friendlyName+"\", ";
	}		
	if ( localKeyID != null ) {
	    s += "localKeyID = "+Utils.toHexString(localKeyID)+", ";
	}
	s += cert.toString();
	return s;
    }
}
