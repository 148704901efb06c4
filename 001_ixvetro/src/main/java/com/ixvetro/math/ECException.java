package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

/**
 * Indicates an error when a mathematical calculation attempted produced an
 * illegal result, <em>e.g.</em> trying to create an elliptic curve with
 * parameters that generate a singular curve. 
 */
public class ECException extends Exception {
  /**
   * Runs the FIPS 140-2 power-up self test when this class is first initialized.
   */
  static 
    {
      FIPS_140_2.powerUpSelfTest();
    }

  public ECException() {
    super();
  }

  public ECException(String s) {
    super(s);
  }
}
