package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;

/**
 * This class represents and manipulates a non-singular point on an elliptic curve.
 * A point can be multiplied by a constant, or added to or subtracted from another 
 * <i>ECPoint</i> to derive a new point. It is important to note that the 
 * group of points on an elliptic curve together with the "point at infinity" 
 * (denoted by O) is an abelian group.  The "point at infinity" is the additive 
 * identity in the group. In other words, multiplying any point by zero yields 
 * O, and adding O to any point yields the original point.
 * ECPoint is an abstract class. Subclasses of this class 
 * implement arithmetic of elliptic curves over different finite fields. 
 *
 * @see EllipticCurve
 *
 */
abstract public class ECPoint { 

    static {
	// Each class in this package runs the module self test when it is first initialized, before
	// any of its code is used.
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Invariant: when pointAtInfinity is true, x and y carry no meaning and getX and getY return
     * null. A point read from bytes otherwise always satisfies the curve equation.
     */
    protected Field field;
    protected EllipticCurve curve;
    protected FieldElement x;
    protected FieldElement y;

    protected boolean pointAtInfinity = false;

    /**
     * These select the form written by toByteArray(int). fromByteArray also reuses COMPRESSED and
     * UNCOMPRESSED for their values 0 and 1, as the y bit passed to decompressY.
     */
    final static int COMPRESSED = 0;
    final static int UNCOMPRESSED = 1;
    final static int HYBRID = 2;

    protected ECPoint() {}

    protected ECPoint(EllipticCurve curve, FieldElement x, FieldElement y) {
	this.curve = curve;
	this.field = curve.getField();
	this.x = x;
	this.y = y;
    }

    protected ECPoint(EllipticCurve curve, byte[] z) {
	this.curve = curve;
	this.field = curve.getField();
	// field and curve must be assigned before this call, because parsing reads the field bit
	// length and checks the point against the curve.
	fromByteArray(z);
    }    

    abstract public ECPoint add(ECPoint q) throws ECException;

    abstract int compressY();

    abstract FieldElement decompressY(FieldElement X, int yTilde);

    abstract public ECPoint doubling();

    /**
     * Returns true if the two <i>ECPoints</i> have the same 
     * (x, y)-coordinates.
     *
     * @return a boolean value representing the equality 
     * of two <i>ECPoints</i>.
     */
    public boolean equals(Object obj) { 
	boolean b = false;
	if (obj != null && obj instanceof ECPoint &&
	    curve.equals(((ECPoint) obj).getCurve())) {
	    ECPoint P = (ECPoint) obj;
	    // If both points are at infinity, b stays true and the coordinates, which are unset, are
	    // not compared.
	    b = isPointZero();
	    if (b != P.isPointZero()) {
		b = false;
	    } else if (b == false) {
		// Coordinates are compared only when neither point is at infinity.
		b = (x.equals(P.x) && y.equals(P.y));
	    }
	}
	return b;
    }

    private void fromByteArray(byte[] z) {
	// This is the byte length of one coordinate, the field bit length rounded up. A 163-bit field
	// gives 21 and a 256-bit field gives 32.
	int s = (field.getBitLength() + 7) / 8;
	// The prefix byte is signed, so values 0x80 and above become negative and fall into the error
	// branch.
	int b = (z.length == 0)? 0: (int) z[0];
	// An empty array or the single byte 0 decodes as the point at infinity, and a longer array
	// starting with 0 is rejected below. toByteArray writes infinity as one zero byte, so infinity
	// round-trips.
	if (b == 0 && z.length <= 1) {
	    pointAtInfinity = true;
	} else {
	    if (b ==2 || b == 3) {
		// Prefix 2 or 3 is followed by x only, which makes s + 1 bytes, for example 33 for a
		// 256-bit field.
		if (z.length != (s + 1)) {
		    throw new IllegalArgumentException
			("Bad octet string for EC point.");
		}
		// n is the y bit: 0 for prefix 2 and 1 for prefix 3.
		int n = (b == 2)?COMPRESSED:UNCOMPRESSED;
		
		byte[] X = new byte[s];
		System.arraycopy(z, 1, X, 0, s);
		x =  field.createFieldElement(X);
		y = decompressY(x , n);
	    } else if ((b == 4) || (b == 6) || (b == 7)) {
		// Prefixes 4, 6 and 7 carry both x and y, which makes 2s + 1 bytes, for example 65 for a
		// 256-bit field.
		if (z.length != (2 * s + 1)) {
		    throw new IllegalArgumentException
			("Bad octet string for EC point.");
		}
		byte[] X = new byte[s];
		byte[] Y = new byte[s];
		System.arraycopy(z, 1, X, 0, s);
		System.arraycopy(z, s + 1, Y, 0, s);
		x = field.createFieldElement(X);
		y = field.createFieldElement(Y);
	    } else {
		throw new IllegalArgumentException
		    ("Bad octet string for EC point.");
	    }
	    // Every decoded point must satisfy the curve equation, including one whose y was
	    // recomputed from x.
	    if (!(curve.isPointOnCurve(x, y))) {
		throw new IllegalArgumentException
		    ("Bad octet string for EC point.");
	    }
	}
    }

    /**
     * Returns the corresponding elliptic curve of this <i>ECPoint</i>.
     *
     * @return an <i>EllipticCurve</i> object for this ECPoint.
     */
    public EllipticCurve getCurve() {
	return curve;
    }

    /**
     * Returns the X-coordinate of the <i>ECPoint</i>.
     * Return null if this point is the "point at infinity".
     *
     * @return a <i>FieldElement</i> object representing the 
     * X-coordinate of the <i>ECPoint</i> .
     */
    public FieldElement getX() {
	if (pointAtInfinity) return null;
	return x;
    }

    /**
     * Returns the Y-coordinate of the <i>ECPoint</i>.
     * Return null if this point is the "point at infinity".
     *
     * @return a <i>FieldElement</i> object representing the 
     * Y-coordinate of the <i>ECPoint</i> .
     */
    public FieldElement getY() {
	if (pointAtInfinity) return null;
	return y;
    }

    /**
     * Returns a hash code for this <i>ECPoint</i>.
     *
     * @return an integer which is the hash code 
     * value of the <i>ECPoint</i>.
     */

    public int hashCode() {
	String s = String.valueOf(curve.hashCode());
	if (isPointZero()) {
	    s.concat(String.valueOf(new byte[1]));
	} else {
	    s.concat(String.valueOf(x.hashCode()));
	    s.concat(String.valueOf(y.hashCode()));
	}
	return s.hashCode();
    }

    /**
     * Returns true if this point is the "point at infinity".
     * The "point at infinity" is the additive identity in the 
     * group of points on the curve.
     *
     * @return true if this point is the "point at infinity";
     *			false otherwise.
     */
    public boolean isPointZero() {
	return pointAtInfinity;
    }

    /**
     * Returns the result of adding this <i>ECPoint</i> 
     * to itself <i>k</i> times.
     *
     * @param k - the number of times this <i>ECPoint</i> 
     *                will add to itself.
     * @return the result of adding this <i>ECPoint</i> to 
     *                itself <i>k</i> times.
     */
    public ECPoint multiply(int k) {
	return multiply(BigInt.valueOf(k));
    }

    /**
     * Returns the result of adding this <i>ECPoint</i> 
     * to itself <i>k</i> times.
     *
     * @param k - a <i>BigInt</i>representing the number of times 
     * this <i>ECPoint</i> will add to itself.
     * @return the result of adding this <i>ECPoint</i> to itself <i>k</i> times.
     */
    abstract public ECPoint multiply(BigInt k);

    /**
     * Returns the result of adding this <i>ECPoint</i> 
     * to itself <i>k</i> times, then adding another 
     * <i>ECPoint</i> to this result.
     *
     * @param k - a <i>BigInt</i> representing the number of times 
     * this <i>ECPoint</i> will add to itself.
     *
     *@param P - the other <i>ECPoint</i> to be added.
     *
     *@param alpha - the number of times <i>P</i> will add to itself.
     *
     *@return the result of adding this <i>ECPoint</i> to itself 
     *<i>k</i> times, and then adding <i>P</i> to itself <i>alpha</i> times. 
     */
    abstract public ECPoint multiplyAndAdd(BigInt k, ECPoint P, BigInt alpha)
	throws ECException;

    /**
     * Returns the negation (additive inverse) of this <i>ECPoint</i>.
     *
     * @return the negated point.
     */
    abstract public ECPoint negate();

    /**
     * Subtracts <i>P</i> from this <i>ECPoint</i>.
     *
     * @param P - another <i>ECPoint</i> to be subtracted 
     * from this <i>ECPoint</i>.
     *
     */
    public ECPoint subtract(ECPoint P)throws ECException {
	// P - Q is computed as P + (-Q).
	return add(P.negate());
    }

    public byte[] toByteArray() {
	// The public encoding is always the uncompressed form with prefix 4.
	return toByteArray(UNCOMPRESSED);
    }

    byte[] toByteArray(int encoding) {
	int s = (field.getBitLength() + 7) / 8;
	byte[] bytes = null;
	// The point at infinity is encoded as one zero byte, whatever form was requested.
	if (pointAtInfinity) {
	    bytes = new byte[1];
	} else if (encoding == COMPRESSED) {
	    bytes = new byte[s + 1];
	    // Prefix 2 or 3 records the y bit from compressY, which is the same bit fromByteArray
	    // passes back to decompressY.
	    bytes[0] = (byte) ((compressY() == 0)?2:3);
	    // This relies on FieldElement.toByteArray returning exactly s bytes, left-padded with
	    // zeros.
	    System.arraycopy(x.toByteArray(), 0, 
			     bytes, 1, s);
	} else if (encoding == UNCOMPRESSED) {
	    bytes = new byte[2 * s + 1];
	    bytes[0] = 4;
	    System.arraycopy(x.toByteArray(), 0, 
			     bytes, 1, s);
	    System.arraycopy(y.toByteArray(), 0, 
			     bytes, s + 1, s);
	} else if (encoding == HYBRID) {
	    bytes = new byte[2 * s + 1];
	    // The hybrid form writes both coordinates and still records the y bit in the prefix, as 6
	    // or 7.
	    bytes[0] = (byte) ((compressY() == 0)?6:7);
	    System.arraycopy(x.toByteArray(), 0, 
			     bytes, 1, s);
	    System.arraycopy(y.toByteArray(), 0, 
			     bytes, s + 1, s);
	} else {
	    throw new IllegalArgumentException("Unknown encoding form.");
	}
	return bytes;
    }
}
