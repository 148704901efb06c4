/*
 * Wraps one BigInt as a prime-field value and builds every result as a new value from the raw
 * BigInt result. add, subtract, multiply, square and negate reduce nothing, so callers must apply
 * mod themselves.
 */
package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

public class PrimeFieldValue extends FieldValue {
    
    /**
     * Kept as given, possibly negative or not below the modulus; FieldValue's equals and hashCode
     * compare this raw integer.
     */
    BigInt b;

    public PrimeFieldValue(BigInt b) {
	this.b = b;
    }

    public PrimeFieldValue(byte[] b) {
	this(new BigInt(1, b));
    }

    /**
     * The argument is cast to PrimeFieldValue, so any other FieldValue subtype throws
     * ClassCastException; the other binary methods here cast the same way.
     */
    public FieldValue add(FieldValue val) {
	return new PrimeFieldValue(b.add(((PrimeFieldValue)val).b));
    }


    public FieldValue gcd(FieldValue m) {
	return new PrimeFieldValue(b.gcd(((PrimeFieldValue)m).b));
    }    


    public boolean isIrreducible() {
        return Prime.isProbablePrime(b, 100, RandomBitsSource.getDefault()); 
    }
    

    public FieldValue mod(FieldValue m) {
	return new PrimeFieldValue(b.mod(((PrimeFieldValue)m).b));
    }


    public FieldValue modInverse(Field field) {
	return modInverse(field.getModulus());
    }

    public FieldValue modInverse(FieldValue m) {
	return new PrimeFieldValue(b.modInverse(((PrimeFieldValue)m).b));
    }


    public FieldValue multiply(FieldValue val) {
        return new PrimeFieldValue(b.multiply(((PrimeFieldValue)val).b));
    }
    

    public FieldValue negate() {
	return new PrimeFieldValue(b.negate());
    }


    public FieldValue square() {
	return new PrimeFieldValue(b.pow(2));
    }


    public FieldValue subtract(FieldValue m) {
	return new PrimeFieldValue(b.subtract(((PrimeFieldValue)m).b));
    }
    

    public BigInt toBigInt() {
	return b;
    }

    
}
