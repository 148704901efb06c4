package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * This Exception is thrown to indicate the MAC authentication state is unknown, unable to authenticate, or that server authentication has failed.
 */
public
  class AuthenticationException extends Exception
{
  /**
   * Loading this exception class runs the FIPS 140-2 power-up self test, like the other classes in
   * this package.
   */
  static
    {
      FIPS_140_2.powerUpSelfTest();
    }

   /**
    *  Constructs an AuthenticationException with no specified detail message.
    *
    * @see       #AuthenticationException(String)
    */
    public AuthenticationException()
    {
	super();
    }
    
   /**
    *  Constructs an AuthenticationException with the specified detail message.
    *
    * @param s the detail message
    */
    public AuthenticationException(String s)
    {
	super(s);
    }
    
}
