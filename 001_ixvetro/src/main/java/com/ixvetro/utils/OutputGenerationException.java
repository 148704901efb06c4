package com.ixvetro.utils;

import java.io.IOException;

/**
 * Exception thrown during content generation to communicate
 * low level failures to object dealing directly with web-related 
 * APIs.
 *
 */
public class OutputGenerationException extends IOException{

  public OutputGenerationException(){
    super();
  }

  public OutputGenerationException(String oobInfo){
    super(oobInfo);
  }

  public OutputGenerationException(Exception e){
    this("{original exception is "+e.toString()+"}");
  }
}
