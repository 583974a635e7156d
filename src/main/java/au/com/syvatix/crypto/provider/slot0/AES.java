/*
 * Pins the AES cipher base to slot 0 through a public no-argument constructor that a provider can
 * instantiate by class name.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.AESBase;

/**
 * <p>Title: Implementation of AESBase for Slot 0</p>
 */
public class AES
    extends AESBase {

  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/AES.java 1.1 2009/01/27 13:36:21EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public AES() {
    super(0);
  }
}
