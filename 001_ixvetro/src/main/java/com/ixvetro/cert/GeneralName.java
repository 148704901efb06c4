/*
 * Represents one X.509 GeneralName alternative: a Type that gives the context tag number and a
 * value object. input reads the context tag byte, pushes back the universal tag the chosen value
 * type expects (keeping the constructed bit) and parses the value. initialize then checks the
 * value's shape and stores both. On output getContents applies the context tag again, implicitly
 * for most alternatives and as an explicit constructed wrapper for directoryName, and caches the
 * result; initialize clears that cache.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class GeneralName implements ASN1Object {
    /**
     * Fixed set of instances; code compares them with ==, so no other instances can exist.
     */
    public static class Type {
	public static final Type 
	    OTHER_NAME = new Type(0, "otherName");
	public static final Type 
	    RFC822_NAME = new Type(1, "rfc822Name");
	public static final Type
	    DNS_NAME = new Type(2, "dNSName");
	public static final Type
	    X400_ADDRESS = new Type(3, "x400Address");
	public static final Type
	    DIRECTORY_NAME = new Type(4, "directoryName");
	public static final Type
	    EDI_PARTY_NAME = new Type(5, "ediPartyName");
	public static final Type
	    URI = new Type(6, "uniformResourceIdentifier");
	public static final Type
	    IP_ADDRESS = new Type(7, "iPAddress");
	public static final Type
	    REGISTERED_ID = new Type(8, "registeredID");

	private int tag;
	private String name;
	private Type(int tag, String name) {
	    this.tag = tag;
	    this.name = name;
	}
	/**
	 * Private, but still reachable from the enclosing class, which uses it for output tagging.
	 */
	private int getTag() {
	    return tag;
	}
	public String toString() {
	    return name;
	}

    };

    private Type type;
    private ASN1Object value;

    /**
     * Validation failures from initialize become IllegalArgumentException.
     */
    public GeneralName(Type type, ASN1Object value) {
	try {
	    initialize(type, value);
	} catch(IOException ex) {
	    throw new IllegalArgumentException(ex.toString());
	}
    }
	
    /**
     * String alternatives pass initialize only with this tag, so passing, for example,
     * DIRECTORY_NAME here fails when the string is parsed as a sequence.
     */
    public GeneralName(Type type, String value) {
	// 22 is the IA5String tag
	this(type, new ASN1String(value, 22));
    }

    public GeneralName(X500Name value) {
	this(Type.DIRECTORY_NAME, value);
    }

    public GeneralName(InputStream is) throws IOException {
	input(is);
    }
    
    /**
     * Validates by parsing the value's own encoding for the given type and throws on a mismatch.
     * otherName must be a sequence that starts with an object identifier followed by a [0]
     * constructed element.
     */
    private void initialize(Type type, ASN1Object value)
	throws IOException {
	// check value contents here
	if(type == Type.OTHER_NAME) {
	    ASN1SequenceInputStream sis =
		new ASN1SequenceInputStream(Utils.toStream(value));
	    new ASN1ObjectID(sis);
	    new ASN1ConstructedInputStream(sis, 0);
	}
	else if(type == Type.RFC822_NAME ||
		type == Type.DNS_NAME ||
		type == Type.URI) {
	    if(value instanceof ASN1String) {
		if(((ASN1String)value).getTag() != 22)
		    throw new ASN1FormatException("Invalid value for "+ type);
	    }
	    else {
		throw new ASN1FormatException("Invalid value for "+ type);
	    }
	}
	else if(type == Type.IP_ADDRESS) {
	    if(!(value instanceof ASN1OctetString)) 
		throw new ASN1FormatException("Invalid value for "+ type);
	}
	else if(type == Type.X400_ADDRESS ||
		type == Type.DIRECTORY_NAME ||
		type == Type.EDI_PARTY_NAME) {
	    new ASN1Sequence(Utils.toStream(value));
	}
	else if(type == Type.REGISTERED_ID) {
	    new ASN1ObjectID(Utils.toStream(value));
	}

	// Drops any cached encoding so output reflects the new type and value.
	contents = null;

	
	this.type = type;
	this.value = value;
    }

    public Type getType() {
	return type;
    }

    public ASN1Object getValue() {
	return value;
    }

    /**
     * Two GeneralNames are equal when their types are identical and their values encode to the
     * same bytes.
     */
    public boolean equals(Object obj) {
	if(this == obj)
	    return true;
	
	if(obj == null)
	    return false;

	if(getClass() == obj.getClass()) {
	    GeneralName gn = (GeneralName)obj;
	    if(type == gn.type) {
		return Utils.areEqual(Utils.toBytes(value),
				      Utils.toBytes(gn.value));
	    }

	    return false;
	}

	// other ASN.1 objects are compared against the value's encoding only
	if(obj instanceof ASN1Object) {
	    return Utils.areEqual(Utils.toBytes(value),
				  Utils.toBytes((ASN1Object)obj));
	}

	return false;
    }

    public String toString() {
	if(value == null)
	    return "";
	else
	    return "{ " + type + ": " + value + " }";
    }

    public void input(InputStream is) throws IOException {
	PushbackInputStream pis;
	// Reuses a caller's pushback stream instead of wrapping it again, so the pushed-back byte goes
	// into the same stream the caller reads from.
	if(is instanceof PushbackInputStream) 
	    pis = (PushbackInputStream)is;
	else
	    pis = new PushbackInputStream(is);

	int tagByte = pis.read();
	if(tagByte == -1) 
	    throw new EOFException();
	
	int tagCBit = (tagByte & 0x20);
	Type t;
	ASN1Object v;

	// The low five bits give the tag number; for example 0x82 gives 2 (dNSName) and 0xA4 gives 4
	// (directoryName).
	switch(tagByte & 0x1F) {
	case 0: 
	    t = Type.OTHER_NAME;
	    // For example 0xA0 becomes 0x20 + 0x10 = 0x30, a universal SEQUENCE.
	    pis.unread(tagCBit + 0x10);
	    v = new ASN1Sequence(pis);
	    break;
	case 1:
	    t = Type.RFC822_NAME;
	    // For example 0x81 becomes 0x16, the IA5String tag.
	    pis.unread(tagCBit + 0x16);
	    v = new ASN1String(pis);
	    break;
	case 2:
	    t = Type.DNS_NAME;
	    pis.unread(tagCBit + 0x16);
	    v = new ASN1String(pis);
	    break;
	case 3:
	    t = Type.X400_ADDRESS;
	    pis.unread(tagCBit + 0x10);
	    v = new ASN1Sequence(pis);
	    break;
	case 4:
	    t = Type.DIRECTORY_NAME;
	    // directoryName is explicitly tagged, so the original byte is pushed back and the name is
	    // read inside the [4] wrapper, which terminate then closes.
	    pis.unread(tagByte);
	    {
		ASN1ConstructedInputStream constructedName =
		    new ASN1ConstructedInputStream(pis, 4);
		v = new X500Name(constructedName);
		constructedName.terminate();
	    }
	    break;
	case 5:
	    t = Type.EDI_PARTY_NAME;
	    pis.unread(tagCBit + 0x10);
	    v = new ASN1Sequence(pis);
	    break;
	case 6:
	    t = Type.URI;
	    pis.unread(tagCBit + 0x16);
	    v = new ASN1String(pis);
	    break;
	case 7:
	    t = Type.IP_ADDRESS;
	    // For example 0x87 becomes 0x04, OCTET STRING.
	    pis.unread(tagCBit + 0x4);
	    v = new ASN1OctetString(pis);
	    break;
	case 8:
	    t = Type.REGISTERED_ID;
	    // For example 0x88 becomes 0x06, OBJECT IDENTIFIER.
	    pis.unread(tagCBit + 0x6);
	    v = new ASN1ObjectID(pis);
	    break;
	default:
	    // Tag numbers 9 to 31 have no alternative and are rejected.
	    throw new ASN1FormatException("Unrecognized tag for GeneralName");
	}
	initialize(t, v);
    }

    private ASN1Object contents = null;

    private ASN1Object getContents() {
	if(contents == null) {
	    switch(type.getTag()) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
		// Replaces the value's universal tag with the context tag, mirroring the swap done in
		// input.
		contents = ASN1Utils.addImplicitTag(value, type.getTag());
		break;
	    case 4:
		// Wraps the whole name in constructed [4], matching how input reads directoryName.
		contents = new ASN1GenericConstructed(value, type.getTag());
		break;
	    }
	}
	return contents;
    }

    public void output(OutputStream os) throws IOException {
	getContents().output(os);
    }

    public int length() {
	return getContents().length();
    }
}
