package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

/**
 * Point on a binary elliptic curve.
 */
public class BinaryECPoint extends ECPoint
{
//--- Static data members                                                   .
  /** 
   * The binary elliptic curve B-163, for whose base point precomputed
   * tables are kept.
   */
  private static final EllipticCurve B_163_CURVE;

  /**
   * Precomputed multiples of the base point of B_163_CURVE, used by the
   * fixed-base comb (FBC) algorithm in multiply.
   */
  private static final FieldValue[][] B163;
  
  /**
   * Precomputed odd multiples of the base point of B_163_CURVE, used by
   * the interleaving (INME) algorithm in multiplyAndAdd.
   */
  private static final FieldValue[][] M163;
  static
  {
    BinaryField field = new BinaryField(ECC.b_163);
    FieldValue a = new BinaryFieldValue(Utils.fromHexString(
      "072546B5435234A422E0789675F432C89435DE5242"));
    FieldValue b = new BinaryFieldValue(Utils.fromHexString(
      "00C9517D06D5240D3CFF38C74B20B6CD4D6F9DD4D9"));

    FieldValue x163 = new BinaryFieldValue(Utils.fromHexString(
      "07af69989546103d79329fcc3d74880f33bbe803cb"));
    FieldValue y163 = new BinaryFieldValue(Utils.fromHexString(
      "01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f"));
    try
    {
      B_163_CURVE = EllipticCurve.getInstance(new FieldElement(field, a), new FieldElement(field, b), null);
    }
    catch (ECException ex)
    {
      // Failure here aborts class initialization, so every later use of this class fails.
      throw new RuntimeException(ex.toString());
    }
    // multiply reads five 33-bit columns, which matches d = (m + 4) / 5 for this field with w = 5.
    B163 = preComputeFBC(field, a, x163, y163, 5);
    M163 = preComputeINME(field, a, x163, y163, 4);
  }

//--- Constructors                                                          .
  /**
   * Constructor which creates the <tt>ECPoint</tt> from
   * its coordinates.
   */ 
  BinaryECPoint(EllipticCurve curve, FieldElement x, FieldElement y)
  {
    super(curve, x, y);
  }

  /**
   * Constructor which creates the <tt>ECPoint</tt> from
   * its binary elliptic curve and exponents of the x and y values.
   */ 
  BinaryECPoint(BinaryEllipticCurve curve, int[] exponentsX, int[] exponentsY)
  {
    BinaryField field = (BinaryField)curve.getField();
    this.curve = curve;
    this.field = field;
    x = field.createFieldElement(exponentsX);
    y = field.createFieldElement(exponentsY);
  }

  /**
   * Constructor which creates the <tt>ECPoint</tt> from
   * its binary elliptic curve and an encoded point.
   * Refer to <tt>ECPoint.getEncoded()</tt> for details of the format.
   */
  BinaryECPoint(EllipticCurve curve, byte[] b)
  {
    super(curve, b);
  }

