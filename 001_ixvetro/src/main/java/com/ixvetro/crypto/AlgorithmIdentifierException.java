package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Thrown if an <a href=AlgorithmIdentifier.html>AlgorithmIdentifier</a>s is used to create a Key that does not match the requested Key object class (for example, initializing RSA with an EC AlgorithmIdentifier).
 */
public
  class AlgorithmIdentifierException extends Exception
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
    *  Constructs an AlgorithmIdentifierException with a null detail message.
    *
    * @see       #AlgorithmIdentifierException(String)
    */
    public AlgorithmIdentifierException()
    {
	super();
    }
    
   /**
    *  Constructs an AlgorithmIdentifierException with the specified message.
    *
    * @param s the message.
    */
    public AlgorithmIdentifierException(String s)
    {
	super(s);
    }
    
}
