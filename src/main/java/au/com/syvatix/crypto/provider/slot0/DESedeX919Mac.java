/*
 * Binds DESedeX919MacBase to slot 0 by passing 0 as the slot id from a public constructor that
 * takes no arguments.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESedeX919MacBase;

/**
 * <p>Title: Basic Implementation of DESedeX919Mac for Slot 0</p>
 */
public class DESedeX919Mac
    extends DESedeX919MacBase {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESedeX919Mac.java 1.1 2009/01/27 13:36:54EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  public DESedeX919Mac() {
    super(0);
  }
}
