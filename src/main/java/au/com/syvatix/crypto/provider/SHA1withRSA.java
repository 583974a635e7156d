/*
 * Signature engine named SHA1withRSA on the token mechanism CKM_SHA1_RSA_PKCS, passing true as the
 * final base flag, unlike the raw RSA engines; length equals modulus bytes.
 */
package au.com.syvatix.crypto.provider;

public class SHA1withRSA extends BasicSignature
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA1withRSA.java 1.1 2009/01/27 13:35:50EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  public SHA1withRSA()
  {
    super("SHA1withRSA", 6 /* CKM_SHA1_RSA_PKCS */, true);
  }

  protected int getSignatureLength(
                                  BasicKey key)
  {
    return RSA.getModulusBytes(key.key);
  }
}
