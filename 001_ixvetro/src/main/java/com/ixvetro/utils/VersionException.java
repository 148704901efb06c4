package com.ixvetro.utils;

import java.math.BigInteger;

/**
 * Thrown to express the lack of compatibility in terms of operational
 * versions.
 *
 */
public class VersionException extends InvalidInputException{

  public VersionException(){
    super();
  }

  public VersionException(String s){
    super(s);
  }

  public VersionException(BigInteger version,int expectedVersion){
    this("Got version "+version+" instead of "+expectedVersion+".");
  }
}
