package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An X.509 v3 extension allowing you to specify alternate names for
 * the subject for which the certificate is issued. This class encodes 
 * or decodes the value of the ASN extension
 * <PRE>
 * id-ce-subjectAltName OBJECT IDENTIFIER ::=  { id-ce 17 }

 * SubjectAltName ::= GeneralNames
 *
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 *
 * </PRE>
 */
public class SubjectAltNameExtension extends X509Extension
{
	/** OID for subject alternate name extension */
    private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectAltName;

	/**
	 * Starts empty so addSubjectAltName works on an object built without names.
	 */
	private Vector subjAltName = new Vector();

    /** Constructs a new subject alternate name extension with no content */
    public SubjectAltNameExtension()
	{
		super(TYPE);
	}

    /** 
     * constructs a new subject alternate name extension
     * containing a single name -- extension is marked as not critical
     * @param subjAltName the alternate name to be stored in the extension
     */
	public SubjectAltNameExtension(GeneralName subjAltName)
	{
		this(subjAltName,false);
	}

    /** 
     * constructs a new subject alternate name extension
     * containing a single name
     * @param subjAltName the alternate name to be stored in the extension
     * @param critical specifies whether the extension is critical
     */
	public SubjectAltNameExtension(GeneralName subjAltName, boolean critical)
	{
		super(TYPE,critical);
		this.subjAltName.addElement(subjAltName);
		setValue(toByteArray());
	}

    /** 
     * constructs a new subject alternate name extension
     * containing a list of names -- the extension is marked as not critical
     * @param subjAltName a vector containing alternate names to be stored in the extension
     */
	public SubjectAltNameExtension(Vector subjAltName)
	{
		this(subjAltName,false);
	}

    /**
     * constructs a new subject alternate name extension
     * containing a list of names
     * @param subjAltName a vector containing alternate names to be stored in the extension
     * @param critical specifies whether the extension is critical
     */
	public SubjectAltNameExtension(Vector subjAltName, boolean critical)
	{
		super(TYPE,critical);
		// The caller's Vector is kept, not copied, and replaces the empty default.
		this.subjAltName = subjAltName;
		setValue(toByteArray());
	}

    /** 
     * constructs a new subject alternate name extension 
     * from ASN1 contents in an input stream
     * @stream DER encoding of extension data
     */
	public SubjectAltNameExtension(InputStream is)
		throws IOException
	{
		super(is);
	}

	/** 
     * returns enumeration of GeneralName's for this extension.
	 * @return the enumeration of GeneralName's
	 */
	public Enumeration subjectAltName()
	{
		if (!isDecoded) decodeValue();
		// Enumerates the internal Vector, so the names appear in encoding order.
		return subjAltName.elements();
	}

	/**
     * adds a GeneralName to this extension
	 * @param name the name to be added
	 */
	public void addSubjectAltName(GeneralName name)
	{
		if (!isDecoded && getValue() != null) decodeValue();
		subjAltName.addElement(name);
		setValue(toByteArray());
	}
	
   /** Converts name list to ASN.1 content. */
	private byte[] toByteArray()
	{
		// Every element is encoded in order; an empty list gives an empty SEQUENCE, which
		// decodeValue rejects because GeneralNames needs at least one name.
		byte[] b = Utils.toBytes(new ASN1Sequence(subjAltName));
		isDecoded = true;
		return b;
	}

   /** Decodes name list from ASN.1 content. */
   private void decodeValue()
   {
		try
		{
			UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);

			subjAltName = new Vector();
			while (sis.hasMoreData())
			{
				// Names are read directly from the SEQUENCE with no per-name wrapper, unlike the
				// subtrees in NameConstraintsExtension.
				subjAltName.addElement(new GeneralName(sis));
			}
			sis.terminate();

			// An empty GeneralNames is a format error, which reaches the caller as
			// IllegalStateException if it is an IOException.
			if (subjAltName.size() == 0)
			{
				throw new ASN1FormatException("No GeneralName defined for extension");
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
			"subjectAltNameExtension {oid = " + 
			TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = [");

		if (subjAltName != null)
		{
			s.append("subjectAltNames = {");
			boolean mid = false;
			int size = subjAltName.size();
			for (int i = 0; i < size; i++)
			{
				if (mid) s.append(", ");
				s.append(((GeneralName)subjAltName.elementAt(i)).toString());
				mid = true;
			}
			s.append("}");
		}

		s.append("]}");
		return s.toString();
   }

}
