package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/*
 * Input stream over the body of an ASN.1 SET.
 */
public class ASN1SetInputStream
    extends ASN1ConstructedInputStream
{

    /**
     * Elements are read from this stream while hasMoreData holds, then terminate is called.
     */
    public ASN1SetInputStream(InputStream is)
	throws IOException
    {
	// SET tag, universal class
	super(is, 17,
	      0);
    }

}
