/*
 * Sets up the shared digest base for SHA-512 on a given slot. It passes 64, the byte length of a
 * SHA-512 digest.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA512Base
    extends BasicMessageDigest {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA512Base.java 1.1 2009/01/27 13:36:08EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  protected SHA512Base(int slotId) {
    super(slotId, "SHA-512", Mechanism.CKM_SHA512, 64);
  }
}
