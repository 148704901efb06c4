/*
 * Resolves ASN.1 object identifiers to tables that map string keys such as "cipher", "publicKey"
 * or "extension" to implementation classes, and maps directory attribute short names to OIDs and
 * back. Lookups go through getMappings: this manager's own table first, then the parent chain, and
 * at a root manager (no parent) a new table that is stored and then filled on demand by mapTable.
 * mapTable picks a helper by OID, and the helper loads classes by name into static caches. Entries
 * set by callers or by load take precedence, because the helpers only add keys that are absent.
 * The lazily built process-wide default has no parent and starts with the standard attribute
 * names, and load reads a text stream of OID headers, each followed by a properties block that
 * ends at the next '&'.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.PBEAlgorithmIdentifier;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Understands how to get from an OID to the appropriate implementation.
 */
public class OIDManager {

	/**
	 * Process-wide instance guarded by lockDefault; it stays null until the first getOIDManager or
	 * setOIDManager call.
	 */
	private static OIDManager defaultOIDManager = null;

	/**
	 * Values in each per-OID table are either Class objects (from setProperties, setMapping or the
	 * mapXxx helpers) or class-name Strings (from setProperty), so every reader has to handle both
	 * forms.
	 */
	private Hashtable oidmap	= new Hashtable();		// maps OID's to tables
	/**
	 * Keyed by the upper-cased attribute name, so "cn" and "CN" find the same OID.
	 */
	private Hashtable attTypemap 	= new Hashtable();
	/**
	 * Keeps the name with the case it was registered with, e.g. "Email", for display through
	 * getAttributeName.
	 */
	private Hashtable attNamemap 	= new Hashtable();	
	
	/**
	 * Consulted when this manager has no table, entry or attribute of its own; only a manager
	 * whose parent is null fills defaults through mapTable.
	 */
	protected OIDManager parent = null;

	/**
	 * Identifier with sub-arcs 2 and 1 under the ixvetroID arc; mapTable sends it to mapCryptoki
	 * to get the Cki key, signature and cipher classes.
	 */
	public static final AlgorithmIdentifier
		cryptokiPrivateKey	= new AlgorithmIdentifier(
								new ASN1ObjectID(ASN1Utils.ixvetroID, 2, 1));
	/**
	 * Companion identifier with sub-arcs 2 and 2; mapTable treats it exactly like
	 * cryptokiPrivateKey.
	 */
	public static final AlgorithmIdentifier
		cryptokiPublicKey	= new AlgorithmIdentifier(
								new ASN1ObjectID(ASN1Utils.ixvetroID, 2, 2));
	
	/**
	 * Sets the default manager for OID's and algorithms.
	 * @param om The default <code>OIDManager</code> instance.
	 */	
	public static void setOIDManager(OIDManager om) {
		// Passing null makes the next getOIDManager call build a fresh default with only the
		// standard attribute names.
		synchronized(lockDefault) {
			defaultOIDManager = om;
		}
	}
	
	/**
	 * Gets the default manager for OID's and algorithms. If it hasn't been set yet then
	 * one is created.
	 * @return The default OIDManager instance.
	 */
	public static OIDManager getOIDManager() {
		synchronized(lockDefault) {
			// The check and the creation happen under the same lock, so concurrent first callers
			// end up sharing one instance instead of each building their own.
			if ( defaultOIDManager == null ) {
				defaultOIDManager = getDefaultOIDManager();
			}
		}
		return defaultOIDManager;
	}
	

	// creates the default OIDManager
	private static OIDManager getDefaultOIDManager() {

		// The default has no parent, so algorithm tables are filled lazily by getMappings and
		// mapTable rather than up front.
		OIDManager mgr = new OIDManager();
		// Only attribute names are registered eagerly; no OID table exists until it is first
		// looked up.
		mgr.mapDefaults();
		return mgr;
		
	}
	
	/**
	 * Shared monitor for both setOIDManager and getOIDManager, so a replacement and a lazy
	 * creation cannot interleave.
	 */
	private static final Object lockDefault = new Object();

	/**
	 * Constructs an <code>OIDManager</code> with no parent.
	 */
	public OIDManager() {
	}

	/**
	 * Construct an <code>OIDManager</code> with a parent, which is searched
	 * if a particular mapping is unavailable.
	 * @param parent the parent to search.
	 */
	public OIDManager(OIDManager parent) {
		// A null parent behaves the same as the no-argument constructor, making this manager a
		// root that fills defaults itself.
		this.parent = parent;
	}

	/**
	 * The whole table for oid is replaced by the given key-to-class-name pairs. Every value must
	 * name a loadable class, or RuntimeException is thrown before anything is stored. The result
	 * lists the replaced table's entries as class names, or is null when oid had no table.
	 */
	public Properties setProperties(ASN1ObjectID oid, Properties prop) {
		// Keys and values are cast to String, so a Properties object holding other types fails
		// with ClassCastException here.
		Hashtable table = new Hashtable();
		try {
			Enumeration enumProp = prop.keys();
			while (enumProp.hasMoreElements()) {
				String key = (String)enumProp.nextElement();
				// Class.forName loads and initializes each named class, so a class whose static
				// initializer fails also stops the whole replacement.
				table.put(key, Class.forName((String)prop.get(key)));
			}
		}
		catch (ClassNotFoundException ex) {
			// Only the text of the ClassNotFoundException survives in the RuntimeException
			// message.
			throw new RuntimeException(ex.toString());
		}
		// This replaces the table instead of merging into it, so keys missing from prop disappear.
		// On a root manager, a later getMapping or getProperty miss still runs mapTable and adds
		// the default classes for those keys.
		Hashtable res = setMappings(oid, table);
		if (res == null)
			return null;
		Properties resProp = new Properties();
		Enumeration enumTable = res.keys();
		while (enumTable.hasMoreElements()) {
			String key = (String)enumTable.nextElement();
			// An entry may already hold a String from setProperty or a Class, and both are
			// reported as a class name.
			resProp.put(key, (res.get(key) instanceof String) ? res.get(key) : ((Class)res.get(key)).getName());
		}
		return resProp;
	}

