package com.ixvetro.math;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.Utils;

/**
 * This class represents an element on a finite field.
 * An <i>element</i> is an object of this class. Objects of
 * this class restrict themselves to be operated on their own
 * support finite fields (set at construction time).
 *
 * All arithmetic of these elements are based on <i>BigInt</i> package.
 * @see Field
 * @see FieldValue
 * 
 * @see BigInt
 *
 */
public class FieldElement { 

    static {
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Invariant: 0 <= val < field modulus. The constructor enforces this for every element,
     * including each arithmetic result.
     */
    private Field field;
    private FieldValue val;

    FieldElement(Field field, FieldValue val) {
	// This rejects negative values and values at or above the modulus. The arithmetic methods
	// therefore reduce their results before constructing.
	if (val.toBigInt().signum() >= 0 &&
	    val.toBigInt().compareTo(field.getModulus().toBigInt())< 0) {
	    this.field = field;
	    this.val = val;
	} else {
	    throw new IllegalArgumentException
		("Invalid value for an element in the field!");
	}
    }
    
    /**
     * Returns a FieldElement that results from adding this FieldElement 
     * to the FieldElement <i>e</i>.
     * 
     * @param e - the FieldElement to be added to this FieldElement.
     * @return the sum of this FieldElement and <i>e</i>.
     */
    public FieldElement add(FieldElement e) {
	// Elements of different fields cannot be combined. The same check guards divide, multiply and
	// subtract.
	if (!field.equals(e.getField())) {
	    throw new ArithmeticException
		("Illegal to add elements on different fields");
	}
	return new FieldElement(field, val.add(e.getFieldValue()).mod(field));
    }
    
    /**
     * Returns a FieldElement that results from dividing this FieldElement
     * by the FieldElement <i>e</i>.
     * 
     * @param e - the FieldElement to be divided from this FieldElement.
     * @return the quotient of this FieldElement and <i>e</i>.
     */
    public FieldElement divide(FieldElement e) {
	if (!field.equals(e.getField())) {
	    throw new ArithmeticException
		("Illegal to divide by element of different fields");
	}
	// Zero has no inverse, so division by it is rejected before modInverse is reached.
	if (e.isElementZero()) {
	    throw new ArithmeticException
		("Cannot be divided by zero element.");
	}
	return new FieldElement(field, 
			 val.multiply(e.getFieldValue().modInverse(field)).mod(field));
    }
    
    /**
     * Returns a boolean value for the equality of two <i>Elements</i>.
     * The two elements must be values on the same field, and must 
     * possess the same value to be equal.
     * 
     * @return a boolean value representing the equality 
     * of the two Elements.
     */
    public boolean equals(Object obj) {
	if (obj != null && obj instanceof FieldElement) {
	    // Elements are equal only when both field and value match, so the same value on another
	    // field is unequal.
	    return (field.equals(((FieldElement) obj).getField()) &&
		    val.equals(((FieldElement) obj).val));
	}
	return false;
    }
    
    /**
     * Returns the Field on which this element's value lies.
     *
     * @return the field on which the element lies.
     */
    public Field getField() {
	return field;
    }
    
    public FieldValue getFieldValue() {
	return val;
    }

    /**
     * Returns a hash code for this <i>Element</i>.
     *
     * @return an integer which is the hash code 
     * value of the <i>Element</i>.
     */
    public int hashCode() {
	String s = new String(Utils.toBytes(field));
	s = s.concat(new String(toByteArray()));
	return s.hashCode();   
    }
    
    /**
     * Returns a FieldElement that is the multiplicative inverse of 
     * this FieldElement.
     *
     * @return an FieldElement that is the multiplicative inverse of 
     * this FieldElement.
     */
    public FieldElement inverse() {
	if (isElementZero()) {
	    throw new ArithmeticException
		("zero elmement has no inverse.");
	}
	return new FieldElement
	    (field, val.modInverse(field.getModulus()));
    }

    /**
     * Returns a boolean value representing whether an <i>Element</i> 
     * is the multiplicative identity element of its field.
     *
     * @return a boolean value representing whether an Element is the
     * multiplicative identity element of its support field.
     */
    public boolean isElementOne() {
	return val.isOne();
    }

    /**
     * Returns a boolean value representing whether an <i>Element</i> 
     * is the additive identity element of its field.
     *
     * @return a boolean value representing whether an Element is the
     * additive identity element of the field.
     */
    public boolean isElementZero() {
	return val.isZero();
    }
    
    /**
     * Multiplies this FieldElement by <i>n</i>.
     *
     * @param n the integer to multiply by.
     * @return a FieldElement representing this FieldElement 
     * multiplied by <i>n</i>.
     */
    public FieldElement multiply(int n) {
	// This is repeated addition with n - 1 additions, so the cost grows linearly with n. Zero
	// returns the additive identity, and a negative n negates the result for -n.
	if (n == 0) return field.getElementZero();
	if (n < 0) return multiply(-n).negate();
	// This starts from an element holding the same value, so e equals this times 1 before the
	// loop.
	FieldElement e = new FieldElement(field, val);
	for (int i = 1; i < n; i++) {
	    e = e.add(this);
	}
	return e;
    }
    
    /**
     * Returns a FieldElement that results from multiplying this 
     * FieldElement by the FieldElement <i>e</i>.
     * 
     * @param e - the FieldElement by which to multiply this FieldElement.
     * @return the product of this FieldElement and <i>e</i>.
     */
    public FieldElement multiply(FieldElement e) {
	if (!field.equals(e.getField())) {
	    throw new ArithmeticException
		("Illegal to multiply elements of different fields");
	}
	return new FieldElement(field, val.multiply(e.getFieldValue()).mod(field));
    }
    
    /**
     * Returns the additive inverse of this FieldElement,
     * i.e. returns a FieldElement q such that this FieldElement 
     * adds q yields the additive identity of the FieldElement's
     * own field.
     * @return the FieldElement which is the additive inverse of this FieldElement.
     */
    public FieldElement negate() {
	// The negated value is reduced back into 0..modulus - 1.
	return new FieldElement(field,
			 val.negate().mod(field));
    }
    
    /**
     * Returns a FieldElement that results from raising this FieldElement 
     * to the integer <i>exponent</i> power.
     * 
     * @param exponent - an integer value to which this FieldElement 
     * will be raised.
     * @return a FieldElement representing this FieldElement raised to 
     * the <i>exponent</i>.
     */
    public FieldElement pow(int exponent) {
	return pow(BigInt.valueOf(exponent));
    }
    
    /**
     * Returns a FieldElement that results from raising this FieldElement 
     * to the power of the BigInt, <i>exponent</i>.  A negative exponent
     * raises the inverse of this FieldElement.
     * 
     * @param exponent - a BigInt which represents a value to which this 
     * FieldElement will be raised.
     * @return a FieldElement representing this FieldElement raised to 
     * the power of <i>exponent</i>.
     */
    public FieldElement pow(BigInt exponent) {
	// Any element to the power 0 is one, including the zero element.
	if (exponent.signum() == 0) return field.getElementOne();
	// A negative exponent inverts the positive power, so a zero element throws ArithmeticException
	// here.
	if (exponent.signum() < 0) return pow(exponent.negate()).inverse();
	FieldElement x = new FieldElement(field, val);
	// This is left-to-right square-and-multiply, starting below the top bit, which x already
	// covers. Example: for exponent 5 = 101b, x is a, then a^2 (bit 1 is 0), then a^4 times a =
	// a^5.
	for (int i = exponent.bitLength() - 2; i >= 0; i--) {
	    x = x.square();
	    if (exponent.testBit(i)) {
		x = multiply(x); // x = x * this
	    }
	}
	return x;
    }
    
    /**
     * Returns a FieldElement that is the square of this <i>Element</i>.
     *
     * @return a FieldElement that is the square of 
     * this <i>Element</i>.
     */
    public FieldElement square() {
	return new FieldElement(field, 
			 val.square().mod(field));
    }

    /**
     * Returns a FieldElement that results from subtracting 
     * <i>e</i> from this FieldElement.
     * 
     * @param e - another FieldElement to subtract from this FieldElement.
     * @return the difference between the two FieldElements.
     */
    public FieldElement subtract(FieldElement e) {
	if (!field.equals(e.getField())) {
	    throw new ArithmeticException
		("Illegal to sutract elements of different fields");
	}
	return new FieldElement
	    (field, val.subtract(e.getFieldValue()).mod(field));
    }

    /**
     * Returns a BigInt that represents the value of this FieldElement.
     *
     * @return a BigInt which represents the value of this FieldElement.
     */
    public BigInt toBigInt() {
	return val.toBigInt();
    }

    /**
     * Returns the byte-array which is the octec string of this FieldElement,
     * left-padded with zeros to the byte length of the field.
     *
     * @return byte array which is the octec string representation of this
     * FieldElement.
     */
    public byte[] toByteArray() {
	// s is the field byte length, for example 21 for a 163-bit field. The value is right-aligned
	// in s bytes, so 1 becomes 20 zero bytes followed by 0x01.
	int s = (field.getBitLength() + 7) / 8;
	byte[] X = Utils.toByteArray(toBigInt());
	byte[] b = new byte[s];
	// The copy offset s - X.length is negative when X is longer than s, and System.arraycopy then
	// throws.
	System.arraycopy(X, 0, b, s - X.length, X.length);
	return b;
    }
}
