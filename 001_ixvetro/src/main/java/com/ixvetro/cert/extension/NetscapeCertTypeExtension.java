package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An X.509 v3 extension indicating which types of service a
 * certificate may be used for. Note that this is a Netscape
 * extension.
 * This class encodes or decodes the value of the ASN extension
 * <PRE>
 * NETSCAPE-CERT-TYPE::= { joint-iso-ccitt(2) country(16) us(840)
 * organization(1) netscape(113730) cert-extension(1) 1 }
 *
 * netscape-cert-type BIT STRING 
 *	{ ssl-client (0), ssl-server (1), smime (2), 
 *	object-signing (3), reserved (4), ssl-CA (5), smime-CA (6),
 *	object-signing-CA (7) }  
 * </PRE>
 */
public class NetscapeCertTypeExtension extends X509Extension
{
   // cert usage flags
   public static final int SSL_CLIENT =         0;
   /**
    * Each constant is both the bit position in the BIT STRING and the index into certUsage and
    * description, so LIST, description and these values must stay in the same order.
    */
   public static final int SSL_SERVER =         1;
   public static final int SMIME =              2;
   public static final int OBJECT_SIGNING =     3;
   /**
    * Kept private but still in LIST, so SSL_CA, SMIME_CA and OBJECT_SIGNING_CA stay at bit
    * positions 5 to 7.
    */
   private static final int RESERVED =          4;
   public static final int SSL_CA =             5;
   public static final int SMIME_CA =           6;
   public static final int OBJECT_SIGNING_CA =  7;

   // array of usage flag descriptions
   private static final String[] description = 
      { "SSL CLIENT", "SSL SERVER", "SMIME", 
	"OBJECT SIGNING", "RESERVED", "SSL_CA",
	"SMIME CA", "OBJECT SIGNING_CA" };

   // array of usage flags
   private static final int[] LIST = { SSL_CLIENT, 
	SSL_SERVER, 
	SMIME, 
	OBJECT_SIGNING,
	RESERVED,
	SSL_CA,
	SMIME_CA,
	OBJECT_SIGNING_CA };

   // extension type/OID
   private static final ASN1ObjectID TYPE = X509Extension.id_netscape_ce_type;

   // array of boolean values for cert usage flags
   private boolean[] certUsage = new boolean[LIST.length];

   /** constructs a new certTypeExtension with no content in the encoded value */
   public NetscapeCertTypeExtension()
   {
      super(TYPE);
   }

   /** constructs a new certTypeExtension with no usage permitted */
   public NetscapeCertTypeExtension(boolean critical)
   {
      super(TYPE,critical);
      // Encodes eight clear bits, so this form carries a value from the start, unlike the
      // no-argument constructor.
      setValue(toByteArray());
   }

   /** 
    * constructs a new certTypeExtension
    * @param flags an array of usage flags, such as SSL_CLIENT or SSL_SERVER
    * @param critical if true, defines this as a "critical" extension
    */
   public NetscapeCertTypeExtension(int[] flags,boolean critical)
   {
      super(TYPE,critical);
      // All flags are set in memory first, then encoded once, rather than once per flag.
      setUsageFlags(flags);
   }

   /** 
    * constructs a new certTypeExtension from ASN1 contents in an input stream
    * @stream DER encoding of extension data
    */
   public NetscapeCertTypeExtension(InputStream is)
      throws IOException
   {
      super(is);
   }

   /**
    * tests a usage flag for this extension
    * @flag usage flag, e.g. SSL_CLIENT
    * @return true if the flag is set for this extension
    */
   public boolean hasUsageFlag(int flag)
   {
      if (!isDecoded) decodeValue();

      // A flag at or beyond the array length reads as false instead of throwing; after decoding a
      // 2-bit value, hasUsageFlag(SMIME) is false.
      return (certUsage == null || flag >= certUsage.length)
		? false
		: certUsage[flag];
   }

   /**
    * sets a usage flag for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    * @param flag a usage flag of the form used by this class, e.g.
    * SSL_CLIENT
    */
   public void setUsageFlag(int flag)
   {
      doSetUsageFlag(flag);
      setValue(toByteArray());
   }

