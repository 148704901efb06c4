package com.ixvetro.utils;

import java.io.IOException;

/**
 * Exception thrown to communicate the presence of invalid input data.
 *
 */
public class InvalidInputException extends IOException{

  public InvalidInputException(){
    super();
  }

  public InvalidInputException(String oobInfo){
    super(oobInfo);
  }

  public InvalidInputException(Exception e){
    this(e.toString());
  }

}
