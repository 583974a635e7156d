/*
 * Selects the HMAC mechanism over SHA-384 for the shared MAC base on a given slot. It passes 48 as
 * the length, which is the byte size of a SHA-384 digest.
 */
package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * <p>Title: SHA384HMac </p>
 */
public class SHA384HMacBase
    extends BasicMac {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/SHA384HMacBase.java 1.1 2009/01/27 13:36:03EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  protected SHA384HMacBase(int slotId) {
    super(slotId, 48);
  }

  protected Mechanism engineGetMechanism() {
    return new Mechanism(Mechanism.CKM_SHA384_HMAC, null);
  }
}
