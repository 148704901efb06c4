package com.ixvetro.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A non-synchronized version of java.util.Hashtable.
 */
public class UnsyncHashtable extends HashMap {

  /**
   * Returns an enumeration of the keys, as Hashtable.keys does.
   */
  public Enumeration keys() {
    return Collections.enumeration(keySet());
  }
}
