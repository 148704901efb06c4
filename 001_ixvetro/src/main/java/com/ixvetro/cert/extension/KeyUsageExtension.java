package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An X.509 v3 extension indicating which types of service a
 * certificate may be used for.
 * This class encodes or decodes the value of the ASN extension
 * <PRE>
 * id-ce-keyUsage OBJECT IDENTIFIER ::=  { id-ce 15 }
 *
 * KeyUsage ::= BIT STRING 
 *	{ digitalSignature
 *	(0), nonRepudiation (1), keyEncipherment (2), dataEncipherment
 *	(3), keyAgreement   (4), keyCertSign     (5), cRLSign         (6),
 *	encipherOnly        (7), decipherOnly    (8) }  
 * </PRE>
 */
public class KeyUsageExtension extends X509Extension
{
   // key usage flags
   public static final int DIGITAL_SIGNATURE =  0;
   /**
    * Each constant is both the bit position in the KeyUsage BIT STRING and the index into keyUsage
    * and description, so LIST, description and these values must stay in the same order.
    */
   public static final int NON_REPUDIATION =    1;
   public static final int KEY_ENCIPHERMENT =   2;
   public static final int DATA_ENCIPHERMENT =  3;
   public static final int KEY_AGREEMENT =      4;
   public static final int KEY_CERT_SIGN =      5;
   public static final int CRL_SIGN =           6;
   public static final int ENCIPHER_ONLY =      7;
   public static final int DECIPHER_ONLY =      8;

   // array of usage flag descriptions
   private static final String[] description = 
      { "DIGITAL SIGNATURE", "NON REPUDIATION", "KEY ENCIPHERMENT", 
	"DATA ENCIPHERMENT", "KEY AGREEMENT", "KEY CERT_SIGN", "CRL SIGN",
	"ENCIPHER ONLY", "DECIPHER ONLY" };

   // array of usage flags
   private static final int[] LIST = { DIGITAL_SIGNATURE, 
	NON_REPUDIATION, 
	KEY_ENCIPHERMENT,
	DATA_ENCIPHERMENT,
	KEY_AGREEMENT,
	KEY_CERT_SIGN,
	CRL_SIGN,
	ENCIPHER_ONLY,
	DECIPHER_ONLY };

   // extension type/OID
   private static final ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;

   // array of boolean values for key usage flags
   private boolean[] keyUsage = new boolean[LIST.length];

   /** Constructs a new keyUsageExtension with no content in the encoded value. */
   public KeyUsageExtension()
   {
      super(TYPE);
   }

   /** constructs a new keyUsageExtension with no usage permitted */
   public KeyUsageExtension(boolean critical)
   {
      super(TYPE,critical);
      // Encodes nine clear bits, so this form carries a value from the start, unlike the
      // no-argument constructor.
      setValue(toByteArray());
   }

   /** 
    * constructs a new keyUsageExtension
    * @param flags an array of usage flags, such as DIGITAL_SIGNATURE or NON_REPUDIATION
    * @param critical if true, defines this as a "critical" extension
    */
   public KeyUsageExtension(int[] flags,boolean critical)
   {
      super(TYPE,critical);
      // All flags are set in memory first, then encoded once, rather than once per flag.
      setUsageFlags(flags);
   }

   /** 
    * constructs a new keyUsageExtension from ASN1 contents in an input stream
    * @stream DER encoding of extension data
    */
   public KeyUsageExtension(InputStream is)
      throws IOException
   {
      super(is);
   }

   /**
    * tests a usage flag for this extension
    * @flag usage flag, e.g. DIGITAL_SIGNATURE
    * @return true if the flag is set for this extension
    */
   public boolean hasUsageFlag(int flag)
   {
      if (!isDecoded) decodeValue();

      // A flag at or beyond the array length reads as false instead of throwing; after decoding a
      // 3-bit value, hasUsageFlag(KEY_CERT_SIGN) is false.
      return (keyUsage == null || flag >= keyUsage.length)
		? false
		: keyUsage[flag];
   }

   /**
    * sets a usage flag for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    * @param flag a usage flag of the form used by this class, e.g.
    * DIGITAL_SIGNATURE
    */
   public void setUsageFlag(int flag)
   {
      if (!isDecoded && getValue() != null) decodeValue();
      doSetUsageFlag(flag);
      setValue(toByteArray());
   }

   /**
    * sets multiple usage flags for this extension; note that this operation
    * updates the values stored in the extension thus invalidating
    * the extension's signature
    * @param flags an array of usage flags, such as DIGITAL_SIGNATURE 
    * and NON_REPUDIATION
    */
   public void setUsageFlags(int[] flags)
   {
      if (!isDecoded && getValue() != null) decodeValue();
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
    * DIGITAL_SIGNATURE
    */
   public void clearUsageFlag(int flag)
   {
      if (!isDecoded && getValue() != null) decodeValue();
      if (keyUsage != null && flag < keyUsage.length)
      {
         keyUsage[flag] = false;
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
      if (keyUsage != null)
      {
         int len = keyUsage.length;
         for (int i = 0; i < len; i++)
         {
            keyUsage[i] = false;
         }
         setValue(toByteArray());
      }
   }

/* ---------------------------- private methods --------------------------- */

   /* set a single flag */
   private void doSetUsageFlag(int flag)
   {
      /* upsize usage flag array if it is shorter than LIST
         (e.g. after decoding a value with fewer bits) */
      if (keyUsage == null || keyUsage.length < LIST.length)
      {
         boolean[] newUsages = new boolean[LIST.length];
         if (keyUsage != null)
         {
            // Bits already held keep their positions; an array already at least LIST.length long
            // is left as is, including any extra decoded bits.
            System.arraycopy(keyUsage,0,newUsages,0,keyUsage.length);
         }
         keyUsage = newUsages;
      }
      // A flag of LIST.length or more throws ArrayIndexOutOfBoundsException here, since the array
      // has exactly LIST.length entries after upsizing.
      keyUsage[flag] = true;
   }

   /* convert usage info to DER encoding for storage in value field */
   private byte[] toByteArray()
   {
      // The bit string length follows the array, so a short decoded value is re-encoded at its own
      // length until a set call upsizes it.
      ASN1BitString bs = new ASN1BitString(keyUsage.length);
      for (int i = 0; i < keyUsage.length; i++)
      {
         if (keyUsage[i]) bs.setBit(i);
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
         keyUsage = new boolean[b.bitLength()];
         int i = 0;
         try
         {
            for (; i < keyUsage.length; i++)
            {
               keyUsage[i] = b.testBit(i);
            }
         }
         catch (ArrayIndexOutOfBoundsException ex)
         {
            // A read past the decoded bits surfaces as a format error naming the bit index.
            throw new ASN1FormatException("Unknown key usage flag: "+i);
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
         "keyUsageExtension {oid = " + 
         TYPE.toStringCompact() + 
         ", critical = " + getCritical() + 
         ", value = [");

      boolean mid = false;
      // Only the nine known flags are listed; extra decoded bits are not printed.
      for (int i = 0; i < LIST.length; i++)
      {
         if (hasUsageFlag(i))
         {
            if (mid) s.append(", ");
            // The separator goes only between names, so no flags set gives "value = []".
            s.append(description[i]);
            mid = true;
         }
      }
      s.append("]}");
      return s.toString();
   }

}
