package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
   Class for representing ASN.1 bit strings.
 */
public class ASN1BitString implements ASN1TaggedObject {

	private ASN1Header header;

	private byte[] value;

	private int unused;

	/**
	   Creates a bit string of length 0.
	 */
	public ASN1BitString() {
		this(new byte[0],0);
	}

	/**
	   Crates a bit string with the specified string of bytes as the
	   value field, and zero unused bits.
	 */
	public ASN1BitString(byte[] value) {
		initialize(value,0);
	}

	/**
	   Creates a bit string with specified value field and number of
	   unused bits.

	   @exception IllegalArgumentException If unused is not between 0
	   and 7 (inclusive).
	 */
	public ASN1BitString(byte[] value, int unused) {
		initialize(value,unused);
	}

	/**
	   Creates a bit string with length "nbits" and all bits set to
	   0.  If nbits==0, the bit string has zero length.
	 */
	public ASN1BitString(int nbits) {
		// Round the bit count up to whole bytes and mark the spare trailing bits as unused. For
		// example, nbits=10 gives len=2 and unused=6, and nbits=0 gives an empty value with
		// unused=0.
		int len = (nbits==0 ? 0 : (nbits-1)/8 + 1 );
		initialize(new byte[len],8*len-nbits);
		}

	/**
	   Creates a bit string whose unused bits are set to 0 and the
	   remaining bits are set from the BigInteger.
	 */
	public ASN1BitString(BigInteger v) {
		// Bit i of the integer goes to bit i of the string, and bit 0 is the first bit of the
		// string. So the low-order end of v comes first. A zero v gives an empty string.
		this(v.bitLength());
		int len = bitLength();
		for (int i=0;i<len;i++) {
			if (v.testBit(i)) setBit(i);
		}
	}

	/**
	   Creates an ASN1BitString by reading in bytes from an
	   InputStream.
	  */
	public ASN1BitString(InputStream in) throws IOException {
		input(in);
	}

	private void initialize(byte[] value, int unused) {
		// An empty value can have no unused bits, so any given count is dropped before the range
		// check.
		if (value.length==0) unused = 0;
		if (unused<0 || unused>7) throw new IllegalArgumentException();
		this.value = value;
		this.unused = unused;
		// Tag 3, universal class, primitive. The body length counts one extra octet for the
		// leading unused-bit count.
		this.header = new ASN1Header(3,0,
									 0,value.length+1);
	}

	public ASN1Header getHeader() { return header; }

	public byte[] getValue() { return value; }

	/**
	   Returns the bit string as an integer.  Bit zero corresponds to
	   bit zero of the result.  At most the first 32 bits are
	   considered.
	 */
	public int intValue() {
		if (value.length==0) return 0;
		int m = 0;
		for (int i=0;i<4;i++) {
			if (i==value.length - 1) {
				// Mask off the unused low bits of the last byte so they never count. Only the
				// first four bytes are gathered, which limits the result to 32 bits.
				m += (((int)value[i]&0xff) & (0xff<<unused)) << (8*(3-i));
				break;
			}
			m += ((int)value[i]&0xff) << (8*(3-i));
		}
		int intVal = 0;
		int len = bitLength();
		// Reverse the order so that string bit k becomes bit k of the result. For example, value
		// {0x80} with unused=7 gives m=0x80000000 and a result of 1.
		for (int k=0;k<len;k++) {
			intVal += ((m & 0x80000000) != 0 ? (1<<k) : 0);
			m <<= 1;
		}
		return intVal;
	}
	
	public int getUnused() { return unused; }

	public int bitLength() { return 8*value.length - unused; }

	/**
	   Returns the nth bit of the bit string.  A true value means 1.
	 */
	public boolean testBit(int n) {
		if (n<0 || n>=8*value.length-unused)
			throw new ArithmeticException("Bit index out of bounds");
		// Bit 0 is the most significant bit of the first byte. For example, n=9 tests value[1]
		// with mask 0x40.
		return (((int)value[n/8] & (1<<(7-n%8))) != 0);
	}

	/**
	   Sets the nth bit of the bit string.
	 */
	public void setBit(int n) {
		if (n<0 || n>=8*value.length-unused)
			throw new ArithmeticException("Bit index out of bounds");
		value[n/8] |= 1<<(7-n%8);
	}

	/**
	   Clears the nth bit of the bit string.
	 */
	public void clearBit(int n) {
		if (n<0 || n>=8*value.length-unused)
			throw new ArithmeticException("Bit index out of bounds");
		value[n/8] &= ~(1<<(7-n%8));
	}


	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("BIT STRING "); s.append(Utils.toHexString(value));
		if (unused!=0) s.append("(" + unused + " unused)");
		return s.toString();
	}

	public void input(InputStream inArg) throws IOException {
		ASN1Header h = new ASN1Header(inArg);
		h.checkTagClass(0);
		h.checkTag(3);
		if (h.getEncodingMethod() != 0) {
			int unused = 0;
			UnsyncByteArrayOutputStream contents = new UnsyncByteArrayOutputStream();
			ASN1ConstructedInputStream cs =
			  new ASN1ConstructedInputStream(inArg,h);
			while (cs.hasMoreData()) {
				ASN1BitString b = new ASN1BitString(cs);
				// Only the last segment may carry a nonzero unused count. A nonzero count followed
				// by another segment is rejected.
				if (unused!=0) throw new ASN1FormatException("Illegal encoding of bit-string.");
					contents.write(b.getValue());
				unused = b.getUnused();
			}
			cs.terminate();
			initialize(contents.toByteArray(),unused);
			return;
		}
		// Even an empty bit string needs the unused-count octet, so a body of zero bytes is
		// malformed.
		if (h.getBodyLength()==0) throw new ASN1FormatException("Body is empty.");
		// Only the low three bits of the count octet are kept.
		unused = Utils.inputByte(inArg)&0x07;
		initialize(Utils.inputBytes(inArg,h.getBodyLength()-1),unused);
	}

	/**
	   Inputs a BIT STRING value from the given InputStream and
	   returns it as a byte array.  The total length of the byte array
	   is rounded up to the next multiple of 8.
	 */
	public static byte[] inputValue(InputStream in) throws IOException {
		return new ASN1BitString(in).getValue();
	}

	public void output(OutputStream out) throws IOException {
		header.output(out);
		out.write(unused);
		if (unused==0) out.write(value);
		else {
			out.write(value,0,value.length - 1);
			// Trailing unused bits are always written as zero, while the stored value keeps
			// whatever bits it has.
			out.write(((int)value[value.length-1]&0xff) & (0xff<<unused));
		}
	}

	public int length() { return header.totalLength(); }

	/**
	   Outputs a BIT STRING value to the given OutputStream from its
	   byte array representation.  The unused bits in the bit string
	   are assumed to be set to zero and are ignored.
	 */
	public static void outputValue(OutputStream out, byte[] value) throws IOException {
		outputValueWithTag(out,value,3,0);
	}

	public static void outputValueWithTag(OutputStream out, byte[] value, int tag) throws IOException {
		outputValueWithTag(out,value,tag,128);
	}

	private static void outputValueWithTag(OutputStream out, byte[] value, int tag, int tagClass) throws IOException {
		out.write(tagClass + tag);
		ASN1Utils.outputLengthBytes(out, value.length + 1);
		// The unused count is always 0 here, so every bit of the value is treated as used.
		out.write(0);
		out.write(value);
	}
}
