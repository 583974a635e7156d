/*
 * Configures the shared signature base for RSA signatures over SHA-512. The signature length is
 * the RSA key's modulus in bytes, so a 4096-bit key gives 512.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA512withRSA
    extends BasicSignature {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA512withRSA.java 1.1 2009/01/27 13:36:12EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public SHA512withRSA() {
    super("SHA512withRSA", Mechanism.CKM_SHA512_RSA_PKCS, true);
  }

  protected int getSignatureLength(BasicKey key) {
    return RSA.getModulusBytes(key.key);
  }
}
