package com.ixvetro.cert;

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
   X.501 AttributeTypeAndValueList.
   <P>
   This class represents an X.501 AttributeTypeAndValueList.
   AttributeTypeAndValueList format is
   defined by X.501 as follows:
   <pre>
   AttributeTypeAndValueList ::= SEQUENCE OF AttributeTypeAndValue 
   </pre>
   <P>
   Essentially, this class is a Vector of {@link AttributeTypeAndValue} elements
   with a {@link Vector}-like interface.  It is also a relatively simple mapping from 
   {@link ASN1ObjectID}s indicating
   {@link AttributeTypeAndValue} names or types
   to {@link AttributeTypeAndValue}s containing values for those types. 
   X.501 restrictions as to what AttributeTypeAndValueLists contain
   must be enforced outside this class.
   <P>
   A list read from DER keeps all of its elements in their original order,
   even if several of them have the same type; the mapping then holds the
   last element read for each type.
   
   @see AttributeTypeAndValue
   @see com.ixvetro.ASN1.ASN1Object
*/
public class AttributeTypeAndValueList implements ASN1Object, Cloneable {
    /**
     * Every element in attrMap is also in attributes; attributes may hold further elements of the
     * same type when read from DER.
     */
    private Vector attributes = new Vector(); // order
    private Hashtable attrMap = new Hashtable(); // easy access by type
    
