package com.ixvetro.cert;

import com.ixvetro.crypto.PublicKey;

/**
 * A certificate: binds a public key to the entity that holds it.
 *
 * @see X509
 */
public abstract class Certificate {

  /**
   * The certificate holder (subject).
   */
  protected Entity holder;

  /**
   * The holder's public key.
   */
  protected PublicKey key;
}
