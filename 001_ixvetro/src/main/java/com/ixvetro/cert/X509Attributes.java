package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains a protocol-independent view of the attributes associated with a certificate or a CRL.
 * <ul>
 * <li>The attributes can be produced from the standard extensions and vice versa by fromExtensionSet and toExtensionSet.
 * <li>Extensions without a dedicated attribute are kept in the generic extensions list.
 * </ul>
 * <p>
 * The non-standard attributes that are supported are:
 * </p>
 * <ul>
 * <li>netscapeCertType mirrors the Netscape certificate type extension.
 * <li>setCertType mirrors the SET certificate type extension.
 * </ul>
 * <p>
 * Every attribute has a defined flag and a critical flag. Reading the value or the critical flag of an undefined attribute
 * throws an IllegalStateException.
 * </p>
 */
public class X509Attributes
{
    /**
     * Indicates a certificate as the container of the extensions.
     */
    static public final int CERTIFICATE = 0;

    /**
     * Indicates a certificate revocation list as the container of the extensions.
     */
    static public final int CR_LIST = 1;

    /**
     * Indicates other containers of the extensions.
     */
    static public final int OTHER = 2;

    /** Subject is a CA, if defined. */
    private boolean CA;

    /** Subject is critical for CA, if defined. */
    private boolean CACritical;

    /** Subject is a CA is defined. */
    private boolean CADefined;

    /**
     * Each usage mask is 1 << n, where n is the key usage bit position used by toExtensionSet,
     * fromExtensionSet and the name table in toString. For example, 0x0021 is digitalSignature
     * plus keyCertSign.
     */
    public static final int DIGITAL_SIGNATURE = 0x0001;

    public static final int NON_REPUDIATION = 0x0002;

    public static final int KEY_ENCIPHERMENT = 0x0004;

    public static final int DATA_ENCIPHERMENT = 0x0008;

    public static final int KEY_AGREEMENT = 0x0010;

    public static final int KEY_CERT_SIGN = 0x0020;

    public static final int CRL_SIGN = 0x0040;

    public static final int ENCIPHER_ONLY = 0x0080;

    public static final int DECIPHER_ONLY = 0x0100;

    /**
     * Holds an OR of the usage masks above. Only bits 0 to 8 reach the extension.
     */
    private int keyUsage;

    private boolean kuCritical;

    private boolean kuDefined;

    private Vector certificatePolicies;

    private boolean cpCritical;

    private boolean cpDefined;

    private byte[] authorityKeyID;

    private X500Name authorityKeyIssuer;

    private BigInteger authorityKeySerial;

    private boolean akidCritical;

    private boolean akidIsnDefined;

    private boolean akidIdDefined;

    private byte[] subjectKeyID;

    private boolean skidCritical;

    private boolean skidDefined;

    /**
     * Each mask is 1 << n for Netscape type bit n. 0x0010 is left out, so bit 4 is neither written
     * nor read, and toString prints it as unknown4.
     */
    public static final int NETSCAPE_SSL_CLIENT = 0x0001;

    public static final int NETSCAPE_SSL_SERVER = 0x0002;

    public static final int NETSCAPE_EMAIL = 0x0004;

    public static final int NETSCAPE_OBJECT_SIGNER = 0x0008;

    public static final int NETSCAPE_SSL_CA = 0x0020;

    public static final int NETSCAPE_EMAIL_CA = 0x0040;

    public static final int NETSCAPE_CODE_SIGNING_CA = 0x0080;

    private int netscapeCertType;

    private boolean nctCritical;

    private boolean nctDefined;

    /**
     * Each mask is 1 << n, with n the index of its name in toString. The combined int is encoded
     * as one number rather than flag by flag.
     */
    public static final int SET_CARD = 0x0001;

    public static final int SET_MER = 0x0002;

    public static final int SET_PGWY = 0x0004;

    public static final int SET_CCA = 0x0008;

    public static final int SET_MCA = 0x0010;

    public static final int SET_PCA = 0x0020;

    public static final int SET_GCA = 0x0040;

    public static final int SET_BCA = 0x0080;

    public static final int SET_RCA = 0x0100;

