package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.IntConstant;

/**
  The Padding class defines the various padding modes with which
  a block cipher may be used.  Typically, one does not instantiate
  this class itself but rather uses the subclasses, such as
  <code>PKCS5Padding</code>.

  In general, one does not need to work with Padding instances directly,
  since there are convenience routines in the individual cipher classes.
  However, it is necessary to use Padding objects when working directly
  with cipher instances.

  <p><i><b>NOTE: This class is highly not thread-safe!</b></i>  Using a
  single cipher instance in multiple threads simultaneously will lead
  to disaster.
  */

public abstract class Padding {
  /**
    Creates a new Padding instance.  This constructor
    is protected to prevent direct instantiation.
  */
  protected Padding () {
  }

  /**
  Returns the name of this Padding instance.  Each subclass must
  return a unique name.
  */
  public abstract String algName();

  /**
    Instances of the Padding.ID class represent types of 
    block cipher padding modes.  Every cipher may
    choose to support none, some or all of them.
   */

  final static public class ID extends IntConstant {
    private ID (int value, String description)
    {
        super(value, description);
        FIPS_140_2.assertReadyState();
    }
    public String toString ()
    {
        FIPS_140_2.assertReadyState();
        if (description != null) {
            return super.toString();
        }
        else {
            return "UNKNOWN PADDING MODE("+value+")";
        }
    }
  }

  /**
    The ID value for no padding.
  */

  final static public ID NONE = new ID(0, "NONE");

  /**
    The ID value for PKCS5 padding. In this scheme, the number
    used to pad the final block is the same as the number of bytes
    padding the block.  In other words, if 5 bytes of padding are
    needed, the block would be padded with the
    bytes 0x05 0x05 0x05 0x05 0x05.  In the special case
    that the data is a multiple of the block size (and therefore
    needs no padding), an extra full block of padding
    would be inserted.
    == PKCS7 padding.
  */
  final static public ID PKCS5 = new ID(1, "PKCS5");

  static {
    FIPS_140_2.powerUpSelfTest();
  }

  /**
   pads data to a multiple of len bytes.
  */

  public abstract byte[] pad (byte data[], int len)
    throws CipherException;

  /**
    removes any padding from the end of the data.
  */
  public abstract byte[] unpad (byte data[])
    throws CipherException;
}
