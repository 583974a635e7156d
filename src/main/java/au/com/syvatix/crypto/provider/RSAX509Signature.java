/*
 * Signature engine named X.509RSA using raw RSA through CKM_RSA_X_509; the signature is as long as
 * the key's modulus in bytes, e.g. 128 for 1024 bits.
 */
package au.com.syvatix.crypto.provider;

public class RSAX509Signature extends BasicSignature
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAX509Signature.java 1.1 2009/01/27 13:35:45EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  public RSAX509Signature()
  {
    super("X.509RSA", 3 /* CKM_RSA_X_509 */, false);
  }

  protected int getSignatureLength(
                                  BasicKey key)
  {
    return RSA.getModulusBytes(key.key);
  }
}
