package com.ixvetro.ASN1;

/**
 * An ASN.1 value with its own tag: the header returned by <code>getHeader</code>
 * holds its tag, tag class, encoding method and body length.
 */
public interface ASN1TaggedObject extends ASN1Object, ASN1 {

  public ASN1Header getHeader();
}
