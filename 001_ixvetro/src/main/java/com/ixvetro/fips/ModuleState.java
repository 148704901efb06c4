/*
 * Defines the fixed set of module states, each with a numeric code and a name. They are constants
 * of a class with a private constructor, so states are compared by identity. The code range sets
 * the kind of state: 100 to 199 are recoverable errors, 200 to 299 are unrecoverable ones, and
 * anything else, such as READY at 0, is not an error.
 */
package com.ixvetro.fips;

public final class ModuleState
{
	public static final ModuleState READY 			= new ModuleState(0,   "READY"); 
        public static final ModuleState NOT_INITIALIZED 	= new ModuleState(1,   "NOT_INITIALIZED"); 
	public static final ModuleState TESTING 	= new ModuleState(2,   "TESTING"); 
	
	//100-199 Recoverable errors
        public static final ModuleState ERROR_TEST_DSA_KEY_GENERATION	= new ModuleState(101, "ERROR_TEST_DSA_KEY_GENERATION");
        public static final ModuleState ERROR_TEST_RSA_KEY_GENERATION	= new ModuleState(102, "ERROR_TEST_RSA_KEY_GENERATION");
        public static final ModuleState ERROR_TEST_DH_KEY_GENERATION	= new ModuleState(103, "ERROR_TEST_DH_KEY_GENERATION");
        public static final ModuleState ERROR_TEST_ECDSA_KEY_GENERATION	= new ModuleState(104, "ERROR_TEST_ECDSA_KEY_GENERATION");
        public static final ModuleState ERROR_TEST_RNG_CONTINUOUS 	= new ModuleState(105, "ERROR_TEST_RNG_CONTINUOUS");
		
	//200-299 Unrecoverable errors														
        public static final ModuleState ERROR_TEST_DES_KNOWN_ANSWER 	= new ModuleState(201, "ERROR_TEST_DES_KNOWN_ANSWER");
        public static final ModuleState ERROR_TEST_3DES_KNOWN_ANSWER 	= new ModuleState(202, "ERROR_TEST_3DES_KNOWN_ANSWER"); 
        public static final ModuleState ERROR_TEST_AES_KNOWN_ANSWER 	= new ModuleState(203, "ERROR_TEST_AES_KNOWN_ANSWER"); 
        public static final ModuleState ERROR_TEST_SHA1_KNOWN_ANSWER 	= new ModuleState(204, "ERROR_TEST_SHA1_KNOWN_ANSWER");
	public static final ModuleState ERROR_TEST_DSA 			= new ModuleState(205, "ERROR_TEST_DSA");
	public static final ModuleState ERROR_TEST_RSA				= new ModuleState(206, "ERROR_TEST_RSA");
	public static final ModuleState ERROR_TEST_SOFTWARE_INTEGRITY= new ModuleState(207, "ERROR_TEST_SOFTWARE_INTEGRITY");
	public static final ModuleState ERROR_TEST_HMAC_KNOWN_ANSWER 	= new ModuleState(208, "ERROR_TEST_HMAC_KNOWN_ANSWER");
	public static final ModuleState ERROR_TEST_ECDSA 			= new ModuleState(209, "ERROR_TEST_ECDSA");
	public static final ModuleState ERROR_TEST_RNG_KNOWN_ANSWER 	= new ModuleState(210, "ERROR_TEST_RNG_KNOWN_ANSWER");
		
    /**
     * Placed after the constants, so they already exist when the power-up self test runs during
     * this class's initialization.
     */
    static
    {
        FIPS_140_2.powerUpSelfTest();
    }
    
	/**
	 * The numeric code whose range the error checks below test.
	 */
	private final int 		  value;								   					   									
	private final String	description;

	/**
	 * Private, so the constants above are the only instances.
	 */
	private ModuleState(int value, String description)
	{
		this.value 		= value;
		this.description= description;
	}
		
	public String getDescription()
	{
		return description;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * For example, code 105 is recoverable and therefore an error, while TESTING at 2 is neither.
	 */
	public boolean isErrorState()
	{
		return isRecoverableErrorState() || isUnrecoverableErrorState();
	}

	public boolean isRecoverableErrorState()
	{
		return (value >= 100 && value < 200);
	}

	public boolean isUnrecoverableErrorState()
	{
		return (value >= 200 && value < 300);
	}


	/**
	 * Gives the name, then the code in parentheses, for example
	 * ERROR_TEST_SOFTWARE_INTEGRITY(207).
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(description);
		sb.append('(');
		sb.append(value);
		sb.append(')');
		return sb.toString();
	}
}
