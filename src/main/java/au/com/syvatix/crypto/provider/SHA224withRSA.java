/*
 * Signature engine named SHA224withRSA on the token mechanism CKM_SHA224_RSA_PKCS, passing true as
 * the final base flag; signature length equals the modulus in bytes.
 */
package au.com.syvatix.crypto.provider;

public class SHA224withRSA extends BasicSignature
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA224withRSA.java 1.1 2009/01/27 13:35:56EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  public SHA224withRSA()
  {
    super("SHA224withRSA", 70 /* CKM_SHA224_RSA_PKCS */, true);
  }

  protected int getSignatureLength(
                                  BasicKey key)
  {
    return RSA.getModulusBytes(key.key);
  }
}
