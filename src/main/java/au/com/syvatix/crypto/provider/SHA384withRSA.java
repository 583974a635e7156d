/*
 * Configures the shared signature base for RSA signatures over SHA-384. The signature length is
 * the RSA key's modulus in bytes, so a 2048-bit key gives 256.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA384withRSA
    extends BasicSignature {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA384withRSA.java 1.1 2009/01/27 13:36:06EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public SHA384withRSA() {
    super("SHA384withRSA", Mechanism.CKM_SHA384_RSA_PKCS, true);
  }

  protected int getSignatureLength(BasicKey key) {
    return RSA.getModulusBytes(key.key);
  }
}
