/*
 * Pins DESedeSecretKeyFactoryBase to slot 0 by passing 0 as the slot id from a public no-argument
 * constructor that a provider can call reflectively.
 */
package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.DESedeSecretKeyFactoryBase;

/**
 * <p>Title: DESedeSecretKeyFactory for Slot 0</p>
 */
public class DESedeSecretKeyFactory
extends DESedeSecretKeyFactoryBase {
	static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/DESedeSecretKeyFactory.java 1.1 2009/01/27 13:36:53EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

	public DESedeSecretKeyFactory() {
		super(0);
	}
}
