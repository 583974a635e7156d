/*
 * Message digest bound to a token slot that runs SHA-1 through CKM_SHA_1 and declares a 20-byte
 * output, matching SHA-1's 160 bits.
 */
package au.com.syvatix.crypto.provider;

public class SHA1Base extends BasicMessageDigest
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA1Base.java 1.1 2009/01/27 13:35:47EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA1Base(
                    int slotID)
  {
    super(slotID, "SHA-1", 544 /* CKM_SHA_1 */, 20);
  }
}
