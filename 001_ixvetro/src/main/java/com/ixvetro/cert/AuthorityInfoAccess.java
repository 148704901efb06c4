package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   X.509 Authority Information Access extension.
   <P>
   Authority Information Access is defined by the ASN.1 syntax
   as follows:
   <pre>
   AuthorityInfoAccessSyntax  ::=
	SEQUENCE SIZE (1..MAX) OF AccessDescription

   AccessDescription  ::=  SEQUENCE {
           accessMethod          OBJECT IDENTIFIER,
           accessLocation        GeneralName  }
   </pre>
   <P>
   This class maintains a mapping between {@link ASN1ObjectID}s that
   indicate different access methods and the locations at which
   the information is available.

   @see GeneralName
   @see com.ixvetro.ASN1.ASN1Object
*/
public class AuthorityInfoAccess implements ASN1Object {
    /**
     * Maps each access method OID to a Vector of GeneralName locations, kept in the order added.
     */
    private Hashtable access;

    /**
       Construct an empty {@link AuthorityInfoAccess}.
    */
    public AuthorityInfoAccess() {
	access = new Hashtable();
    }

    /**
       Construct an {@link AuthorityInfoAccess} from its DER representation in <i>is</i>.
       <i>is</i> is
       left positioned just after the authority information access information.
       @param is where to read the {@link AuthorityInfoAccess}.
       @throws ASN1FormatException if there is no access description in DER.
       @throws IOException if any error reading or parsing the DER.
    */

    public AuthorityInfoAccess(InputStream is) throws IOException { input(is); }

    /**
       Add an access description.  The location is appended to the
       locations already recorded for <i>method</i>.
       @param method A {@link ASN1ObjectID} signifying the type of method.
       @param location A {@link GeneralName} holding the location at which the
       information is available.
     */

    public void addAccessDescription(ASN1ObjectID method, GeneralName location) {
	// Locations accumulate per method; adding the same location twice stores it twice.
	Vector v = (Vector) access.get(method);
	if (v == null) {
	    v = new Vector();
	}
	v.addElement(location);
	access.put(method, v);
	// Drops the cached encoding so the next output includes the new location.
	reset();
    }

    /**
       Get enumeration of methods types listed in this Authority Information
       Access.
       @return an enumeration of objects of type {@link ASN1ObjectID}.
    */
    public Enumeration accessMethods() { return access.keys(); }

    /**
       Get a vector containing all access descriptions for the method with
       object ID <i>method</i>.
       @return a flat vector of {@link GeneralName} objects, or <i>null</i>
       if there are none.
       @param method the {@link  ASN1ObjectID} for which all GeneralNames are desired.
       @see #accessMethods
     */
    public Vector getAccessDescriptions(ASN1ObjectID method) {
	Vector v = (Vector) access.get(method);
	// A missing and an empty vector both yield null, so callers never receive an empty vector. The
	// stored vector itself is returned.
	if (v != null && v.size() > 0)
	    return v;
	else
	    return null;
    }

    /**
       Check whether this {@link AuthorityInfoAccess} contains a mapping for
       <i>method</i>.
       @return <i>true</i> if the method type exists in the authority
       information access description.
       @param method the {@link ASN1ObjectID} of the access method
       to check.
     */
    public boolean hasAccessMethod(ASN1ObjectID method) {
	return getAccessDescriptions(method) != null;
    }
    /**
       Get the number of access methods distinguished in this
       {@link AuthorityInfoAccess}.
       @return the number of distinct access method types.
    */
    public int methodCount() { return access.size(); }

    /**
       Get a string representation of the authority information list.
       The list is output in the format
       <pre>
       AuthorityAccessInfo { {method,location}...  }
       </pre>
       where method is the compact {@link ASN1ObjectID} method string,
       and location is the {@link GeneralName#toString} representation of
       the location.
       @return the string representation of this {@link AuthorityInfoAccess}.
    */
    public String toString() {
	// Each location is printed with the compact form of its method; method M with locations L1 and
	// L2 gives "AuthorityAccessInfo { {M,L1} {M,L2} }", an empty object "AuthorityAccessInfo { }".
	String s = "AuthorityAccessInfo {";
	for (Enumeration e = accessMethods(); e.hasMoreElements(); ) {
	    ASN1ObjectID m = (ASN1ObjectID) e.nextElement();
	    Vector v = getAccessDescriptions(m);
	    if (v != null) {
		for (Enumeration loc = v.elements(); loc.hasMoreElements();) {
		    s += " {" + m.toStringCompact() + "," + 
			(GeneralName)loc.nextElement() + "}";
		}
	    }
	}
	s += " }";
	return s;
    }
    /** 
	Read AuthorityInfoAccess from a DER representation in <i>is</i>.
	<i>is</i> is
	left positioned just after the AuthorityInfoAccess.
       @param is where to read the authority information access description.
       @throws IOException if any error reading or parsing the DER.
       @throws ASN1FormatException if there is no access description.
    */
    public void input(InputStream is) throws IOException {
	// Drops any cached encoding before the contents are replaced.
	reset();
	access = new Hashtable();
	ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
	while (sis.hasMoreData()) {
	    // Each AccessDescription is its own nested SEQUENCE of method, then location.
	    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(sis);
	    ASN1ObjectID m = new ASN1ObjectID(seq);
	    GeneralName loc = new GeneralName(seq);
	    // Locations are grouped by method: reading (M1,L1), (M2,L2), (M1,L3) stores M1 with [L1,
	    // L3] and M2 with [L2], so re-encoding writes both M1 entries together.
	    addAccessDescription(m, loc);
	    seq.terminate();
	}
	sis.terminate();
	// Checked after terminate, so is is already past the empty SEQUENCE; the object is left empty
	// when this throws.
	if (access.size() == 0) 
	    throw new ASN1FormatException("Sequence must contain " +
					  "at least 1 access description");
    }

    /** 
	Write {@link AuthorityInfoAccess}'s DER representation to <i>os</i>.
	<i>os</i> is left positioned just after the Authority Info Access
	structure.
	@param os where to write the DER.
	@throws IOException if any error outputting the DER.
    */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }
    /** 
	Return the length of this {@link AuthorityInfoAccess}'s
	DER representation.
	@return the length of the DER representation of the current contents.
    */
    public int length() {
	return toASN1Sequence().length();
    }

    /**
     * Cached encoding; null means toASN1Sequence must rebuild it.
     */
    private ASN1Sequence contents = null;
    private ASN1Sequence toASN1Sequence() {
	if (contents == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    // Methods follow Hashtable key order, so the output order need not match the order read.
	    for (Enumeration e = accessMethods(); e.hasMoreElements(); ) {
		ASN1ObjectID m = (ASN1ObjectID) e.nextElement();
		Vector v = getAccessDescriptions(m);
		if (v != null) {
		    for (Enumeration loc = v.elements(); loc.hasMoreElements();) {
			// One AccessDescription per location, repeating the method: M with two locations
			// writes two descriptions. An object with no descriptions encodes as an empty
			// SEQUENCE, which input rejects.
			ASN1Sequence dsc = new ASN1Sequence();
			dsc.addElement(m);
			dsc.addElement((GeneralName) loc.nextElement());
			seq.addElement(dsc);
		    }
		}
	    }
	    contents = seq;
	}
	return contents;
    }
    private void reset() { contents = null; }

}