    public static final int SET_ACQ = 0x0200;

    private int setCertType;

    private boolean sctCritical;

    private boolean sctDefined;

    private BigInteger CRLNumber;

    private boolean crlnCritical;

    private boolean crlnDefined;

    /**
     * Holds X509Extension instances in insertion order. It stays null until the first add.
     */
    private Vector genericExts;

    /** Creates a ASN1 set of extensions from an object. */
    public static X509ExtensionSet toExtensionSet(X509Attributes attr)
    {
        // Construct certificate extensions
        X509ExtensionSet set = new X509ExtensionSet();
        // Extensions are added in this fixed order, whatever order the attributes were set in.
        if (attr.CADefined)
        {
            set.addExtension(new BasicConstraintsExtension(attr.CA, attr.CACritical));
        }

        if (attr.kuDefined)
        {
            // Usage flags are the bit positions of the key usage bit string
            KeyUsageExtension ext = new KeyUsageExtension(attr.kuCritical);
            // Mask 1 << n sets usage bit n. Bits of keyUsage above 0x0100 are ignored.
            if ((attr.keyUsage & DIGITAL_SIGNATURE) != 0) ext.setUsageFlag(0);
            if ((attr.keyUsage & NON_REPUDIATION) != 0) ext.setUsageFlag(1);
            if ((attr.keyUsage & KEY_ENCIPHERMENT) != 0) ext.setUsageFlag(2);
            if ((attr.keyUsage & DATA_ENCIPHERMENT) != 0) ext.setUsageFlag(3);
            if ((attr.keyUsage & KEY_AGREEMENT) != 0) ext.setUsageFlag(4);
            if ((attr.keyUsage & KEY_CERT_SIGN) != 0) ext.setUsageFlag(5);
            if ((attr.keyUsage & CRL_SIGN) != 0) ext.setUsageFlag(6);
            if ((attr.keyUsage & ENCIPHER_ONLY) != 0) ext.setUsageFlag(7);
            if ((attr.keyUsage & DECIPHER_ONLY) != 0) ext.setUsageFlag(8);
            set.addExtension(ext);
        }

        if (attr.cpDefined)
        {
            set.addExtension(new CertificatePoliciesExtension(attr.certificatePolicies, attr.cpCritical));
        }

        // The key ID form wins when both forms are defined, so an issuer and serial set alongside
        // an ID are not written out. Both forms share one critical flag.
        if (attr.akidIdDefined)
        {
            set.addExtension(new AuthorityKeyIDExtension(attr.authorityKeyID, attr.akidCritical));
        }
        else if (attr.akidIsnDefined)
        {
            set.addExtension(new AuthorityKeyIDExtension(new GeneralName(attr.authorityKeyIssuer),
                    attr.authorityKeySerial, attr.akidCritical));
        }

        if (attr.skidDefined)
        {
            set.addExtension(new SubjectKeyIDExtension(attr.subjectKeyID, attr.skidCritical));
        }
        if (attr.nctDefined)
        {
            NetscapeCertTypeExtension ext = new NetscapeCertTypeExtension(attr.nctCritical);
            if ((attr.netscapeCertType & NETSCAPE_SSL_CLIENT) != 0) ext.setUsageFlag(0);
            if ((attr.netscapeCertType & NETSCAPE_SSL_SERVER) != 0) ext.setUsageFlag(1);
            if ((attr.netscapeCertType & NETSCAPE_EMAIL) != 0) ext.setUsageFlag(2);
            if ((attr.netscapeCertType & NETSCAPE_OBJECT_SIGNER) != 0) ext.setUsageFlag(3);
            // Bit 4 is skipped because no constant maps to it. Bits 5 to 7 line up with the masks
            // 0x0020 to 0x0080.
            if ((attr.netscapeCertType & NETSCAPE_SSL_CA) != 0) ext.setUsageFlag(5);
            if ((attr.netscapeCertType & NETSCAPE_EMAIL_CA) != 0) ext.setUsageFlag(6);
            if ((attr.netscapeCertType & NETSCAPE_CODE_SIGNING_CA) != 0) ext
                    .setUsageFlag(7);
            set.addExtension(ext);
        }

        if (attr.sctDefined)
        {
            // The whole setCertType int is handed to the bit string as one number. Key usage and
            // Netscape type are set flag by flag instead. fromExtensionSet reads this value back
            // with intValue.
            set.addExtension(new X509Extension(X509Extension.id_set_ce_type, attr.sctCritical,
                    new ASN1BitString(BigInteger.valueOf(attr.setCertType))));
        }

        if (attr.crlnDefined)
        {
            set.addExtension(new CRLNumberExtension(attr.CRLNumber, attr.crlnCritical));
        }

        // Generic extensions go last, after all the dedicated ones, and keep their list order.
        // Every element must be an X509Extension.
        if (attr.genericExts != null)
        {
            Enumeration e = attr.genericExts.elements();
            while (e.hasMoreElements())
            {
                set.addExtension((X509Extension) e.nextElement());
            }
        }

        return set;
    }

