package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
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
import java.util.Vector;

/**
 * class NameConstraintsExtession implements the Name Constraints 
 * extension for X.509 v3 certificates. This class is used to encode a 
 * Name Constraints Extension, or decode the contents 
 * of a NameConstraints ASN.1 structure
 * <pre>
 * id-ce-nameConstraints OBJECT IDENTIFIER ::=  { id-ce 30 }
 *
 * NameConstraints ::= SEQUENCE {
 *      permittedSubtrees       [0]     GeneralSubtrees OPTIONAL,
 *      excludedSubtrees        [1]     GeneralSubtrees OPTIONAL }
 *
 * GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree
 *
 * GeneralSubtree ::= SEQUENCE {
 *      base                    GeneralName,
 *      minimum         [0]     BaseDistance DEFAULT 0,
 *      maximum         [1]     BaseDistance OPTIONAL }
 *
 * BaseDistance ::= INTEGER (0..MAX)
 * </pre>
 */
public class NameConstraintsExtension extends X509Extension
{
	/** OID for name constraints extension */
    private static final ASN1ObjectID TYPE = PKIX.id_ce_nameConstraints;

	/**
	 * A null list is absent from the encoding; toByteArray also omits an empty one.
	 */
	private Vector permitted;
	private Vector excluded;

    /** Constructs a new name constraint extension with no content */
    public NameConstraintsExtension()
	{
		super(TYPE);
	}

    /** 
     * constructs a new name constraint extension and initializes it with
     * a set of permitted and excluded GeneralName's -- the extension
     * is marked a critical 
     * @param permitted a vector containing permitted subtree GeneralName's
     * @param excluded a vector containing excluded subtree GeneralName's
     */
	public NameConstraintsExtension(Vector permitted,Vector excluded)
	{
		// Unlike the three-argument form, this one always marks the extension critical.
		this(permitted,excluded,true);
	}

    /**
     * Constructs a new name constraint extension and initializes it with
     * a set of permitted and excluded GeneralName's lists.
     * @param permitted a vector containing permitted subtree GeneralName's
     * @param excluded a vector containing excluded subtree GeneralName's
     * @param critical specifies whether the extension is critical
     */
	public NameConstraintsExtension(Vector permitted, 
									Vector excluded,
									boolean critical)
	{
		super(TYPE,critical);
		// The caller's Vectors are kept, not copied, until an add call decodes the value into new
		// ones.
		this.permitted = permitted;
		this.excluded = excluded;
		setValue(toByteArray());
	}

    /** 
     * constructs a new name constraint extension from ASN1 contents in an input stream
     * @stream DER encoding of extension data
     */
	public NameConstraintsExtension(InputStream is)
		throws IOException
	{
		super(is);
	}

	/** 
     * returns list of permitted GeneralName's for this extension.
	 * @return the list of permitted GeneralNames
	 */
	public Vector getPermittedSubtrees()
	{
		if (!isDecoded) decodeValue();
		// Returns the internal Vector, so edits made through it are not re-encoded until the next
		// add call.
		return permitted;
	}

	/** 
     * returns list of excluded GeneralName's for this extension.
	 * @return the list of excluded GeneralNames
	 */
	public Vector getExcludedSubtrees()
	{
		if (!isDecoded) decodeValue();
		return excluded;
	}

	public void addPermittedSubtree(GeneralName name)
	{
		if (!isDecoded && getValue() != null) decodeValue();
		if (permitted == null)
		{
			// The list is created on first add, so a list that was absent becomes present with one
			// name.
			permitted = new Vector();
		}
		permitted.addElement(name);
		setValue(toByteArray());
	}
	
	public void addExcludedSubtree(GeneralName name)
	{
		if (!isDecoded && getValue() != null) decodeValue();
		if (excluded == null)
		{
			excluded = new Vector();
		}
		excluded.addElement(name);
		setValue(toByteArray());
	}

