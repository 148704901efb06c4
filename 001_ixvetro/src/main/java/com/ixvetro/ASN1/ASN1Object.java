package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
 * An ASN.1 value that reads itself from and writes itself to a stream in DER
 * (reading also accepts BER). <code>length</code> is the length of the whole
 * encoding, header and body.
 * @see ASN1Header
 */
public interface ASN1Object extends Streamable {
}
