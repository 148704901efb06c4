package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
   X.501 Attribute.  See also {@link AttributeSet}.
   <P>
   Attribute format is defined by X.501 as follows:
   <pre>
   Attribute ::= SEQUENCE {
       type  AttributeType,
       values SET OF AttributeValue
   }
   
   AttributeType ::= OBJECT IDENTIFIER
   AttributeValue ::= ANY DEFINED BY AttributeType
   </pre>
   <P>
   This class is a 'light' wrapper around a type {@link ASN1ObjectID} and
   a set of values.  These values do not need to have the same type.
   Values are represented using {@link ASN1Sequence}, {@link ASN1Set}, etc.
   <P>
   Nothing in this class checks that the values fit the attribute type or
   that single-valued attribute types hold exactly one value.  This class
   merely represents {@link Attribute}s in their DER-encoded ASN.1 SEQUENCE
   form.

   @see com.ixvetro.ASN1.ASN1Object
   @see AttributeSet
   @see AttributeTypeAndValueList
*/
public class Attribute implements ASN1Object {
    private ASN1ObjectID type;
    private Vector values;
    
    /**
       Construct an empty {@link Attribute} with the specified type.
       @param type object ID specifying type of this {@link Attribute}.
    */
    public Attribute(ASN1ObjectID type) {
	this.type = type;
	values = new Vector();
    }

    /**
       Construct an {@link Attribute} with one initial value.
       @param type object ID specifying type of this {@link Attribute}.
       @param value initial value for this attribute.
    */
    public Attribute(ASN1ObjectID type, ASN1Object value) {
	this(type);
	addValue(value);
    }

    /** 
	Construct an {@link Attribute} with one or more initial values.
       @param type object ID specifying type of this {@link Attribute}.
       @param values initial values for this attribute.
       @throws IllegalArgumentException if <i>values</i> is empty.
    */
    public Attribute(ASN1ObjectID type, Vector values) {
	// Throws IllegalArgumentException, through setValues, when values is empty.
	this(type);
	setValues(values);
    }

    /**
       Construct an {@link Attribute} from its DER representation in <i>is</i>.
       <i>is</i> is
       left positioned just after the attribute.
       @param is where to read the DER from.
       @throws IOException if any error reading or parsing the DER.
    */
    public Attribute(InputStream is) throws IOException { 
	// The value vector is created by input; it is not set before this call.
	input(is); 
    }

    /**
       Get the type of this attribute.
       @return type as specified at construction.
     */
    public ASN1ObjectID getType() { return type; }

    /**
       Add a value to this {@link Attribute}'s set of values.  
       @param value the value to add.
    */
    public void addValue(ASN1Object value) {
	values.addElement(value);
	// Drops the cached encoding so the next output or length includes the new value.
	reset();
    }

    /**
       Replace this {@link Attribute}'s value set with <i>values</i>.  Clears 
       current values and sets them to those in <i>values</i>.
       @throws IllegalArgumentException if <i>values</i>'s size
       is 0.  {@link Attribute}s must contain at least one value.
       @param values A vector of {@link com.ixvetro.ASN1.ASN1Object}s
              to replace the set of values in this attribute.
     */
    public void setValues(Vector values) {
	// Checked before clearing, so a rejected call leaves the current values in place.
	if (values.size() == 0)
	    throw new IllegalArgumentException("Attribute value set may not be empty");
	this.values.removeAllElements();
	reset();
	// Elements are copied into this attribute's own vector; later additions to or removals from
	// the caller's vector do not change this attribute.
	for (int i = 0, n = values.size(); i < n; i++)
	    this.values.addElement((ASN1Object) values.elementAt(i));
    }

    /**
       Get an enumeration of all the values associated with this {@link Attribute}.
       @return an enumeration of values.
    */
    public Enumeration values() { return values.elements(); }
    /**
       Get all the values associated with this {@link Attribute}.
       @return a vector of values.
    */
    public Vector getValues() { return values; } 
    /**
       Get the size of this {@link Attribute}.
       @return the number of values contained in this {@link Attribute}.
     */
    public int size() { return values.size(); }

    /**
       Get a string representation of this {@link Attribute}.  The string
       has the form:
       <pre>
       type : { value-1, ...value-n }
       </pre>
       where type and the values are the results of their toString() calls.
       @return a string representation in the format noted above.
    */
    public String toString() {
	// For example, type T with values a and b gives "T : { a, b }"; with no values the result is
	// "T : { }".
	String s = type + " : {";
	for (Enumeration e = values(); e.hasMoreElements(); ) {
	    s += " " + e.nextElement();
	    if (e.hasMoreElements())
		s += ",";
	}
	s += " }";
	return s;
    }
    
    /** 
	Read an {@link Attribute} from a DER representation in <i>is</i>.
	<i>is</i> is
	left positioned just after the attribute.
       @param is where to read the {@link Attribute}.
       @throws IOException if any error reading or parsing the DER.
    */
    public void input(InputStream is) throws IOException {
	ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
	type = new ASN1ObjectID(seq);
	// A fresh vector, so values held before reading are not kept.
	values = new Vector();
	ASN1SetInputStream set = new ASN1SetInputStream(seq);
	// The body runs once before any test, so at least one value is always read from the SET.
	do {
	    ASN1Object value = ASN1Utils.inputASN1Object(set);
	    values.addElement(value);
	} while (set.hasMoreData());
	// The inner SET is closed before the enclosing SEQUENCE, in nesting order.
	set.terminate();
	seq.terminate();
	// Drops any encoding cached for the previous contents.
	reset();
    }
    
    /**
     * Cached encoding of the type and values; null means it must be rebuilt. addValue, setValues
     * and input call reset, so output and length do not reuse an encoding of older contents.
     */
    private ASN1Sequence seq = null;
    private void reset() {
	seq = null;
    }
    private ASN1Sequence toASN1Sequence() {
	if (seq == null) {
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(type);
	    // The value set is taken from the vector when the cache is built and kept until the next
	    // reset.
	    s.addElement(new com.ixvetro.ASN1.ASN1Set(values()));
	    seq = s;
	}
	return seq;
    }

    /** 
	Write {@link Attribute}'s DER representation to <i>os</i>.
	<i>os</i> is left positioned just after the attribute.
	@param os where to write the DER.
	@throws IOException if any error outputting the DER.
    */
    public void output(OutputStream os) throws IOException {
	// output and length share the cached encoding, so length is the byte count output writes.
	toASN1Sequence().output(os);
    }
    /** 
	Return the length of this {@link Attribute}'s DER representation.
	@return the length of the DER representation of the current contents.
    */
    public int length() {
	return toASN1Sequence().length();
    }
}
