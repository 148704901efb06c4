package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class that represents an ASN1Object with an encoding
 * cache.
 */
class CachedASN1Object implements ASN1Object {

  private byte[] encoded;

  /**
   * Creates a new object with the encoding initialized to that
   * of the given object.
   */
  CachedASN1Object(ASN1Object o) {
    // The encoding is taken once here, so later changes to o are not seen.
    encoded = Utils.toBytes(o);
  }


  public void output(OutputStream os) throws IOException {
    os.write(encoded);
  }


  public void input(InputStream is) throws IOException {
    // This wrapper only holds a fixed encoding, so input always throws.
    throw new IllegalStateException();
  }


  public int length() {
    return encoded.length;
  }


  /**
   * Returns the cached encoding.
   */
  public byte[] getEncoded() {
    return encoded;
  }

}
