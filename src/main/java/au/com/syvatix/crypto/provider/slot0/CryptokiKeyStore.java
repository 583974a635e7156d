/*
 * Pins CryptokiKeyStoreBase to slot 0 by passing 0 as the slot id from a public no-argument
 * constructor that a provider can call reflectively.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.CryptokiKeyStoreBase;

/**
 * <p>Title: CryptokiKeyStore for Slot 0 </p>
 */
public class CryptokiKeyStore
    extends CryptokiKeyStoreBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/CryptokiKeyStore.java 1.1 2009/01/27 13:36:38EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public CryptokiKeyStore() {
    super(0);
  }
}
