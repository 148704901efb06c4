package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A lightweight, non-synchronized version of java.io.ByteArrayOutputStream.
 * The buffer grows as bytes are written.
 */
public class UnsyncByteArrayOutputStream extends OutputStream
{
	protected byte buf[];
	protected int count;

	public UnsyncByteArrayOutputStream()
	{	this(32);
	}

	public UnsyncByteArrayOutputStream(int size)
	{	if (size < 0)
			throw new IllegalArgumentException("Negative initial size: " + size);
		buf = new byte[size];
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
	 *	Decodes the bytes written so far with the platform's default
	 * charset, as ByteArrayOutputStream does
	 */
	public String toString()
	{	return new String(buf, 0, count);
	}

	public void write(byte b[], int off, int len) throws IOException
	{	ensureSpaceFor(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public void write(int b) throws IOException
	{	ensureSpaceFor(1);
		buf[count++] = (byte)b;
	}

	private void ensureSpaceFor(int n)
	{	if (n > buf.length - count) {
			byte[] b = new byte[Math.max(buf.length << 1, count + n)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
	}
}