    /**
       Construct an empty {@link AttributeTypeAndValueList}.
    */
    public AttributeTypeAndValueList() {
    }
    /**
       Construct an {@link AttributeTypeAndValueList} from its DER representation in <i>is</i>.
       <i>is</i> is
       left positioned just after the list.
       @param is where to read the {@link AttributeTypeAndValueList}.
       @throws IOException if any error reading or parsing the DER.
    */
    public AttributeTypeAndValueList(InputStream is) throws IOException {
	input(is);
    }
    /**
       Add an {@link AttributeTypeAndValue} to this {@link AttributeTypeAndValueList}.
       An element previously mapped to the same type is removed from the list.
       @param attr the {@link AttributeTypeAndValue} to add.
       @return  the previous {@link AttributeTypeAndValue} mapped to the same type
       or <i>null</i> if there is no such {@link AttributeTypeAndValue}.
     */
    public AttributeTypeAndValue addAttribute(AttributeTypeAndValue attr) { 
	// Only the element currently mapped to this type is removed, and the new one goes to the end.
	// For example, DER giving [A1(t1), B(t2), A2(t1)] maps t1 to A2; adding A3 of type t1 leaves
	// [A1, B, A3].
	AttributeTypeAndValue a = (AttributeTypeAndValue) attrMap.get(attr.getType());
	if (a != null)
	    attributes.removeElement(a);
	attributes.addElement(attr);
	attrMap.put(attr.getType(), attr);
	// Drops the cached encoding so it is rebuilt from the new order.
	update();
	return a;
    }
    /**
       Add an {@link AttributeTypeAndValue} consisting of the type <i>type</i> and
       value <i>value</i>.
       @param type the type of attribute to add.
       @param value the value of the attribute.
       @return  the previous {@link AttributeTypeAndValue} mapped to the same type, or <i>null</i> if there is no such {@link AttributeTypeAndValue}.
    */
    public AttributeTypeAndValue addAttribute(ASN1ObjectID type, ASN1Object value) { 
	return addAttribute(new AttributeTypeAndValue(type, value)); 
    }
    /**
       Get the {@link AttributeTypeAndValue} mapped to type <i>type</i>.
       Elements with the same type read from DER can be retrieved
       using {@link #elementAt}.
       @return the {@link AttributeTypeAndValue} mapped with type <i>type</i> or <i>null</i> if it does not  exist.
       @param type the type of the attribute to get.
    */
    public AttributeTypeAndValue getAttribute(ASN1ObjectID type) {
	// A null type throws NullPointerException from the Hashtable lookup.
	if (hasAttribute(type))
	    return (AttributeTypeAndValue) attrMap.get(type);
	else
	    return null;
    }
    /**
       Get the value of the attribute mapped to <i>type</i>.
       @return value of the attribute mapped to <i>type</i> or <i>null</i> if it does
       not exist.
       @param type the type of the attribute value to retrieve.
     */
    public ASN1Object getAttributeValue(ASN1ObjectID type) {
	AttributeTypeAndValue a = getAttribute(type);
	if (a != null)
	    return a.getValue();
	else
	    return null;
    }
    /**
       Check if this list is empty.
       @return true if this list contains no {@link AttributeTypeAndValue}s.
    */
    public boolean isEmpty() { return attributes.isEmpty(); }
    /**
       Check whether the mapping contains an attribute of a particular type.
       @return true if an attribute of this type is contained in this list.
    */
    public boolean hasAttribute(ASN1ObjectID type) { return attrMap.containsKey(type); }
    /**
       Get an enumeration of the types of the attributes in the mapping for this list.  The 
       returned enumeration contains each attribute type at most once.
       The number of
       elements in <I>types()</I> could be less than <I>elements().size()</I> 
       if there are duplicate types.
       @return an enumeration of {@link ASN1ObjectID}s representing
       attribute types.
    */
    public Enumeration types() { return attrMap.keys(); }
    /**
       Create a copy of this {@link AttributeTypeAndValueList}.  The list and
       the mapping are copied, but the {@link AttributeTypeAndValue}s themselves
       are shared with the copy.
       @return a copy of this {@link AttributeTypeAndValueList}.
    */
    public Object clone() {
	try {
	    // super.clone copies every field, cached encoding included; the two collections are then
	    // cloned so each list changes its own membership. Elements stay shared.
	    AttributeTypeAndValueList a = (AttributeTypeAndValueList) super.clone();
	    a.attributes = (Vector) attributes.clone();
	    a.attrMap = (Hashtable) attrMap.clone();
	    return a;
	} catch (CloneNotSupportedException ex) {
	    // Not reached, since this class implements Cloneable.
	    throw new InternalError(ex.toString());
	}

    }
    /**
       Get a string representation of the {@link AttributeTypeAndValueList}.
       The string has the form:
       <pre>
       { element1, ...elementN }
       </pre>
       where elementX are the results of toString() of the elements of
       the list, in order.

       @return the string representation of this {@link AttributeTypeAndValueList}.
    */
    public String toString() {
	// Two elements give "{ a, b }"; an empty list gives "{  }", with two spaces.
	StringBuffer s = new StringBuffer();
	s.append("{ ");
	int n = attributes.size();
	for (int i = 0; i < n; i++) {
	    s.append(attributes.elementAt(i));
	    if (i < n - 1)
		s.append(", ");
	}
	s.append(" }");
	return s.toString();
    }
    /**
       Get the list as a vector of AttributeTypeAndValues.
     */
    public Vector elements() { return attributes; }
    /**	
	Get the number of attributes in this list.
	@return the number of attributes in the list.
	*/
    public int size() { return attributes.size(); }
    /**
       Get the <i>n</i>th attribute.
       @throws ArrayIndexOutOfBoundsException if <i>n</i> is out of bounds.
       @return the <i>n</i>th attribute in the list, where the first
       attribute is numbered 0, the next 1, etc.
    */
    public AttributeTypeAndValue elementAt(int n) {
	// Indexes the ordered vector, so every element of a repeated type read from DER is reachable
	// here.
	return (AttributeTypeAndValue) attributes.elementAt(n);
    }
    /** 
	Read an {@link AttributeTypeAndValueList} from a DER representation in <i>is</i>.
	<i>is</i> is
	left positioned just after the list.
       @param is where to read the {@link AttributeTypeAndValueList}.
       @throws IOException if any error reading or parsing the DER.
    */
    public void input(InputStream is) throws IOException {
	// Both structures are cleared in place; if reading fails part way, the list keeps the elements
	// read so far.
	attributes.removeAllElements();
	attrMap.clear();
	ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
	while (sis.hasMoreData()) {
	    AttributeTypeAndValue attr = new AttributeTypeAndValue(sis);
	    attributes.addElement(attr);
	    // For a repeated type the later element replaces the earlier in the map, while both stay
	    // in the vector.
	    attrMap.put(attr.getType(), attr);
	}
	sis.terminate();
	update();
    }
    /** 
	Write {@link AttributeTypeAndValueList}'s DER representation to <i>os</i>.
	<i>os</i> is left positioned just after the list.
	@param os where to write the DER.
	@throws IOException if any error outputting the DER.
    */
    public void output(OutputStream os) throws IOException {
	toASN1().output(os);
    }
    /** 
	Return the length of this {@link AttributeTypeAndValueList}'s DER (ASN.1 SEQUENCE)
	representation.
	@return the length of the DER representation of the current contents.
    */
    public int length() {
	return toASN1().length();
    }
    /**
     * Cached encoding; transient, so it is not part of the serialized state.
     */
    transient private ASN1Sequence contents;
    ASN1Sequence toASN1() {
	if (contents == null) {
	    // Built from the ordered vector, so every element, duplicates included, is encoded in list
	    // order.
	    contents = new ASN1Sequence(attributes);
	}
	return contents;
    }
    private void update() { contents = null; }
}
