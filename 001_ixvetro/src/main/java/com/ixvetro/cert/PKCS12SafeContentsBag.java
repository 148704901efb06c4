package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A safeContents bag.  It contains several bags.
 * 
 */

public class PKCS12SafeContentsBag extends PKCS12Bag {

    private PKCS12Safe parent;
    private Vector bags;
    private ASN1Sequence contents;

    /**
     * Create a safeContents bag with no bags inside and no attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     */
    public PKCS12SafeContentsBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    /**
     * Create a non-custom safeContents bag with no attributes.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param bags A vector of <code>PKCS12Bags</code> objects.
     */
    public PKCS12SafeContentsBag(PKCS12Safe parent, Vector bags) {
	this(parent);
	this.bags = bags;
    }

    /**
     * Create a safeContents bag from an input stream.  This bag might contain
     * other types of bag, such as <code>PKCS12KeyBag</code>.
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12SafeContentsBag(PKCS12Safe parent, InputStream in)
	throws IOException {
	this(parent);
	input(in);
    }

    /**
     * Create a safeContents bag from an ASN1 sequence.  This bag might
     * contain other types of bag, such as <code>PKCS12KeyBag</code>
     * 
     * @param parent The <code>PKCS12Safe</code> that contains this bag.
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS12SafeContentsBag(PKCS12Safe parent, ASN1Sequence s)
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
	    ASN1Sequence contentBags = 
		(ASN1Sequence)container.elementAt(0);
	    bags = new Vector();
	    int n = contentBags.size();
	    for (int i = 0; i < n; i++)
		bags.addElement(PKCS12Bag.inputBag(parent, 
		    (ASN1Sequence)contentBags.elementAt(i)));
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
	outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
	if (contents != null) 
	    return contents;
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6));
	ASN1Sequence cb = new ASN1Sequence(bags);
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
     * Get the list of bags that this bag contains.
     * 
     * @return The list of bags.
     */
    public Vector getBags() {
	return bags;
    }

    /**
     * Set the list of bags that this bag contains.
     * 
     * @param bags The list of bags.
     */
    public void setBags(Vector bags) {
	this.bags = bags;
	reset();
    }

    /**
     * Add a bag to this bag's list of bags.
     * 
     * @param b The bag to add.
     */
    public void addBag(PKCS12Bag b) {
	if (bags == null)
	    bags = new Vector();
	bags.addElement(b);
	reset();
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
	s.append("bags = {");
	int n = (bags == null) ? 0 : bags.size();
	for (int i = 0; i < n; i++) {
	    s.append(bags.elementAt(i).toString());
	    if (i != n - 1)
		s.append(", ");
	}
	s.append('}');
	return s.toString();
    }

}
