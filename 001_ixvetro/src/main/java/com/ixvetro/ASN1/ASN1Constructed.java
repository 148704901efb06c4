package com.ixvetro.ASN1;

/**
 * Marks an ASN.1 value in the constructed encoding: its body is a series of
 * encoded elements.
 */
public interface ASN1Constructed extends ASN1Object {
}
