package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.UnsyncHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
  A set of X.509 certificate extensions map ObjectIdentifier to
  extensions.

  Extension types are unique.
  
  Note: this extension set allows for only one instance for each unique type
   */

public class X509ExtensionSet implements ASN1Object {
    /**
     * extTable gives lookup by OID and extList keeps insertion order for output. Both must always
     * hold the same extensions.
     */
    private UnsyncHashtable extTable;
    private Vector extList;

    /** 
      Set a mapping from extension types to extensions; for reading 
      */

    public X509ExtensionSet() {
	extTable = new UnsyncHashtable();
	extList = new Vector();
    }

    /**
      Set a mapping from extension types to extensions.  This consturctor can 
      be used to set the extensions in an extension set with a list obtained 
      with getExtensions.
     */

    public X509ExtensionSet(Vector exts) {
	this();
        int size = exts.size();
        for (int i = 0; i < size; i++)
            addExtension((X509Extension)exts.elementAt(i));
    }

    public X509ExtensionSet(InputStream is) throws IOException {
        this();
        input(is);
    }

    /** 
      Add an extension to the extension set.
      
      @param ext extension to set
      @return the extension it replaced, or <code>null</code> if none.
     */

    public X509Extension addExtension(X509Extension ext) {
	reset();
	// Only one extension per OID. A replacement is removed from the list and appended at the end,
	// so it moves to the last output position.
	X509Extension oldExt =
	    (X509Extension)extTable.get(ext.getType());
	if (oldExt != null) {
	    extList.removeElement(oldExt);
	}
	extList.addElement(ext);
	extTable.put(ext.getType(), ext);
	return oldExt;
    }

    /**
      Get the extension specified by an object identifier.

      @param id the object identifier of the extension
      @return the extension, or <code>null</code> if not found
     */

    public X509Extension getExtension(ASN1ObjectID id) {
	return (X509Extension)extTable.get(id);
    }

    /**
     * Keys come in hashtable order, not insertion order.
     */
    public Enumeration types() {
        return extTable.keys();
    }

    /**
      Get the extensions as a list. Modifying this list will not modify
      the extension set.
      
      @return a list containing all the extensions
     */

    public Vector getExtensions() {
	// Shallow copy: changing the returned list leaves the set alone, but the extension objects are
	// shared.
	Vector v = new Vector();
	int n = extList.size();
	for (int i = 0; i < n; i++) {
	    v.addElement(extList.elementAt(i));
	}
	return v;
    }

    /**
      Get the number of extensions in this extension set
      @return the number of extension in the set.
     */

    public int size() {
        return extList.size();
    }

    /**
      Determine if the extension set contains a given extension type.

      @return if the extension type was found in the set
     */

    public boolean hasExtension(ASN1ObjectID oid) {
        return extTable.containsKey(oid);
    }

    /**
      Identify if there is an unrecognized critical extension.

      @return criticality of unrecognized extension.
      */

    public boolean hasUnrecognizedCriticalExtension() {
	int n = extList.size();
	for (int i = 0; i < n; i++) {
	    X509Extension ext = (X509Extension)extList.elementAt(i);
	    if (ext.getCritical() && (! ext.isRecognized())) {
		return true;
            }
	}
	return false;
    }

    /** 
      Pretty-printed form of the extensions.
      
      @return string form of extensions
      */

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append('{');
        int n = extList.size();
	for (int i = 0; i < n; i++) {
	    s.append(extList.elementAt(i).toString());
            if (i < n-1) {
                s.append(", ");
            }
        }
        s.append('}');
        return s.toString();
    }

    public void input(InputStream is) throws IOException {
	// Existing contents are discarded before reading, even if decoding then fails.
	extList.removeAllElements();
	extTable.clear();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        while (sis.hasMoreData()) {
            // Each element is decoded to its registered subclass. A repeated OID replaces the
            // earlier one, so size() can be less than the number of encoded elements.
            addExtension(X509Extension.inputInstance(sis));
        }
        sis.terminate();
	reset();
        // An empty extensions SEQUENCE is rejected, since X.509 requires SIZE (1..MAX).
        if (size() == 0) {
            throw new ASN1FormatException("Extension set must contain at least 1 extension");
        }
    }

    /**
     * Cached encoding, cleared by addExtension and input.
     */
    private ASN1Sequence seq = null;

    private void reset() {
        seq = null;
    }

    private ASN1Sequence toASN1Sequence() {
        if (seq == null) {
            ASN1Sequence s = new ASN1Sequence();
            int n = extList.size();
            for (int i = 0; i < n; i++) {
                s.addElement((X509Extension)extList.elementAt(i));
            }
            seq = s;
        }
        return seq;
    }

    public void output(OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }

    public int length() {
        return toASN1Sequence().length();
    }

}
