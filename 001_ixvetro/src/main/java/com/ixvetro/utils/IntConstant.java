package com.ixvetro.utils;

/**
 * Base of typed int constants: each instance holds a value and an optional
 * description.
 */
public class IntConstant {

  protected final int value;
  protected final String description;

  protected IntConstant(int value) {
    this(value, null);
  }

  protected IntConstant(int value, String description) {
    this.value = value;
    this.description = description;
  }

  public int getValue() {
    return value;
  }

  public String toString() {
    return description;
  }
}
