package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Exception thrown when input is in an invalid format. For example, when the parsed
 * number of bytes does not match field length.
 */
public class InvalidFormatException extends IllegalArgumentException
{
	static {
		// This exception is unchecked, being an IllegalArgumentException. Loading the class runs
		// FIPS_140_2.powerUpSelfTest once.
		FIPS_140_2.powerUpSelfTest();
	}

/**
 * Constructor.
 */
	public InvalidFormatException()
	{ super(); }

/**
 * Constructor with detailed message.
 * @param s Message to describe this exception.
 */
	public InvalidFormatException(String s)
	{ super(s); }
}
