/*
 * HMAC engine for a given slot that declares a 20-byte MAC length and supplies CKM_SHA_1_HMAC,
 * with no parameter, as its mechanism; BasicMac does everything else.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA1HMacBase extends BasicMac
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA1HMacBase.java 1.1 2009/01/27 13:35:49EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA1HMacBase(
                        int slotID)
  {
    super(slotID, 20);
  }

  protected jprov.cryptoki.Mechanism engineGetMechanism()
  {
    return new Mechanism(545 /* CKM_SHA_1_HMAC */, null);
  }

  // Remaining methods handled in super-class.
}
