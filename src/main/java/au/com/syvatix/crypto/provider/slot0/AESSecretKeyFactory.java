package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.AESSecretKeyFactoryBase;

/**
 * <p>Title: AESSecretKeyFactory for Slot 0</p>
 *
 * <p>Description: Implements a SecretKeyFactory for AES Secret Keys</p>
 *
 */
public class AESSecretKeyFactory
extends AESSecretKeyFactoryBase {
	static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/slot0/AESSecretKeyFactory.java 1.1 2009/01/27 13:36:27EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

	public AESSecretKeyFactory() {
		// Keys produced by this factory belong to slot 0, and the no-arg constructor is required
		// by the JCA.
		super(0);
	}
}
