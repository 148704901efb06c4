package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * class PolicyConstraintsExtension implements the Policy Constraints 
 * extension for X.509 v3 certificates. This class is used to encode a 
 * Policy Constraints Extension, or decode the contents 
 * of a Policy Constraints ASN.1 structure
 * <pre>
 * id-ce-policyConstraints OBJECT IDENTIFIER ::=  { id-ce 36 }
 *
 * PolicyConstraints ::= SEQUENCE {
 *      requireExplicitPolicy           [0] SkipCerts OPTIONAL,
 *      inhibitPolicyMapping            [1] SkipCerts OPTIONAL }
 *
 * SkipCerts ::= INTEGER (0..MAX)
 * </pre>
 */
public class PolicyConstraintsExtension extends X509Extension
{
	/** OID for policy constraints extension */
    private static final ASN1ObjectID TYPE = PKIX.id_ce_policyConstraints;

	/**
	 * Null means the field is absent; the getters then return null for it.
	 */
	private BigInteger requireExplicit;
	private BigInteger inhibitMapping;

    /** Constructs a new policy constraint extension with no content */
    public PolicyConstraintsExtension()
	{
		super(TYPE);
	}

    /** 
     * constructs a new policy constraint extension and initializes it with
     * a requireExplicitPolicy value and an inhibitMapping value -- the 
	 * extension is marked as not critical
     * @param requireExplicit the skip certs value for required explicit policy
     * @param inhibitMapping the skip certs value for inhibiting policy mapping
     */
	public PolicyConstraintsExtension(BigInteger requireExplicit,
										BigInteger inhibitMapping)
	{
		// This two-argument form always marks the extension not critical.
		this(requireExplicit,inhibitMapping,false);
	}

    /**
     * constructs a new policy constraint extension and initializes it with
     * a requireExplicitPolicy value and an inhibitMapping value.
     * @param requireExplicit the skip certs value for required explicit policy
     * @param inhibitMapping the skip certs value for inhibiting policy mapping
     * @param critical specifies whether the extension is critical
     */
	public PolicyConstraintsExtension(	BigInteger requireExplicit, 
										BigInteger inhibitMapping,
										boolean critical)
	{
		super(TYPE,critical);
		this.requireExplicit = requireExplicit;
		this.inhibitMapping = inhibitMapping;
		setValue(toByteArray());
	}

    /** 
     * constructs a new policy constraint extension from ASN1 contents in an input stream
     * @stream DER encoding of extension data
     */
	public PolicyConstraintsExtension(InputStream is)
		throws IOException
	{
		super(is);
	}

	/** 
     * returns requireExplicitPolicy skip certs value for this extension.
	 * @return the requireExplicitPolicy skip certs value
	 */
	public BigInteger getRequireExplicitPolicy()
	{
		if (!isDecoded) decodeValue();
		return requireExplicit;
	}

	/** 
     * returns inhibitPolicyMapping skip certs value for this extension.
	 * @return the inhibitPolicyMapping skip certs value
	 */
	public BigInteger getInhibitPolicyMapping()
	{
		if (!isDecoded) decodeValue();
		return inhibitMapping;
	}

   /** Converts policy constraint to ASN.1 content. */
	private byte[] toByteArray()
	{
		ASN1Sequence seq = new ASN1Sequence();
		// Each value is written only when non-null; with both null the result is an empty
		// SEQUENCE, which decodeValue rejects.
		if (requireExplicit != null)
		{
			// The INTEGER is written under context tag [0] in place of its own tag, as the
			// implicit tagging requires; [1] is used the same way for inhibitMapping.
			seq.addElement(new ASN1GenericPrimitive(new ASN1Integer(requireExplicit),0));
		}
		if (inhibitMapping != null)
		{
			seq.addElement(new ASN1GenericPrimitive(new ASN1Integer(inhibitMapping),1));
		}
		byte[] b = Utils.toBytes(seq);
		isDecoded = true;
		return b;
	}

   /** Decodes policy constraint from ASN.1 content. */
   private void decodeValue()
   {
		try
		{
			UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);

			// [0] is only looked for first, so a value with [1] before [0] leaves requireExplicit
			// null.
			if (sis.hasMoreData() && sis.getCurrentTag() == 0)
			{
				// read the implicitly tagged value as an INTEGER
				sis.setCurrentTag(2);
				requireExplicit = ASN1Integer.inputValue(sis);
			}
			else
			{
				// Cleared so a value set before decoding does not survive when the encoding lacks
				// it.
				requireExplicit = null;
			}

			if (sis.hasMoreData() && sis.getCurrentTag() == 1)
			{
				// As for [0], the tag is replaced by the universal INTEGER tag before reading.
				sis.setCurrentTag(2);
				inhibitMapping = ASN1Integer.inputValue(sis);
			}
			else
			{
				inhibitMapping = null;
			}

			// At least one of the two values must be present; the stream is closed only after this
			// check passes.
			if (requireExplicit == null && inhibitMapping == null)
			{
				throw new ASN1FormatException("Malformed extension contents");
			}
			else
			{
				sis.terminate();
			}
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

		StringBuffer s = new StringBuffer(
			"policyConstraintsExtension {oid = " + 
			TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = [");

		boolean began = false;
		if (getRequireExplicitPolicy() != null)
		{
			s.append("requireExplicit = " + getRequireExplicitPolicy());
			began = true;
		}

		if (getInhibitPolicyMapping() != null)
		{
			if (began) s.append(", ");
			s.append("inhibitMapping = " + getInhibitPolicyMapping());
		}
		
		s.append("]}");
		return s.toString();
   }

}
