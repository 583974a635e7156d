/*
 * Selects the HMAC mechanism over SHA-512 for the shared MAC base on a given slot. It passes 64 as
 * the length, which is the byte size of a SHA-512 digest.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * <p>Title: SHA512HMac </p>
 */
public class SHA512HMacBase
    extends BasicMac {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA512HMacBase.java 1.1 2009/01/27 13:36:10EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  protected SHA512HMacBase(int slotId) {
    super(slotId, 64);
  }

  protected Mechanism engineGetMechanism() {
    return new Mechanism(Mechanism.CKM_SHA512_HMAC, null);
  }
}
