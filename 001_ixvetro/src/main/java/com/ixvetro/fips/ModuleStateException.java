/*
 * Unchecked exception whose class loading first runs the module power-up self test.
 */
package com.ixvetro.fips;

public final class ModuleStateException extends RuntimeException
{
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	public ModuleStateException()
	{
		super();
	}
	
	public ModuleStateException(String message)
	{
		super(message);
	}
}
