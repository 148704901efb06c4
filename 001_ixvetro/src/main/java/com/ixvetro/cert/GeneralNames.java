package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements Certificate Extension GeneralNames.
 *
 * <HR> Implements the <I>GeneralNames</I> extension type:
 * <PRE>
 *
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 *
 * GeneralName ::= CHOICE {
 *    rFC822Name                [1] IA5String,
 *    dNSName                   [2] IA5String,
 *    x400Address               [3] ORAddress,
 *    directoryName             [4] Name,
 *    ediPartyName              [5] EDIPartyName,
 *    uniformResourceIdentifier [6] IA5String,
 *    iPAddress                 [7] OCTET STRING,
 *    registeredID              [8] OBJECT IDENTIFIER }
 * </PRE>
 *
 */

public
class GeneralNames implements ASN1Object {



    //
    // <PRE>
    // GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
    // </PRE>
    //
    // <H3>Data Fields</H3>
    //
    // <DL COMPACT><DT><CODE>private Vector</CODE></DT>
    // <DD>Vector to hold the GeneralName's.</DD>
    //
    // <DT><CODE>private ASN1Sequence</CODE></DT>
    // <DD>Cache of <CODE>ASN1Sequence</CODE> representation of this certificate
    //     extension</DD>
    // </DL>
    //
    private Vector gns=new Vector();
    /**
     * Cached DER encoding of gns, built lazily by toASN1Sequence. Every method that changes gns
     * through this class calls clearContents, so the next output or length call reflects the
     * change.
     */
    private ASN1Sequence contents;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    /**
     * Default Constructor.
     */
    public GeneralNames () { super (); }


    /**
     * Constructor with a vector of GeneralName's.
     *
     * @param generalNames  Enumeration vector of GeneralName's
     */
     public GeneralNames (Vector generalNames) {
        // Goes through addGeneralNames, so a null vector gives an empty object rather than an
        // exception.
        this();
        addGeneralNames (generalNames);
     }



    /**
     * Constructor with a GeneralName.
     *
     * @param generalName   GeneralName
     */
    public GeneralNames (GeneralName generalName) {
	this();
	addGeneralName (generalName);
    }



    /**
     * Constructor with a X500Name DN.
     *
     * @param directoryName   X500Name distinguished name
     */
    public GeneralNames (X500Name directoryName) {
        this (directoryName, null);
    }



    /**
     * Constructor with a RFC822 name.
     *
     * @param rfc822Name RFC822 String name
     */
    public GeneralNames (String rfc822Name) {
        this (null, rfc822Name);
    }



    /**
     * Constructor with both X500Name name and RFC822Name names.
     *
     * @param directoryName  X500Name distinguished name
     * @param rfc822Name     RFC822 String name
     */
    public GeneralNames (X500Name directoryName, String rfc822Name) {
        // The directory name, when given, is added before the RFC822 name. Null arguments are
        // skipped, so two nulls give an empty object that output will refuse to write.
        this();
        if (directoryName != null)
            addGeneralName (directoryName);
        if (rfc822Name != null)
            addGeneralName (rfc822Name);
    }