  //--- Public methods                                                        .
  /**
   * Adds this point and another point on the curve and returns
   * the result.
   *
   * @exception ECException if the points are on different curves.
   */
  public ECPoint add(ECPoint p) throws ECException
  {
    if (!curve.equals(p.getCurve()))
      throw new ECException("The points are on different curves.");

    if (isPointZero())
      return p;
    if (p.isPointZero())
      return new BinaryECPoint(curve, x, y);
    if (equals(p))
      return doubling();
    if (p.equals(negate()))
      return curve.getPointZero();

    FieldValue [] x = add (field, curve.getA().getFieldValue(), 
      new FieldValue [] {this.x.getFieldValue(), y.getFieldValue()}, 
      new FieldValue [] {p.x.getFieldValue(), p.y.getFieldValue()}, null);
    return new BinaryECPoint(curve, new FieldElement(field, x[0]), 
      new FieldElement(field, x[1]));
  }
  // Adds two affine points; an empty array stands for the point at infinity.
  private static FieldValue [] add (Field field, FieldValue a, 
    FieldValue [] x, FieldValue [] y, FieldValue [] z)
  {
    int len = x.length == 0 && y.length == 0 ? 0 : 2;
    if (z == null || z.length != len)
      z = new FieldValue [len];

    // Cloning keeps the result from aliasing a caller's or table's array, which later in-place
    // adds would overwrite.
    if (x.length == 0)
      z = (FieldValue [])y.clone();
    else if (y.length == 0)
      z = (FieldValue [])x.clone();
    else 
    {
      // z may be the same array as x. x is not read after these two lines, so in-place use works.
      // y must not share z.
      z [0] = x [0].add(y [0]);
      z [1] = x [1].add(y [1]);
    
      // Equal x coordinates mean either the same point, where the y sum is also zero, or a point
      // and its negative, whose sum is the point at infinity.
      if (z [0].isZero())
      {
        if (z [1].isZero())
          z = doubling (field, a, y, z);
        else
          z = new FieldValue[0];
      }
      else
      {
        // λ = (y1 + y2) / (x1 + x2); x3 = λ² + λ + x1 + x2 + a; y3 = λ(x2 + x3) + x3 + y2.
        z[1] = z [1].multiply(z [0].modInverse(field)).mod(field);
        z[0] = z [1].square().mod(field).add(z [1]).add(z [0]).add(a);
        z[1] = z [1].multiply(y [0].add(z [0])).mod(field).add(y [1]).add(z [0]);
      }
    }
    return z;
  }
  int compressY ()
  {
    if(x.isElementZero())
      return 0;

    // The compression bit is the low bit of y / x. When x is zero there is only one y, so the bit
    // is 0.
    return y.divide(x).toBigInt().testBit(0) ? 1 : 0;
  }
  /**
   * The curve is solved as z² + z = x + a + b/x² with y = xz. The two roots differ by 1, and p
   * picks the one whose low bit matches.
   */
  FieldElement decompressY (FieldElement x, int p)
  {
    if(x.isElementZero())
      return ECUtils.sqrt(curve.getB());

    FieldElement c = x.add(curve.getA()).add(curve.getB().multiply(
      x.pow(2).inverse()));
    FieldElement z = ECUtils.solveBinaryQuadraticEqt(c);
    if (z == null)
      throw new IllegalArgumentException ("Invalid input for ECPoint!");
    int s = z.toBigInt().testBit(0) ? 1 : 0;
    if (s != p)
      z = z.add(field.getElementOne());
    return x.multiply(z);
  }

  /**
   * Performs the function of point doubling and returns the result.
   */
  public ECPoint doubling()
  {
    if (equals(negate()))
      return curve.getPointZero();
    FieldValue [] x = doubling(field, curve.getA().getFieldValue(), 
      new FieldValue[] {this.x.getFieldValue(), y.getFieldValue()}, null);
    return new BinaryECPoint(curve, new FieldElement(field, x[0]),
      new FieldElement(field, x[1]));
  }
  private static FieldValue [] doubling(Field field, FieldValue a, 
    FieldValue [] x, FieldValue [] z)
  {
    // A point with x = 0 is its own negative, so doubling it gives the point at infinity.
    if (x.length == 0 || x [0].isZero())
      z = new FieldValue [0];
    else
    {
      if (z == null || z.length != 2)
        z = new FieldValue [2];

      FieldValue t1 = x [0];
      FieldValue t2 = x [1];

      // λ = x + y / x; x3 = λ² + λ + a; y3 = λ(x + x3) + x3 + y. t1 and t2 are read first, so z
      // may alias x.
      z [1] = t1.add(t2.multiply(t1.modInverse(field)).mod(field));
      z [0] = z [1].square().mod(field).add(z [1]).add(a);
      z [1] = z [0].add(t1).multiply(z [1]).mod(field).add(z [0]).add(t2);
    }
    return z;
  }

