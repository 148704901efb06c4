package com.ixvetro.ASN1;

/**
 * Constants of the ASN.1 encoding: universal tag numbers, tag classes and
 * encoding methods.  A tag class is kept in place, in the top two bits of the
 * identifier octet.
 */
public interface ASN1 {

  public static final int TAG_INTEGER = 2;
  public static final int TAG_OCTET_STRING = 4;
  public static final int TAG_NULL = 5;
  public static final int TAG_OBJECT_ID = 6;
  public static final int TAG_SEQUENCE = 16;

  public static final int TAG_CLASS_UNIVERSAL = 0x00;
  public static final int TAG_CLASS_CONTEXT_SPECIFIC = 0x80;

  public static final int METHOD_PRIMITIVE = 0;
  public static final int METHOD_CONSTRUCTED = 1;
  /** Constructed, with the indefinite length form. */
  public static final int METHOD_CONSTRUCTED_INDEF = 2;
}
