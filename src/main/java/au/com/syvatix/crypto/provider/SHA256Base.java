/*
 * Message digest bound to a token slot that runs SHA-256 through CKM_SHA256 and declares a 32-byte
 * output, matching its 256 bits.
 */
package au.com.syvatix.crypto.provider;

public class SHA256Base extends BasicMessageDigest
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA256Base.java 1.1 2009/01/27 13:35:57EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA256Base(
                      int slotID)
  {
    super(slotID, "SHA-256", 592 /* CKM_SHA256 */, 32);
  }
}
