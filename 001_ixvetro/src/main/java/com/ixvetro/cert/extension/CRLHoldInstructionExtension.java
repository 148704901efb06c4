package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
* CRLHoldInstruction extension.
* <p/>
* This CRL entry extension provides the hold instruction code.
*<p/>
* The ASN.1 syntax for this extension is:
* <pre>
*       holdInstructionCode ::=   OBJECT IDENTIFIER
*</pre>
*
* @see X509Extension
**/
public class CRLHoldInstructionExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = 
          PKIX.id_ce_holdInstructionCode;
    /**
     * This stays null until a constructor sets it or it is decoded from the value.
     */
    private ASN1ObjectID holdInstruction = null;

    /**
     * Constructs a new, uninitialized CRLHoldInstructionExtension.
     **/
    public CRLHoldInstructionExtension() {
        super(TYPE);
    }

    /**
     * Constructs a non-critical CRLHoldInstructionExtension.
     *
     * @param holdInstruction the hold instruction code.
     **/
    public CRLHoldInstructionExtension(ASN1ObjectID holdInstruction) {
        this(holdInstruction, false);
    }

    /**
     * Constructs a CRLHoldInstructionExtension with criticality.
     *
     * @param holdInstruction the hold instruction code.
     * @param critical the critical status.
     **/
    public CRLHoldInstructionExtension(ASN1ObjectID holdInstruction, 
					    boolean critical) {
        super(TYPE, critical);
	this.holdInstruction = holdInstruction;
        // The field must be set before encoding, because toByteArray encodes this field.
        setValue(toByteArray());
    }

    /**
     * Constructs a CRLHoldInstructionExtension from the InputStream.
     *
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public CRLHoldInstructionExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    /**
     * Return the hold instruction code.
     *
     * @return the hold instruction code.
     **/
    public ASN1ObjectID getHoldInstruction () {
	if (!isDecoded) {
	    decodeValue();
	}
	return holdInstruction;
    }

    // hook not to be used by extender
    private byte[] toByteArray() {
	// The value is a bare OBJECT IDENTIFIER with no enclosing SEQUENCE, matching the syntax above.
	byte[] b = Utils.toBytes(holdInstruction);
        // The field now matches the encoded bytes, so the getter must not decode over it.
        isDecoded = true;
	return b;
    }

    // hook not to be used by extender
    private void decodeValue() {
        try {
	    // The whole value is read as one OBJECT IDENTIFIER. Parse errors surface as
	    // IllegalStateException.
	    holdInstruction = new ASN1ObjectID(
	    			new UnsyncByteArrayInputStream
					    (getValue()));
        }
        catch (IOException ex) {
	    throw new IllegalStateException(ex.toString());
        }
        // This is reached only after a successful parse, so a failed decode is retried on the next
        // call.
        isDecoded = true;
    }

    /**
     * Returns a string description of the CRLHoldInstructionExtension.
     *
     * @return a string description of this CRLHoldInstructionExtension.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
        return "CRLHoldInstructionExtension {"
	     + "oid = " + TYPE.toStringCompact()
	     + ", critical = " + getCritical()
	     + ", value = " + getHoldInstruction()
	     + "}";
    }
}
