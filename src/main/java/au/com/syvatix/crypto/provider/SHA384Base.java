/*
 * Message digest bound to a token slot that runs SHA-384 through CKM_SHA384 and declares a 48-byte
 * output, its 384 bits.
 */
package au.com.syvatix.crypto.provider;

public class SHA384Base extends BasicMessageDigest
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA384Base.java 1.1 2009/01/27 13:36:02EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA384Base(int slotID) {
    super(slotID, "SHA-384", 608 /* CKM_SHA384 */, 48);
  }
}
