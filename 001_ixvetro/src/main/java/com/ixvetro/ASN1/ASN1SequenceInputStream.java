package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over the body of an ASN.1 SEQUENCE which holds
 * elements.  Use hasMoreData to find out when all data is exhausted.
 * 
 */
public class ASN1SequenceInputStream
    extends ASN1ConstructedInputStream
{
    
    /**
     * Elements are read from this stream while hasMoreData holds, then terminate is called.
     */
    public ASN1SequenceInputStream(InputStream is)
	throws IOException
    {
	// SEQUENCE tag, universal class
	super(is, 16,
	      0);
    }

}