    /** Creates a attributes object from a ASN1 set of extensions. */
    public static X509Attributes fromExtensionSet(X509ExtensionSet set, int container)
    {
        // Construct attributes
        X509Attributes attr = new X509Attributes();
        // An empty set yields an object with nothing defined and a null generic list.
        Enumeration e = set.getExtensions().elements();
        while (e.hasMoreElements())
        {
            // For the known types, the casts below require the set to hold the dedicated extension
            // classes. A plain X509Extension carrying one of those types throws
            // ClassCastException.
            X509Extension ext = (X509Extension) e.nextElement();
            ASN1ObjectID type = ext.getType();

            // An extension maps to an attribute only when its type is handled for the given
            // container. Anything else goes to the generic list, including a CRL number in a
            // certificate or key usage in a CRL. With OTHER, every extension ends up generic.
            if (container == CERTIFICATE && type.equals(PKIX.id_ce_basicConstraints))
            {
                // A repeated extension of the same type overwrites the earlier value and critical
                // flag.
                attr.CADefined = true;
                attr.CACritical = ext.getCritical();
                attr.CA = ((BasicConstraintsExtension) ext).getCA();
            }
            else if (container == CERTIFICATE && type.equals(PKIX.id_ce_keyUsage))
            {
                attr.kuDefined = true;
                attr.kuCritical = ext.getCritical();
                KeyUsageExtension ku = (KeyUsageExtension) ext;
                // keyUsage is never cleared between extensions, so a repeated key usage extension
                // adds its bits to those already collected rather than replacing them.
                if (ku.hasUsageFlag(0)) attr.keyUsage |= DIGITAL_SIGNATURE;
                if (ku.hasUsageFlag(1)) attr.keyUsage |= NON_REPUDIATION;
                if (ku.hasUsageFlag(2)) attr.keyUsage |= KEY_ENCIPHERMENT;
                if (ku.hasUsageFlag(3)) attr.keyUsage |= DATA_ENCIPHERMENT;
                if (ku.hasUsageFlag(4)) attr.keyUsage |= KEY_AGREEMENT;
                if (ku.hasUsageFlag(5)) attr.keyUsage |= KEY_CERT_SIGN;
                if (ku.hasUsageFlag(6)) attr.keyUsage |= CRL_SIGN;
                if (ku.hasUsageFlag(7)) attr.keyUsage |= ENCIPHER_ONLY;
                if (ku.hasUsageFlag(8)) attr.keyUsage |= DECIPHER_ONLY;
            }

            else if (container == CERTIFICATE && type.equals(PKIX.id_ce_certificatePolicies))
            {
                attr.cpDefined = true;
                attr.cpCritical = ext.getCritical();
                attr.certificatePolicies = ((CertificatePoliciesExtension) ext).getCertificatePolicies();
            }

            else if ((container == CERTIFICATE || container == CR_LIST) && type.equals(PKIX.id_ce_authorityKeyIdentifier))
            {
                attr.akidCritical = ext.getCritical();
                AuthorityKeyIDExtension akid = (AuthorityKeyIDExtension) ext;
                attr.authorityKeyID = akid.getAuthorityKeyID();
                // Only the first X500Name among the issuer general names is kept and other name
                // forms are skipped. A null enumeration means there is no issuer.
                Enumeration i = akid.authorityCertIssuer();
                while (i != null && i.hasMoreElements())
                {
                    Object o = i.nextElement();
                    if (o instanceof X500Name)
                    {
                        attr.authorityKeyIssuer = (X500Name) o;
                        break;
                    }
                }
                attr.authorityKeySerial = akid.getAuthorityCertSerialNo();

                // A form counts as defined only when all of its parts are present, so an issuer
                // without a serial, or a serial without an issuer, defines no name-serial form. An
                // extension with neither form sets no defined flag. The accessors then treat it as
                // absent, and toExtensionSet does not write it back.
                if (attr.authorityKeyID != null) attr.akidIdDefined = true;
                if (attr.authorityKeyIssuer != null && attr.authorityKeySerial != null) attr.akidIsnDefined = true;
            }

            else if (container == CERTIFICATE && type.equals(PKIX.id_ce_subjectKeyIdentifier))
            {
                attr.skidDefined = true;
                attr.skidCritical = ext.getCritical();
                attr.subjectKeyID = ((SubjectKeyIDExtension) ext).getSubjectKeyID();
            }
            else if (container == CERTIFICATE && type.equals(X509Extension.id_netscape_ce_type))
            {
                attr.nctDefined = true;
                attr.nctCritical = ext.getCritical();
                NetscapeCertTypeExtension nct = (NetscapeCertTypeExtension) ext;
                if (nct.hasUsageFlag(0)) attr.netscapeCertType |= NETSCAPE_SSL_CLIENT;
                if (nct.hasUsageFlag(1)) attr.netscapeCertType |= NETSCAPE_SSL_SERVER;
                if (nct.hasUsageFlag(2)) attr.netscapeCertType |= NETSCAPE_EMAIL;
                if (nct.hasUsageFlag(3)) attr.netscapeCertType |= NETSCAPE_OBJECT_SIGNER;
                if (nct.hasUsageFlag(5)) attr.netscapeCertType |= NETSCAPE_SSL_CA;
                if (nct.hasUsageFlag(6)) attr.netscapeCertType |= NETSCAPE_EMAIL_CA;
                if (nct.hasUsageFlag(7))
                {
                    attr.netscapeCertType |= NETSCAPE_CODE_SIGNING_CA;
                }
            }

            else if (container == CERTIFICATE && type.equals(X509Extension.id_set_ce_type))
            {
                attr.sctDefined = true;
                attr.sctCritical = ext.getCritical();
                try
                {
                    // A value that does not parse as a bit string leaves the attribute defined
                    // with no type bits set, not undefined.
                    attr.setCertType = new ASN1BitString(new UnsyncByteArrayInputStream(ext.getValue())).intValue();
                }
                catch (IOException ex)
                {
                    attr.setCertType = 0;
                }
            }
            else if (container == CR_LIST && type.equals(PKIX.id_ce_cRLNumber))
            {
                attr.crlnDefined = true;
                attr.crlnCritical = ext.getCritical();
                attr.CRLNumber = ((CRLNumberExtension) ext).getCRLNumber();
            }

            else
            {
                attr.addGenericExt(ext);
            }
        }

        return attr;
    }

