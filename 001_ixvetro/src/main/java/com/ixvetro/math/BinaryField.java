package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a binary <em>m</em>-bit field, which can be either a
 * trinomial basis <em>GF(2^<em>m</em>)</em> or a pentanomial basis
 * <em>GF(2^<em>m</em>)</em> or a user defined field.
 *
 * @see Field
 * @see BinaryFieldValue
 */
public class BinaryField extends Field {
  // For a field GF(2^m): for a trinomial basis, k != 0, for a pentanomial
  // basis, k_3 != 0, else they are zero
  private int m, k, k_1, k_2, k_3;

  private ASN1ObjectID basisType;

  /**
   * Cached encoding built on the first toASN1Sequence call and never rebuilt, so m, the k values
   * and basisType must not change after that.
   */
  private ASN1Sequence contents;

  /* The values are set up later through initialize(). */
  BinaryField() {
    contents = null;
  }

  /**
   * Creates a field <em>GF(2<sup><em>m</em></sup>)</em>, defined by a
   * polynomial <em>x<sup><em>m</em></sup> + x<sup><em>k</em></sup> + 1</em>.
   * @param m the field is <em>GF(2<sup><em>m</em></sup>)</em>
   * @param k the reduction is <em>x<sup><em>m</em></sup> + x<sup><em>k</em></sup> + 1</em>
   */
  public BinaryField(int m, int k) {
    super();
    contents = null;
    this.m = m;
    basisType = ECC.TPB;
    this.k = k;
    // Exponents {m, k, 0} give x^m + x^k + 1; for m = 7, k = 1 that is the bit pattern 10000011.
    modulus = new BinaryFieldValue(new int[] { m, k, 0 });
  }

  /**
   * Creates a field <em>GF(2<sup><em>m</em></sup>)</em>, defined by a polynomial
   * <em>x<sup><em>m</em></sup> + x<sup><em>k_1</em></sup> + x<sup><em>k_2</em></sup>
   * + x<sup><em>k_3</em></sup> + 1</em>.
   * @param m the field is <em>GF(2<sup><em>m</em></sup>)</em>
   * @param k_1 the first parameter of the reduction polynomial.
   * @param k_2 the second parameter of the reduction polynomial.
   * @param k_3 the third parameter of the reduction polynomial.
   */
  public BinaryField(int m, int k_1, int k_2, int k_3) {
    super();
    contents = null;
    this.m = m;
    basisType = ECC.PPB;
    this.k_1 = k_1; this.k_2 = k_2; this.k_3 = k_3;
    modulus = new BinaryFieldValue(new int[] { m, k_1, k_2, k_3, 0 });
  }

  /**
   * Creates a binary field whose reduction polynomial is given by the bits
   * of the big integer in the <i>modulus</i> parameter.
   * @param modulus a BigInt that represents a reduction polynomial defined by the
   * field.
   */
  public BinaryField(BigInt modulus) {
    super();
    contents = null;
    initialize(ECC.BINARY_FIELD, modulus);
  }

  /**
   * Constructs a binary field object from contents of this ASN1 input stream.
   */
  public BinaryField(java.io.InputStream in) throws java.io.IOException {
    super(in);
    contents = null;
  }

  /**
   * Creates an element in this field represented by a big integer.
   */
  public FieldElement createFieldElement(BigInt bi) {
    return new FieldElement(this, new BinaryFieldValue(bi));
  }

  /**
   * Creates an element in this field represented by a bit string. Example
   * <code>String bitString = "1010101"</code>. A field element created by this method would
   * be a polynomial <em>x<sup>6</sup> + x<sup>4</sup> + x<sup>2</sup> + 1</em>.
   */
  public FieldElement createFieldElement(String bitString) {
    return new FieldElement(this, new BinaryFieldValue(bitString));
  }

  /**
   * Creates an element in this field represented by the byte array in <i>bytes</i>.
   * byte array is interpreted as a big-endian representation of a big int.
   */
  public FieldElement createFieldElement(byte[] bytes) {
    return new FieldElement(this, new BinaryFieldValue(bytes));
  }

  /**
   * Creates an element in this field represented by the given exponents.
   * Example <i>exs</i> <code>{6, 4, 2, 0}</code>
   * would result in a polynomial <em>x<sup>6</sup> + x<sup>4</sup> + x<sup>2</sup> + 1</em>.
   */
  public FieldElement createFieldElement(int[] exs) {
    return new FieldElement(this, new BinaryFieldValue(exs));
  }

  public ASN1Object getBasisType() {
    return basisType;
  }

  public int getBitLength() {
    return m;
  }

  public ASN1ObjectID getFieldType() {
    return ECC.BINARY_FIELD;
  }

  public int getK() {
    return k;
  }

  public int getK_1() {
    return k_1;
  }