   /** Converts name constraint to ASN.1 content. */
	private byte[] toByteArray()
	{
		ASN1Sequence nameCons = new ASN1Sequence();
		// An empty list is left out because GeneralSubtrees must hold at least one subtree.
		if (permitted != null && permitted.size() > 0)
		{
			ASN1GenericConstructed perm = new ASN1GenericConstructed(0);
			int len = permitted.size();
			for (int i = 0; i < len; i++)
			{
				// Each name becomes a GeneralSubtree holding only its base; minimum is left to its
				// default of 0 and maximum is absent.
				ASN1Sequence s = new ASN1Sequence();
				s.addElement((GeneralName)permitted.elementAt(i));
				perm.addElement(s);
			}
			nameCons.addElement(perm);
		}

		if (excluded != null && excluded.size() > 0)
		{
			ASN1GenericConstructed excl = new ASN1GenericConstructed(1);
			int len = excluded.size();
			for (int i = 0; i < len; i++)
			{
				ASN1Sequence s = new ASN1Sequence();
				s.addElement((GeneralName)excluded.elementAt(i));
				excl.addElement(s);
			}
			nameCons.addElement(excl);
		}
		byte[] b = Utils.toBytes(nameCons);
		isDecoded = true;
		return b;
	}

   /** Decodes name constraint from ASN.1 content. */
   private void decodeValue()
   {
		try
		{
			UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);

			// The [0] list is only looked for before [1], matching the field order in
			// NameConstraints.
			if (sis.hasMoreData() && sis.getCurrentTag() == 0)
			{
				// read the implicitly tagged subtrees as a SEQUENCE
				sis.setCurrentTag(16);
				ASN1SequenceInputStream permis = new ASN1SequenceInputStream(sis);
				permitted = new Vector();
				while (permis.hasMoreData())
				{
					ASN1Sequence s = new ASN1Sequence(permis);
					// Only the base name is kept; any minimum or maximum in the subtree is not
					// read.
					permitted.addElement(new GeneralName(Utils.toStream(s.elementAt(0))));
				}
				// The inner list is closed before the outer stream is tested for the [1] tag.
				permis.terminate();
			}

			if (sis.hasMoreData() && sis.getCurrentTag() == 1)
			{
				// As for [0], the implicit tag is replaced by the universal SEQUENCE tag before
				// reading.
				sis.setCurrentTag(16);
				ASN1SequenceInputStream exclis = new ASN1SequenceInputStream(sis);
				excluded = new Vector();
				while (exclis.hasMoreData())
				{
					ASN1Sequence s = new ASN1Sequence(exclis);
					excluded.addElement(new GeneralName(Utils.toStream(s.elementAt(0))));
				}
				exclis.terminate();
			}
			sis.terminate();

			// A value holding neither list is rejected; a present but empty list still gives an
			// empty, non-null Vector.
			if (permitted == null && excluded == null)
			{
				throw new ASN1FormatException("No name constraints defined for extension");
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
			"nameConstraintsExtension {oid = " + 
			TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = [");

		boolean began = false;
		// A list shows as "{}" when present but empty, and is left out when null.
		if (getPermittedSubtrees() != null)
		{
			s.append("permitted = {");

			boolean mid = false;
			int size = getPermittedSubtrees().size();
			for (int i = 0; i < size; i++)
			{
				if (mid) s.append(", ");
				s.append(((GeneralName)getPermittedSubtrees().elementAt(i)).toString());
				mid = true;
			}
			s.append("}");
			began = true;
		}

		if (getExcludedSubtrees() != null)
		{
			if (began) s.append(", ");
			s.append("excluded = {");

			boolean mid = false;
			int size = getExcludedSubtrees().size();
			for (int i = 0; i < size; i++)
			{
				if (mid) s.append(", ");
				s.append(((GeneralName)getExcludedSubtrees().elementAt(i)).toString());
				mid = true;
			}
			s.append("}");
		}

		s.append("]}");
		return s.toString();
   }

}
