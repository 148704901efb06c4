package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Class for all sorts of generic primitives that are not further
// specified.

/**
   Class for representing primitive types not defined elsewhere.
 */
public class ASN1GenericPrimitive implements ASN1TaggedObject {

	private ASN1Header header;

	private byte[] body;

	/**
	   Creates a GenericPrimitive with the specified contents and tag
	   and in the context specific class.
	 */
	public ASN1GenericPrimitive(byte[] body, int tag) {
		this(body,tag,128);
	}

	/**
	   Creates a GenericPrimitive with the specified contents and
	   tag.  */
	public ASN1GenericPrimitive(byte[] body, int tag, int tagClass) {
		initialize(body,tag,tagClass);
	}

	/**
	   Creates a GenericPrimitive with the specified body and tag
	   and in the context specific class.  The body is taken to be
	   the body of the ASN1Object in its BER representation, without
	   the tag byte and length.  This constructor would usually be
	   used to create implicitly tagged versions of other primitives.
	 */
	public ASN1GenericPrimitive(ASN1Object o, int tag) {
		this(o,tag,128);
	}

	/**
	   Creates a GenericPrimitive with the specified body, tag and
	   tag class.  The body is taken to be the body of the ASN1Object
	   in its BER representation, without the tag byte and length.
	   This constructor would usually be used to create implicitly
	   tagged versions of other primitives.
	 */
	public ASN1GenericPrimitive(ASN1Object o, int tag, int tagClass) {
		// Encode o, then strip its header so that only the body is kept under the new tag. The
		// IOException is rethrown as StreamableInputException because this constructor declares no
		// checked exceptions.
		UnsyncByteArrayInputStream bis= new UnsyncByteArrayInputStream(Utils.toBytes(o));
		try {
			ASN1Header h = new ASN1Header(bis);
			initialize(h.readBody(bis),tag,tagClass);
		} catch (IOException ex) {
			throw new StreamableInputException(ex.toString());
		}
	}

	/**
	   Creates an ASN1GenericPrimitive object by reading in bytes from the given
	   InputStream.
	 */
	public ASN1GenericPrimitive(InputStream in) throws IOException {
		input(in);
	}

	/**
	   Creates an ASN1GenericPrimitive object by reading in bytes from the given
	   InputStream.  The object read must have the tag specified
	   and be in the context specific class.
	 */
	public ASN1GenericPrimitive(InputStream in, int tag) throws IOException {
		this(in,tag,128);
	}

	/**
	   Creates a GenericPrimitive by reading in bytes from the given
	   InputStream.  The object read must have the tag and tag class
	   specified. */
	public ASN1GenericPrimitive(InputStream in, int tag, int tagClass) throws IOException {
		// Any primitive is read first and its tag and class are checked afterwards. On a mismatch
		// the element has already been consumed from the stream.
		input(in);
		header.checkTag(tag);
		header.checkTagClass(tagClass);
	}

	private void initialize(byte[] body, int tag, int tagClass) {
		this.body = body;
		// Encoding method 0 marks the header as primitive.
		this.header = new ASN1Header(tag,tagClass,0,body.length);
	}

	public ASN1Header getHeader() { return header; }

	public int getTag() { return header.getTag(); }

	public int getTagClass() { return header.getTagClass(); }

	public byte[] getBody() { return body; }

	/**
	   Returns an ASN1Object equivalent to this one, with the
	   specified tag and in the universal class.
	 */
	public ASN1Object withTag(int tag) throws IOException {
		return withTag(tag,0);
	}

	/**
	   Returns an ASN1Object equivalent to this one, with the
	   specified tag and tag class.
	 */
	public ASN1Object withTag(int tag, int tagClass) throws IOException {
		ASN1Header h = new ASN1Header(tag,tagClass,0,
									  body.length);
		// The buffer is sized exactly for the new header plus the body.
		FixedByteArrayOutputStream os = new FixedByteArrayOutputStream(h.length()+body.length);
		h.output(os);
		os.write(body);
		// Parse again so the result is whatever type ASN1Utils.inputASN1Object assigns to the new
		// tag and class.
		return ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(os.getBytes()));
	}

	public void input(InputStream in) throws IOException {
		ASN1Header h = new ASN1Header(in);
		// Constructed encodings are rejected, since only a flat body is stored.
		h.checkEncodingMethod(0);
		initialize(h.readBody(in),h.getTag(),h.getTagClass());
	}

	public void output(OutputStream out) throws IOException {
		header.output(out);
		out.write(body);
	}

	public int length() { return header.totalLength(); }
}
