/*
 * Pins DESedeBase to slot 0 through a public no-argument constructor that a provider can
 * instantiate by class name.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESedeBase;

/**
 * <p>Title: DESede for Slot 0</p>
 */
public class DESede
    extends DESedeBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESede.java 1.1 2009/01/27 13:36:49EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESede() {
    super(0);
  }
}
