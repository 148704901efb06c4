package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

/**
 * Non-supersingular elliptic curve over a binary field F_2^m, represented as
 * <tex>y^2 + xy = x^3 + ax^2 + b</tex>.
 */
public class BinaryEllipticCurve extends EllipticCurve
{
  /** 
   * Creates a point on this curve from the exponents of its
   * x and y coordinates.
   */
  public ECPoint createBinaryECPoint(int[] exponentsX, int[] exponentsY)
  {
    return new BinaryECPoint(this, exponentsX, exponentsY);
  }

  public ECPoint createECPoint(FieldElement x, FieldElement y)
  {
    if (!isPointOnCurve(x, y))
      throw new IllegalArgumentException ("x, y not define a point on this "
        + "curve");
    return new BinaryECPoint(this, x, y);
  }

  public ECPoint createECPoint(byte[] z)
  {
    return new BinaryECPoint(this, z);
  }

  /**
   * Returns a randomly created point on this elliptic curve, using the
   * default <tt>RandomBitsSource</tt>.
   */
	public ECPoint createRandomPoint ()
  {
    FieldElement x = null, z = null;
    for (; z == null;)
    {
      // Picking x and solving for y is repeated until the quadratic has a root.
      x = field.createFieldElement(
        RandomBitsSource.getDefault().randomBigInt(
          ((BinaryField)field).getM()));
      if (x.isElementZero())
        return new BinaryECPoint(this, field.getElementZero(), ECUtils.sqrt(b));
      FieldElement c = x.pow(3).add(a.multiply(x.pow(2))).add(b);
      if(c.isElementZero())
        return new BinaryECPoint(this, x, field.getElementZero());
      // Substituting y = xz gives z² + z = c / x². A null result means no y exists for this x.
      z = ECUtils.solveBinaryQuadraticEqt(x.pow(2).inverse().multiply(c));
    }
    return new BinaryECPoint(this, x, x.multiply(z));
  }

  /** 
   * Returns true if the coefficient <tt>b</tt> matches the value derived
   * from the seed, i.e. the curve was verifiably generated at random.
   *
   * @exception IllegalStateException if <tt>seed</tt> value is not present.
   */
  public boolean isEllipticCurveVR()
  {
    if (seed == null)
      throw new IllegalStateException ("Seed value must be present for the"
        + " verification.");

    int t = ((BinaryField)field).getM();
    // For t = 163, s is 1.
    int s = (t - 1) / 160;
    FieldElement e = field.createFieldElement(ECUtils.computeR(seed, s, t));
    return e.equals(b);
  }

  /**
   * Returns true if this elliptic curve is nonsingular.
   */
  public boolean isNonsingular()
  {
    return ! b.isElementZero();
  }


  /**
  * Returns true iff x and y are from the underlying field and satisfy
  * the curve equation.
  * @param x the x-coordinate
  * @param y the y-coordinate
  */
  public boolean isPointOnCurve(FieldElement x, FieldElement y)
  {
    // Elements from another field return false before the equation mixes fields.
    if (!field.equals(x.getField()) || !field.equals(y.getField()))
      return false;
    return y.pow(2).add(x.multiply(y)).equals(
        x.pow(3).add(a.multiply(x.pow(2))).add(b));
  }
}