  public int getK_2() {
    return k_2;
  }

  public int getK_3() {
    return k_3;
  }

  public int getM() {
    return m;
  }

  /**
   * Reads the parameters as SEQUENCE { m, basis OID, k } for a trinomial or SEQUENCE { m, basis
   * OID, SEQUENCE { k_1, k_2, k_3 } } for a pentanomial. A wrong element type or a short sequence
   * becomes an ASN1FormatException.
   */
  protected void initialize(ASN1ObjectID fieldname, ASN1Object param)
  throws IOException {
    if (!fieldname.equals(ECC.BINARY_FIELD))
      throw new IllegalArgumentException("Wrong binary field type OID" + fieldname);
    try {
      ASN1Sequence s = (ASN1Sequence) param;
      m = ((ASN1Integer) s.elementAt(0)).intValue();
      basisType = (ASN1ObjectID) s.elementAt(1);
      if (basisType.equals(ECC.TPB)) {
        k = ((ASN1Integer) s.elementAt(2)).intValue();
        modulus = new BinaryFieldValue(new int[] { m, k, 0 });
      } else if (basisType.equals(ECC.PPB)) {
        ASN1Sequence ss = (ASN1Sequence) s.elementAt(2);
        k_1 = ((ASN1Integer) ss.elementAt(0)).intValue();
        k_2 = ((ASN1Integer) ss.elementAt(1)).intValue();
        k_3 = ((ASN1Integer) ss.elementAt(2)).intValue();
        modulus = new BinaryFieldValue(new int[] { m, k_1, k_2, k_3, 0 });
      } else {
        throw new IOException("Unknown basis type: " + basisType);
      }
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }
  }

  /**
   * Takes m from the top bit and sorts the set bits strictly between 0 and m. One bit makes a
   * trinomial in k, three bits give k_1 < k_2 < k_3, and a fourth throws. Relies on k, k_1, k_2
   * and k_3 all being zero on entry.
   */
  protected void initialize(ASN1ObjectID fieldname, BigInt mod) {
    if (!fieldname.equals(ECC.BINARY_FIELD))
      throw new IllegalArgumentException("Wrong binary field type OID" + fieldname);
    m = mod.bitLength() - 1;
    for (int i = 1; i < m; i++) {
      if (mod.testBit(i))
        if ((k == 0) && (k_1 == 0))
          k = i;
        else if (k_2 == 0) {
          // The second set bit turns the trinomial guess into a pentanomial and moves the first
          // bit to k_1. For x^5 + x^3 + x^2 + x + 1 this gives k_1 = 1, k_2 = 2, k_3 = 3.
          k_2 = i;
          k_1 = k;
          k = 0;
        } else if (k_3 == 0)
          k_3 = i;
        else
          throw new IllegalArgumentException("Unknown reduction polynomial.");
    }
    if (k > 0) {
      basisType = ECC.TPB;
      modulus = new BinaryFieldValue(new int[] { m, k, 0 });
    } else {
      basisType = ECC.PPB;
      modulus = new BinaryFieldValue(new int[] { m, k_1, k_2, k_3, 0 });
    }
  }

  /**
   * Tells whether this field is a valid binary field (modulus irreducible,
   * and for a pentanomial basis no irreducible trinomial of the same degree).
   * This is time consuming because of the irreducibility test.
   */
  public boolean isValidField() {
    if (!modulus.isIrreducible())
      return false;
    else if (basisType.equals(ECC.PPB))
      for (int i = m / 2; i > 0; i--) {
        // Only i up to m/2 is tried, since x^m + x^i + 1 is irreducible exactly when its
        // reciprocal x^m + x^(m-i) + 1 is.
        if ((new BinaryFieldValue(new int[] { m, i, 0 })).isIrreducible())
          return false;
      }
    return true;
  }

  public BigInt size() {
    // The field has 2^m elements; m = 3 gives 8.
    return ECC.ONE.shiftLeft(m);
  }

  ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence();
      // The outer sequence starts with the field type OID, while initialize expects only the inner
      // sequence as its parameter.
      s.addElement(ECC.BINARY_FIELD);
      ASN1Sequence ss = new ASN1Sequence();
      ss.addElement(new ASN1Integer(m));
      ss.addElement(basisType);
      if (basisType.equals(ECC.TPB))
        ss.addElement(new ASN1Integer(k));
      else if (basisType.equals(ECC.PPB)) {
        ASN1Sequence sss = new ASN1Sequence();
        sss.addElement(new ASN1Integer(k_1));
        sss.addElement(new ASN1Integer(k_2));
        sss.addElement(new ASN1Integer(k_3));
        ss.addElement(sss);
      }
      s.addElement(ss);
      contents = s;
    }
    return contents;
  }
}
