package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.CASTSecretKeyFactoryBase;

/**
 * <p>Title: CASTSecretKeyFactory for Slot 0</p>
 *
 * <p>Description: Implements a SecretKeyFactory for CAST Secret Keys</p>
 *
 */
public class CASTSecretKeyFactory
extends CASTSecretKeyFactoryBase {
	static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/CASTSecretKeyFactory.java 1.1 2009/01/27 13:36:34EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

	public CASTSecretKeyFactory() {
		// Keys produced by this factory belong to slot 0, and the no-arg constructor is required
		// by the JCA.
		super(0);
	}
}
