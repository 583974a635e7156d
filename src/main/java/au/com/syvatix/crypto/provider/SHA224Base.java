/*
 * Message digest bound to a token slot that runs SHA-224 through CKM_SHA224 and declares a 28-byte
 * output, matching its 224 bits.
 */
package au.com.syvatix.crypto.provider;

public class SHA224Base extends BasicMessageDigest
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA224Base.java 1.1 2009/01/27 13:35:52EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA224Base(
                      int slotID)
  {
    super(slotID, "SHA-224", 597 /* CKM_SHA224 */, 28);
  }
}
