/*
 * Unchecked exception; loading this class first runs the module power-up self test.
 */
package com.ixvetro.fips;

public final class SelfTestException extends RuntimeException
{	
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	public SelfTestException()
	{
		super();
	}	

	public SelfTestException(String message)
	{
		super(message);
	}

}
