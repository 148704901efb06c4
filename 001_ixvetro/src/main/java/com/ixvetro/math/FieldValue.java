package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.fips.FIPS_140_2;

/**
 * Constructs a field value.  Field values may
 * not be instantiated directly, but are created by
 * other classes and have methods that perform
 * operations on themselves.
 */
public abstract class FieldValue {
    /**
     * Runs the power-up self test once, when this class is first initialized, before any value
     * exists.
     */
    private static void init() {
      FIPS_140_2.powerUpSelfTest();
    }
    static { init(); }

    protected FieldValue() {
    }

    /**
     * Returns a new <code>FieldValue</code> that is equal 
     * to the sum of this value and another <code>FieldValue</code>.
     * @param val the value to add to this value.
     * @return a new value that equals the sum of this value
     *   and the argument.  
     */
    public abstract FieldValue add(FieldValue val);

    /**
     * Returns the number of bits necessary to represent this
     * value.
     * @return the number of bits necessary to represent this
     *   value.
     */
    public int bitLength() {
	// Counts the bits of the stored integer as held, with no reduction.
	return toBigInt().bitLength();
    }
  
    /**
     * Compares this value to the given object 
     * and returns true if they are equal.
     * @param val an object to compare to this value.
     * @return true if they both represent the same value;
     *   false otherwise.  
     */
    public boolean equals(Object val) {
	if (val == null || ! (val instanceof FieldValue)) {
	    return false;
	}else {
	    // Compares raw integers with no reduction, so congruent but unreduced values such as zero
	    // and the modulus are unequal. Values of different subclasses that hold the same integer
	    // are equal.
	    return toBigInt().compareTo(((FieldValue)val).toBigInt()) == 0;
	}
    }

    /**
     * Returns a value that is the "greatest common divisor" 
     * of this value and another value. The method might not
     * work for non-irreducible values.
     * @param m the other value.
     * @return a value that is the "greatest common divisor" 
     *   of this value and another value.
     */
    public abstract FieldValue gcd(FieldValue m);    

    /**
     * Returns a hash code for this value.
     */
    public int hashCode() {
	// Uses the same integer as equals, so equal values always hash alike.
	return toBigInt().hashCode();
    }

    /**
     * Returns true if this <code>FieldValue</code> is irreducible.
     * @return true if this <code>FieldValue</code> is irreducible
     */
    public abstract boolean isIrreducible();
    
    /**
     * Returns true if this value is equal to the the field value 
     * one of its field.
     * @return true if this value is equal to the the field value 
     *   one of its field.
     */
    public boolean isOne() {
	// Tests the integer 1 exactly, so the modulus plus one is not one.
	return toBigInt().compareTo(ECC.ONE) == 0;
    }

    /**
     * Returns true if this value is equal to the the field value 
     * zero of its field.
     * @return true if this value is equal to the the field value 
     *   zero of its field.
     */
    public boolean isZero() {
	// True only when the stored integer is exactly zero; the modulus itself does not count.
	return toBigInt().signum() == 0;
    }

    /**
     * Returns a value that is congruent, modulo the field modulus, 
     * to this value.
     * @return a value that is congruent, modulo the field modulus, 
     *   to this value.
     */
    public FieldValue mod(Field field) {
	// Reduces by the field's modulus value; the result's range follows the subclass's mod.
	return mod(field.getModulus());
    }

    /**
     * Returns a value that is congruent, modulo m, 
     * to this value.
     * @return a value that is congruent, modulo m,
     *   to this value.
     */
    public abstract FieldValue mod(FieldValue m);

    /**
     * Returns a value that is the multiplicative inverse,
     * modulo the field modulus, 
     * of this value.
     * @return a value that is the multiplicative inverse,
     *   modulo the field modulus,
     *   of this value.
     */
    public FieldValue modInverse(Field field) {
	// Inverts modulo the field's modulus value; a value sharing a factor with it has no inverse.
	return modInverse(field.getModulus());
    }

    /**
     * Returns a value that is the multiplicative inverse,
     * modulo m,
     * of this value.
     * @return a value that is the multiplicative inverse,
     *   modulo m,
     *   of this value.
     */
    public abstract FieldValue modInverse(FieldValue m);

    /**
     * Returns a new <code>FieldValue</code> that is equal 
     * to the product of this value and another <code>FieldValue</code>.
     * @param val the value to multiply by this value.
     * @return a new value that equals the product of this value
     *   and the argument.  
     */
    public abstract FieldValue multiply(FieldValue val);

    /**
     * Returns a new <code>FieldValue</code> that is equal 
     * to the negation of this value.
     * @return a new value that equals the negation of this value.  
     */
    public abstract FieldValue negate();

    /**
     * Returns a new <code>FieldValue</code> that is equal 
     * to the square of this value.
     * @return a new value that equals the square of this value.  
     */
    public abstract FieldValue square();

    /**
     * Returns a new <code>FieldValue</code> that is equal 
     * to the difference between this value and another <code>FieldValue</code>.
     * @param val the value to subtract from this value.
     * @return a new value that equals the value of this value
     *   minus the argument.  
     */
    public abstract FieldValue subtract(FieldValue val);

    /**
     * Returns a <code>BigInt</code> that is the same value 
     * as this.
     * @return a <code>BigInt</code> that is the same value 
     *   as this.
     */
    public abstract BigInt toBigInt();

}
