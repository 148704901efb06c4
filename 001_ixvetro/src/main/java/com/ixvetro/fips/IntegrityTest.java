/*
 * Checks that the class files in the JAR holding this module are unchanged, and marks the module
 * as failed if they are not. verifyModule loads a table of expected SHA-1 digests from a
 * class-path resource. It finds the JAR through the URL of a known class and digests each nonempty
 * class entry outside META-INF, stopping at the first mismatch. Matching digests go into a new
 * table, which is serialized by writeProperties in sorted key order. The DSA signature from
 * another resource is then checked over those bytes with the caller's public key, and every
 * failure sets the integrity error state and surfaces as a SelfTestException.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.SHA;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Verify Ixvetro Crypto JAR integrity.
 */
final class IntegrityTest {
	private static final byte[] signature = Utils.fromHexString(
		"" 
	); 

	/**
	 * Expected digests keyed by entry name, loaded on the first verification and reused
	 * afterwards; volatile so that a table assigned by one thread is seen in full by others.
	 */
	private static volatile Properties digestTab;

	private static char[] hexDigit = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};	

	/**
	 * Static initializers run in textual order, so the fields above are already set when the
	 * power-up self test runs on first use of this class.
	 */
	static
	{
		FIPS_140_2.powerUpSelfTest();
	}
	
	private IntegrityTest()
	{
	}

	/* 
	 * Load a class but throw NoClassDefFoundError rather than
	 * ClassNotFoundException if the class is not located.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException notFound)
		{
			// NoClassDefFoundError is unchecked, so the privileged action in getResourceURL, whose
			// run method cannot throw checked exceptions, can call this directly.
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}	

	/*
	 * Derive the URL of the JAR itself from a jar: URL of a
	 * resource contained in it.
	 */

	private static URL getJarFromClassURL(URL url)
		throws IOException
	{
		// A resource that was not found gives null here, which verifyModule reports as a missing
		// JAR URL.
		if(url == null)
			return null;

		String urlStr = url.toString();
		// For jar:file:/lib/x.jar!/com/ixvetro/fips/FIPS_140_2.class, pos lands on the dot of .jar
		// and moves four places to the !. Cutting off the jar: scheme then leaves file:/lib/x.jar.
		int pos = urlStr.lastIndexOf(".jar!/");

		// A URL with no .jar!/ part means the class was not loaded from a JAR, so there is nothing
		// to digest.
		if(pos == -1)
			throw new IOException(
				new StringBuffer()
					.append("Invalid URL for Ixvetro Crypto JAR ")
					.append(urlStr)
					.toString()
			);

		pos += ".jar".length();
		return new URL(urlStr.substring("jar:".length(), pos));
	}		
	
	/*
	 * Get a resource given its path.	
	 */
	
	static Class integrityTestClass;

	private static URL getResourceURL(final String resource)
		throws Exception
	{
		// Runs with this code's own permissions, so the lookup can succeed under a security
		// manager even when callers lack them.
		return (URL)AccessController.doPrivileged(new PrivilegedAction(){
			public Object run()
			{
				// The class is looked up once and kept in integrityTestClass; its class loader
				// then resolves the path and returns null when the resource is absent.
				return ((integrityTestClass != null)
					? integrityTestClass
					: (integrityTestClass = loadClass(
						"com.ixvetro.fips.IntegrityTest"))
				).getClassLoader().getResource(resource);
			}
		});
	}
	
	private static InputStream getURLStream(final URL url)
		throws Exception
	{
		// Checked exceptions from openStream come out of doPrivileged wrapped in
		// PrivilegedActionException, which verifyModule catches as a Throwable.
		return (InputStream)AccessController.doPrivileged(
			new PrivilegedExceptionAction(){
				public Object run() throws Exception
				{
					return url.openStream();
				}
			}
		);
	}

	/*
	 * Properties-style serialization helpers.
	 *
	 * The key order of the serialized digest table is important
	 * to the verification of the signature, so writeProperties()
	 * writes the keys in sorted order.
	 */ 
	private final static String specialSaveChars = "=: \t\r\n\f#!";
	/**
	 * Masks to the low four bits, so 11 maps to B.
	 */
	private static char toHex(int nibble) {
		return hexDigit[nibble & 0xF];
	}	
	private static String saveConvert(String theString) {
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len*2);

		for(int x=0; x<len; ) {
			char aChar = theString.charAt(x++);
			switch(aChar) {
			case '\\':outBuffer.append('\\'); outBuffer.append('\\');
				  continue;
			case '\t':outBuffer.append('\\'); outBuffer.append('t');
				  continue;
			case '\n':outBuffer.append('\\'); outBuffer.append('n');
				  continue;
			case '\r':outBuffer.append('\\'); outBuffer.append('r');
				  continue;
			case '\f':outBuffer.append('\\'); outBuffer.append('f');
				  continue;
			default:
				  if ((aChar < 20) || (aChar > 127)) {
					  outBuffer.append('\\');
					  outBuffer.append('u');
					  outBuffer.append(toHex((aChar >> 12) & 0xF));
					  outBuffer.append(toHex((aChar >>  8) & 0xF));  
					  outBuffer.append(toHex((aChar >>  4) & 0xF));  
					  outBuffer.append(toHex((aChar >>  0) & 0xF));  
				  }
				  else {
					  if (specialSaveChars.indexOf(aChar) != -1)
						  outBuffer.append('\\');
					  outBuffer.append(aChar);
				  }
			}
		}
		return outBuffer.toString();
	}

	/**
	 * Lines end in '\n' on every platform, as the line ends are part of the signed table bytes.
	 */
	private static void writeln(BufferedWriter bw, String s)
				throws IOException {
		bw.write(s);
		bw.write('\n');
	} 


	/**
	 * Returns normally only when each digested entry matches its stored digest and the signature
	 * verifies; otherwise it sets the module state and throws SelfTestException.
	 */
	public static void verifyModule(DSAPublicKey pubKey)
	{
		try
		{

			if(digestTab == null)
			{
			   Properties tab = new Properties();
			   URL digTabURL = getResourceURL(
				"com/ixvetro/fips/resources/digests.properties"
			   );
			   if(digTabURL == null)
				throw new SelfTestException(
				    "Could not get Ixvetro Crypto JAR digest table"
				);

			   InputStream tabIS = getURLStream(digTabURL);
			   try
			   {
				tab.load(tabIS);
			   }
			   finally
			   {
				tabIS.close();
			   }
			   // Assigned only after a complete load, so a failed load leaves digestTab null and
			   // the next call tries again.
			   digestTab = tab;
			}

			// Find the JAR URL from a resource URL.
			URL jarURL = getJarFromClassURL(
				getResourceURL("com/ixvetro/fips/FIPS_140_2.class")
			);
			if(jarURL == null)
				throw new SelfTestException(
				    "Could not get URL for Ixvetro Crypto JAR"
				);

			// The JAR is read again as a zip stream, so entries come straight from the archive
			// rather than through the class loader.
			ZipInputStream zis = new ZipInputStream(
				getURLStream(jarURL)
			);	
	
			Properties dNewTab  = new Properties();
			SHA sha = new SHA();
			// SHA-1 is selected once, and the same object digests every entry in the loop.
			sha.setAlgID(AlgID.sha_1);

			ZipEntry ze = null;	

			try
			{
			while((ze= zis.getNextEntry()) != null)
			{
				String name = ze.getName();
				// getSize gives -1 when the size is unknown, and such entries are read to their end below.
				int size    = (int)ze.getSize();

				// Skip empty entries (directories) and
				// META-INF files; only class files are digested.
					
				if(size == 0 || name.startsWith("META-INF/"))
					continue;
				// Resources such as the digest table and the signature are not class files, so
				// they are never digested.
				if(! name.endsWith(".class"))
					continue;

				byte[] b;
				// An unknown size is handled by reading 256-byte chunks until the entry ends.
				if(size < 0)
				{
					ByteArrayOutputStream entBOS = new ByteArrayOutputStream();
					byte[] buf = new byte[256];
					int r;
					while((r = zis.read(buf)) != -1)
						entBOS.write(buf, 0, r);
					b = entBOS.toByteArray();
				}
				else
				{
				b = new byte[size];
				int tot = 0, n = 0;
				// read may return fewer bytes than asked for, so this loops until size bytes have
				// arrived. If the entry ends early, the rest of b stays zero and is digested as
				// such.
				while( tot < size &&
					(n = zis.read(b, tot, size - tot)) != -1)
					tot += n;
				}

				byte[] dNew = sha.computeDigest(b); 
				byte[] dOld = Utils.fromHexString(
					(String)digestTab.get(name)
				);

				if(Utils.areEqual(dOld, dNew))									{
					// Only digests that matched go into dNewTab, stored as hex strings in the same
					// form as the loaded table.
					dNewTab.put(name, Utils.toHexString(dNew));
				}
				else
				{
					zis.close();
					throw new SelfTestException(
						new StringBuffer()
							.append(
						"Digest verification failed for "
							).
							append(name).toString()
					);
				}
			}
			}
			finally
			{
				zis.close();
			}
		
			URL sigURL = getResourceURL(
				"com/ixvetro/fips/resources/signature.bin"
			);

			if(sigURL == null)
				throw new SelfTestException(
				    "Could not get Ixvetro Crypto JAR signature"
				);

			// Read in the signature and the computed digest table 
			// (in byte[] form) so that they can be verified with
			// the DSA key.
				
			InputStream sigIS = getURLStream(sigURL);
			ByteArrayOutputStream sigBOS =new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int n = 0;
			try
			{
			// The whole signature resource is read into memory before verification.
			while((n = sigIS.read(b))!= -1)
				sigBOS.write(b, 0, n);
			}
			finally
			{
				sigIS.close();
			}
			byte[] sigBytes = sigBOS.toByteArray();

		
			// Convert the dNewTab into a digests.properties  byte stream.
			ByteArrayOutputStream dNewBOS = new ByteArrayOutputStream();
			// A null header keeps a comment line out of the bytes that the signature covers.
			writeProperties(dNewTab, dNewBOS, null);
			byte[] dNewTabBytes = dNewBOS.toByteArray();

			// Now do the verification.

			DSA dsa = new DSA(pubKey, sigBytes, dNewTabBytes);
			// DSA is given the public key, the signature and the rebuilt table bytes, and verify
			// reports whether they agree.
			if(!dsa.verify())
				throw new SelfTestException(
					"Signature verification failed"
				);
		}
		catch(SelfTestException ex)
		{
			FIPS_140_2.setModuleState(ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
			// A SelfTestException raised by the checks above passes through unchanged once the
			// state is set.
			throw ex;
		}
		catch(Throwable t)
		{
			FIPS_140_2.setModuleState(ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY);
			// Any other failure, including I/O errors and NoClassDefFoundError from loadClass, is
			// reported through its toString text.
			throw new SelfTestException(t.toString());
		}
	}

	/**
	 * Writes key=value lines in ascending key order, encoded as ISO-8859-1. The writer is flushed
	 * but not closed, so out stays open for the caller to read.
	 */
	public static void writeProperties(
		Properties props,
		OutputStream out,
		String header) 
					throws IOException {

        	ArrayVector keys = new ArrayVector(props.size());
		Enumeration e = props.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			boolean added = false;
			// Insertion sort: it scans back from the end and inserts after the last smaller key.
			// With b,d already sorted and c arriving, d is not smaller and b is, so c goes to
			// index 1; a key smaller than all of them goes to index 0.
			for(int i = (keys.size()-1); i >= 0; --i) {
           			if(key.compareTo((String)keys.elementAt(i)) > 0) {
					keys.addElementAt(key, i+1);
				    	added = true;
					break;
				}
			}
			if(!added) keys.addElementAt(key, 0);
		}
	    	BufferedWriter awriter;
	    	// saveConvert escapes characters above 127, so each character written becomes a single
	    	// byte.
	    	awriter = new BufferedWriter(
			new OutputStreamWriter(out, "8859_1")
	    	);
	    	if (header != null)
			writeln(awriter, "#" + header);
	    	int size = keys.size();
	    	for(int i = 0; i < size; ++i) {
			String key = (String)keys.elementAt(i);
		   	String val = (String)props.get(key);
		   	key = saveConvert(key);
		   	val = saveConvert(val);
                	writeln(awriter, key + "=" +val);
	    	}
	    	awriter.flush();
	}
}
