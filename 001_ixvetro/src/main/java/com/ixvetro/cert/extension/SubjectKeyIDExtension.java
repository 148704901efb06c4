package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An X.509 v3 extension supplying an identifier for the
 * public key of the subject in a certificate.
 * This class encodes or decodes the value of the ASN extension
 * <PRE>
 * id-ce-subjectKeyIdentifier OBJECT IDENTIFIER ::=  { id-ce 14 }
 *
 * SubjectKeyIdentifier ::= KeyIdentifier
 *
 * KeyIdentifier ::= OCTET STRING
 *
 * </PRE>
 */
public class SubjectKeyIDExtension extends X509Extension
{
	/** OID for subject key ID extension */
    private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

	/**
	 * Null until set by a constructor or read from the value; toString prints an empty value while
	 * it is null.
	 */
	private byte[] keyID = null;

    /** Constructs a new subject key ID extension with no content */
    public SubjectKeyIDExtension()
	{
		super(TYPE);
	}

    /** 
     * constructs a new subject key ID extension
     * initialized with a value -- the extension
     * is marked as not critical
     * @param keyID the extension value
     */
	public SubjectKeyIDExtension(byte[] keyID)
	{
		this(keyID,false);
	}

    /**
     * constructs a new subject key ID extension
     * initialized with a value
	 * @param keyID the extension value
	 * @param critical specifies whether the extension is critical
     */
	public SubjectKeyIDExtension(byte[] keyID, boolean critical)
	{
		super(TYPE,critical);
		// The array is kept, not copied; changes to it after construction are not re-encoded.
		this.keyID = keyID;
		setValue(toByteArray());
	}

    /** 
     * constructs a new subject key ID extension 
     * from ASN1 contents in an input stream
     * @stream DER encoding of extension data
     */
	public SubjectKeyIDExtension(InputStream is)
		throws IOException
	{
		super(is);
	}

	/** 
     * returns key ID for this extension.
	 * @return the key ID
	 */
	public byte[] getSubjectKeyID()
	{
		if (!isDecoded) decodeValue();
		// Returns the internal array itself, not a copy.
		return keyID;
	}
	
   /** Converts key ID to ASN.1 content. */
	private byte[] toByteArray()
	{
		byte[] b = Utils.toBytes(new ASN1OctetString(keyID));
		isDecoded = true;
		return b;
	}

   /** Decodes key ID from ASN.1 content. */
   private void decodeValue()
   {
		try
		{
			// The whole value is one OCTET STRING whose contents become the key ID.
			keyID = ASN1OctetString.inputValue(new UnsyncByteArrayInputStream(getValue()));
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex.toString());
		}
		isDecoded = true;
   }

   /** 
     * Returns a string representation of the extension
	 * @return a string representation of the extension
	 */
   public String toString()
   {
		if (!isDecoded) decodeValue();

		// The key ID is shown in hex, and as nothing when it is null.
		return new StringBuffer("subjectKeyIDExtension {oid = " + 
			TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = " + ((getSubjectKeyID() != null) ? Utils.toHexString(getSubjectKeyID()) : "") +
			"}")
		.toString();
   }

}
