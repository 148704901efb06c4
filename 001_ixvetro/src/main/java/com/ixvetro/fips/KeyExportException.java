/*
 * Unchecked exception; loading its class first runs the module power-up self test.
 */
package com.ixvetro.fips;

public final class KeyExportException extends RuntimeException
{
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	public KeyExportException()
	{
		super();
	}
	
	public KeyExportException(String message)
	{
		super(message);
	}
}
