package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * Key helpers for this package.
 */
final class KeyUtils {

  private KeyUtils() {
  }

  /**
   * Returns the PKCS#8 encoding of a private key for use inside this package,
   * such as encrypting it, without the plaintext export check of
   * <code>getEncoded</code>.
   */
  static byte[] getEncodedInternal(PrivateKey key) {
    if (key instanceof ECPrivateKey)
      return ((ECPrivateKey) key).getEncodedInternal();
    return Utils.toBytes(key);
  }
}
