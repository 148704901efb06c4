package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   X.501 AttributeTypeAndValue.
   An AttributeTypeAndValue consists of a (type, value) pair, where type is
   an object identifier and value is the value of some ASN.1 type permitted
   for that object identifier.  AttributeTypeAndValue is defined by X.501 as:
   <pre>
   AttributeTypeAndValue ::= SEQUENCE {
	type	AttributeType,
	value	AttributeValue
   }
   AttributeType ::= OBJECT IDENTIFIER
   AttributeValue ::= ANY DEFINED BY AttributeType
   </pre>
   <P>
   This class is a 'light' wrapper around a type {@link ASN1ObjectID} and
   a {@link ASN1Object} representing the value.  This class does not restrict
   the types of {@link ASN1Object}s associated with a particular {@link ASN1ObjectID}.

   @see AttributeTypeAndValueList
   @see com.ixvetro.ASN1.ASN1Object
*/
public class AttributeTypeAndValue implements ASN1Object {
    /**
     * Both stay null with the no-argument constructor until set or read.
     */
    private ASN1ObjectID type = null;
    private ASN1Object value = null;
    
    /**
       Construct an empty {@link AttributeTypeAndValue}.
       Both the value and type of the {@link AttributeTypeAndValue} are set 
       to <i>null</i>.
    */
    public AttributeTypeAndValue() { }
    /**
       Construct an AttributeTypeAndValue of a particular type and value.
       @param type object ID specifying type of this AttributeTypeAndValue.
       @param value value of this {@link AttributeTypeAndValue}.
    */
    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) { 
	// Type and value are stored as given; nothing checks that the value suits the type.
	this.type = type;
	this.value = value;
    }
    /**
       Construct an AttributeTypeAndValue from its DER representation in <i>is</i>.
       <i>is</i> is
       left positioned just after the attribute.
       @param is where to read the DER from.
       @throws IOException if any error reading or parsing the DER.
    */
    public AttributeTypeAndValue(InputStream is) throws IOException { 
	input(is); 
    }
    /**
       Get the type of this {@link AttributeTypeAndValue}.
       @return type as specified at construction or read from DER.
     */
    public ASN1ObjectID getType() { return type; }
    /**
       Get the value of this {@link AttributeTypeAndValue}.
       @return value as specified at construction or set by {@link #setValue}.
     */
    public ASN1Object getValue() { return value; }
    /**
       Set the value of this {@link AttributeTypeAndValue}.
       @param value new value of this {@link AttributeTypeAndValue}.
     */
    public void setValue(ASN1Object value) { this.value = value; update(); }
    /** 
	Read an AttributeTypeAndValue from a DER representation in <i>is</i>.
	<i>is</i> is
	left positioned just after the AttributeTypeAndValue.
       @param is where to read the AttributeTypeAndValue.
       @throws IOException if any error reading or parsing the DER.
    */
    public void input(InputStream is) throws IOException { 
	// The type OBJECT IDENTIFIER is read first, then exactly one value of any ASN.1 type, matching
	// the SEQUENCE layout.
	ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
	type = new ASN1ObjectID(seq);
	value = ASN1Utils.inputASN1Object(seq);
	// Closes the SEQUENCE after its two elements, leaving is just after it.
	seq.terminate();
	// Drops any encoding cached for the previous type and value.
	update();
    }
    /** 
	Write {@link AttributeTypeAndValue}'s DER representation to <i>os</i>.
	<i>os</i> is left positioned just after the AttributeTypeAndValue.
	@param os where to write the DER.
	@throws IOException if any error outputting the DER.
    */
    public void output(OutputStream os) throws IOException { 
	toASN1Sequence().output(os);
    }
    /** 
	Return the length of this {@link AttributeTypeAndValue}'s DER representation.
	@return the length of the DER representation of the current contents.
    */
    public int length() {
	return toASN1Sequence().length();
    }
    /**
     * Cached encoding; only setValue and input clear it, since type has no setter.
     */
    private ASN1Sequence contents;
    private void update() { contents = null; }
    private ASN1Sequence toASN1Sequence() {
	if (contents == null) {
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(type);
	    // The value is added as it is, so its own encoding appears unchanged inside the SEQUENCE.
	    s.addElement(value);
	    contents = s;
	}
	return contents;
    }
}
