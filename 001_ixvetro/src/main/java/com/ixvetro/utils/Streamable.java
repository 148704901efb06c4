package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes itself to and reads itself from a stream.
 */
public interface Streamable {

  /**
   * Write the encoding of this object.
   */
  public void output(OutputStream os) throws IOException;

  /**
   * Read this object from its encoding.
   */
  public void input(InputStream is) throws IOException;

  /**
   * Return the number of bytes that <code>output</code> writes.
   */
  public int length();
}
