/*
 * Binds DESKeyGeneratorBase to slot 0 by passing 0 as the slot id from a public constructor that
 * takes no arguments.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESKeyGeneratorBase;

/**
 * <p>Title: DESKeyGenerator for Slot 0</p>
 */
public class DESKeyGenerator
    extends DESKeyGeneratorBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESKeyGenerator.java 1.1 2009/01/27 13:36:43EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESKeyGenerator() {
    super(0);
  }
}
