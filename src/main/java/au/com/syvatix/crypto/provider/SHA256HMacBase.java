/*
 * HMAC engine for a given slot that declares a 32-byte MAC length and supplies CKM_SHA256_HMAC
 * with no parameter; BasicMac does everything else.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA256HMacBase extends BasicMac
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA256HMacBase.java 1.1 2009/01/27 13:35:59EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA256HMacBase(int slotID) {
    super(slotID, 32);
  }

  protected jprov.cryptoki.Mechanism engineGetMechanism()
  {
    return new Mechanism(593 /* CKM_SHA256_HMAC */, null);
  }

  // Remaining methods handled in super-class.
}
