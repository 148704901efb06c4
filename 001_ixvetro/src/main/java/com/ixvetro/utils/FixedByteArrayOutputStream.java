package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 *	This implements an OutputStream like ByteArrayOutputStream but does not
 * resize the internal buffer.  Thus, as soon as the buffer is exhausted, any
 * writes will return with an error.  This is intended to be used when you know
 * exactly when you expect to put the output stream.
 */
public class FixedByteArrayOutputStream 
	extends OutputStream
{
	protected byte buf[];
	protected int count;
	private boolean isClosed;
	
	public FixedByteArrayOutputStream(int size)
	{	
		this(new byte[size]);
	}

	public FixedByteArrayOutputStream(byte[] buf)
	{	if (buf == null) throw new NullPointerException();
		// The caller's array is used as is, without copying, so writes land directly in it.
		this.buf = buf;
	}

	public void close() throws IOException
	{	isClosed = true;
	}
	
	/**
	 * reset only rewinds the count; a closed stream stays closed.
	 */
	public void reset()
	{	count = 0;
	}
	
	public int size()
	{	return count;
	}

	public int bufSize()
	{	return buf.length;
	}

	/**
	 *	Returns a copy of the bytes written so far
	 */
	public byte[] toByteArray()
	{	byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}

	/**
	 *	Returns the internal buffer directly, only valid when the stream
	 * is full of data
	 */
	public byte[] getBytes()
	{	if (count != buf.length)
			throw new IllegalStateException("getBytes only valid for full buffer");
		// Because the caller shares buf, a reset followed by further writes overwrites bytes the
		// caller already holds.
		return buf;
	}

	public void write(byte b[]) throws IOException
	{	write(b, 0, b.length);
	}
	
	public void write(byte b[], int off, int len) throws IOException
	{	assertOpen();
		// Space is checked before copying, so a write that does not fit throws and leaves count
		// and buf unchanged. Example: with capacity 10 and count 8, a write of 3 bytes throws.
		assertSpaceFor(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}
	
	public void write(int b) throws IOException
	{	assertOpen();
		assertSpaceFor(1);
		buf[count++] = (byte)b;
	}
	
	private void assertOpen() throws IOException
	{	if (isClosed)
			throw new IOException("output stream closed");
	}
	
	/**
	 * The test is written as n > buf.length - count rather than count + n > buf.length, so a large
	 * n cannot overflow.
	 */
	private void assertSpaceFor(int n) throws IOException
	{	if (n > buf.length - count)
			throw new IOException("insufficient space in buffer");
	}
}
