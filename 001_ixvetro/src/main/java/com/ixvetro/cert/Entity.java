package com.ixvetro.cert;

/**
 * A named party of the PKI, such as the holder or the issuer of a certificate.
 *
 * @see X500Name
 */
public abstract class Entity {

  private String name;

  /**
   * Return the name of this entity.
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of this entity.
   */
  public void setName(String name) {
    this.name = name;
  }
}
