/*
 * Signature engine named PKCS#1RSA that signs through the token mechanism CKM_RSA_PKCS; its
 * signature length is the key's modulus size in bytes, e.g. 256 for a 2048-bit key.
 */
package au.com.syvatix.crypto.provider;

public class RSAPKCSSignature extends BasicSignature
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAPKCSSignature.java 1.1 2009/01/27 13:35:39EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  public RSAPKCSSignature()
  {
    super("PKCS#1RSA", 1 /* CKM_RSA_PKCS */, false);
  }

  protected int getSignatureLength(
                                  BasicKey key)
  {
    return RSA.getModulusBytes(key.key);
  }
}
