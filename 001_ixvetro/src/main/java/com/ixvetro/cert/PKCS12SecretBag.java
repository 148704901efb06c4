package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A secret bag.  It contains a secret type and the secret value.
 * 
 */

public class PKCS12SecretBag extends PKCS12Bag {

    private PKCS12Safe parent;
    private ASN1ObjectID type;
    private ASN1Object value;
    private ASN1Sequence contents;

    /**
     * Create a secret bag with no secret type, no secret value, and no
     * attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     */
    public PKCS12SecretBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    /**
     * Create a secret bag with no attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param type The OID for the type of the secret.
     * @param value The secret value.
     */
    public PKCS12SecretBag(PKCS12Safe parent, ASN1ObjectID type, 
	ASN1Object value) {
	this(parent);
	this.type = type;
	this.value = value;
    }

    /**
     * Create a secret bag from an input stream.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12SecretBag(PKCS12Safe parent, InputStream in) 
	throws IOException {
	this(parent);
	input(in);
    }

    /**
     * Create a secret bag from an ASN1 sequence.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12SecretBag(PKCS12Safe parent, ASN1Sequence s) 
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
	reset();
	try {
	    ASN1GenericConstructed container = 
		(ASN1GenericConstructed)s.elementAt(1);
	    ASN1Sequence bagContents = 
		(ASN1Sequence)container.elementAt(0);
	    this.type = (ASN1ObjectID)bagContents.elementAt(0);
	    ASN1GenericConstructed c = 
		(ASN1GenericConstructed)bagContents.elementAt(1);
	    this.value = (ASN1Object)c.elementAt(0);
	} catch (ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new ASN1FormatException(ex.toString());
	}
    }

    /**
     * Output the bag's contents to an output stream.
     * 
     * @param out The output stream.
     * @exception IOException If an I/O error occurs.
     */
    public void output(OutputStream out) throws IOException {
	outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
	if (contents != null) 
	    return contents;
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 5));
	ASN1Sequence cb = new ASN1Sequence();
	cb.addElement(type);
	cb.addElement(new ASN1GenericConstructed(value, 0));
	s.addElement(new ASN1GenericConstructed(cb, 0));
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
	return outputASN1().length();
    }

    /**
     * Set the OID for the type of this secret.
     * 
     * @param type The OID.
     */
    public void setSecretType(ASN1ObjectID type) {
	this.type = type;
	reset();
    }

    /**
     * Get the OID for the type of this secret.
     * 
     * @return The OID.
     */
    public ASN1ObjectID getSecretType() {
	return type;
    }

    /**
     * Set the value of the secret.
     * 
     * @param value The value of the secret.
     */
    public void setSecretValue(ASN1Object value) {
	this.value = value;
	reset();
    }

    /**
     * Get the value of the secret.
     * 
     * @return The value of the secret.
     */
    public ASN1Object getSecretValue() {
	return value;
    }

    /**
     * Get a string representation for this bag.
     * 
     * @return A string representation.
     */
    public String toString() {
	StringBuffer s = new StringBuffer();
	if (friendlyName != null)
	    s.append("friendlyName = \"" + friendlyName + "\", ");
	if (localKeyID != null)
	    s.append("localKeyID = " + Utils.toHexString(localKeyID) + ", ");
	s.append("type = " + type + ", ");
	s.append("value = " + value);
	return s.toString();
    }

}
