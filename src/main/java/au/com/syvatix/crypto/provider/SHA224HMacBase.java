/*
 * HMAC engine for a given slot that declares a 28-byte MAC length, matching SHA-224, and supplies
 * CKM_SHA224_HMAC with no parameter; BasicMac does everything else.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

public class SHA224HMacBase extends BasicMac
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA224HMacBase.java 1.1 2009/01/27 13:35:53EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  protected SHA224HMacBase(
                          int slotID)
  {
    super(slotID, 28);
  }

  protected jprov.cryptoki.Mechanism engineGetMechanism()
  {
    return new Mechanism(598 /* CKM_SHA224_HMAC */, null);
  }

  // Remaining methods handled in super-class.
}
