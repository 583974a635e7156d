/*
 * Pins CASTKeyGeneratorBase to slot 0 by passing 0 as the slot id from a public no-argument
 * constructor that a provider can call reflectively.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.CASTKeyGeneratorBase;

/**
 * <p>Title: Implement CASTKeyGeneratorBase for Slot 0</p>
 */
public class CASTKeyGenerator
    extends CASTKeyGeneratorBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/CASTKeyGenerator.java 1.1 2009/01/27 13:36:31EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public CASTKeyGenerator() {
    super(0);
  }
}
