/*
 * Binds CASTMacBase to slot 0 so that the MAC can be created through a public constructor that
 * takes no arguments.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.CASTMacBase;

/**
 * <p>Title: CASTMac for Slot 0</p>
 */
public class CASTMac
    extends CASTMacBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/CASTMac.java 1.1 2009/01/27 13:36:32EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public CASTMac() {
    super(0);
  }
}