    /**
     * Checks if the CA attribute has been defined.
     * 
     * @return Returns the defined.
     */
    public boolean isCADefined()
    {
        return CADefined;
    }

    /**
     * Determine if the CA attribute is critical. Fails if CA attribute not defined.
     * 
     * @return Returns the critical.
     */
    public boolean isCACritical()
    {
        check(CADefined);
        return CACritical;
    }

    /**
     * Determine if the subject is a CA. Fails if CA attribute not defined.
     * 
     * @return Returns the CA.
     */
    public boolean getCA()
    {
        check(CADefined);
        return CA;
    }

    /**
     * Set the CA attribute to be defined as critical.
     * 
     * @param CA The CA to set.
     */
    public void setCA(boolean CA)
    {
        // Unlike the policies, key identifiers, Netscape type and CRL number, this one-argument
        // form marks the attribute critical.
        setCA(CA, true);
    }

    /**
     * Set the CA attribute to be defined.
     * 
     * @param CA The CA to set.
     * @param critical Whether attribute is critical.
     */
    public void setCA(boolean CA, boolean critical)
    {
        // Calling a setter again replaces the value and critical flag. Nothing resets the defined
        // flag to false.
        this.CA = CA;
        this.CACritical = critical;
        this.CADefined = true;
    }

    /**
     * Checks if keyUsage defined.
     * 
     * @return Returns the kuDefined.
     */
    public boolean isKeyUsageDefined()
    {
        return kuDefined;
    }