	/**
	 * The caller's Hashtable is stored as is, so later lazy filling by mapTable and later set
	 * calls change that same object; the previous table or null is returned.
	 */
	public Hashtable setMappings(ASN1ObjectID oid, Hashtable table) {
		return (Hashtable)oidmap.put(oid, table);
	}

	public Properties getProperties(ASN1ObjectID oid) {
		// getMappings never yields null here, because the parent chain ends at a root that creates
		// a table, so the loop always has a table to copy.
		Hashtable res = getMappings(oid);
		Properties resProp = new Properties();
		Enumeration enumTable = res.keys();
		while (enumTable.hasMoreElements()) {
			String key = (String)enumTable.nextElement();
			// Copies the entries as they are now; the result is a snapshot, and changes to it do
			// not reach the stored table.
			resProp.put(key, (res.get(key) instanceof String) ? res.get(key) : ((Class)res.get(key)).getName());
		}
		return resProp;
	}

	public Hashtable getMappings(ASN1ObjectID oid) {
		// The lookup has three outcomes: this manager's own table, the parent's table (the same
		// object, not a copy), or a new table created at a root.
		Hashtable table = (Hashtable)oidmap.get(oid);
		if ((table == null) && (parent != null)) 
			table = parent.getMappings(oid);
		else if ((table == null) && (parent == null)) {
			// The empty table is stored before mapTable fills it in place, so the entry exists
			// even when the OID matches no mapTable branch. An unknown OID therefore ends up with
			// an empty, cached table.
			table = new Hashtable();
			oidmap.put(oid, table);
			mapTable(oid, table);
			// Reading the table back returns the same object that mapTable just filled.
			table = (Hashtable)oidmap.get(oid);
		}
		return table;
	}

	public String setProperty(ASN1ObjectID oid, String key, String value) {
		// "attributeTypeName" is special: the value is registered as the OID's attribute name in
		// both name maps, and it is kept only in this manager's own table, without consulting the
		// parent or the defaults.
		if (key.equals("attributeTypeName")) {
			setAttributeTypeName(value, oid);
			Hashtable table = (Hashtable)oidmap.get(oid);
			if (table == null) {
				table = new Hashtable();
				oidmap.put(oid, table);
			}
			return (String)table.put(key, value);
		}
		// When this manager has no table of its own, getMappings hands back the parent's table, so
		// the put below changes the entry that the parent sees as well.
		Hashtable table = getMappings(oid);
		if (table == null) {
			table = new Hashtable();
			setMappings(oid, table);
		}
		// The class name is kept as a String and is only resolved by getMapping, which calls
		// Class.forName on every read.
		Object o = table.put(key, value);
		if (o == null)
			return null;
		if (o instanceof String)
			return(String)o;
		else
			return ((Class)o).getName();
	}

