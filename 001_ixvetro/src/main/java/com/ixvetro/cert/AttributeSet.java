package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   X.501 AttributeSet.
   <P>
   This class represents an X.501 AttributeSet.  AttributeSet format is  
   defined by X.501 as follows:
   <pre>
   AttributeSet ::= SET OF Attribute 
   </pre>
   <P>
   An {@link AttributeSet} is essentially a mapping from {@link ASN1ObjectID}s indicating
   {@link Attribute} names or types
   to {@link Attribute}s containing values for those types. 
   Like {@link Attribute}s, {@link AttributeSet}s are very open ended and 
   X.501 restrictions as to what sets of {@link Attribute}s are allowed
   in an {@link AttributeSet} must be enforced
   outside this class. Nor does this class check that an {@link Attribute} with 
   a particular name contains values of the necessary type(s), or that the 
   number of values matches that required by the object name.
   <P>
   Note that {@link AttributeSet} is <b>not</B> a java {@link java.util.Set}, since
   it has {@link Attribute} values that are updatable while in the set.
   
   @see Attribute
   @see com.ixvetro.ASN1.ASN1Object
   @see com.ixvetro.ASN1.ASN1Set
*/
public class AttributeSet implements ASN1Object, Cloneable {
    /**
     * Keyed by each Attribute's type; holds at most one Attribute per type.
     */
    private Hashtable attributes;
    
    /**
       Construct an empty {@link AttributeSet}.
    */
    public AttributeSet() {
	attributes = new Hashtable();
    }
    /**
       Construct an {@link AttributeSet} from its DER representation in <i>is</i>.
       <i>is</i> is
       left positioned just after the set.
       @param is where to read the {@link AttributeSet}.
       @throws IOException if any error reading or parsing the DER.
    */
    public AttributeSet(InputStream is) throws IOException {
	input(is);
    }
    
