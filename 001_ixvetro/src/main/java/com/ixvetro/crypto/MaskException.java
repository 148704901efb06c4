package com.ixvetro.crypto;

/**
 * <p>Exception thrown during mask generation.</p>
 */
class MaskException extends Exception {

	/**
	 * Thrown when generateMask is asked for a mask longer than its hash allows.
	 */
	MaskException() {
	}

	MaskException(String s) {
		super(s);
	}
}
