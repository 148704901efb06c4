package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * AuthorityInfoAccess Extension.<br>
 * <p>The ASN.1 syntax for this extension is:</p>
 * <pre>  authorityInfoAccess    EXTENSION ::= { SYNTAX
 *                                 AuthorityInfoAccessSyntax
 *                                 IDENTIFIED BY   
 *                                     id-pe-authorityInfoAccess }
 *  AuthorityInfoAccessSyntax  ::=
 *          SEQUENCE SIZE (1..MAX) OF AccessDescription
 *  AccessDescription  ::=  SEQUENCE {
 *          accessMethod          OBJECT IDENTIFIER,
 *          accessLocation        GeneralName  }</pre>
 *
 * @see X509Extension
 **/
public class AuthorityInfoAccessExtension extends X509Extension {
    // fields
    private static final ASN1ObjectID TYPE = PKIX.id_pe_authorityInfoAccess;
    /**
     * Holds the decoded value. After stream construction it is filled lazily on the first getter
     * or toString call; setAuthorityInfoAccess sets it directly.
     */
    private AuthorityInfoAccess access;

    // constructors
    /*
     * Constructs a new, uninitialized AuthorityInfoAccessExtension.
     */
    public AuthorityInfoAccessExtension() {
        super(TYPE);
    }

    /**
     * Constructs a non-critical AuthorityInfoAccessExtension.
     *
     * @param access the <code>AuthorityInfoAccess</code> to set.
     **/
    public AuthorityInfoAccessExtension(AuthorityInfoAccess access) {
        this(access, false);
    }

    /**
     * Constructs a AuthorityInfoAccessExtension with the specified criticality.
     *
     * @param access the <code>AuthorityInfoAccess</code> to set.
     * @param critical sets critical status.
     **/
    public AuthorityInfoAccessExtension(AuthorityInfoAccess access, boolean critical) {
        super(TYPE, critical);
        // The field must be set before encoding, because toByteArray encodes this field and
        // nothing else.
        setAuthorityInfoAccess(access);
    }

    /**
     * Constructs a AuthorityInfoAccessExtension from the InputStream.
     *
     * @param is the <code>InputStream</code> with the ASN.1 DER encoding
     * of the extension.
     * @exception IOException if decode error occurs.
     **/
    public AuthorityInfoAccessExtension(InputStream is) 

	throws IOException {
        super(is);
    }

    // public methods
    /**
     * Sets the AuthorityInfoAccessExtension.
     *
     * @param access the <code>AuthorityInfoAccess</code> to set.
     **/
    public void setAuthorityInfoAccess(AuthorityInfoAccess access) {
        this.access = access;
        // Every set re-encodes at once, so the stored bytes and the field always agree.
        setValue(toByteArray());
    }

    /**
     * Returns the AuthorityInfoAccess.
      *
     * @return the AuthorityInfoAccess.
     **/
    public AuthorityInfoAccess getAuthorityInfoAccess() {
	if (!isDecoded) {
	    decodeValue();
	}
        return access;
    }

    // private methods
    // hook not to be used by extender
    private byte[] toByteArray() {
        byte[] b = Utils.toBytes(access);
        // The field now matches the encoded bytes, so getters must not decode again and overwrite
        // it.
        isDecoded = true;
        return b;
    }

    // hook not to be used by extender
    private void decodeValue() {
        try {
            access = new AuthorityInfoAccess(
                    new UnsyncByteArrayInputStream(getValue()));
            // The syntax requires SIZE (1..MAX), so a value with no access descriptions is
            // rejected rather than returned as empty.
            if (access.methodCount() == 0) {
                throw new ASN1FormatException("Malformed extension contents");
            }
        } 
	catch (IOException ex) {
            // Parse errors surface as IllegalStateException, so getters and toString declare no
            // checked exception.
            throw new IllegalStateException(ex.toString());
        }
        // This is set only after a successful parse, so a failed decode is tried again on the next
        // call.
        isDecoded = true;
    }

    /**
     * Returns a string description of the AuthorityInfoAccessExtension.
     *
     * @return a string description of this AuthorityInfoAccessExtension.
     **/
    public String toString() {
        if (!isDecoded) {
            decodeValue();
        }
        return "authorityInfoAccessExtension {"
                + "oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical()
                + ", value = " + getAuthorityInfoAccess()
                + "}";
    }
}
