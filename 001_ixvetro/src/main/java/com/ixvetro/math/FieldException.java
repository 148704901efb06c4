package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

/** 
 * Thrown to indicate that the field is not valid.
 */
public class FieldException extends Exception {
    /**
     * Runs the power-up self test once, when this class is first initialized, before any exception
     * is built.
     */
    private static void init() {
      FIPS_140_2.powerUpSelfTest();
    }
    static { init(); }

    /**
     * Constructs a <code>FieldException</code> with no detail 
     * message.
     */
    public FieldException(){
    }

    /**
     * Constructs a <code>FieldException</code> with the specified detail message.
     * @param   s   the detail message.
     */
    public FieldException(String s){
	super(s);
    }

}
