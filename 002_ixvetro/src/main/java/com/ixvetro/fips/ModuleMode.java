package com.ixvetro.fips;

/**
 * Holds the module mode.  Loading this class runs the FIPS_140_2
 * power-up self-test.
 *
 */
final class ModuleMode {
	/**
	 * Whether this module is running in approved mode.
	 */
	public static final boolean APPROVED_MODE = false;

	static {
		/* 
		 * make sure that FIPS_140_2 is initialized.
		 */
		FIPS_140_2.powerUpSelfTest();
	}

	/**
	 * Reading the constant APPROVED_MODE is inlined and does not load this class.
	 */
	private ModuleMode () { }
}