	/**
	 * The new Class is stored before the old value is converted, so if the old String names a
	 * missing class the RuntimeException is thrown after the replacement has already taken effect.
	 */
	public Class setMapping(ASN1ObjectID oid, String key, Class classObject) {
		Hashtable table = getMappings(oid);
		if (table == null) {
			table = new Hashtable();
			setMappings(oid, table);
		}
		Object o = table.put(key, classObject);
		if (o == null)
			return null;
		if (o instanceof String) {
			try {
				return Class.forName((String)o);
			}
			catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		return(Class)o;
	}

	public String getProperty(ASN1ObjectID oid, String key) {
		if (key.equals("attributeTypeName")) {
			// Attribute names are read only from this manager's own table: there is no parent
			// fallback and no default filling.
			Hashtable table = (Hashtable)oidmap.get(oid);
			if (table == null)
				return null;
			return(String)table.get(key);
		}
		Hashtable table = getMappings(oid); 
		if (table == null) {
			return null;
		}
		Object o = table.get(key);
		// A key this table lacks is looked up through the parent, which may fill its own defaults.
		if ((o == null) && (parent != null))
			return parent.getProperty(oid, key);
		else if ((o == null) && (parent == null)) {
			// At a root, mapTable adds only the absent default keys. For example, if an
			// rsaEncryption table was loaded with just "cipher", a lookup of "publicKey" adds
			// RSAPublicKey and the other missing RSA keys, then returns
			// "com.ixvetro.crypto.RSAPublicKey".
			mapTable(oid, table);
			o = table.get(key);
		}
		// Still null when mapTable has no branch for this OID or the helper could not load the
		// class for this key.
		if (o == null)
			return null;
		if (o instanceof String)
			return(String)o;
		else
			return ((Class)o).getName();
	}

	/**
	 * Follows the same resolution as getProperty (own table, then parent, then default filling at
	 * a root) but returns a Class.
	 */
	public Class getMapping(ASN1ObjectID oid, String key) {
		Hashtable table = getMappings(oid);
		if (table == null) {
			return null;
		}
		Object o = table.get(key);
		if ((o == null) && (parent != null))
			return parent.getMapping(oid, key);
		else if ((o == null) && (parent == null)) {
			mapTable(oid, table);
			o = table.get(key);
		}
		if (o == null)
			return null;
		if (o instanceof String) {
			try {
				// String entries are converted on every call and the Class is not written back, so
				// a bad name keeps raising a RuntimeException.
				return Class.forName((String)o);
			}
			catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		return(Class)o;
	}
		
	public ASN1ObjectID setAttributeTypeName(String name, ASN1ObjectID oid) {
		// Registering a second name for the same OID overwrites the displayed name, but the old
		// name still maps to the OID in attTypemap.
		attNamemap.put(oid, name);
		// Upper-cases with the default locale, and returns the OID previously bound to that name,
		// or null. For example, "Email" is stored under "EMAIL".
		return (ASN1ObjectID)attTypemap.put(name.toUpperCase(), oid);
	}

	public ASN1ObjectID getAttributeType(String name) {
		// Matching is case-insensitive because keys are stored upper-cased; a null name throws
		// NullPointerException.
		ASN1ObjectID oid = (ASN1ObjectID)attTypemap.get(name.toUpperCase());
		if ((oid == null) && (parent != null))
			oid = parent.getAttributeType(name.toUpperCase());
		return oid;
	}

	public String getAttributeName(ASN1ObjectID oid) {
		// Returns the most recently registered name for the OID, in its original case, falling
		// back to the parent.
		String name = (String)attNamemap.get(oid);
		if ((name == null) && (parent != null))                            	
			name = parent.getAttributeName(oid);
		return name;
	}

	/**
	 * The stream format is a header line holding an OID (optionally preceded by '&') followed by
	 * properties lines up to the next '&'. For example, "&1.2.3\ncipher=a.B\n&1.2.4\n..." gives
	 * OID 1.2.3 the table {cipher=a.B} and then starts the block for 1.2.4.
	 */
	public void load(InputStream is) throws IOException {
		int c;
		while (true) {
			String line= null;
			c = is.read();
			if (c == -1)
				break;
			while (Character.isWhitespace((char)c))
				c = is.read();
			if (c == -1)
				break;
			// Comment lines are only recognized at this level between blocks; inside a block the
			// filter stream handles them.
			if ((c == '#') || (c == '!')) {
				do {
					c = is.read();
				} while ((c != -1) && (c != '\r') && (c != '\n'));
				continue;
			}
			// it's not a comment or empty line, so read entire line
			StringBuffer buf = new StringBuffer();
			// The header runs to the first CR or LF, and the terminator is consumed along with it.
			do {
				buf.append((char)c);
				c = is.read();
			} while ((c != -1) && (c != '\r') && (c != '\n'));
			line = buf.toString();
			if (line.length() > 0) {
				char firstChar = line.charAt(0);
				// Only the first block needs this: every later header begins right after the '&'
				// that the filter stream already consumed.
				if (firstChar == '&')
					line = line.substring(1);
				try {
					// An unparsable header surfaces as an IOException wrapping
					// InvalidFormatException's text.
					ASN1ObjectID oid = new ASN1ObjectID(rTrim(lTrim(line)));
					Properties prop = new Properties();
					// Wrapping the same stream makes Properties.load see end of stream at the next
					// '&', so it cannot read ahead into the following header and block.
					prop.load(new OIDManagerInputStream(this, is));
					// Each block replaces any existing table for its OID, and a value naming a
					// missing class throws a RuntimeException rather than an IOException.
					setProperties(oid, prop);
				}
				catch (InvalidFormatException ex) {
					throw new IOException(ex.toString());
				}
			}
		}
	}

	/**
	 * Subsidiary function to trim off whitespace at the left of a string.
	 * @param	s the string to trim
	 * @return a string with whitespace stripped from the left. The return string will not be null.
	 */
	private static String lTrim(String s) {
		int i;
		for (i=0; i<s.length(); i++)
			if (!Character.isWhitespace(s.charAt(i)))
				break;
		return (i < s.length()) ? s.substring(i) : "";
	}

	/**
	 * Subsidiary function to trim off whitespace at the right of a string.
	 * @param	s the string to trim
	 * @return a string with whitespace stripped from the right. The return string will not be null.
	 */
	private static String rTrim(String s) {
		int i;
		// Scans from the end; for example, rTrim("1.2.3 \t") stops at '3' with i = 5 and returns
		// "1.2.3".
		for (i=s.length(); i>0; i--)
			if (!Character.isWhitespace(s.charAt(i-1)))
				break;
		return (i > 0) ? s.substring(0, i) : "";
	}
	
	private void mapDefaults() {
		// The names are stored in these cases, so getAttributeName returns "Email" while
		// getAttributeType also accepts "EMAIL".
		setAttributeTypeName("CN", PKIX.id_at_commonName);
		setAttributeTypeName("L", PKIX.id_at_localityName);
		setAttributeTypeName("ST", PKIX.id_at_stateOrProvinceName);
		setAttributeTypeName("O", PKIX.id_at_organizationName);
		setAttributeTypeName("OU", PKIX.id_at_organizationalUnitName);
		setAttributeTypeName("C", PKIX.id_at_countryName);
		setAttributeTypeName("Email", PKIX.emailAddress);
	}

	private void mapTable(ASN1ObjectID oid, Hashtable table) {
		// Only the first matching branch runs; an OID that matches none leaves the table empty.
		if (oid.equals(AlgID.rsaEncryption.getOID()) ||
				oid.equals(AlgID.rsaWithOAEPEncoding.getOID()))
			mapRSACipher(table);
		else if (oid.equals(AlgID.md2WithRSAEncryption.getOID()) ||
				oid.equals(AlgID.md5WithRSAEncryption.getOID()) ||
				oid.equals(AlgID.sha_1WithRSAEncryption.getOID()))
			mapRSASignature(table);
		else if (oid.equals(AlgID.dsa.getOID()) ||
				oid.equals(AlgID.dsaOld.getOID()))
			mapDSACipher(table);
		else if (oid.equals(AlgID.dsaWithSHA1.getOID()) ||
				oid.equals(AlgID.dsaWithSHA.getOID()) ||
				oid.equals(AlgID.dsaWithSHA1Old.getOID()))
			mapDSASignature(table);
		else if (oid.equals(AlgID.ecKey.getOID()))
			mapEC(table);
		else if (oid.equals(AlgID.ecdsaWithSHA1.getOID()))
			mapECDSASignature(table);
		else if (oid.equals(ECC.PRIME_FIELD))
			mapField(table, "com.ixvetro.math.PrimeField", "com.ixvetro.math.PrimeEllipticCurve");
		else if (oid.equals(ECC.BINARY_FIELD))
			mapField(table, "com.ixvetro.math.BinaryField", "com.ixvetro.math.BinaryEllipticCurve");
		else if (oid.equals(AlgID.dh.getOID()))
			mapDHKeyAgreement(table);
		else if (oid.equals(AlgID.dhKeyAgreement.getOID()))
			mapDiffieHellman(table);
		else if (oid.equals(AlgID.blowfishECB.getOID()) ||
				oid.equals(AlgID.blowfishCBC.getOID()))
			mapBlowfish(table);
		else if (oid.equals(AlgID.RC2_CBC.getOID()))
			mapRC2(table);
		else if (oid.equals(AlgID.RC4.getOID()))
			mapRC4(table);
		else if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) ||
				oid.equals(AlgID.DES_EDE3_ECB.getOID()))
			map3DES(table);
		else if (oid.equals(AlgID.desCBC.getOID()) ||
				oid.equals(AlgID.desECB.getOID()))
			mapDES(table);
		else if (oid.equals(AlgID.aes128_ECB.getOID()) ||
				oid.equals(AlgID.aes128_CBC.getOID()) ||
				oid.equals(AlgID.aes192_ECB.getOID()) ||
				oid.equals(AlgID.aes192_CBC.getOID()) ||
				oid.equals(AlgID.aes256_ECB.getOID()) ||
				oid.equals(AlgID.aes256_CBC.getOID()))
			mapAES(table);
		else if (oid.equals(AlgID.md2.getOID()))
			mapMD2(table);
		else if (oid.equals(AlgID.md4.getOID()))
			mapMD4(table);
		else if (oid.equals(AlgID.md5.getOID()))
			mapMD5(table);
		else if (oid.equals(AlgID.sha_1.getOID())||
			oid.equals(AlgID.sha1.getOID()) ||
			oid.equals(AlgID.sha.getOID()) ||
			oid.equals(AlgID.sha_256.getOID()) ||
			oid.equals(AlgID.sha_384.getOID()) ||
			oid.equals(AlgID.sha_512.getOID()))
			mapSHA(table);
		else if (oid.equals(AlgID.hmacMD5.getOID()) ||
			oid.equals(AlgID.hmacSHA.getOID()))
			mapHMAC(table);
		else if (oid.equals(AlgID.PasswordBasedMac.getOID()))
			mapBasedMACAlgorithms(table);
		else if (ASN1Utils.isPrefix(PBEAlgorithmIdentifier.pkcs5.getValue(), oid.getValue()))
			mapPBE(table, "com.ixvetro.crypto.PKCS5PBE");
		else if (ASN1Utils.isPrefix(PBEAlgorithmIdentifier.pkcs12PBEids.getValue(), oid.getValue()))
			mapPBE(table, "com.ixvetro.crypto.PKCS12PBE");
		else if (oid.equals(cryptokiPrivateKey.getOID()) ||
				oid.equals(cryptokiPublicKey.getOID()))
			mapCryptoki(table);
		else if (oid.equals(PKIX.id_ce_subjectKeyIdentifier))
			mapX509SubjectKeyIDExtension(table);
		else if (oid.equals(PKIX.id_ce_keyUsage))
			mapX509KeyUsageExtension(table);
		else if (oid.equals(PKIX.id_ce_subjectAltName))
			mapX509SubjectAltNameExtension(table);
		else if (oid.equals(PKIX.id_ce_issuerAltName))
			mapX509IssuerAltNameExtension(table);
		else if (oid.equals(PKIX.id_ce_basicConstraints))
			mapX509BasicConstraintsExtension(table);
		else if (oid.equals(PKIX.id_ce_cRLNumber))
			mapX509CRLNumberExtension(table);
		else if (oid.equals(PKIX.id_ce_cRLReason))
			mapX509CRLReasonExtension(table);
		else if (oid.equals(PKIX.id_ce_holdInstructionCode))
			mapX509CRLHoldInstructionExtension(table);
		else if (oid.equals(PKIX.id_ce_invalidityDate))
			mapX509CRLInvalidityDateExtension(table);
		else if (oid.equals(PKIX.id_ce_deltaCRLIndicator))
			mapX509DeltaCRLIndicatorExtension(table);
		else if (oid.equals(PKIX.id_ce_issuingDistributionPoint))
			mapX509IssuingDistPointExtension(table);
		else if (oid.equals(PKIX.id_ce_certificateIssuer))
			mapX509CRLCertificateIssuerExtension(table);
		else if (oid.equals(PKIX.id_ce_nameConstraints))
			mapX509NameConstraintsExtension(table);
		else if (oid.equals(PKIX.id_ce_certificatePolicies))
			mapX509CertificatePoliciesExtension(table);
		else if (oid.equals(PKIX.id_ce_authorityKeyIdentifier))
			mapX509AuthorityKeyIDExtension(table);
		else if (oid.equals(PKIX.id_ce_policyConstraints))
			mapX509PolicyConstraintsExtension(table);
		else if (oid.equals(PKIX.id_ce_extKeyUsage))
			mapX509ExtKeyUsageExtension(table);
		else if (oid.equals(PKIX.id_ce_cRLDistributionPoints))
			mapX509CRLDistPointExtension(table);
		else if (oid.equals(PKIX.id_pe_authorityInfoAccess))
			mapX509AuthorityInfoAccessExtension(table);
		else if (oid.equals(PKIX.id_netscape_ce_type))
			mapX509NetscapeCertTypeExtension(table);
			
	}



