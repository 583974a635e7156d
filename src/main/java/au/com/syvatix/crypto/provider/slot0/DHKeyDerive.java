/*
 * Pins DHKeyDeriveBase to slot 0 through a public no-argument constructor that a provider can
 * instantiate by class name.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DHKeyDeriveBase;

public class DHKeyDerive
    extends DHKeyDeriveBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DHKeyDerive.java 1.1 2009/01/27 13:36:56EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DHKeyDerive() {
    super(0);
  }
}
