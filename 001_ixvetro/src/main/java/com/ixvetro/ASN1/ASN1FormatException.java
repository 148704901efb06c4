package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidInputException;

/**
 * Thrown when an input does not hold the ASN.1 encoding that is expected.
 */
public class ASN1FormatException extends InvalidInputException {

  public ASN1FormatException(String s) {
    super(s);
  }
}
