package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A shrouded key bag contains a private key that is encoded in PKCS #8
 * format and encrypted.
 * 
 */

public class PKCS12ShroudedKeyBag extends PKCS12Bag {

    private PKCS12Safe parent;
    private String passwd;
    private PrivateKeyPKCS8 pkcs8;
    private ASN1Sequence contents;

    /**
     * Create a shrouded key bag with no key and no attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     */
    public PKCS12ShroudedKeyBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    /**
     * Create a shrouded key bag with no attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param pkcs8 The PKCS #8 representation of the private key to be
     * included in this bag.
     */
    public PKCS12ShroudedKeyBag(PKCS12Safe parent, PrivateKeyPKCS8 pkcs8) {
	this(parent);
	this.pkcs8 = pkcs8;
    }

    /**
     * Load the bag from an input stream.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12ShroudedKeyBag(PKCS12Safe parent, InputStream in)
	throws IOException {
	this(parent);
	input(in);
    }

    /**
     * Load the bag from an ASN1 sequence.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12ShroudedKeyBag(PKCS12Safe parent, ASN1Sequence s)
	throws IOException {
	this(parent);
	input(s);
    }

    void reset() {
	contents = null;
	if (parent != null)
	    parent.reset();
    }

    /**
     * Load the bag's contents from an input stream.
     * 
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public void input(InputStream in) throws IOException {
	input(new ASN1Sequence(in));
    }

    /**
     * Load the bag's contents from an ASN1 sequence.
     * 
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public void input(ASN1Sequence s) throws IOException {
	try {
	    ASN1GenericConstructed container = 
		(ASN1GenericConstructed)s.elementAt(1);
	    ASN1Sequence epki = (ASN1Sequence)container.elementAt(0);
	    pkcs8 = new PrivateKeyPKCS8(epki);
	} catch (ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new ASN1FormatException(ex.toString());
	}
	reset();
    }

    /**
     * Output the bag's contents to an output stream.
     * 
     * @param out The output stream.
     * @exception IOException If an I/O error occurs.
     */
    public void output(OutputStream out) throws IOException {
	try {
	    toASN1().output(out);
	} catch (StreamableOutputException ex) {
	    throw new IOException(ex.toString());
	}
    }

    private ASN1Sequence toASN1() {
	if (contents != null)
	    return contents;
	ASN1Sequence p8cont = null;
	try {
	    p8cont = (ASN1Sequence)pkcs8.getContents();
	} catch (StreamableOutputException ex) {
	    pkcs8.setPassword(getPassword());
	    p8cont = (ASN1Sequence)pkcs8.getContents();
	}
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2));
	s.addElement(new ASN1GenericConstructed(p8cont, 0));
	ASN1Set attr = outputAttrsASN1();
	if (attr != null) 
	    s.addElement(attr);
	contents = s;
	return s;
    }

    /**
     * The number of bytes that this bag will output when the
     * <code>output</code> method is called.
     * 
     * @return The number of bytes.
     */
    public int length() {
	return toASN1().length();
    }

    /**
     * Set the password with which to encrypt the private key.
     * 
     * @param passwd The password.
     */
    public void setPassword(String passwd) {
	this.passwd = passwd;
	reset();
    }

    /**
     * Get the password with which to encrypt the private key.  If the password
     * for this key was not set explicitely with the
     * <code>setPassword</code> method, then the password of the parent
     * <code>PKCS12Safe</code> is used.
     * 
     * @return The password.
     */
    public String getPassword() {
	return (passwd != null ? passwd : parent.getPassword());
    }

    /**
     * Get the key from this bag.
     * 
     * @return The key.
     */
    public PrivateKey getPrivateKey() {
	if (pkcs8 == null)
	    return null;
	pkcs8.setPassword(getPassword());
	return pkcs8.getKey();
    }

    /**
     * Get the key, as a <code>PrivateKeyPKCS8</code> object, from this bag.
     * 
     * @return The key.
     */
    public PrivateKeyPKCS8 getPKCS8() {
	return pkcs8;
    }

    /**
     * Set the key, as a <code>PrivateKeyPKCS8</code> object, in this bag.
     * 
     * @param pkcs8 The key.
     */
    public void setPKCS8(PrivateKeyPKCS8 pkcs8) {
	this.pkcs8 = pkcs8;
	reset();
    }

    /**
     * Get a string representation for this bag.
     * 
     * @return A string representation.
     */
    public String toString() {
	String s = "";
	if (friendlyName != null)
	    s += "friendlyName = \"" + friendlyName + "\", ";
	if (localKeyID != null)
	    s += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";
	return (s + pkcs8.toString());
    }

}