    /**
       Add an {@link Attribute} to this {@link AttributeSet}.  Any previous
       mapping for the type of this {@link Attribute} is discarded.
       @param attr the {@link Attribute} to add.
       @return  the previous {@link Attribute} with the same type, or <i>null</i> if there is no such {@link Attribute}.
     */
    public Attribute addAttribute(Attribute attr) { 
	// Clears the cached encoding before the mapping changes. Hashtable rejects null keys and
	// values, so a null attr, or one with a null type, throws NullPointerException.
	update();
	return (Attribute) attributes.put(attr.getType(), attr);
    }
    /**
       Add an attribute known to contain the single value <i>value</i>.
       @param type the type of attribute to add.
       @param value the value of the attribute.
       @return  the previous {@link Attribute} with the same type, or <i>null</i> if there is no such {@link Attribute}.
    */
    public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) { 
	return addAttribute(new Attribute(type, value)); 
    }
    /**
       Add an attribute that may contain multiple values.
       @param type the type of attribute to add.
       @param values a vector of values bound to this attribute.
       @return  the previous {@link Attribute} with the same type, or <i>null</i> if there is no such {@link Attribute}.
    */
    public Attribute addAttribute(ASN1ObjectID type, Vector values) {
	// An empty values vector makes the Attribute constructor throw IllegalArgumentException before
	// this set is touched.
	return addAttribute(new Attribute(type, values)); 
    }
    /**
       Get the {@link Attribute} mapped to by <i>type</i>.
       @return the {@link Attribute} mapped to or <i>null</i> if the mapping does not exist.
       @param type the type of the attribute to get.
    */
    public Attribute getAttribute(ASN1ObjectID type) {
	// A null type throws NullPointerException from the Hashtable lookup.
	if (hasAttribute(type))
	    return (Attribute) attributes.get(type);
	else
	    return null;
    }
    /**
       Add a value for the attribute <i>type</i>.  If the attribute does
       not exist, a new attribute is constructed for the value.  Otherwise,
       the value is added to the attribute's value set.
       @param type the object ID type of the attribute.
       @param value the new value to add.
    */
    public void addAttributeValue(ASN1ObjectID type, ASN1Object value) {
	// An existing Attribute gets the value appended; otherwise a new single-valued Attribute is
	// added under type.
	Attribute a = getAttribute(type);
	if (a != null)
	    a.addValue(value);
	else
	    addAttribute(type, value);
    }
    /**
       Get a vector of values of the attribute <i>type</i>.
       @return the vector of values of the attribute <i>type</i>
       or <i>null</i> if no such attribute is contained in this set.
       @param type the object ID type of the attribute.
    */
    public Vector getAttributeValues(ASN1ObjectID type) {
	// Returns the Attribute's own vector, not a copy, so changes to it change the attribute.
	Attribute a = getAttribute(type);
	if (a != null)
	    return a.getValues();
	else
	    return null;
    }
    
    /**
       Get the size of this set.  Attributes added with the same type
       replace each other and count as a single attribute only.
       @return the number of distinct {@link Attribute}s contained in this set.
     */
    public int size() { return attributes.size(); }
    /**
       Check if this set is empty.
       @return true if this set contains no {@link Attribute}s.
    */
    public boolean isEmpty() { return attributes.isEmpty(); }
    /**
       Check whether this set contains an attribute of a particular type. If
       this returns true, <I>getAttributeValues(type) != null</I>.
       @return true if an attribute of this type is contained in this set.
    */
    public boolean hasAttribute(ASN1ObjectID type) { return attributes.containsKey(type); }
    /**
       Get an enumeration of the types of the attributes in this set.
       @return an enumeration of {@link ASN1ObjectID}s representing
       attribute types.
    */
    public Enumeration types() { return attributes.keys(); }
    /**
       Create a copy of the {@link AttributeSet}.  The mapping is copied,
       but the {@link Attribute}s themselves are shared with the copy.
       @return a copy of this {@link AttributeSet}.
    */
    public Object clone() {
	// The copy starts with no cached encoding and builds its own. The Attributes are shared, so
	// adding a value through one set shows in the other.
	AttributeSet a = new AttributeSet();
	a.attributes = (Hashtable) attributes.clone();
	return a;
    }
    /**
       Get a short string representation of the {@link AttributeSet}.  The string
       has the form
       <pre>
       { type1, ...typeN }
       </pre>
       where typeX are the result of calls to toString() of each of the type
       object IDs in this set.

       @return the string representation of this {@link AttributeSet}.
    */
    public String toString() {
	// Types appear in Hashtable enumeration order, not the order added; two types give "{ t1, t2
	// }", an empty set "{ }".
	String s = "{";
	for (Enumeration e = types(); e.hasMoreElements(); ) {
	    s += " " + e.nextElement();
	    if (e.hasMoreElements())
		s += ",";
	}
	s += " }";
	return s;
    }
    /** 
	Read an {@link AttributeSet} from a DER representation in <i>is</i>.
	<i>is</i> is
	left positioned just after the set.
       @param is where to read the {@link AttributeSet}.
       @throws IOException if any error reading or parsing the DER.
    */
    public void input(InputStream is) throws IOException {
	// The old mapping is replaced first; if reading fails part way, the set keeps the attributes
	// read so far.
	attributes = new Hashtable();
	ASN1SetInputStream sis = new ASN1SetInputStream(is);
	while (sis.hasMoreData()) {
	    // Reads one whole Attribute and leaves sis just after it.
	    Attribute attr = new Attribute(sis);
	    // For duplicate types in the DER the later Attribute replaces the earlier, so three
	    // Attributes with two distinct types leave size() at 2 and re-encoding writes only two.
	    attributes.put(attr.getType(), attr);
	}
	sis.terminate();
	update();
    }
    /** 
	Write {@link AttributeSet}'s DER representation to <i>os</i>.
	<i>os</i> is left positioned just after the set.
	@param os where to write the DER.
	@throws IOException if any error outputting the DER.
    */
    public void output(OutputStream os) throws IOException {
	toASN1Set().output(os);
    }
    /** 
	Return the length of this {@link AttributeSet}'s DER representation.
	@return the length of the DER representation of the current contents.
    */
    public int length() {
	return toASN1Set().length();
    }
    private void update() { contents = null; }
    /**
     * Cached encoding; null means toASN1Set must rebuild it.
     */
    private ASN1Set contents;
    /**
     * Elements are added in Hashtable key order, so the encoded order need not match the order
     * read or added. The cached object itself is returned.
     */
    public ASN1Set toASN1Set() {
	if (contents == null) {
	    ASN1Set s = new ASN1Set();
	    for (Enumeration e = types(); e.hasMoreElements(); )
		s.addElement( (Attribute) attributes.get((ASN1ObjectID) e.nextElement()));
	    contents = s;
	}
	return contents;
    }
}
