package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
   A class for reading from InputStreams that contain constructed
   ASN.1 headers.  It allows for an easy way to determine if the end
   of this the contents is here yet.
 */
public class ASN1ConstructedInputStream extends FilterInputStream {

	private int bodyLength;

	private int bytesRead = 0;

	/**
	 * Holds at most one unread byte as 0..255. -1 means the slot is empty.
	 */
	private int pushback = -1;

	/**
	   Creates an ASN1ConstructedInputStream by reading in an ASN.1
	   header from the given InputStream.  The tag of the header can be
	   anything.
	 */
	public ASN1ConstructedInputStream(InputStream in) throws IOException {
		super(in);
		ASN1Header h = new ASN1Header(this.in);
		// This constructor accepts any tag but only the context-specific class and a constructed
		// encoding.
		h.checkTagClass(128);
		if (h.getEncodingMethod()==0) {
			throw new ASN1FormatException("Constructed encoding expected");
		}
		initialize(h);
	}

	public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException {
		this(in,tag,128);
	}

	public ASN1ConstructedInputStream(InputStream in, int tag, int tagClass) throws IOException {
		super(in);
		ASN1Header h = new ASN1Header(this.in);
		h.checkTag(tag);
		h.checkTagClass(tagClass);
		if (h.getEncodingMethod()==0) {
			throw new ASN1FormatException("Constructed encoding expected");
		}
		initialize(h);
	}

	/**
	   Creates a new ASN1ConstructedInputStream to read from the
	   specified InputStream.  The given ASN1Header does not have to be
	   a Constructed header.
	 */
	public ASN1ConstructedInputStream(InputStream in, ASN1Header h) {
		super(in);
		initialize(h);
	}

	private void initialize(ASN1Header h) {
		bodyLength = h.getBodyLength();
	}

	/**
	 * A pushed-back byte is served before the underlying stream. Reaching the end of a
	 * definite-length body returns -1, but running out of underlying input first throws.
	 */
	public int read() throws IOException {
		if (pushback == -1) {
			// a body length of -1 means indefinite length
			if (bodyLength!=-1 && bytesRead>=bodyLength)
				return -1;
			int b = super.read();
			if (b==-1) throw new ASN1FormatException("End of input.");
			bytesRead++;
			return b;
		}
		int b = pushback;
		pushback = -1;
		bytesRead++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len==0) return 0;
		// A bulk read that would cross the end of a definite-length body is rejected rather than
		// shortened.
		if (bodyLength!=-1 && bytesRead+len>bodyLength)
			throw new ASN1FormatException("Contents length exceeded.");
		int u = 0;
		if (pushback != -1) {
			b[off] = (byte)pushback;
			pushback = -1;
			u = 1;
		}
		// The pushed-back byte fills the first slot, and the underlying read fills the rest.
		int r = super.read(b,off+u,len-u);
		if (r==-1) {
			if (u==0) return -1;
			r = 0;
		}
		int n = u + r;
		bytesRead += n;
		return n;
	}

	public int available() throws IOException {
		return (pushback != -1 ? 1 : 0) + super.available();
	}

	public boolean markSupported() { return false; }

	public void unread(int byteValue) {
		pushBack(byteValue);
	}

	private void pushBack(int byteValue) {
		if (pushback == -1) {
			pushback = byteValue&0xff;
			// Undo the count so the byte is counted once when it is read again.
			bytesRead--;
		} else throw new IllegalStateException("Pushback buffer is full.");
	}

	/**
	   Return true iff more can be read from the stream.  When this
	   returns true, another call to read() will return at least one
	   byte.  When the stream reaches its EOF, an exception is thrown.
	 */
	public boolean hasMoreData() throws IOException {
		// Definite length: data remains while fewer bytes than the body length have been read.
		// Indefinite length: peek one byte, where a 0 byte is taken as the start of the
		// end-of-contents marker.
		if (bodyLength>=0) return (bytesRead < bodyLength);
		int b = read();
		if (b==-1) throw new ASN1FormatException("End of input.");
		unread(b);
		if (b==0) return false;
		return true;
	}

	/**
	   Checks whether the end of the contents is reached.  If
	   skipToEnd is true, the remaining elements are read and
	   discarded first.  If we are in indefinite-length mode, we eat
	   up the trailer.  If we are not in indefinite length mode and
	   have not reached the end of our contents, we throw an exception.
	 */
	public void terminate(boolean skipToEnd) throws IOException {
		if (skipToEnd) {
			while (hasMoreData()) ASN1Utils.inputASN1Object(this);
		}
		if (bodyLength>=0) {
			if (bytesRead<bodyLength) throw new ASN1FormatException("End of constructed encoding expected.");
		} else {
			// An indefinite-length encoding ends with two zero octets, which are consumed here.
			if (read()!=0) throw new ASN1FormatException("First end-of-contents octet expected.");
			if (read()!=0) throw new ASN1FormatException("Second end-of-contents octet expected.");
		}
	}

	public void terminate() throws IOException {
		terminate(false);
	}

	/**
	   Returns the ID byte of the element in the stream that will be
	   read next, without consuming this byte.  If reading from the
	   stream returns -1, this method returns -1.
	 */
	public int getCurrentIDByte() throws IOException {
		int ch = read();
		if (ch==-1) return -1;
		pushBack(ch);
		return ch;
	}

	/**
	   Returns the tag of the element in the stream that will be read
	   next, without consuming this byte.  If reading from the stream
	   returns -1, this method returns -1.
	 */
	public int getCurrentTag() throws IOException {
		int ch = read();
		if (ch==-1) return -1;
		pushBack(ch);
		int tag = ch & 0x1f;
		return tag;
	}

	/**
	   Sets the tag of the element in the stream that will be read
	   next.
	 */
	public void setCurrentTag(int tag) throws IOException {
		int ch = read();
		if (ch==-1) throw new EOFException();
		// Only the constructed bit (0x20) of the original ID byte is kept. The class and tag bits
		// come from the tag argument.
		pushBack((ch&0x20) + tag);
	}
}
