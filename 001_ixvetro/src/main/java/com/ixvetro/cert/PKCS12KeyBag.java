/*
 * Holds an unencrypted private key in a PKCS#12 bag. input re-serialises the [0]-wrapped key
 * structure and parses it into a PrivateKey. outputASN1 wraps the key back under [0] with any
 * attributes and caches the result until reset. reset also invalidates the owning safe.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12KeyBag extends PKCS12Bag {

    private PKCS12Safe parent;
    private PrivateKey key;
    private ASN1Sequence contents;

    public PKCS12KeyBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    public PKCS12KeyBag(PKCS12Safe parent, PrivateKey key) {
	this(parent);
	this.key = key;
    }

    public PKCS12KeyBag(PKCS12Safe parent, InputStream is) throws IOException {
	this(parent);
	input(is);
    }

    public PKCS12KeyBag(PKCS12Safe parent, ASN1Sequence s) throws IOException {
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
     * No exceptions are converted here, so malformed input surfaces as ClassCastException or
     * IndexOutOfBoundsException rather than ASN1FormatException.
     */
    public void input(ASN1Sequence s) throws IOException {
	reset();
	ASN1GenericConstructed bc = (ASN1GenericConstructed) s.elementAt(1);
	ASN1Sequence pki = (ASN1Sequence) bc.elementAt(0);
	key = CryptoUtils.inputPrivateKey(Utils.toStream(pki));
    }

    public void output(OutputStream os) throws IOException {
	outputASN1().output(os);
    }

    /**
     * Builds the encoding only when the cache is empty, placing the key object directly inside the
     * [0] wrapper.
     */
    private ASN1Sequence outputASN1() {
	if ( contents == null ) {
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1));
	    s.addElement(new ASN1GenericConstructed(key, 0));
	    ASN1Set attr = outputAttrsASN1();
	    if ( attr != null ) {
		s.addElement(attr);
	    }
	    contents = s;
	}
	return contents;
    }

    public int length() {
	return outputASN1().length();
    }

    public PrivateKey getPrivateKey() {
	return key;
    }

    /**
     * Derived from the current key on every call, independent of the cached encoding.
     */
    public ASN1Sequence getPrivateKeyInfo() {
	return CryptoUtils.privateKeyInfo(key);
    }

    public void setPrivateKey(PrivateKey key) {
	this.key = key;
	reset();
    }

    public String toString() {
	String s = "";
	if ( friendlyName != null ) {
	    s += "friendlyName = \""+friendlyName+"\", ";
	}		
	if ( localKeyID != null ) {
	    s += "localKeyID = "+Utils.toHexString(localKeyID)+", ";
	}
	// key must be set, or this call fails.
	s += key.toString();
	return s;
    }
}
