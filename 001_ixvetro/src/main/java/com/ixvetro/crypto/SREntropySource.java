package com.ixvetro.crypto;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.SecureRandom;

/**
 * An entropy source that uses a <code>java.security.SecureRandom</code>
 * to generate its stream of random bytes. The instance method
 * <code>generateSeed(int)</code> is used when available; otherwise
 * the static <code>getSeed(int)</code> method is used.
 */

public class SREntropySource extends EntropySource
{
	private Method method;
	private Object target;
		
	/**
	 * Constructs an SREntropySource backed by a new SecureRandom
	 * instance.
	 */

	public SREntropySource ()
	{
		this(new SecureRandom());
	}

	/**
	 * Constructs an SREntropySource backed by a specified SecureRandom
	 * instance.
	 *
	 * @param random SecureRandom instance used to generate the data
	 */

	public SREntropySource (SecureRandom random)
	{
		super();
		try {
			Class srClass = random.getClass();
			Class[] parameterTypes = { int.class };
			Method test = null;
			try {
				// The instance method generateSeed is preferred. When it is absent, the lookup of
				// getSeed below must succeed, or construction fails with IllegalStateException.
				test = srClass.getMethod("generateSeed", parameterTypes);
			}
			catch (NoSuchMethodException nsme) {}
			if ( test != null ) {
				method = test;
				target = random;
			}
			else {
				// getSeed is static, so no target instance is needed
				method 
					= srClass.getMethod("getSeed", parameterTypes);
				target = null;
			}
		}
		catch (Exception e) {
			throw new IllegalStateException("Problems locating a method: "
							+e.getMessage());
		}
	}


	public byte generateByte ()
	{
		try {
			// One byte is requested per call, each through a reflective invocation.
			Object array = method.invoke(target, new Object[]{ new Integer(1) });
			return Array.getByte(array, 0);
		}
		catch (Exception e) {
			throw new IllegalStateException("Problems invoking the method: "
							+method+": "+e.getMessage());
		}
	}

	
	public void clear() {}


	/**
	 * Fills and returns the caller's array. Unlike generateByte, this method is synchronized.
	 */
	public synchronized byte[] generateBytes (byte[] bytes)
	{
		try {
			Object array = method.invoke(target, new Object[]{ new Integer(bytes.length) });
			for ( int i = 0; i < bytes.length; i++ )
				bytes[i] = Array.getByte(array, i);
			return bytes;
		}
		catch (Exception e) {
			throw new IllegalStateException("Problems invoking the method: "
							+method+": "+e.getMessage());
		}
	}
}