    /**
     * Checks if keyUsage critical. Fails if keyUsage not defined.
     * 
     * @return Returns the kuCritical.
     */
    public boolean isKeyUsageCritical()
    {
        check(kuDefined);
        return kuCritical;
    }

    /**
     * Get the keyUsage.
     * 
     * @return Returns the keyUsage. Fails if keyUsage not defined.
     */
    public int getKeyUsage()
    {
        check(kuDefined);
        return keyUsage;
    }

    /**
     * Set keyUsage to be critical.
     * 
     * @param ku The keyUsage to set.
     */
    public void setKeyUsage(int ku)
    {
        // Like setCA and setSETCertType, this one-argument form defaults to critical.
        setKeyUsage(ku, true);
    }

    /**
     * Sets keyUsage to be defined.
     * 
     * @param ku The keyUsage to set.
     * @param critical Whether is is critical.
     */
    public void setKeyUsage(int ku, boolean critical)
    {
        this.keyUsage = ku;
        this.kuCritical = critical;
        this.kuDefined = true;
    }

    /**
     * Checks if certificate policies defined.
     * 
     * @return Returns the cpDefined.
     */
    public boolean isCertificatePoliciesDefined()
    {
        return cpDefined;
    }

    /**
     * Checks is certificate policies critical. Fails if policies not defined.
     * 
     * @return Returns the cpCritical.
     */
    public boolean isCertificatePoliciesCritical()
    {
        check(cpDefined);
        return cpCritical;
    }

    /**
     * Get the policies as a vector of policy information objects.
     * 
     * @return Returns the certificatePolicies.
     */
    public Vector getCertificatePolicies()
    {
        check(cpDefined);
        // The stored vector itself is returned, so changes to it show up in later extension sets.
        return certificatePolicies;
    }

    /**
     * Set the certificate policies (not critical).
     * 
     * @param cp The certificatePolicies to set.
     */
    public void setCertificatePolicies(Vector cp)
    {
        setCertificatePolicies(cp, false);
    }

    /**
     * Sets the certificate policies.
     * 
     * @param cp The certificatePolicies to set.
     * @param critical Whether the policies are critical.
     */
    public void setCertificatePolicies(Vector cp, boolean critical)
    {
        this.certificatePolicies = cp;
        this.cpCritical = critical;
        this.cpDefined = true;
    }

    /**
     * Is the AuthorityKeyIdentifier attribute defined by either an ISN or ID based identifier?
     * 
     * @return Returns the akidDefined.
     */
    public boolean isAuthorityKeyIdentifierDefined()
    {
        return akidIsnDefined || akidIdDefined;
    }

    /**
     * Is the AuthorityKeyIdentifier ISN defined?
     * 
     * @return Returns the akidIsnDefined.
     */
    public boolean isAuthorityKeyIdentifierIsnDefined()
    {
        return akidIsnDefined;
    }

    /**
     * Is the AuthorityKeyIdentifier ID defined?
     * 
     * @return Returns the akidIdDefined.
     */
    public boolean isAuthorityKeyIdentifierIdDefined()
    {
        return akidIdDefined;
    }

    /**
     * Is the AuthorityKeyIdentifier attribute critical?
     * 
     * @return Returns the akidCritical.
     */
    public boolean isAuthorityKeyIdentifierCritical()
    {
        // Either form being defined is enough, since both forms share akidCritical.
        check(akidIsnDefined || akidIdDefined);
        return akidCritical;
    }

