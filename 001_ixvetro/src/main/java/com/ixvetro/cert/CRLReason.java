/*
 * Represents a CRL revocation reason code from 0 to 8, either as one of the shared constants or as
 * a value parsed from a stream. input reads any primitive element, reads its contents as an
 * INTEGER (tag 2) and accepts only 0 to 8. output and length both build a fresh primitive with tag
 * 10 around the integer, so the reported length always matches the bytes written. toString maps
 * codes to display text.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CRLReason implements ASN1Object {

    public static final CRLReason UNSPECIFIED = new CRLReason(0);
    public static final CRLReason KEY_COMPROMISE = new CRLReason(1);
    public static final CRLReason CA_COMPROMISE = new CRLReason(2);
    public static final CRLReason AFFILIATION_CHANGE = new CRLReason(3);
    public static final CRLReason SUPERSEDED = new CRLReason(4);
    public static final CRLReason CESSATION_OF_OPERATION = new CRLReason(5);
    public static final CRLReason CERTIFICATE_HOLD = new CRLReason(6);
    /**
     * Code 7 has no public constant but keeps a slot, so LIST stays indexable by value.
     */
    private static final CRLReason UNUSED = new CRLReason(7);
    public static final CRLReason REMOVE_FROM_CRL = new CRLReason(8);
    /**
     * The array index equals the reason value; for example LIST[4] is SUPERSEDED and LIST[8] is
     * REMOVE_FROM_CRL.
     */
    public static final CRLReason[] LIST =  { UNSPECIFIED,
					   KEY_COMPROMISE,
					   CA_COMPROMISE,
					   AFFILIATION_CHANGE,
					   SUPERSEDED,
					   CESSATION_OF_OPERATION,
					   CERTIFICATE_HOLD,
					   UNUSED,
					   REMOVE_FROM_CRL
    };

    private int value;

    private CRLReason(int value) {
	this.value = value;
    }

    /**
     * A parsed reason is a new instance, not one of the constants, so compare reasons by getValue
     * rather than with ==.
     */
    public CRLReason(InputStream is) throws IOException {
	input(is);
    }

    public int getValue() {
	return value;
    }

    /**
     * Returns null for 7, because no branch matches that value.
     */
    public String toString() {
	if(value == CRLReason.UNSPECIFIED.getValue()) {
	    return "UNSPECIFIED";
	}
	else if(value == CRLReason.KEY_COMPROMISE.getValue()) {
	    return "KEY COMPROMISE";
	}
	else if(value == CRLReason.CA_COMPROMISE.getValue()) {
	    return "CA COMPROMISE";
	}
	else if(value == CRLReason.AFFILIATION_CHANGE.getValue()) {
	    return "AFFILIATION CHANGE";
	}
	else if(value == CRLReason.SUPERSEDED.getValue()) {
	    return "SUPERSEDED";
	}
	else if(value == CRLReason.CESSATION_OF_OPERATION.getValue()) {
	    return "CESSATION OF OPERATION";
	}
	else if(value == CRLReason.CERTIFICATE_HOLD.getValue()) {
	    return "CERTIFICATE HOLD";
	}
	else if(value == CRLReason.REMOVE_FROM_CRL.getValue()) {
	    return "REMOVE FROM CRL";
	}
	else {
	    return null;
	}
    }

    public void input(InputStream is) throws IOException {
	try {
	    ASN1GenericPrimitive valuePrim =
		new ASN1GenericPrimitive(is);
	
	    // Rereads the primitive under tag 2 so its contents can be read as an integer.
	    ASN1Integer valueInt = (ASN1Integer)valuePrim.withTag(2);
	    value = valueInt.intValue();
	    // Both 0 and 8 are accepted; 7 also passes, and its toString is null.
	    if(value < 0 || value > 8)
		throw new ASN1FormatException("Unrecognized crl reason value");
	} catch(ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	}
    }

    public void output(OutputStream os) throws IOException {
	// Builds a new wrapper on every call; nothing is cached.
	new ASN1GenericPrimitive(new ASN1Integer(value),
				 10, 0).output(os);
    }

    public int length() {
	return new ASN1GenericPrimitive(new ASN1Integer(value),
					10, 0).length();
    }
};
