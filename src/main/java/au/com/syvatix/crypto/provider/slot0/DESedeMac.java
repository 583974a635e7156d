/*
 * Binds DESedeMacBase to slot 0 by passing 0 as the slot id, so the MAC can be created through a
 * public constructor that takes no arguments.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESedeMacBase;

/**
 * <p>Title: Basic Implementation of DESedeMac for slot 0</p>
 */
public class DESedeMac
    extends DESedeMacBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESedeMac.java 1.1 2009/01/27 13:36:51EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESedeMac() {
    super(0);
  }
}
