/*
 * Represents one PKCS#12 safe, a list of bags stored either as plain data content or as
 * password-encrypted data. input reads the content type, decrypts with PKCS5 when needed, and
 * parses consecutive bag sequences into bags. outputASN1 re-serialises the bags and encrypts them
 * according to mode, caching the result in contents. Bags and setters call reset, which clears
 * this cache and forwards the reset to the parent PKCS12.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PKCS12Safe implements ASN1Object {

    private PKCS12 parent;
    // -2 means the safe is stored unencrypted
    private int mode = -2;
    /**
     * Set by input from the stored algorithm ID, or by outputASN1 when encrypting.
     */
    private PKCS5 pkcs5;
    private Vector bags;
    /**
     * Null means the password is taken from the parent.
     */
    private String passwd;
    private ASN1Sequence contents;

    public PKCS12Safe(PKCS12 parent) {
	this.parent = parent;
	bags = new Vector();
    }

    public PKCS12Safe(PKCS12 parent, int mode) {
	this(parent);
	setMode(mode);
    }

    public PKCS12Safe(PKCS12 parent, InputStream is) throws IOException {
	this(parent);
	input(is);
    }

    public PKCS12Safe(PKCS12 parent, ASN1Sequence s) throws IOException {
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
     * Bags are appended to the existing list, which is not cleared first.
     */
    public void input(ASN1Sequence s) throws IOException {
	try {
	    ASN1ObjectID ct = (ASN1ObjectID) s.elementAt(0);
	    ASN1GenericConstructed c = (ASN1GenericConstructed) s.elementAt(1);
	    byte[] plain = null;
	    // Plain data content: the octet string inside [0] is the bag list itself.
	    if ( ct.equals(ASN1Utils.pkcsID, 7, 1) ) {
		mode = -2;
		plain = ((ASN1OctetString) c.elementAt(0)).getValue();
	    } else if ( ct.equals(ASN1Utils.pkcsID, 7, 6) ) {
		// Encrypted data: [0] wraps a sequence of version and encrypted content info. Element 1 of
		// the content info is the algorithm ID, which gives the mode.
		ASN1Sequence ed = (ASN1Sequence) c.elementAt(0);
		ASN1Sequence eci = (ASN1Sequence) ed.elementAt(1);
		ASN1Sequence cea = (ASN1Sequence) eci.elementAt(1);
		pkcs5 = new PKCS5();
		pkcs5.inputAlgID(cea);
		mode = pkcs5.getMode();
		byte[] content;
		ASN1Object ec = eci.elementAt(2);
		// The encrypted bytes arrive either as a primitive [0] reread as an octet string (tag 4),
		// or as a constructed [0] whose octet-string pieces are concatenated. For example, pieces
		// of 3 and 5 bytes give 8 bytes, with the second piece copied at offset 3.
		if ( ec instanceof ASN1GenericPrimitive ) {
		    content = ((ASN1OctetString) ((ASN1GenericPrimitive) ec).withTag(4)).getValue();
		} else if ( ec instanceof ASN1GenericConstructed ) {
		    Vector v = ((ASN1GenericConstructed) ec).elements();
		    byte[][] vals = new byte[v.size()][0];
		    int len = 0;
		    for ( int i = 0, size = vals.length; i < size; i++ ) {
			vals[i] = ((ASN1OctetString) v.elementAt(i)).getValue();
			len += vals[i].length;
		    }
		    content = new byte[len];
		    int off = 0;
		    for ( int i = 0, size = vals.length; i < size; i++ ) {
			System.arraycopy(vals[i], 0, content, off,
					 vals[i].length);
			off += vals[i].length;
		    }
		} else {
		    throw new InvalidInputException("Cound not read encrypted content.");
		}
		// The password is resolved at this point, so it must already be set on this safe or on its
		// parent.
		pkcs5.setPassword(getPassword());
		plain = pkcs5.decrypt(content);
	    } else {
		throw new IOException("Unrecognized ContentType "+ct);
	    }
	    ASN1SequenceInputStream sc = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(plain));
	    // The plaintext holds bag sequences back to back, read until the data runs out.
	    while ( sc.hasMoreData() ) {
		addBag(PKCS12Bag.inputBag(this, new ASN1Sequence(sc)));
	    }
	    sc.terminate();
	} catch ( ClassCastException ex ) {
	    throw new ASN1FormatException(ex.toString());
	} catch ( IndexOutOfBoundsException ex ) {
	    throw new ASN1FormatException(ex.toString());
	} catch ( CipherException ex ) {
	    throw new ASN1FormatException(ex.toString());
	}
	// Assigned after the loop because each addBag resets contents to null; caching the input any
	// earlier would be cleared again.
	contents = s;
    }

    public void output(OutputStream os) throws IOException {
	outputASN1().output(os);
    }

    private ASN1Sequence outputASN1() {
	if ( contents != null ) {
	    return contents;
	}
	ASN1Sequence s = new ASN1Sequence();
	// All bags are encoded as one sequence, and its bytes form the plaintext.
	byte[] plain = Utils.toBytes(new ASN1Sequence(bags));
	if ( mode == -2 ) {
	    s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
	    s.addElement(new ASN1GenericConstructed(new ASN1OctetString(plain), 0));
	} else {
	    // A new PKCS5 is created from the current mode each time the cache is rebuilt. It replaces
	    // any instance read by input.
	    pkcs5 = new PKCS5(getPassword(), mode, RandomBitsSource.getDefault());
	    byte[] cipher;
	    try {
		cipher = pkcs5.encrypt(plain);
	    } catch (CipherException ce) {
		throw new StreamableOutputException(ce.toString());
	    } 
	    s.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6));
	    ASN1Sequence ed = new ASN1Sequence();
	    // Version 0 of the encrypted data structure.
	    ed.addElement(new ASN1Integer(0L));
	    ASN1Sequence eci = new ASN1Sequence();
	    eci.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
	    eci.addElement(pkcs5.outputAlgIDASN1());
	    // The ciphertext goes in a primitive [0], the form input accepts in its first case.
	    eci.addElement(new ASN1GenericPrimitive(new ASN1OctetString(cipher), 0));
	    ed.addElement(eci);
	    s.addElement(new ASN1GenericConstructed(ed, 0));
	}
	contents = s;
	return s;
    }

    public int length() {
	return outputASN1().length();
    }

    public void setPassword(String passwd) {
	this.passwd = passwd;
	reset();
    }

    /**
     * Falls back to the parent, which must then be non-null.
     */
    public String getPassword() {
	return passwd != null ? passwd : parent.getPassword();
    }

    /**
     * Returns the live vector; edits made through it do not call reset.
     */
    public Vector getBags() {
	return bags;
    }

    public void setBags(Vector b) {
	bags = b;
	reset();
    }

    public void addBag(PKCS12Bag b) {
	bags.addElement(b);
	reset();
    }	

    public int getMode() {
	return mode;
    }

    public void setMode(int mode) {
	this.mode = mode;
	reset();
    }

    public PKCS5 getPKCS5() {
	return pkcs5;
    }

    /**
     * Shows the PKCS5 parameters when they exist, otherwise the mode, followed by each bag.
     */
    public String toString() {
	String s;
	if ( pkcs5 != null ) {
	    s = "pkcs5 = {"+pkcs5+"}";
	} else {
	    s = "mode = "+PKCS5.modeString(mode);
	}
	for ( Enumeration e = bags.elements(); e.hasMoreElements(); ) {
	    s += ", {"+(PKCS12Bag) e.nextElement()+"}";
	}
	return s;
    }
}
