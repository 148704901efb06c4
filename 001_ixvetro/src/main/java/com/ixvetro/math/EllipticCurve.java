package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;

/**
 * This abstract class represents and manipulates a non-singular EllipticCurve.
 * 
 * An elliptical curve <i>E</i> over field <i>K</i> is described by the Weierstrass equation
 * <i>y</i><sup>2</sup> + <i>axy</i> + <i>by</i> = <i>x</i><sup>3</sup> + <i>cx</i><sup>2</sup> + 
 * <i>dx</i> + <i>e</i>.
 *
 */
abstract public class EllipticCurve {

    static {
	// This class triggers the module self test on its first use.
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * getInstance sets field, a, b and seed after the no-argument constructor has run.
     */
    protected Field field;
    protected FieldElement a;
    protected FieldElement b;
    /**
     * seed stays null when the curve was not created from a seed.
     */
    protected byte[] seed;

    //Constructors     
    protected EllipticCurve(){}

    /**
     * Creates and returns an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.  If the (x, y)-coordinates do not 
     * represent a point on the elliptic curve, an 
     * <i>IllegalArgumentException</i> will be thrown.
     * 
     * @param x - a BigInt that represents the 
     * X-cordinate of the point.
     * @param y - a BigInt that represents the 
     * Y-cordinate of the point.
     * @return an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.
     */
    public ECPoint createECPoint(BigInt x, BigInt y) {
	// Both coordinates are converted with this curve's field before delegating, so they share the
	// curve's field.
	return createECPoint
	    (field.createFieldElement(x), field.createFieldElement(y));
    }

    /**
     * Creates and returns an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.  If the (x, y)-coordinates do not 
     * represent a point on the elliptic curve, an 
     * <i>IllegalArgumentException</i> will be thrown.
     * 
     * @param x - the X-cordinate of the point.
     * @param y - the Y-cordinate of the point.
     * @return an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.
     */
    abstract public ECPoint createECPoint(FieldElement x, FieldElement y);

    /**
     * Creates a <i>ECPoint</i> object from the given byte array
     * (octet string representation of a point).  An empty array
     * represents the "point at infinity".
     *
     * @param z - a byte array that represents an EC point 
     * in the form of octec string.
     * @return an <i>ECPoint</i> wit the given octec string.
     */  
    abstract public ECPoint createECPoint(byte[] z);

    /**
     * Creates and returns an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.  If the (x, y)-coordinates do not 
     * represent a point on the elliptic curve, an 
     * <i>IllegalArgumentException</i> will be thrown.
     * 
     * @param x - an array of bytes that represents the 
     * X-cordinate of the point.
     * @param y - an array of bytes that represents the 
     * Y-cordinate of the point.
     * @return an <i>ECPoint</i> with the given 
     * (x, y)-coordinates.
     */
    public ECPoint createECPoint(byte[] x, byte[] y) {
	return createECPoint
	    (field.createFieldElement(x), field.createFieldElement(y));
    }

    /**
     * Creates a random point on the elliptic curve.
     * 
     * @return the random <i>ECPoint</i> created on the curve.
     */
    abstract public ECPoint createRandomPoint();

    /**
     * Verifies whether this elliptic curve is an Elliptic Curve 
     * Verifiable Random.
     * 
     * @return true if this is an Elliptic Curve Verifiable Random; 
     *		false otherwise.
     */
    abstract public boolean isEllipticCurveVR();

    /**
     * Verifies whether this elliptic curve is a nonsingular elliptic curve.
     * 
     * @return true if this elliptic curve is nonsingular; 
     * false otherwise.
     */
    abstract public boolean isNonsingular();

    /**
     * Verifies whether given (x, y)-coordinates is on this elliptic curve.
     *
     * @return true if the point lies on this elliptic curve; 
     * false otherwise.
     */
    abstract public boolean isPointOnCurve(FieldElement x, FieldElement y);

    /**
     * Tests whether the two elliptic curves are equal.  Two elliptic curves 
     * are equal if their parameters <i>a</i> and <i>b</i> are equal.
     * 
     * @return a boolean value representing the equality 
     * of two elliptic curves.
     */
    public boolean equals(Object obj) { 
	// Only a and b are compared, so the seed does not matter. Fields still count, because
	// FieldElement.equals compares fields as well as values.
	if (obj != null && obj instanceof EllipticCurve) {
	     return (a.equals(((EllipticCurve) obj).getA()) &&
		     b.equals(((EllipticCurve) obj).getB()));
	}
	return false;
    }

    /**
     * Returns <i>a</i> of the curve equation
     * <i>y</i><sup>2</sup>+<i>axy</i>+<i>by</i> = 
     * <i>x</i><sup>3</sup> + <i>cx</i><sup>2</sup> + 
     * <i>dx</i> + <i>e</i>
     * that represents this elliptic curve.
     *
     * @return Element <i>a</i> of the 
     * given elliptic curve.
     */
    public FieldElement getA() {
	return a;
    }

    /**
     * Returns <i>b</i> of the curve equation
     * <i>y</i><sup>2</sup>+<i>axy</i>+<i>by</i> = 
     * <i>x</i><sup>3</sup> + <i>cx</i><sup>2</sup> + 
     * <i>dx</i> + <i>e</i>
     * that represents this elliptic curve.
     *
     * @return Element <i>b</i> of the 
     * given elliptic curve.
     */
    public FieldElement getB() {
	return b;
    }

    /**
     * Returns the finite field that defines this elliptic curve.
     * 
     * @return a field defined over the elliptic curve.
     */
    public Field getField() {
	return field;
    }

    /**
     * Creates an elliptic curve over the given finite field, with 
     * parameters <i>a</i> and <i>b</i> of the curve equation, and 
     * the seed that is used to verify randomness.  <i>a</i> and 
     * <i>b</i> are passed in as BigInt objects that represent the 
     * values. If the seed used to generated the elliptic curve is
     * unknown or no such random seed exists, put "null" for seed. 
     * 
     * @param field - the finite field that this elliptic curve will support.
     *
     * @param a - a BigInt which represents the value of 
     * parameter <i>a</i> for the elliptic curve.
     *
     * @param b - a BigInt which represents the value of 
     * parameter <i>b</i> for the elliptic curve.
     *
     * @param seed - the seed to be used to verify whether this elliptic curve 
     * is verifiably random.
     *
     * @return an elliptic curve over the finite field.
     */
    public static EllipticCurve getInstance(Field field, 
				     BigInt a, BigInt b, byte[] seed) 
	throws ECException {
	// Both coefficients are created through the same field object before delegating.
	return getInstance(field.createFieldElement(a), 
			   field.createFieldElement(b), seed);
    }

    /**
     * Creates an elliptic curve over the given finite field, with 
     * parameters <i>a</i> and <i>b</i> of the curve equation, and 
     * the seed that is used to verify randomness.  <i>a</i> and 
     * <i>b</i> are passed in as byte[] objects that represent the 
     * values. If the seed used to generated the elliptic curve is
     * unknown or no such random seed exists, put "null" for seed. 
     * 
     * @param field - the finite field that this elliptic curve will support.
     *
     * @param a - a byte[] which represents the value of 
     * parameter <i>a</i> for the elliptic curve.
     *
     * @param b - a byte[] which represents the value of 
     * parameter <i>b</i> for the elliptic curve.
     *
     * @param seed - the seed to be used to verify whether this elliptic curve 
     * is verifiably random.
     *
     * @return an elliptic curve over the finite field.
     */
    public static EllipticCurve getInstance(Field field, 
				     byte[] a, byte[] b, byte[] seed) 
	throws ECException {
	return getInstance(field.createFieldElement(a), 
			   field.createFieldElement(b), seed);
    }

    /**
     * Creates a elliptic curve over the field of the given elements.
     * The class of the curve is looked up through the OIDManager
     * from the field type. The two field elements must be on the 
     * same field, or it will throw an ECException. If the
     * seed used to generate the elliptic curve is known, it can be 
     * passed in; put null for seed if no such random seed exists.
     *
     * @param a parameter <i>a</i> of the curve equation.
     * @param b parameter <i>b</i> of the curve equation.
     * @param seed the seed used to generate the curve, or null.
     *   
     */
    public static EllipticCurve getInstance(FieldElement a, FieldElement b, 
				     byte[] seed) throws ECException {
	// The curve class is looked up through the OIDManager mapping for the field type under the key
	// "ec". A new field type therefore needs its own mapping entry.
	OIDManager om = OIDManager.getOIDManager();
	ASN1ObjectID fieldType = a.getField().getFieldType();
	Class target = om.getMapping(fieldType, "ec");
	// A null mapping means no curve class is registered for this field type.
	if (target == null) {
	    throw new ECException("No class found for "+
	       "elliptic curve over the field of type " + fieldType);
	}
	EllipticCurve curve = null;
	try {
	    // The mapped class needs an accessible no-argument constructor. Access and instantiation
	    // failures are rethrown as ECException.
	    curve = (EllipticCurve) target.newInstance();
	} catch (IllegalAccessException ex) {
	    throw new ECException("Unable to instantiate " + 
				  target + ":" + ex.toString());
	} catch (InstantiationException ex) {
	    throw new ECException("Unable to instantiate " + 
				  target + ":" + ex.toString());				
	} catch (ClassCastException e) {
	    throw new ECException("Class does not implement Message Digest.");
	}
	// The field is taken from a, and b must be on an equal field. The curve is returned only after
	// this check passes.
	curve.field = a.getField();
	if (!curve.field.equals(b.getField())) {
	    throw new ECException("These two elements are on different fields.");
	}
	curve.a = a;
	curve.b = b;
	if (seed != null) {
	    // The seed array is stored as given, not copied.
	    curve.seed = seed;
	}
	return curve;
    }


    /**
     * Gets the identity element in the additive Abelian
     * group of this elliptic curve, the "point at infinity".
     *
     * @return the additive identity element in the group of this 
     * elliptic curve.
     */
    public ECPoint getPointZero() {
	// An empty octet string is the encoding ECPoint decodes as the point at infinity, so this
	// yields the group identity.
	return createECPoint(new byte[0]);
    }    

    /**
     * Returns the seed used to generate this elliptic curve, or null 
     * if this elliptic curve is not generated with a random seed.
     *
     * @return the seed used to generate this elliptic curve.
     */
    public byte[] getSeed() {
	// This returns the stored array itself, so changing it changes the seed of this curve.
	return seed;
    }

    /**
     * Returns a hash code for this Elliptic Curve.
     *
     * @return an integer which is the hash code 
     * value of the Elliptic Curve.
     */
    public int hashCode() {
	String s = String.valueOf(a.hashCode());
	s = s.concat(String.valueOf(b.hashCode()));
	return s.hashCode();   
    }
}
