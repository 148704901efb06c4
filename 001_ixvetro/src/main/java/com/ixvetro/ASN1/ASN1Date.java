package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Date;

/**
   Class for representing ASN.1 UTC TIME and GENERALIZED TIME.
   The methods of this class use the Utils format... and parse... methods
   for parsing and formatting dates.
   */
public class ASN1Date implements ASN1TaggedObject {

	private ASN1Header header;

	private Date value;

	private boolean useGeneralizedTime;

	/**
	   Creates an ASN1Date with current time, using UTC time.
	 */
	public ASN1Date() {
		this(new Date());
	}

	/**
	   Creates an ASN1Date with specified time, using UTC time.
	 */
	public ASN1Date(Date value) {
		this(value,false);
	}

	/**
	   Creates an ASN1Date with specified time, UTC time or
	   Generalized Time (depending on second argument).
	 */
	public ASN1Date(Date value, boolean useGeneralizedTime) {
		initialize(value,useGeneralizedTime);
	}

	/**
	   Creates an ASN1Date object by reading in bytes from the given
	   InputStream.
	 */
	public ASN1Date(InputStream in) throws IOException {
		input(in);
	}

	private void initialize(Date value, boolean useGeneralizedTime) {
		this.value = value;
		this.useGeneralizedTime = useGeneralizedTime;
		// GeneralizedTime uses tag 24 with a 15-byte body and UTCTime uses tag 23 with a 13-byte
		// body. Utils.formatDate must produce exactly that many bytes for the header to match the
		// output.
		this.header = new ASN1Header(useGeneralizedTime ? 24 : 23,
		  0,0,(useGeneralizedTime ? 15 : 13));
	}

	public ASN1Header getHeader() { return header; }

	public Date getValue() { return value; }

	public void setUseGeneralizedTime(boolean useIt) {
		initialize(value,useIt);
	}

	public boolean getUseGeneralizedTime() {
		return useGeneralizedTime;
	}

	public String toString() {
		return (useGeneralizedTime ? "GeneralizedTime " : "UTCTime ") + value.toString();
	}

	/**
	   Inputs a Date value from the given InputStream.  This method
	   peeks at the tag value to see if it is a UTCTime or a
	   GeneralizedTime.
	 */
	public void input(InputStream inArg) throws IOException {
		PushbackInputStream in;
		// Peeking needs pushback. Reusing the caller's PushbackInputStream leaves the unread byte
		// in the stream the caller still holds.
		if (inArg instanceof PushbackInputStream)
			in = (PushbackInputStream)inArg;
		else in = new PushbackInputStream(inArg);
		int tagByte = Utils.inputByte(in) & 0xff;
		// Put the tag byte back so that inputValue parses the full header.
		in.unread(tagByte);
		int tag = ASN1Utils.getTag(tagByte);
		initialize(inputValue(in),tag==24);
	}

	/**
	   Inputs a Date value from the given InputStream.  */
	public static Date inputValue(InputStream in) throws IOException {
		ASN1Header h = new ASN1Header(in);
		h.checkTagClass(0);
		int tag = h.getTag();
		if (tag!=23 && tag!=24)
			throw new ASN1FormatException("Got tag " + tag + " instead of " + 23 + " or " + 24 + ".");
		// The tag chooses the parser: 24 is read as GeneralizedTime and 23 as UTCTime.
		return Utils.parseDate(Utils.fromUTF8(inputEncValue(in,h,4)),tag==24);
	}

	private static byte[] inputEncValue(InputStream in, ASN1Header h, int tag) throws IOException {
		if (h==null) {
			h = new ASN1Header(in);
			h.checkTagClass(0);
			h.checkTag(tag);
		}
		// A primitive body is read directly. A constructed body is read segment by segment,
		// recursively, and the segments are concatenated.
		if (h.getEncodingMethod()==0) return h.readBody(in);
		else {
			UnsyncByteArrayOutputStream contents = new UnsyncByteArrayOutputStream();
			ASN1ConstructedInputStream cs =
			  new ASN1ConstructedInputStream(in,h);
			while (cs.hasMoreData()) {
				contents.write(inputEncValue(cs,null,tag));
			}
			cs.terminate();
			return contents.toByteArray();
		}
	}

	public void output(OutputStream out) throws IOException {
		header.output(out);
		outputBody(out,value,useGeneralizedTime);
	}

	public int length() { return header.totalLength(); }

	/**
	   Outputs a UTCTime value to the given OutputStream.
	 */
	public static void outputValue(OutputStream out, Date value) throws IOException {
		outputValue(out,value,false);
	}

	/**
	   Outputs a GeneralizedTime or UTC time value to the given OutputStream.
	 */
	public static void outputValue(OutputStream out, Date value, boolean useGeneralizedTime) throws IOException {
		outputValueWithTag(out,value,useGeneralizedTime,(useGeneralizedTime ? 24 : 23),0);
	}

	/**
	   Outputs a UTCTime value to the given OutputStream with the
	   specified tag.
	 */
	public static void outputValueWithTag(OutputStream out, Date value, int tag) throws IOException {
		outputValueWithTag(out,value,false,tag);
	}

	/**
	   Outputs a GeneralizedTime or UTC time value to the given OutputStream with the
	   specified tag.
	 */
	public static void outputValueWithTag(OutputStream out, Date value, boolean useGeneralizedTime, int tag) throws IOException {
		outputValueWithTag(out,value,useGeneralizedTime,tag,128);
	}

	private static void outputValueWithTag(OutputStream out, Date value, boolean useGeneralizedTime, int tag, int tagClass) throws IOException {
		out.write(tagClass + tag);
		// The length octet matches the fixed body size written by outputBody.
		out.write(useGeneralizedTime ? 15 : 13);
		outputBody(out,value,useGeneralizedTime);
	}

	private static void outputBody(OutputStream out, Date value, boolean useGeneralizedTime) throws IOException {
		out.write(Utils.toUTF8(Utils.formatDate(value,useGeneralizedTime)));
	}
}
