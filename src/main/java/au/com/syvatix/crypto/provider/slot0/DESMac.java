/*
 * Binds DESMacBase to slot 0 so that the MAC can be created through a public constructor that
 * takes no arguments.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESMacBase;

/**
 * <p>Title: DES Mac for Slot 0</p>
 */
public class DESMac
    extends DESMacBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESMac.java 1.1 2009/01/27 13:36:45EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESMac() {
    super(0);
  }
}
