package com.ixvetro.utils;

/**
 * Unchecked exception thrown during content generation to communicate
 * the presence of critical failures to upper layers.
 *
 */
public class StreamableOutputException extends RuntimeException{

  public StreamableOutputException(){
    super();
  }

  public StreamableOutputException(String s){
    super(s);
  }

  public StreamableOutputException(Exception e){
    this(e.toString());
  }

}
