package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Exception thrown if a Streamable class is initialized for an inputStream but
 * irrecoverable errors occur while reading the InputStream.
 */
public class StreamableInputException extends RuntimeException
{
	static {
		// Unchecked, as a RuntimeException. Loading the class runs FIPS_140_2.powerUpSelfTest
		// once.
		FIPS_140_2.powerUpSelfTest();
	}

/**
 * Constructor. */
	public StreamableInputException()
	{ super(); }

/**
 * Constructor with detailed message.
 * @param s A message to describe this exception.
 */
	public StreamableInputException(String s)
	{ super(s); }
}
