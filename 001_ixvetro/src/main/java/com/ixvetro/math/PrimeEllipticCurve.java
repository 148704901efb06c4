package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

/**
 * An elliptic curve defined over a prime field.
 * The set of points which satisfy the equation y^2 = x^3 + ax + b
 * form an additive group.
 */
public class PrimeEllipticCurve extends EllipticCurve {


    /** 
     * Returns an ECPoint object defined over the field
     * which is the field of this curve.  
     * @param x the x component of the point.
     * @param y the y component of the point.
     * @throws IllegalArgumentException if the points are
     *   not on the curve.
     */
    public ECPoint createECPoint(FieldElement x, FieldElement y) {
	if (! isPointOnCurve(x, y)) {
	    throw new IllegalArgumentException("The elements do not define a point on this curve.");
	}
	return new PrimeECPoint(this, x, y);
    }


    /** 
     * Returns an ECPoint object which is defined by some encoding.
     * @param z the encoding of the point.
     */
    public ECPoint createECPoint(byte[] z) {
	return new PrimeECPoint(this, z);
    }


    /**
     * Returns an ECPoint object which is on this curve.
     * The values of the components are random field elements
     * that satisfy the curve equation.
     * 
     * @return a random ECPoint.
     */
    public ECPoint createRandomPoint() {
        BigInt p = ((PrimeField)field).getP();
	FieldElement x = null;
	FieldElement y = null;
	// Rejection sampling keeps r in [0, p). A null square root means no point has this x, so
	// another x is drawn.
	while (y == null) {
            BigInt r = null;
            do {
                r = RandomBitsSource.getDefault().randomBigInt(p.bitLength());
            } while (r.compareTo(p) >= 0 || r.signum() < 0);
	    x = field.createFieldElement(r);
            FieldElement z = (x.pow(3)).add(a.multiply(x)).add(b);
	    // z = 0 gives the point (x, 0), built from z itself.
	    if (z.isElementZero()) {
		return new PrimeECPoint(this, x, z);
	    } else {
		y = ECUtils.sqrt(z);
	    }
	}
	return new PrimeECPoint(this, x, y);
    }

    public boolean isEllipticCurveVR()
    {
	if (seed == null) {
	    throw new IllegalStateException("Seed value must be present for the verification.");
	} else {
            // For a 192-bit field, t = 191 and s = 190 / 160 = 1. Clearing bit t keeps r below
            // 2^t, and the check is r * b^2 = a^3.
            int t = field.getBitLength() - 1;
            int s = (t - 1) / 160;
            BigInt r = new BigInt(1, ECUtils.computeR(seed, s, t));
            r = r.clearBit(t);
            return field.createFieldElement(r).multiply(b.pow(2)).equals(a.pow(3));
	}
    }


    /**  
     * Returns true if the discriminant is non-zero.
     * @return true if the discriminant is non-zero.  
     */
    public boolean isNonsingular()
    {
        // Nonsingular when 4a^3 + 27b^2 is nonzero in the field.
        return ! (a.pow(3).multiply(4).add(b.pow(2).multiply(27))).isElementZero();
    }


    /**  
     * Returns true if the points are on the curve.
     * @param x the x coordinate of a point on the curve.
     * @param y the y coordinate of a point on the curve.
     * @return true if the point with coordinates (x. y) is on this
     *   curve.
     */
    public boolean isPointOnCurve(FieldElement x, FieldElement y)
    {
	// Elements of another field give false rather than an exception.
	if (field.equals(x.getField()) && field.equals(y.getField())) {
	    return (y.pow(2)).equals((x.pow(3)).add(a.multiply(x)).add(b));
	} else {
	    return false;
	}
    }

}
