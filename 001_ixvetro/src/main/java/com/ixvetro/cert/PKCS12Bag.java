/*
 * Base class for PKCS#12 bags: a bag sequence is dispatched by its type identifier to one of six
 * subclasses, and its optional friendly-name and local-key-ID attributes are read and written
 * here. Each subclass parses its own value in its constructor and caches its encoding. Setters
 * here call the subclass's reset so that cached encoding is dropped and the owning safe is told to
 * drop its own. Subclasses supply length, input and output.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PKCS12Bag implements ASN1Object {

    /**
     * Stored as a BMPString when written; null means the attribute is omitted.
     */
    String friendlyName;
    /**
     * Raw bytes of the local key ID attribute; null means the attribute is omitted.
     */
    byte[] localKeyID;

    protected PKCS12Bag() {
    }

    /**
     * Reads one whole bag sequence from the stream, then dispatches it like an already parsed
     * sequence.
     */
    public static PKCS12Bag inputBag(PKCS12Safe parent, InputStream is)
	throws IOException {
	return inputBag(parent, new ASN1Sequence(is));
    }

    static PKCS12Bag inputBag(PKCS12Safe parent, ASN1Sequence s)
	throws IOException {
	try {
	    ASN1ObjectID bt = (ASN1ObjectID) s.elementAt(0);
	    PKCS12Bag bag = null;
	    // The first element's identifier picks the subclass, whose constructor parses element 1.
	    // An unrecognised identifier fails with IOException before any attribute is read.
	    if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1)) ) {
		bag = new PKCS12KeyBag(parent, s);
	    } else if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2)) ) {
		bag = new PKCS12ShroudedKeyBag(parent, s);
	    } else if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 3)) ) {
		bag = new PKCS12CertBag(parent, s);
	    } else if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 4)) ) {
		bag = new PKCS12CRLBag(parent, s);
	    } else if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 5)) ) {
		bag = new PKCS12SecretBag(parent, s);
	    } else if ( bt.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6)) ) {
		bag = new PKCS12SafeContentsBag(parent, s);
	    } else {
		throw new IOException("Unknown PKCS#12 bag type: "+bt);
	    }
	    // Attributes are optional and sit in element 2 only when the sequence has more than two
	    // elements. Each one is an identifier plus a set whose first value is used. Identifiers
	    // other than the two handled here are skipped.
	    if ( s.size() > 2 ) {
		ASN1Set ba = (ASN1Set) s.elementAt(2);
		Vector vec = ba.elements();
		int size = vec.size();
		for ( int i = 0; i < size; i++ ) {
		    ASN1Sequence a = (ASN1Sequence) vec.elementAt(i);
		    ASN1ObjectID at = (ASN1ObjectID) a.elementAt(0);
		    if ( at.equals(ASN1Utils.pkcsID, 9, 20) ) {
			ASN1Set v = (ASN1Set) a.elementAt(1);
			String fn = ((ASN1String) v.elementAt(0)).getValue();
			// Going through the setter calls reset, which clears the cache the subclass built
			// while parsing.
			bag.setFriendlyName(fn);
		    } else if ( at.equals(ASN1Utils.pkcsID, 9, 21) ) {
			ASN1Set v = (ASN1Set) a.elementAt(1);
			byte[] id = ((ASN1OctetString) v.elementAt(0)).getValue();
			bag.setLocalKeyID(id);
		    }
		}
	    }
	    return bag;
	} catch ( ClassCastException ex ) {
	    throw new ASN1FormatException(ex.toString());
	} catch ( IndexOutOfBoundsException ex ) {
	    throw new ASN1FormatException(ex.toString());
	}
    }

    /**
     * Implementations clear their cached encoding and pass the reset up to their safe.
     */
    abstract void reset();

    public String getFriendlyName() {
	return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
	this.friendlyName = friendlyName;
	reset();
    }
	
    public byte[] getLocalKeyID() {
	return localKeyID;
    }

    public void setLocalKeyID(byte[] localKeyID) {
	this.localKeyID = localKeyID;
	reset();
    }

    /**
     * Returns null rather than an empty set so that callers can leave out the optional element.
     * For example, with only localKeyID set, the set holds one sequence.
     */
    public ASN1Set outputAttrsASN1() {
	ASN1Set ba = new ASN1Set();
	if ( friendlyName != null ) {
	    ASN1Sequence a = new ASN1Sequence();
	    a.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 20));
	    ASN1Set as = new ASN1Set();
	    // 30 is the BMPString tag
	    as.addElement(new ASN1String(friendlyName, 30));
	    a.addElement(as);
	    ba.addElement(a);
	}
	if ( localKeyID != null ) {
	    ASN1Sequence a = new ASN1Sequence();
	    a.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 21));
	    ASN1Set as = new ASN1Set();
	    as.addElement(new ASN1OctetString(localKeyID));
	    a.addElement(as);
	    ba.addElement(a);
	}
	if ( ba.elements().size() > 0 ) {
	    return ba;
	} else {
	    return null;
	}
    }

    public abstract int length();

    public abstract void input(InputStream is) throws IOException;

    public abstract void output(OutputStream os) throws IOException;

}