	/**
	 * These static caches are shared by all managers. A failed load leaves the field null, so the
	 * class name is tried again on the next fill.
	 */
	private static Class rsaPrivateKeyClass;
	private static Class rsaPublicKeyClass;
	private static Class	rsaPkcs1Class;
	private static Class rsaMdSignatureClass;
	private static Class rsaKeyPairGeneratorClass;

	/**
	 * Each key has its own try block, so one missing class does not stop the others. Keys that are
	 * already present are left alone, which keeps loaded or caller-set classes.
	 */
	private void mapRSACipher(Hashtable table) {
		try {
			if (! table.containsKey("privateKey"))
				table.put("privateKey", (rsaPrivateKeyClass== null) ? (rsaPrivateKeyClass = loadClass("com.ixvetro.crypto.RSAPrivateKey")) : rsaPrivateKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("publicKey"))
				table.put("publicKey", (rsaPublicKeyClass== null) ? (rsaPublicKeyClass = loadClass("com.ixvetro.crypto.RSAPublicKey")) : rsaPublicKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			// "cipher" and "useCipher" share one try block, so if RSApkcs1 cannot be loaded
			// neither key gets added.
			if (! table.containsKey("cipher"))
				table.put("cipher", (rsaPkcs1Class== null) ? (rsaPkcs1Class = loadClass("com.ixvetro.crypto.RSApkcs1")) : rsaPkcs1Class);
			if (! table.containsKey("useCipher"))
				table.put("useCipher", (rsaPkcs1Class== null) ? (rsaPkcs1Class = loadClass("com.ixvetro.crypto.RSApkcs1")) : rsaPkcs1Class);
		
		}
		catch (Throwable t) {
		}
		try {
			// This shares rsaMdSignatureClass with mapRSASignature, so whichever method runs first
			// loads it for both.
			if (! table.containsKey("useSignature"))
				table.put("useSignature", (rsaMdSignatureClass== null) ? (rsaMdSignatureClass = loadClass("com.ixvetro.crypto.RSAMDSignature")) : rsaMdSignatureClass );	
		}
		catch (Throwable t) {
		}	
		try {
			if (! table.containsKey("keyPairGenerator")) 
				table.put("keyPairGenerator", (rsaKeyPairGeneratorClass== null) ? (rsaKeyPairGeneratorClass = loadClass("com.ixvetro.crypto.RSAKeyPairGenerator")) : rsaKeyPairGeneratorClass);
		}
		catch (Throwable t) {
		}
	}

	private void mapRSASignature(Hashtable table) {
		try {
			// The RSA-with-digest signature OIDs get only the "signature" key.
			if (! table.containsKey("signature"))
				table.put("signature", (rsaMdSignatureClass== null) ? (rsaMdSignatureClass = loadClass("com.ixvetro.crypto.RSAMDSignature")) : rsaMdSignatureClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class dsaPrivateKeyClass;
	private static Class dsaPublicKeyClass;
	private static Class dsaClass;
	private static Class dsaKeyPairGeneratorClass;

	/**
	 * DSA key OIDs get key classes, a signer under "useSignature" and a key-pair generator;
	 * dsaClass is shared with mapDSASignature.
	 */
	private void mapDSACipher(Hashtable table) {
		try {
			if (! table.containsKey("privateKey"))
				table.put("privateKey", (dsaPrivateKeyClass== null) ? (dsaPrivateKeyClass = loadClass("com.ixvetro.crypto.DSAPrivateKey")) : dsaPrivateKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("publicKey"))
				table.put("publicKey", (dsaPublicKeyClass== null) ? (dsaPublicKeyClass = loadClass("com.ixvetro.crypto.DSAPublicKey")) : dsaPublicKeyClass);
		}
		catch (Throwable t) {
		}	
		try {
			if (! table.containsKey("useSignature"))
				table.put("useSignature", (dsaClass== null) ? (dsaClass = loadClass("com.ixvetro.crypto.DSA")) : dsaClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("keyPairGenerator")) 
				table.put("keyPairGenerator", (dsaKeyPairGeneratorClass== null) ? (dsaKeyPairGeneratorClass = loadClass("com.ixvetro.crypto.DSAKeyPairGenerator")) : dsaKeyPairGeneratorClass);
		}
		catch (Throwable t) {
		}
	}

	private void mapDSASignature(Hashtable table) {
		try {
			if (! table.containsKey("signature"))
				table.put("signature", (dsaClass== null) ? (dsaClass = loadClass("com.ixvetro.crypto.DSA")) : dsaClass);
		
		}
		catch (Throwable t) {
		}
	}

	private static Class ecPrivateKeyClass;
	private static Class ecPublicKeyClass;
	private static Class ecdsaClass;
	private static Class ecdhKeyAgreementClass;
	private static Class ecKeyPairGeneratorClass;

	/**
	 * EC key OIDs get key classes, ECDSA for signing, ECDHKeyAgreement under both
	 * "useKeyAgreement" and "keyAgreement", and a key-pair generator.
	 */
	private void mapEC(Hashtable table) {
		try {
			if (! table.containsKey("privateKey"))
				table.put("privateKey", (ecPrivateKeyClass== null) ? (ecPrivateKeyClass = loadClass("com.ixvetro.crypto.ECPrivateKey")) : ecPrivateKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("publicKey"))
				table.put("publicKey", (ecPublicKeyClass== null) ? (ecPublicKeyClass = loadClass("com.ixvetro.crypto.ECPublicKey")) : ecPublicKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("useSignature"))
				table.put("useSignature", (ecdsaClass== null) ? (ecdsaClass = loadClass("com.ixvetro.crypto.ECDSA")) : ecdsaClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("useKeyAgreement"))
				table.put("useKeyAgreement", (ecdhKeyAgreementClass== null) ? (ecdhKeyAgreementClass = loadClass("com.ixvetro.crypto.ECDHKeyAgreement")) : ecdhKeyAgreementClass);
		}
		catch (Throwable t) {
		}
		try {
			// Separate try blocks mean the same cached class can land under one key even if
			// putting it under the other fails.
			if (! table.containsKey("keyAgreement"))
				table.put("keyAgreement", (ecdhKeyAgreementClass== null) ? (ecdhKeyAgreementClass = loadClass("com.ixvetro.crypto.ECDHKeyAgreement")) : ecdhKeyAgreementClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("keyPairGenerator"))
				table.put("keyPairGenerator", (ecKeyPairGeneratorClass== null) ? (ecKeyPairGeneratorClass = loadClass("com.ixvetro.crypto.ECKeyPairGenerator")) : ecKeyPairGeneratorClass);
		}
		catch (Throwable t) {
		}
	}

	private void mapECDSASignature(Hashtable table) {
		try {
			// ecdsaClass is shared with mapEC's "useSignature", so both keys point at the same
			// Class object.
			if (! table.containsKey("signature"))
				table.put("signature", (ecdsaClass== null) ? (ecdsaClass = loadClass("com.ixvetro.crypto.ECDSA")) : ecdsaClass);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * A field type gets its field class under "field" and the class of the elliptic curves over
	 * such a field under "ec".
	 */
	private void mapField(Hashtable table, String fieldClassName, String curveClassName) {
		try {
			// Unlike the other helpers, the class names come from mapTable's arguments and nothing
			// is cached in a static field.
			if (! table.containsKey("field"))
				table.put("field", loadClass(fieldClassName));
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("ec"))
				table.put("ec", loadClass(curveClassName));
		}
		catch (Throwable t) {
		}
	}

	private static Class dhPrivateKeyClass;
	private static Class dhPublicKeyClass;
	private static Class dhKeyAgreementClass;
	private static Class dhKeyPairGeneratorClass;
	/**
	 * The dh key OID gets key classes, DHKeyAgreement under both agreement keys, and a key-pair
	 * generator.
	 */
	private void mapDHKeyAgreement(Hashtable table) {
		try {
			if (! table.containsKey("privateKey"))
				table.put("privateKey", (dhPrivateKeyClass== null) ? (dhPrivateKeyClass = loadClass("com.ixvetro.crypto.DHPrivateKey")) : dhPrivateKeyClass);
		}
		catch (Throwable t) {
		}		
		try {
			if (! table.containsKey("publicKey"))
				table.put("publicKey", (dhPublicKeyClass== null) ? (dhPublicKeyClass = loadClass("com.ixvetro.crypto.DHPublicKey")) : dhPublicKeyClass);
		}
		catch (Throwable t) {
		}	
		try {
			if (! table.containsKey("useKeyAgreement"))
				table.put("useKeyAgreement", (dhKeyAgreementClass== null) ? (dhKeyAgreementClass = loadClass("com.ixvetro.crypto.DHKeyAgreement")) : dhKeyAgreementClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("keyPairGenerator")) 
				table.put("keyPairGenerator", (dhKeyPairGeneratorClass== null) ? (dhKeyPairGeneratorClass = loadClass("com.ixvetro.crypto.DHKeyPairGenerator")) : dhKeyPairGeneratorClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("keyAgreement"))
				table.put("keyAgreement", (dhKeyAgreementClass== null) ? (dhKeyAgreementClass = loadClass("com.ixvetro.crypto.DHKeyAgreement")) : dhKeyAgreementClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class diffieHellmanClass;
	private void mapDiffieHellman(Hashtable table) {
		// The dhKeyAgreement OID gets only a "cipher" entry, which is the DiffieHellman class.
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (diffieHellmanClass== null) ? (diffieHellmanClass = loadClass("com.ixvetro.crypto.DiffieHellman")) : diffieHellmanClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class symmetricKeyGeneratorClass;
	/**
	 * Every symmetric cipher helper calls this after setting its cipher, so a failed cipher load
	 * does not stop the key generator from being mapped.
	 */
	private void mapSymmetricKeyGenerator(Hashtable table) {
		try {
			if (! table.containsKey("symmetricKeyGenerator"))
				table.put("symmetricKeyGenerator", (symmetricKeyGeneratorClass== null) ? (symmetricKeyGeneratorClass = loadClass("com.ixvetro.crypto.SymmetricKeyGenerator")) : symmetricKeyGeneratorClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class blowfishClass;
	private void mapBlowfish(Hashtable table) {
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (blowfishClass== null) ? (blowfishClass = loadClass("com.ixvetro.crypto.Blowfish")) : blowfishClass);
		}
		catch (Throwable t) {
		}
		// The Blowfish ECB and CBC OIDs share one Class, so the mode is not recorded in the table.
		mapSymmetricKeyGenerator(table);
	}

	private static Class rc2Class;
	private void mapRC2(Hashtable table) {
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (rc2Class== null) ? (rc2Class = loadClass("com.ixvetro.crypto.RC2")) : rc2Class);
		}
		catch (Throwable t) {
		}
		mapSymmetricKeyGenerator(table);
	}

	private static Class arcfourClass;
	private void mapRC4(Hashtable table) {
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (arcfourClass== null) ? (arcfourClass = loadClass("com.ixvetro.crypto.Arcfour")) : arcfourClass);
		}
		catch (Throwable t) {
		}
		mapSymmetricKeyGenerator(table);
	}

	private static Class desEdeClass;
	private void map3DES(Hashtable table) {
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (desEdeClass== null) ? (desEdeClass = loadClass("com.ixvetro.crypto.DES_EDE")) : desEdeClass);
		}
		catch (Throwable t) {
		}
		// The EDE3 CBC and ECB OIDs share the DES_EDE class.
		mapSymmetricKeyGenerator(table);
	}

	private static Class desClass;
	private void mapDES(Hashtable table) {
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (desClass== null) ? (desClass = loadClass("com.ixvetro.crypto.DES")) : desClass);
		}
		catch (Throwable t) {
		}
		mapSymmetricKeyGenerator(table);
	}

	private static Class aesClass;
	private void mapAES(Hashtable table) {
		try {
			// All six AES size and mode OIDs map to the same AES class and the same key generator.
			if (! table.containsKey("cipher"))
				table.put("cipher", (aesClass== null) ? (aesClass = loadClass("com.ixvetro.crypto.AES")) : aesClass);
		}
		catch (Throwable t) {
		}
		mapSymmetricKeyGenerator(table);
	}

	private static Class md2Class;
	/**
	 * MD2 and MD4 get only a digest, unlike MD5 and the SHA family, which also get a "mac" entry.
	 */
	private void mapMD2(Hashtable table) {
		try {
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (md2Class== null) ? (md2Class = loadClass("com.ixvetro.crypto.MD2")) : md2Class);
		}
		catch (Throwable t) {
		}
	}

	private static Class md4Class;
	private void mapMD4(Hashtable table) {
		try {
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (md4Class== null) ? (md4Class = loadClass("com.ixvetro.crypto.MD4")) : md4Class);
		}
		catch (Throwable t) {
		}
	}

