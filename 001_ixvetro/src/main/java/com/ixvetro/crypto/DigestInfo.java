package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** 
 *  Pairing of digest value and digest algorithm ID.
 */
public final class DigestInfo 
    implements ASN1Object
{
    /**
     * Both fields are set either by the constructor or by input.
     */
    private AlgorithmIdentifier digestAlgID;
    private byte[] digest;

    /** 
     *  Instantiates a DigestInfo with its data members.
     *  @param digestAlgID  digest algorithm ID
     *  @param digest       digest of some value
     */
    public DigestInfo(AlgorithmIdentifier digestAlgID, byte[] digest)
    {
	this.digestAlgID = digestAlgID;
	// The array is stored by reference, not copied.
	this.digest = digest;
    }
    
    /** 
     *  Instantiates a DigestInfo by decoding an input stream
     *  @param is           input stream
     *  @exception IOException unable to parse DER-encoded data
     */
    public DigestInfo(InputStream is) throws IOException
    {
	input(is);
    }

    /** 
     *  Returns digest algorithm ID
     *  @return             digest algorithm ID
     */
    public AlgorithmIdentifier getDigestAlgID()
    {
	return digestAlgID;
    }
    
    /**
     *  Returns digest value
     *  @return             digest value
     */
    public byte[] getDigest()
    {
	return digest;
    }
    
    /**
     *  Compares this DigestInfo with its arguments.
     *  @param digestAlgID  digest algorithm ID
     *  @param digest       digest value of some value
     *  @return  true       values matched
     *           false      values did not match
     */
    public boolean equals(AlgorithmIdentifier digestAlgID, byte[] digest)
    {
	// The digestAlgID argument must be non-null, since its equals method is called. Digests are
	// compared by content.
	return (digestAlgID.equals(this.digestAlgID)) && (Utils.areEqual(digest, this.digest));
    }

    /** 
     *  Compares the this DigestInfo with another DigestInfo
     *  @param o            object to compare with
     *  @return  true       equal objects
     *           false      could not match or not a DigestInfo
     */
    public boolean equals(Object o)
    {
	// Returns false for null and for any other type.
	if((o != null) && (o instanceof DigestInfo))
	{
	    DigestInfo di = (DigestInfo)o;
	    return equals(di.digestAlgID, di.digest);
	}else
	    return false;
    }

    /**
     *  Returns a hash code consistent with equals
     *  @return             hash code of the digest value
     */
    public int hashCode()
    {
	return Arrays.hashCode(digest);
    }
    
    /** 
     *  Returns a text representation of the DigestInfo
     *  @return             a text representation of the DigestInfo
     */
    public String toString()
    {
	return(new StringBuffer().append(digestAlgID).append(": ").append(Utils.toHexString(digest)).toString());
    }
    
    // ASN1Input

    /**
     *  Decodes the contents into data members.
     *  @param is           stream containing the DER encoding of of the object.
     *  @exception IOException unable to parse DER-encoded data
     */
    public void input(InputStream is) throws IOException
    {
	// Decodes SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }. terminate ends reading the
	// sequence.
	ASN1SequenceInputStream di = new ASN1SequenceInputStream(is);
	digestAlgID = new AlgorithmIdentifier(di);
	digest = ASN1OctetString.inputValue(di);
        di.terminate();
	// Drops any cached encoding so it is rebuilt from the decoded fields.
	update();
    }

    // ASN1Streamable & ASN1Length

    /**
     *  DER encode the object to a stream
     *  @param os           output stream to receive the DER encoding
     *  @exception IOException  error writing to stream
     */

    public void output(OutputStream os) throws IOException
    {
	toASN1Sequence().output(os);
    }
    /**
     *  Returns length of contents encoded
     */

    public int length()
    {
	return toASN1Sequence().length();
    }
    
    // internal
    //
    //  Encode the object to an ASN.1 sequence
    //
    
    private ASN1Sequence contents = null;

    private void update()
    {
	contents = null;
    }

    private ASN1Sequence toASN1Sequence()
    {
	// Built once and then reused. No setter exists, so only input changes the fields, and it
	// clears the cache.
	if(contents == null){
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(digestAlgID);
	    s.addElement(new ASN1OctetString(digest));
	    contents = s;
	}
	return contents;
    }
}
