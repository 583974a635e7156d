/*
 * Signature engine named SHA256withRSA on the token mechanism CKM_SHA256_RSA_PKCS, passing true as
 * the final base flag; signature length equals the modulus in bytes.
 */
package au.com.syvatix.crypto.provider;

public class SHA256withRSA extends BasicSignature
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA256withRSA.java 1.1 2009/01/27 13:36:00EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  public SHA256withRSA()
  {
    super("SHA256withRSA", 64 /* CKM_SHA256_RSA_PKCS */, true);
  }

  protected int getSignatureLength(
                                  BasicKey key)
  {
    return RSA.getModulusBytes(key.key);
  }
}