  /**
   * Multiplies this <tt>ECPoint</tt> by an integer and
   * returns the result.
   */
  public ECPoint multiply(BigInt n)
  {
    // A negative n is handled as -(|n| P).
    if (isPointZero() || n.signum() == 0)
      return curve.getPointZero();
    else if (n.signum() < 0)
    {
      ECPoint q = multiply(n.negate());
      return q.negate();
    }

    FieldValue a = curve.getA().getFieldValue();

    FieldValue [] T = new FieldValue [0];
    if (curve.equals(B_163_CURVE)
      && x.getFieldValue().equals(B163[1][0])
      && y.getFieldValue().equals(B163[1][1]))
    {
      // fixed-base comb over the precomputed table of the base point
      for (int j, i = 32; i >= 0; i--)
      {
        // Bit i of each of five 33-bit columns of n packs into j (column c adds 2^c), and B163[j]
        // holds the matching sum. For example, n = 2^33 gives j = 2 at i = 0. Bits above 164 are
        // not read.
        T = doubling (field, a, T, T);
        j   = n.testBit(i)     ?  1 :  0;
        j  += n.testBit(33+i)  ?  2 :  0;
        j  += n.testBit(66+i)  ?  4 :  0;
        j  += n.testBit(99+i)  ?  8 :  0;
        j  += n.testBit(132+i) ? 16 :  0;
        T = add (field, a, T, B163 [j], T);
      }
    }
    else
    {
      // Width-4 NAF digits are odd, from -7 to 7. (j - 1) >> 1 maps 1, 3, 5, 7 to slots 0..3; for
      // example j = 5 picks slot 2, which holds 5P.
      int [] naf = ECUtils.computeWindowNAF(4, n);
      // odd multiples P, 3P, 5P, 7P
      FieldValue[][] P = new FieldValue [4][];
      P [0] = new FieldValue [] {x.getFieldValue(), y.getFieldValue()};
      T = doubling (field, a, P [0], T);
      P [1] = add (field, a, P [0], T, null);
      P [2] = add (field, a, P [1], T, null);
      P [3] = add (field, a, P [2], T, null);
      // T held 2P only to build the odd multiples. It restarts as the point at infinity.
      T = new FieldValue [0];

      for(int i = naf.length - 1; i >= 0; --i)
      {
        T = doubling (field, a, T, T);
        int j = naf [i];
        if (j > 0)
            T = add (field, a, T, P[((j - 1) >> 1)], T);
        else if (j < 0)
          // T - P computed as -((-T) + P)
          T = negate (add (field, a, negate (T, T), 
            P[((-j - 1) >> 1)], T), T);
      }
    }
    if (T.length == 0)
      return curve.getPointZero();
    else
      return new BinaryECPoint(curve, new FieldElement(field, T [0]), 
        new FieldElement(field, T [1]));
  }

  /**
   * Multiplies this point by an integer <tt>m</tt>, then adds
   * to that the product of another point <tt>q</tt> and another
   * integer <tt>n</tt>. Returns the result.
   *
   * @exception ECException if <tt>q</tt> and *this* are on
   * different curves.
   */
  public ECPoint multiplyAndAdd(BigInt m, ECPoint q, BigInt n) throws ECException
  {
    if (!curve.equals(q.getCurve()))
      throw new ECException("The points are on different curves");

    FieldValue a = curve.getA().getFieldValue();
    // Width-5 NAF digits reach ±15. (15 - 1) / 2 = 7 is the last of the 8 odd multiples that
    // preComputeINME builds with w = 4.
    FieldValue [][][] S = new FieldValue[2][8][2];
    S[1] = preComputeINME(field, a, q.x.getFieldValue(), q.y.getFieldValue(), 4);
    if (curve.equals(B_163_CURVE)
      && x.getFieldValue().equals(M163[0][0])
      && y.getFieldValue().equals(M163[0][1]))
    {
      // Only row references are copied. The rows are only ever passed as the y operand of add, so
      // M163 is never written.
      System.arraycopy(M163, 0, S[0], 0, 8);
    }
    else
    {
      S[0] = preComputeINME(field, a, x.getFieldValue(), y.getFieldValue(), 4);
    }

    int[][] naf = new int[2][];
    naf[0] = ECUtils.computeWindowNAF(5, m);
    naf[1] = ECUtils.computeWindowNAF(5, n);

    FieldValue [] T = new FieldValue [0];

    // The loop covers the longer NAF, and the index check skips the shorter one's missing high
    // digits.
    int i = Math.max(naf[0].length, naf[1].length) - 1;

    for(; i >= 0; --i)
    {
      T = doubling (field, a, T, T);

      for (int k = 1; k >= 0; --k)
      {
        if (i < naf [k].length)
        {
          int j = naf [k][i];
          if (j > 0)
            T = add (field, a, T, S[k][((j - 1) / 2)], T);
          else if (j < 0)
            // T - S computed as -((-T) + S)
            T = negate (add (field, a, negate (T, T), 
              S[k][((-j - 1) / 2)], T), T);
        }
      }
    }
    if (T.length == 0)
      return curve.getPointZero();
    else
      return new BinaryECPoint(curve, new FieldElement(field, T [0]), 
        new FieldElement(field, T [1]));
  }