    /**
     * Get the AuthorityKeyIdentifier issuer name.
     * 
     * @return Returns the authorityKeyIssuer.
     */
    public X500Name getAuthorityKeyIdentifierIssuer()
    {
        // Only the name-serial flag guards this getter. An ID-only attribute throws here even
        // though isAuthorityKeyIdentifierDefined returns true.
        check(akidIsnDefined);
        return authorityKeyIssuer;
    }

    /**
     * Get the AuthorityKeyIdentifier serial number.
     * 
     * @return Returns the authorityKeySerial.
     */
    public BigInteger getAuthorityKeyIdentifierSerialNo()
    {
        check(akidIsnDefined);
        return authorityKeySerial;
    }

    /**
     * Get the AuthorityKeyIdentifier id.
     * 
     * @return Returns the authorityKeyID.
     */
    public byte[] getAuthorityKeyIdentifierID()
    {
        // Only the ID flag guards this getter, so an attribute defined by issuer and serial alone
        // throws here.
        check(akidIdDefined);
        return authorityKeyID;
    }

    /**
     * Set the AuthorityKeyIdentifier ID (not critical).
     * 
     * @param id The ID to set.
     */
    public void setAuthorityKeyIdentifier(byte[] id)
    {
        setAuthorityKeyIdentifier(id, false);
    }

    /**
     * Sets the authority key to the CA for a certificate.
     * 
     * @param issuer The CA's certificate.
     */
    public void setAuthorityKeyIdentifier(X509 issuer)
    {
        // The issuer certificate's holder name and serial number become the name-serial reference.
        // getHolder must return an X500Name, or the cast throws ClassCastException.
        setAuthorityKeyIdentifier((X500Name) issuer.getHolder(), issuer.getSerialNo(), false);
    }

