package com.ixvetro.utils;

import java.io.OutputStream;

/**
 * Write method does absolutely nothing except consume input data
 * without any error. Useful to drain incoming streams/channels.
 *
 */
public class NullOutputStream extends OutputStream{
  public void write(int b){};
}
