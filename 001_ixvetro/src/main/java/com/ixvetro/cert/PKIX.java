/*
 * Gathers the object identifiers that the certificate code matches against. Each one is an
 * ASN1ObjectID built once from its dotted string when the interface is initialized, and every user
 * shares it. Fields of an interface are implicitly public, static and final, so a class that
 * implements PKIX can use these names without qualifying them. The DES and SHA classes compare
 * identifiers with getOID().equals, and these constants are compared the same way.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers of the Internet X.509 PKI (RFC 3280): name attribute
 * types, certificate and CRL extensions and policy qualifiers, with the PKCS#9,
 * Netscape and SET identifiers that certificates and requests carry.
 */
public interface PKIX
{

// name attribute types
static public final ASN1ObjectID id_at_commonName = new ASN1ObjectID("2.5.4.3");
/**
 * Each dotted string lists the arcs from the root. These name attributes and commonName above all
 * share the arc 2.5.4 and differ only in the last number.
 */
static public final ASN1ObjectID id_at_countryName = new ASN1ObjectID("2.5.4.6");
static public final ASN1ObjectID id_at_localityName = new ASN1ObjectID("2.5.4.7");
static public final ASN1ObjectID id_at_stateOrProvinceName = new ASN1ObjectID("2.5.4.8");
static public final ASN1ObjectID id_at_organizationName = new ASN1ObjectID("2.5.4.10");
static public final ASN1ObjectID id_at_organizationalUnitName = new ASN1ObjectID("2.5.4.11");

// PKCS#9 attributes
static public final ASN1ObjectID emailAddress = new ASN1ObjectID("1.2.840.113549.1.9.1");
static public final ASN1ObjectID extensionRequest = new ASN1ObjectID("1.2.840.113549.1.9.14");

// certificate and CRL extensions
static public final ASN1ObjectID id_ce_subjectKeyIdentifier = new ASN1ObjectID("2.5.29.14");
/**
 * The standard extensions share the arc 2.5.29 and are told apart by their last number alone.
 */
static public final ASN1ObjectID id_ce_keyUsage = new ASN1ObjectID("2.5.29.15");
static public final ASN1ObjectID id_ce_subjectAltName = new ASN1ObjectID("2.5.29.17");
static public final ASN1ObjectID id_ce_issuerAltName = new ASN1ObjectID("2.5.29.18");
static public final ASN1ObjectID id_ce_basicConstraints = new ASN1ObjectID("2.5.29.19");
static public final ASN1ObjectID id_ce_cRLNumber = new ASN1ObjectID("2.5.29.20");
static public final ASN1ObjectID id_ce_cRLReason = new ASN1ObjectID("2.5.29.21");
static public final ASN1ObjectID id_ce_holdInstructionCode = new ASN1ObjectID("2.5.29.23");
static public final ASN1ObjectID id_ce_invalidityDate = new ASN1ObjectID("2.5.29.24");
static public final ASN1ObjectID id_ce_deltaCRLIndicator = new ASN1ObjectID("2.5.29.27");
static public final ASN1ObjectID id_ce_issuingDistributionPoint = new ASN1ObjectID("2.5.29.28");
static public final ASN1ObjectID id_ce_certificateIssuer = new ASN1ObjectID("2.5.29.29");
static public final ASN1ObjectID id_ce_nameConstraints = new ASN1ObjectID("2.5.29.30");
static public final ASN1ObjectID id_ce_cRLDistributionPoints = new ASN1ObjectID("2.5.29.31");
static public final ASN1ObjectID id_ce_certificatePolicies = new ASN1ObjectID("2.5.29.32");
static public final ASN1ObjectID id_ce_authorityKeyIdentifier = new ASN1ObjectID("2.5.29.35");
static public final ASN1ObjectID id_ce_policyConstraints = new ASN1ObjectID("2.5.29.36");
static public final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID("2.5.29.37");
/**
 * anyPolicy is the certificatePolicies identifier with one more arc, 0. It is therefore a separate
 * identifier and does not equal id_ce_certificatePolicies.
 */
static public final ASN1ObjectID anyPolicy = new ASN1ObjectID("2.5.29.32.0");

// private extensions and policy qualifiers (id-pkix 1.3.6.1.5.5.7)
static public final ASN1ObjectID id_pe_authorityInfoAccess = new ASN1ObjectID("1.3.6.1.5.5.7.1.1");
/**
 * The policy qualifier types use the arc 1.3.6.1.5.5.7.2, beside the private-extension arc
 * 1.3.6.1.5.5.7.1 that holds id_pe_authorityInfoAccess.
 */
static public final ASN1ObjectID id_qt_cps = new ASN1ObjectID("1.3.6.1.5.5.7.2.1");
static public final ASN1ObjectID id_qt_unotice = new ASN1ObjectID("1.3.6.1.5.5.7.2.2");

// Netscape and SET certificate extensions
static public final ASN1ObjectID id_netscape_ce = new ASN1ObjectID("2.16.840.1.113730.1");
/**
 * id_netscape_ce_type is id_netscape_ce with the arc 1 appended, and id_set_ce_type relates to
 * id_set_ce in the same way.
 */
static public final ASN1ObjectID id_netscape_ce_type = new ASN1ObjectID("2.16.840.1.113730.1.1");
static public final ASN1ObjectID id_set_ce = new ASN1ObjectID("2.23.42.7");
static public final ASN1ObjectID id_set_ce_type = new ASN1ObjectID("2.23.42.7.1");
}
