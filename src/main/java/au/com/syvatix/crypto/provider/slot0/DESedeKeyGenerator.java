/*
 * Pins DESedeKeyGeneratorBase to slot 0 by passing 0 as the slot id from a public no-argument
 * constructor that a provider can call reflectively.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESedeKeyGeneratorBase;

/**
 * <p>Title: DESedeKeyGenerator for Slot 0</p>
 */
public class DESedeKeyGenerator
    extends DESedeKeyGeneratorBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESedeKeyGenerator.java 1.1 2009/01/27 13:36:50EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESedeKeyGenerator() {
    super(0);
  }
}
