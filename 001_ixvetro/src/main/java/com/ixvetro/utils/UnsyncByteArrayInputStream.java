package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A lightweight, non-synchronized version of java.io.ByteArrayInputStream.
 */
public class UnsyncByteArrayInputStream extends InputStream
{

	protected	byte		buf[];
	protected	int			pos;
	protected	int			mark;
	protected	int			count;
	
	private   boolean isClosed;

	static {
		FIPS_140_2.powerUpSelfTest();
	}

/**
 * Constructor.
 * @param buf The byte array as the data source of this stream.
 */

	public UnsyncByteArrayInputStream(byte buf[])
	{
		this.buf = buf;
		this.count = buf.length;
	}

/**
 * Constructor.
 * @param buf The data source.
 * @param offset The offset in the buffer where reading will start from.
 * @param length The number of bytes to read from the buffer.
 */

	public UnsyncByteArrayInputStream(byte buf[], int offset, int length)
	{
		this.buf = buf;
		this.pos = offset;
		this.mark = offset;
		// count is capped at buf.length, e.g. a 10-byte array with offset 4 and length 20 gives
		// count 10. mark starts at offset, so reset before any mark returns there.
		this.count = Math.min(offset + length, buf.length);
	}

	private void assertOpen() throws IOException
	{
	  if (isClosed) throw new IOException("input stream closed");
	}
	
	public int available() throws IOException
  {
    assertOpen();
	  return count - pos;
  }

	public void close() throws IOException
	{ isClosed = true; }


  /**
   * readAheadLimit is ignored because the whole array stays available.
   */
  public void mark(int readAheadLimit)
	{ mark = pos; }
	
	public boolean markSupported()
    { return true; }	

	public int read() throws IOException
  {
    assertOpen();
	  // Masking with 0xFF yields 0 to 255, so a byte of value -1 is not taken for end of stream.
	  return (pos < count)? (buf[pos++] & 0xFF) : -1;
  }
	
	public int read(byte b[], int offset, int length) throws IOException
	{
    assertOpen();
		if (b == null)
		{
	  	throw new NullPointerException();
	  }

	  if (offset < 0 
	  			|| offset > b.length 
	        || length < 0 || offset + length > b.length)
	  {
	  	throw new IndexOutOfBoundsException();
	  }

	  if (pos >= count)
	  { return -1; }

		// Only the remaining bytes are copied, e.g. pos 7, count 10 and length 5 copy 3.
		if (pos + length > count)
	  { length = count - pos; }

		if (length <= 0)
	  { return 0; }

	  System.arraycopy(buf, pos, b, offset, length);
	  pos += length;
	  return length;
	}
	
	public void reset() throws IOException
	{ 
    assertOpen();
      pos = mark;
  }

	public long skip(long skip) throws IOException
	{
    assertOpen();
	  // Clamped like read. A negative skip moves nothing and returns 0.
	  if (pos + skip > count)
	  { skip = count - pos; }

		if (skip <= 0)
	  { return 0; }

		pos += skip;
	  return skip;
	}

}