	private static Class md5Class;
	private void mapMD5(Hashtable table) {
		try {
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (md5Class== null) ? (md5Class = loadClass("com.ixvetro.crypto.MD5")) : md5Class);
		}
		catch (Throwable t) {
		}
		// Adds HMAC under "mac" so that a digest OID can also be used to build a MAC.
		mapHMACAsMAC(table);
	}

	private static Class shaClass;
	/**
	 * The SHA branch covers SHA-1 and SHA-256, 384 and 512 alike, so they all resolve to the one
	 * SHA class.
	 */
	private void mapSHA(Hashtable table) {
		try {
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (shaClass== null) ? (shaClass = loadClass("com.ixvetro.crypto.SHA")) : shaClass);
		}
		catch (Throwable t) {
		}
		mapHMACAsMAC(table);
	}

	private static Class hmacClass;
	private void mapHMAC(Hashtable table) {
		try {
			// For the HMAC OIDs the HMAC class sits under "messageDigest" as well as "mac", and
			// hmacClass is shared with mapHMACAsMAC.
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (hmacClass== null) ? (hmacClass = loadClass("com.ixvetro.crypto.HMAC")) : hmacClass);
		}
		catch (Throwable t) {
		}
		mapHMACAsMAC(table);
	}

	/**
	 * HMAC is the MAC of the HMAC identifiers and of the MD5 and SHA digests it is built on, which
	 * is how PKCS#5's key derivation asks for it.
	 */
	private void mapHMACAsMAC(Hashtable table) {
		try {
			// Only adds "mac" if absent, so a MAC class set by a caller or a loaded block for this
			// digest is kept.
			if (! table.containsKey("mac"))
				table.put("mac", (hmacClass== null) ? (hmacClass = loadClass("com.ixvetro.crypto.HMAC")) : hmacClass);
		}
		catch (Throwable t) {
		}
	}
	private static Class passwordBasedMacClass;
	private void mapBasedMACAlgorithms(Hashtable table) {
		try {
			// The password-based MAC OID has its class under "messageDigest" and gets no "mac"
			// entry.
			if (! table.containsKey("messageDigest"))
				table.put("messageDigest", (passwordBasedMacClass== null) ? (passwordBasedMacClass = loadClass("com.ixvetro.crypto.PasswordBasedMAC")) : passwordBasedMacClass);
		}
		catch (Throwable t) {
		}		
	}

	/**
	 * The PKCS#5 and PKCS#12 password-based encryption schemes, by their arcs.
	 */
	private void mapPBE(Hashtable table, String pbeClassName) {
		try {
			// The class name is chosen by mapTable from the arc that matched; no static cache is
			// used.
			if (! table.containsKey("pbe"))
				table.put("pbe", loadClass(pbeClassName));
		}
		catch (Throwable t) {
		}
	}

	private static Class ckiPrivateKeyClass;
	private static Class ckiPublicKeyClass;
	private static Class ckiSignatureClass;
	private static Class ckiRsaPkcs1Class;
	/**
	 * The Cki classes live in the cryptoki subpackage; here "useCipher" and "cipher" are filled in
	 * separate try blocks.
	 */
	private void mapCryptoki(Hashtable table) {
		try {
			if (! table.containsKey("privateKey"))
				table.put("privateKey", (ckiPrivateKeyClass== null) ? (ckiPrivateKeyClass = loadClass("com.ixvetro.crypto.cryptoki.CkiPrivateKey")) : ckiPrivateKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("publicKey"))
				table.put("publicKey", (ckiPublicKeyClass== null) ? (ckiPublicKeyClass = loadClass("com.ixvetro.crypto.cryptoki.CkiPublicKey")) : ckiPublicKeyClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("useSignature"))
				table.put("useSignature", (ckiSignatureClass== null) ? (ckiSignatureClass = loadClass("com.ixvetro.crypto.cryptoki.CkiSignature")) : ckiSignatureClass);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("useCipher"))
				table.put("useCipher", (ckiRsaPkcs1Class== null) ? (ckiRsaPkcs1Class = loadClass("com.ixvetro.crypto.cryptoki.CkiRSApkcs1")) : ckiRsaPkcs1Class);
		}
		catch (Throwable t) {
		}
		try {
			if (! table.containsKey("cipher"))
				table.put("cipher", (ckiRsaPkcs1Class== null) ? (ckiRsaPkcs1Class = loadClass("com.ixvetro.crypto.cryptoki.CkiRSApkcs1")) : ckiRsaPkcs1Class);
			}
		catch (Throwable t) {
		}
	}

	/**
	 * From here on each certificate-extension OID gets exactly one key, "extension", naming its
	 * class in the cert.extension package.
	 */
	private static Class subjectKeyIDExtensionClass;
	private void mapX509SubjectKeyIDExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (subjectKeyIDExtensionClass== null) ? (subjectKeyIDExtensionClass = loadClass("com.ixvetro.cert.extension.SubjectKeyIDExtension")) : subjectKeyIDExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class keyUsageExtensionClass;
	private void mapX509KeyUsageExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (keyUsageExtensionClass== null) ? (keyUsageExtensionClass = loadClass("com.ixvetro.cert.extension.KeyUsageExtension")) : keyUsageExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class subjectAltNameExtensionClass;
	private void mapX509SubjectAltNameExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (subjectAltNameExtensionClass== null) ? (subjectAltNameExtensionClass = loadClass("com.ixvetro.cert.extension.SubjectAltNameExtension")) : subjectAltNameExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class issuerAltNameExtensionClass;
	private void mapX509IssuerAltNameExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (issuerAltNameExtensionClass== null) ? (issuerAltNameExtensionClass = loadClass("com.ixvetro.cert.extension.IssuerAltNameExtension")) : issuerAltNameExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class basicConstraintsExtensionClass;
	private void mapX509BasicConstraintsExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (basicConstraintsExtensionClass== null) ? (basicConstraintsExtensionClass = loadClass("com.ixvetro.cert.extension.BasicConstraintsExtension")) : basicConstraintsExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlNumberExtensionClass;
	/**
	 * The CRL-related extensions follow the same single-key pattern, each with its own static
	 * cache.
	 */
	private void mapX509CRLNumberExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlNumberExtensionClass== null) ? (crlNumberExtensionClass = loadClass("com.ixvetro.cert.extension.CRLNumberExtension")) : crlNumberExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlReasonExtensionClass;
	private void mapX509CRLReasonExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlReasonExtensionClass== null) ? (crlReasonExtensionClass = loadClass("com.ixvetro.cert.extension.CRLReasonExtension")) : crlReasonExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlHoldInstructionExtensionClass;
	private void mapX509CRLHoldInstructionExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlHoldInstructionExtensionClass== null) ? (crlHoldInstructionExtensionClass = loadClass("com.ixvetro.cert.extension.CRLHoldInstructionExtension")) : crlHoldInstructionExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlInvalidityDateExtensionClass;
	private void mapX509CRLInvalidityDateExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlInvalidityDateExtensionClass== null) ? (crlInvalidityDateExtensionClass = loadClass("com.ixvetro.cert.extension.CRLInvalidityDateExtension")) : crlInvalidityDateExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class deltaCRLIndicatorExtensionClass;
	private void mapX509DeltaCRLIndicatorExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (deltaCRLIndicatorExtensionClass== null) ? (deltaCRLIndicatorExtensionClass = loadClass("com.ixvetro.cert.extension.DeltaCRLIndicatorExtension")) : deltaCRLIndicatorExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class issuingDistPointExtensionClass;
	private void mapX509IssuingDistPointExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (issuingDistPointExtensionClass== null) ? (issuingDistPointExtensionClass = loadClass("com.ixvetro.cert.extension.IssuingDistPointExtension")) : issuingDistPointExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlCertificateIssuerExtensionClass;
	private void mapX509CRLCertificateIssuerExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlCertificateIssuerExtensionClass== null) ? (crlCertificateIssuerExtensionClass = loadClass("com.ixvetro.cert.extension.CRLCertificateIssuerExtension")) : crlCertificateIssuerExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class nameConstraintsExtensionClass;
	private void mapX509NameConstraintsExtension(Hashtable table) {
		try {
		
			if (! table.containsKey("extension"))
				table.put("extension", (nameConstraintsExtensionClass== null) ? (nameConstraintsExtensionClass = loadClass("com.ixvetro.cert.extension.NameConstraintsExtension")) : nameConstraintsExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class certificatePoliciesExtensionClass;
	private void mapX509CertificatePoliciesExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (certificatePoliciesExtensionClass== null) ? (certificatePoliciesExtensionClass = loadClass("com.ixvetro.cert.extension.CertificatePoliciesExtension")) : certificatePoliciesExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class authorityKeyIDExtensionClass;
	private void mapX509AuthorityKeyIDExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (authorityKeyIDExtensionClass== null) ? (authorityKeyIDExtensionClass = loadClass("com.ixvetro.cert.extension.AuthorityKeyIDExtension")) : authorityKeyIDExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class policyConstraintsExtensionClass;
	private void mapX509PolicyConstraintsExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (policyConstraintsExtensionClass== null) ? (policyConstraintsExtensionClass = loadClass("com.ixvetro.cert.extension.PolicyConstraintsExtension")) : policyConstraintsExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class extKeyUsageExtensionClass;
	private void mapX509ExtKeyUsageExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (extKeyUsageExtensionClass== null) ? (extKeyUsageExtensionClass = loadClass("com.ixvetro.cert.extension.ExtKeyUsageExtension")) : extKeyUsageExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class crlDistPointExtensionClass;
	private void mapX509CRLDistPointExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (crlDistPointExtensionClass== null) ? (crlDistPointExtensionClass = loadClass("com.ixvetro.cert.extension.CRLDistPointExtension")) : crlDistPointExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class authorityInfoAccessExtensionClass;
	private void mapX509AuthorityInfoAccessExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (authorityInfoAccessExtensionClass== null) ? (authorityInfoAccessExtensionClass = loadClass("com.ixvetro.cert.extension.AuthorityInfoAccessExtension")) : authorityInfoAccessExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	private static Class netscapeCertTypeExtensionClass;
	/**
	 * The Netscape certificate-type extension is the last branch of mapTable; any OID after it in
	 * the chain gets an empty table.
	 */
	private void mapX509NetscapeCertTypeExtension(Hashtable table) {
		try {
			if (! table.containsKey("extension"))
				table.put("extension", (netscapeCertTypeExtensionClass== null) ? (netscapeCertTypeExtensionClass = loadClass("com.ixvetro.cert.extension.NetscapeCertTypeExtension")) : netscapeCertTypeExtensionClass);
		}
		catch (Throwable t) {
		}
	}

	
	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error rather than
	 * an Exception, which is why the helpers catch Throwable to absorb it.
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName both loads and initializes the class, using the loader of OIDManager.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} 
	}
	
	// Skips '#' and '!' comments and reports end of stream at the next '&'
	private static class OIDManagerInputStream extends FilterInputStream {
		
		private final OIDManager manager;
		/**
		 * Set by '#' or '!' anywhere on a line and cleared at CR or LF; while it is set, an '&' is
		 * passed through as data instead of ending the block.
		 */
		private boolean comment;
		/**
		 * Once set, it stays set: every later read returns -1 without touching the underlying
		 * stream, which is left just past the '&' for load's outer loop.
		 */
		private boolean atEOF;
		
		public OIDManagerInputStream(OIDManager manager, InputStream in) {
			super(in);
			this.manager = manager;
			this.comment = false;
			this.atEOF = false;
		}
		
		public int read() throws IOException {
			int c;
			// The '&' itself is consumed from the underlying stream but reported as end of stream,
			// never as a byte.
			if ( !atEOF && (c = in.read()) != -1 ) {
				if ( comment ) {
					if ( c == '\r' || c == '\n' )
						comment = false;
				}
				else if ( c == '#' || c == '!' )
					comment = true;
				else if ( c == '&' )
					atEOF = true;
				// Comment characters are still passed through, so Properties.load sees and skips
				// the comments itself.
				return atEOF ? -1 : c;
			}
			return -1;
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			int i;
			int c = -1;
			// Reads one byte at a time through read() so that a bulk read can never pull bytes
			// past the terminating '&'.
			for ( i=0; i < len; i++ ) {
				if ((c = read()) != -1 )
					b[off+i] = (byte)c;
				else
					break;
			}
			// Returns the count read so far. For example, with len 10 and "a=b\n&" remaining, the
			// first call returns 4 and the next returns -1.
			return i == 0 && c == -1 ? -1 : i;
		}
	}
}