   /**
    * sets multiple usage flags for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    * @param flags an array of usage flags, such as SSL_CLIENT
    * and SSL_SERVER
    */
   public void setUsageFlags(int[] flags)
   {
      int len = flags.length;
      for (int i = 0; i < len; i++)
      {
         doSetUsageFlag(flags[i]);
      }
      setValue(toByteArray());
   }

   /**
    * clears a usage flag for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    * @param flag a usage flag of the form used by this class, e.g.
    * SSL_CLIENT
    */
   public void clearUsageFlag(int flag)
   {
      if (!isDecoded && getValue() != null) decodeValue();
      if (certUsage != null && flag < certUsage.length)
      {
         certUsage[flag] = false;
      }
      setValue(toByteArray());
   }

   /**
    * clears all usage flags for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    */
   public void clearAllUsageFlags()
   {
      if (certUsage != null)
      {
         int len = certUsage.length;
         for (int i = 0; i < len; i++)
         {
            certUsage[i] = false;
         }
         setValue(toByteArray());
      }
   }

/* ---------------------------- private methods --------------------------- */

   /* set a single flag */
   private void doSetUsageFlag(int flag)
   {
      if (!isDecoded && getValue() != null) decodeValue();
      /* upsize usage flag array if it is shorter than LIST
         (e.g. after decoding a value with fewer bits) */
      if (certUsage == null || certUsage.length < LIST.length)
      {
         boolean[] newUsages = new boolean[LIST.length];
         if (certUsage != null)
         {
            // Bits already held keep their positions; an array already at least LIST.length long
            // is left as is, including any extra decoded bits.
            System.arraycopy(certUsage,0,newUsages,0,certUsage.length);
         }
         certUsage = newUsages;
      }
      // A flag of LIST.length or more throws ArrayIndexOutOfBoundsException here, since the array
      // has exactly LIST.length entries after upsizing.
      certUsage[flag] = true;
   }

   /* convert usage info to DER encoding for storage in value field */
   private byte[] toByteArray()
   {
      // The bit string length follows the array, so a short decoded value is re-encoded at its own
      // length until a set call upsizes it.
      ASN1BitString bs = new ASN1BitString(certUsage.length);
      for (int i = 0; i < certUsage.length; i++)
      {
         if (certUsage[i]) bs.setBit(i);
      }
      byte[] b = Utils.toBytes(bs);
      // Marks the in-memory flags as current so later reads do not parse the value again.
      isDecoded = true;
      return b;
   }

   /* decodes the DER encoding stored in value field */
   private void decodeValue()
   {
      try
      {
         UnsyncByteArrayInputStream is = new UnsyncByteArrayInputStream(getValue());
         ASN1BitString b = new ASN1BitString(is);

         // The array takes the decoded bit length, which can be shorter or longer than LIST.
         certUsage = new boolean[b.bitLength()];
         int i = 0;
         try
         {
            for (; i < certUsage.length; i++)
            {
               certUsage[i] = b.testBit(i);
            }
         }
         catch (ArrayIndexOutOfBoundsException ex)
         {
            // A read past the decoded bits surfaces as a format error naming the bit index.
            throw new ASN1FormatException("Unknown cert usage flag: "+i);
         }
      }
      catch (IOException ex)
      {
         // Parse failures reach callers as IllegalStateException, so the accessors declare no
         // checked exception.
         throw new IllegalStateException(ex.toString());
      }

      isDecoded = true;
   }

   /**
    * returns a string representation of the extension
    * @return a string representation of the extension
    */
   public String toString()
   {
      if (!isDecoded) decodeValue();

      StringBuffer s = new StringBuffer(
         "netscapeCertTypeExtension {oid = " + 
         TYPE.toStringCompact() + 
         ", critical = " + getCritical() + 
         ", value = [");

      boolean mid = false;
      // Only the eight known positions are listed, including RESERVED; extra decoded bits are not
      // printed.
      for (int i = 0; i < LIST.length; i++)
      {
         if (hasUsageFlag(i))
         {
            if (mid) s.append(", ");
            s.append(description[i]);
            mid = true;
         }
      }
      s.append("]}");
      return s.toString();
   }

}