  /**
   * Returns this point with its sign changed.
   */
  public ECPoint negate()
  {
    if (isPointZero())
      return curve.getPointZero();
    // -(x, y) = (x, x + y)
    else
    {
      return new BinaryECPoint(curve, x, x.add(y));
    }
  }
  private static FieldValue [] negate(FieldValue [] x, FieldValue [] y)
  {
    if (x.length == 0)
      y = new FieldValue [0];
    else
    {
      if (y == null || y.length != 2)
        y = new FieldValue [2];
      y [0] = x [0];
      y [1] = x [0].add(x [1]);
    }
    return y;
  }
  // Builds the fixed-base comb table: entry i is the sum of the 2^(j*d)
  // multiples of the point for every bit j set in i.
  private static FieldValue [][] preComputeFBC(Field field,
    FieldValue a, FieldValue x, FieldValue y, int w)
  {
    // There are L = 2^w entries, and d = ceil(m / w) doublings separate one comb column from the
    // next. B[0] is the point at infinity.
    int L = 1 << w;
    int d = (((BinaryField)field).getM() + w - 1) / w;

    int i, j, k;

    FieldValue[][] B = new FieldValue[L][];
    B[0] = new FieldValue[0];
    B[1] = new FieldValue[] {x, y};
    for (i = 1; i < w; i++)
    {
      k = 1 << i;
      B[k] = doubling(field, a, B[k/2], null);
      for (j = d-1; j > 0; j--)
      {
        B[k] = doubling(field, a, B[k], B[k]);
      }
    }

    boolean first_time;
    // B[1] and all powers of two are already filled and are skipped by the null check.
    for (i = 3; i < L; i++)
    {
      if (B[i] == null)
      {
        first_time = true;
        for (j = w-1; j >= 0; j--)
        {
          k = 1 << j;
          if ((i & k) != 0)
          {
            if (first_time)
            {
              // B[i] is cloned so that later in-place adds into B[i] leave B[k] intact.
              B[i] = (FieldValue [])B[k].clone();
              first_time = false;
            }
            else
              B[i] = add(field, a, B[i], B[k], B[i]);
          }
        }
      }
    }
    return B;
  }
  private static FieldValue [][] preComputeINME(Field field,
    FieldValue a, FieldValue x, FieldValue y, int w)
  {
    // odd multiples {P, 3P, 5P, ..., (2^w - 1)P}
    int L = 1 << w-1;
    FieldValue[][] P = new FieldValue[L][2];

    int i;
    P[0][0] = x;
    P[0][1] = y;

    // the last slot holds 2P until it is overwritten in the final step
    P[L - 1] = add(field, a, P[0], P[0], P[L - 1]);
    for (i = 1; i < L; i++)
    {
      // P[i] = 2P + P[i - 1]. At i = L - 1 the stored 2P is replaced, giving (2^w - 1)P; with w =
      // 4 that is 15P.
      P[i] = add (field, a, P[L - 1], P[i - 1], P[i]);
    }
    return P;
  }
}
