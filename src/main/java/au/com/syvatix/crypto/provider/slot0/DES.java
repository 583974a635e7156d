/*
 * Pins the DES cipher base to slot 0 through a public no-argument constructor that a provider can
 * instantiate by class name.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESBase;

/**
 * <p>Title : DES for Slot 0</p>
 */
public class DES
    extends DESBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DES.java 1.1 2009/01/27 13:36:41EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DES() {
    super(0);
  }
}
