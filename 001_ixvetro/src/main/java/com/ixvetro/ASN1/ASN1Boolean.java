package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**  Class to represent Boolean.
 */
public class ASN1Boolean implements ASN1TaggedObject {

	private ASN1Header header;

	private boolean value;

	/**
	   Creates an ASN1Boolean with value false.
	 */
	public ASN1Boolean() {
		this(false);
	}

	/**
	   Creates an ASN1Boolean with the specified value.
	 */
	public ASN1Boolean(boolean value) {
		initialize(value);
	}

	/**
	   Creates an ASN1Boolean object by reading in bytes from the given
	   InputStream.
	 */
	public ASN1Boolean(InputStream in) throws IOException {
		initialize(inputValue(in));
	}

	private void initialize(boolean value) {
		this.value = value;
		// A boolean body is always exactly one octet.
		this.header = new ASN1Header(1,0,0,1);
	}

	public ASN1Header getHeader() { return header; }

	public boolean getValue() { return value; }

	public void input(InputStream in) throws IOException {
		initialize(inputValue(in));
	}

	/**
	   Inputs a Boolean value from the given InputStream.
	 */
	public static boolean inputValue(InputStream in) throws IOException {
		ASN1Header h = new ASN1Header(in);
		h.checkTagClass(0);
		h.checkTag(1);
		h.checkEncodingMethod(0);
		byte[] body = h.readBody(in);
		if (body.length != 1)
			throw new ASN1FormatException("BOOLEAN body must be exactly one octet");
		// Any nonzero octet decodes as true. Encoding always writes 0xff for true.
		return (body[0]!=0);
	}

	public void output(OutputStream out) throws IOException {
		header.output(out);
		outputBody(out,value);
	}

	public int length() { return header.totalLength(); }

	/**
	   Outputs a Boolean value to the given OutputStream.
	 */
	public static void outputValue(OutputStream out, boolean value) throws IOException {
		outputValueWithTag(out,value,1,0);
	}

	public static void outputValueWithTag(OutputStream out, boolean value, int tag) throws IOException {
		// Tagged output uses the context-specific class (128) with a one-octet ID.
		outputValueWithTag(out,value,tag,128);
	}

	private static void outputValueWithTag(OutputStream out, boolean value, int tag, int tagClass) throws IOException {
		out.write(tagClass + tag);
		// Length octet: the body is always one byte.
		out.write(1);
		outputBody(out,value);
	}

	private static void outputBody(OutputStream out, boolean value) throws IOException {
		out.write(value ? 0xff : 0x00);
	}
}
