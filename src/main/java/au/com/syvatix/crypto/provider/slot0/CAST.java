/*
 * Pins CASTBase to slot 0 through a public no-argument constructor that a provider can instantiate
 * by class name.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.CASTBase;

/**
 * <p>Title: Implement CASTBase for Slot 0 </p>
 */
public class CAST
    extends CASTBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/CAST.java 1.1 2009/01/27 13:36:29EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public CAST() {
    super(0);
  }
}
