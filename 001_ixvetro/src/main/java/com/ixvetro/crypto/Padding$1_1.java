/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixvetro.crypto;

class Padding$1_1 {}