    /**
     * Constructor from an input stream.
     *
     * @param is InputStream
     * @exception java.io.IOException
     */
    public GeneralNames (InputStream is) throws IOException {
        // input throws if the stream holds no names, so an object built this way always holds at
        // least one.
        super();
        input (is);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods to set and retrieve GeneralName's, etc.
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    /**
     * Adds a directory name.
     *
     * @param directoryName  X500Name distinguished name
     */
    public void addGeneralName (X500Name directoryName) {
        if (directoryName != null)
            addGeneralName (new GeneralName (directoryName));
    }



    /**
     * Adds a RFC822 name.
     *
     * @param rfc822Name RFC822 String name
     */
    public void addGeneralName (String rfc822Name) {
        if (rfc822Name != null)
            addGeneralName (new GeneralName (GeneralName.Type.RFC822_NAME,
                                rfc822Name));
    }



    /**
     * Adds the GeneralName to the GeneralNames.
     *
     * @param generalName GeneralName to add
     */
    public void addGeneralName (GeneralName generalName) {
        // Null is ignored silently. Only a real addition invalidates the cached encoding.
        if (generalName != null) {
            gns.addElement (generalName);
            clearContents();
        }
    }




    /**
     * Adds a vector of GeneralName's to the GeneralNames.
     *
     * @param generalNames  Enumeration vector of GeneralName's
     */
    public void addGeneralNames (Vector generalNames) {
        // Elements are appended as given, with no null or type check. Later casts to GeneralName
        // assume every element is one.
        if (generalNames != null) {
            int j=generalNames.size();
        	for (int i=0; i<j; i++)
        	    gns.addElement (generalNames.elementAt(i));
            clearContents();
    	}
    }





    /**
     * Removes the directory name.
     *
     * @param directoryName  X500Name distinguished name
     *
     * @return               Whether the removal was successfull
     */
    public boolean removeGeneralName (X500Name directoryName) {
        // Removal relies on GeneralName equality, so a newly built name matches an equal one
        // already held.
        if (directoryName != null)
            return removeGeneralName (new GeneralName (directoryName));
        else
            return false;
    }



    /**
     * Removes the RFC822 name.
     *
     * @param rfc822Name RFC822 String name
     *
     * @return           Whether the removal was successfull
     */
    public boolean removeGeneralName (String rfc822Name) {
        if (rfc822Name != null)
            return removeGeneralName (new GeneralName
                                (GeneralName.Type.RFC822_NAME, rfc822Name));
        else
            return false;
    }



    /**
     * Removes the GeneralName from the GeneralNames
     *
     * @param generalName GeneralName to remove
     *
     * @return            Whether the removal was successfull
     */
    public boolean removeGeneralName (GeneralName generalName) {
    	boolean rv = false;
        if (generalName != null) {
    	    if (rv = gns.removeElement(generalName));
	        clearContents();
        }
        return rv;
    }



    /**
     * Removes the GeneralName from the GeneralNames
     *
     * @param index Index of the GeneralName to be removed
     *
     * @return      The removed GeneralName
     */
    public GeneralName removeGeneralName (int index) {
        // An out-of-range index throws from elementAt before anything is removed or the cache is
        // cleared.
        GeneralName rv = (GeneralName) gns.elementAt(index);
        gns.removeElementAt(index);
        clearContents();
	    return rv;
    }



    /**
     * Removes a vector of GeneralName's from the GeneralNames.
     *
     * @param generalNames  Enumeration vector of GeneralName's
     *
     * @return              Whether the removal was successfull
     */
    public boolean removeGeneralNames (Vector generalNames) {
        // Each element removes only its first equal occurrence. The result is true if at least one
        // removal happened, and the cache is cleared only then.
        boolean rv = false;
        if (generalNames != null && generalNames.size() != 0) {
            boolean res = false;
            int j=generalNames.size();
            for (int i=0; i<j; i++) {
        		res = gns.removeElement (generalNames.elementAt(i));
                if (!rv) rv = res;
            }
        }
        if (rv) clearContents();
        return rv;
    }



    /**
     * Gets the GeneralName at a specific location.
     *
     * @param index The index to retrieve a GeneralName
     *
     * @return      The indexed GeneralName
     */
    public GeneralName generalNameAt (int index) {
        return (GeneralName) gns.elementAt(index);
    }



    /**
     * Gets the number of GeneralName's.
     *
     * @return      The number of the GeneralName's
     */
    public int size () {
        return gns.size();
    }



    /**
     * Evaluates the existence of a GeneralName in the set.
     *
     * @param gn The GeneralName to verify
     *
     * @return   Whether the GeneralName was present
     */
    public boolean containsGeneralName (GeneralName gn) {
        if (gn == null || gns == null || gns.size() < 1)
            return false;

        return gns.contains(gn);
    }





    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods to retrieve GeneralName's, etc.
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    /**
     * Returns the string representation of the GeneralNames.
     */
    public String toString() {
        if (gns == null || gns.size() < 1)
            return "General Names: 0 Elements\n";

        StringBuffer sb = new StringBuffer ("GeneralNames: "+gns.size()+" Elements\n");
	    int j=gns.size();
        for (int i=0; i<j; i++)
            sb.append (i+". "+(GeneralName) gns.elementAt(i)+"\n");
        return sb.toString();

    }



    /**
     * Gets the GeneralNames as a vector.
     *
     * @return The vector of GeneralName's
     */
    public Vector getGeneralNames() {
	    // The live vector is returned. Changes made through it do not call clearContents, so an
	    // encoding already cached is not rebuilt.
	    return gns;
    }



    /**
     * Gets an Enumeration of GeneralName's.
     *
     * @return Enumeration of GeneralName's
     */
    public Enumeration generalNames() {
        if (gns == null)
            return (new Vector()).elements();
        else
            return gns.elements();
    }



    /**
     * Gets the list of RFC822 names in the structure.
     *
     * @return               The vector of String RFC822 names
     */
    public Vector getRFC822Names() {
        // Returns null, not an empty vector, when there are no names or none of them is an RFC822
        // name.
        if (gns == null || gns.size()<1)
            return null;

        Vector em = null;
        GeneralName gn;
        int j=gns.size();
        for (int i=0; i<j; i++) {
            gn = (GeneralName) gns.elementAt(i);
            if (gn.getType().equals(GeneralName.Type.RFC822_NAME)) {
                if (em ==null)
                    em = new Vector();
                // Assumes RFC822 entries hold an ASN1String value.
                em.addElement(((ASN1String) gn.getValue()).getValue());
            }
        }
        return em;
    }





    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods for DER input/output
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    /**
     * Reads the object data from the stream.
     *
     * @param is InputStream
     * @exception java.io.IOException
     */
    public void input (InputStream is) throws IOException {
        // Drops any cached encoding first so it cannot outlive the names being replaced.
        clearContents();
        ASN1SequenceInputStream seq = new ASN1SequenceInputStream (is);
        // An empty sequence leaves gns as it was. A new vector is created only when at least one
        // name follows.
        if (seq.hasMoreData()) {
            gns = new Vector();
            while (seq.hasMoreData())
    	        gns.addElement(new GeneralName (seq));
        }
        seq.terminate();
        // SIZE (1..MAX) requires at least one name.
        if (gns == null || gns.size()<1)
            throw new IOException ("General Names can not be Empty");
    }


    /**
     * Writes the ASN1 encoded data to the stream.
     *
     * @param os OutputStream
     * @exception java.io.IOException
     */
    public void output (OutputStream os) throws IOException {
        // The same rule applies on the way out: an empty GeneralNames is never written.
        if (gns == null || gns.size()<1)
            throw new IOException ("General Names is Empty");

        toASN1Sequence ().output(os);
    }



    /**
     * Returns the length of the encoded data.
     */
    public int length() {
        return toASN1Sequence().length();
    }




    ///////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    ///////////////////////////////////////////////////////////////////////////
    //


    private ASN1Sequence toASN1Sequence() {
        // Built from the current vector on first use and reused until clearContents.
        if (contents == null)
            contents = new ASN1Sequence (gns);
        return contents;
    }



    private void clearContents() {
        contents = null;
    }


};