    /**
     * Sets the authority key via a name-serial number reference.
     * 
     * @param issuer The certificate issuer.
     * @param serial The certificate serial number.
     */
    public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serial)
    {
        setAuthorityKeyIdentifier(issuer, serial, false);
    }

    /**
     * Set the AuthorityKeyIdentifier ID.
     * 
     * @param id The ID to set.
     * @param critical Whether the ID is critical.
     */
    public void setAuthorityKeyIdentifier(byte[] id, boolean critical)
    {
        // Setting the ID leaves any issuer and serial in place, so both forms can be defined at
        // once. toExtensionSet then writes only the ID.
        this.authorityKeyID = id;
        this.akidCritical = critical;
        this.akidIdDefined = true;
    }

    /**
     * Sets the authority key to the CA for a certificate.
     * 
     * @param issuer The CA's certificate.
     * @param critical Whether it is critical.
     */
    public void setAuthorityKeyIdentifier(X509 issuer, boolean critical)
    {
        setAuthorityKeyIdentifier((X500Name) issuer.getHolder(), issuer.getSerialNo(), critical);
    }

    /**
     * Sets the authority key via a name-serial number reference.
     * 
     * @param issuer The certificate issuer.
     * @param serial The certificate serial number.
     * @param critical Whether it is critical.
     */
    public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serial, boolean critical)
    {
        // Setting issuer and serial does not clear an ID set earlier. The ID form still takes
        // precedence when the extensions are built.
        this.authorityKeyIssuer = issuer;
        this.authorityKeySerial = serial;
        this.akidCritical = critical;
        this.akidIsnDefined = true;
    }

    /**
     * Is the SubjectKeyIdentifier defined?
     * 
     * @return Returns the skidDefined.
     */
    public boolean isSubjectKeyIdentifierDefined()
    {
        return skidDefined;
    }

    /**
     * Is the SubjectKeyIdentifier critical?
     * 
     * @return Returns the skidCritical.
     */
    public boolean isSubjectKeyIdentifierCritical()
    {
        check(skidDefined);
        return skidCritical;
    }

    /**
     * Get the SubjectKeyIdentifier ID.
     * 
     * @return Returns the subjectKeyID.
     */
    public byte[] getSubjectKeyIdentifier()
    {
        check(skidDefined);
        return subjectKeyID;
    }

    /**
     * Sets the SubjectKeyIdentifier ID as a non-critical instance.
     * 
     * @param id The subjectKeyID to set.
     */
    public void setSubjectKeyIdentifier(byte[] id)
    {
        setSubjectKeyIdentifier(id, false);
    }

    /**
     * Sets the SubjectKeyIdentifier ID.
     * 
     * @param id The subjectKeyID to set.
     * @param critical Whether it is critical.
     */
    public void setSubjectKeyIdentifier(byte[] id, boolean critical)
    {
        this.subjectKeyID = id;
        this.skidCritical = critical;
        this.skidDefined = true;
    }

    /**
     * Checks is NetscapeCertType defined.
     * 
     * @return Returns the nctDefined.
     */
    public boolean isNetscapeCertTypeDefined()
    {
        return nctDefined;
    }

    /**
     * Checks if NetscapeCertType is critical.
     * 
     * @return Returns the nctCritical.
     */
    public boolean isNetscapeCertTypeCritical()
    {
        check(nctDefined);
        return nctCritical;
    }

    /**
     * Get the NetscapeCertType.
     * 
     * @return Returns the netscapeCertType.
     */
    public int getNetscapeCertType()
    {
        check(nctDefined);
        return netscapeCertType;
    }

    /**
     * Sets NetscapeCertType to be not critical.
     * 
     * @param nct The netscapeCertType to set.
     */
    public void setNetscapeCertType(int nct)
    {
        setNetscapeCertType(nct, false);
    }

    /**
     * Sets NetscapeCertType.
     * 
     * @param nct The netscapeCertType to set.
     * @param critical Whether it is critical.
     */
    public void setNetscapeCertType(int nct, boolean critical)
    {
        this.netscapeCertType = nct;
        this.nctCritical = critical;
        this.nctDefined = true;
    }

    /**
     * Checks if SETCertType defined.
     * 
     * @return Returns the sctDefined.
     */
    public boolean isSETCertTypeDefined()
    {
        return sctDefined;
    }

    /**
     * Checks if SETCertType critical.
     * 
     * @return Returns the sctCritical.
     */
    public boolean isSETCertTypeCritical()
    {
        check(sctDefined);
        return sctCritical;
    }

    /**
     * Get the SETCertType.
     * 
     * @return Returns the setCertType.
     */
    public int getSETCertType()
    {
        check(sctDefined);
        return setCertType;
    }

    /**
     * Set SETCertType to critical.
     * 
     * @param sct The setCertType to set.
     */
    public void setSETCertType(int sct)
    {
        // Like setCA and setKeyUsage, this one-argument form defaults to critical.
        setSETCertType(sct, true);
    }

    /**
     * Sets SETCertType.
     * 
     * @param sct The setCertType to set.
     * @param critical Whether it is critical.
     */
    public void setSETCertType(int sct, boolean critical)
    {
        this.setCertType = sct;
        this.sctCritical = critical;
        this.sctDefined = true;
    }

    /**
     * Checks if CRLNumber defined.
     * 
     * @return Returns the crlnDefined.
     */
    public boolean isCRLNumberDefined()
    {
        return crlnDefined;
    }

    /**
     * Checks if CRLNumber critical.
     * 
     * @return Returns the crlnCritical.
     */
    public boolean isCRLNumberCritical()
    {
        check(crlnDefined);
        return crlnCritical;
    }

    /**
     * Get the CRLNumber.
     * 
     * @return Returns the CRLNumber.
     */
    public BigInteger getCRLNumber()
    {
        check(crlnDefined);
        return CRLNumber;
    }

    /**
     * Sets CRLNumber to be non-critical.
     * 
     * @param cn The CRLNumber to set.
     */
    public void setCRLNumber(BigInteger cn)
    {
        setCRLNumber(cn, false);
    }

    /**
     * Sets CRLNumber.
     * 
     * @param cn The CRLNumber to set.
     * @param critical Whether CRLNumber is critical.
     */
    public void setCRLNumber(BigInteger cn, boolean critical)
    {
        this.CRLNumber = cn;
        this.crlnCritical = critical;
        this.crlnDefined = true;
    }

    /**
     * Get the generic extensions in a vector.
     * 
     * @return Returns the genericExts.
     */
    public Vector getGenericExts()
    {
        // May be null. The stored vector itself is returned, so additions through it show up in
        // later extension sets.
        return genericExts;
    }

    /**
     * Replaces the generic extensions list.
     * 
     * @param genericExts The genericExts to set.
     */
    public void setGenericExts(Vector genericExts)
    {
        this.genericExts = genericExts;
    }

    /**
     * Adds an extension to the generic extensions list.
     * 
     * @param ext Extension to add.
     */
    public void addGenericExt(X509Extension ext)
    {
        // The list is created on first use. getGenericExts returns null until then, or after
        // setGenericExts(null).
        if (genericExts == null)
        {
            genericExts = new Vector();
        }
        genericExts.addElement(ext);
    }

    /** Checks if attribute is defined. */
    private void check(boolean defined) throws IllegalStateException
    {
        // Every critical-flag and value getter goes through this check. The defined flags
        // themselves can always be read.
        if (!defined) throw new IllegalStateException("Attempt to access an undefined attribute");
    }

    /** Formats output for printed representation. */
    public String toString()
    {
        String s = "";
        if (CADefined)
        {
            s += ", CA = " + CA;
        }

        if (kuDefined)
        {
            String[] attr = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
                    "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
            s += ", keyUsage = {";
            boolean m = false;
            for (int i = 0; i < attr.length; i++)
            {
                // The name tables must stay in mask order, because entry i is printed when bit 1
                // << i is set. For example, keyUsage 0x0003 prints "digitalSignature,
                // nonRepudiation".
                if ((keyUsage & (1 << i)) != 0)
                {
                    if (m) s += ", ";
                    m = true;
                    s += attr[i];
                }
            }
            s += "}";
        }

        if (cpDefined)
        {
            s += ", certificatePolicies = " + certificatePolicies;
        }

        if (skidDefined)
        {
            s += ", subjectKeyIdentifier = " + Utils.toHexString(subjectKeyID);
        }

        if (akidIdDefined || akidIsnDefined)
        {
            s += ", authorityKeyIdentifier = ";
            if (akidIsnDefined)
            {
                s += "{issuer = " + authorityKeyIssuer + ", serialNo = " + authorityKeySerial + "}";
            }
            else
            {
                s += "{keyID = " + Utils.toHexString(authorityKeyID) + "}";
            }
        }

        if (nctDefined)
        {
            // Index 4 has no constant. The placeholder keeps the later names aligned with bits 5
            // to 7.
            String[] attr = { "SSL-client", "SSL-server", "E-mail", "Object-Signer", "unknown4", "SSL-CA", "E-mail-CA",
                    "Object-Signing-CA" };
            s += ", netscapeCertType = {";
            boolean m = false;
            for (int i = 0; i < attr.length; i++)
            {
                if ((netscapeCertType & (1 << i)) != 0)
                {
                    if (m) s += ", ";
                    m = true;
                    s += attr[i];
                }
            }
            s += "}";
        }

        if (sctDefined)
        {
            // Ten names for the ten SET masks 0x0001 to 0x0200. Higher bits are not printed.
            String[] attr = { "card", "mer", "pgwy", "cca", "mca", "pca", "gca", "bca", "rca", "acq" };
            s += ", setCertType = {";
            boolean m = false;
            for (int i = 0; i < attr.length; i++)
            {
                if ((setCertType & (1 << i)) != 0)
                {
                    if (m) s += ", ";
                    m = true;
                    s += attr[i];
                }
            }
            s += "}";
        }

        if (crlnDefined)
        {
            s += ", CRLNumber = " + CRLNumber;
        }

        // An empty but non-null generic list prints nothing.
        if (genericExts != null && genericExts.size() > 0)
        {
            s += ", genericExts = {";
            boolean mid = false;
            for (Enumeration e = genericExts.elements(); e.hasMoreElements();)
            {
                if (mid == true)
                {
                    s += ", ";
                }
                else
                {
                    mid = true;
                }
                s += "[" + (X509Extension) e.nextElement() + "]";
            }
            s += "}";
        }

        // Every part starts with ", ", so dropping the first two characters removes the leading
        // separator. With nothing defined the result is empty.
        if (s.length() > 0) return s.substring(2);
        return s;
    }
}
