package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * ANSI X9.19 retail MAC on the token with a double- or triple-length DES key: single DES CBC-MAC
 * under the first key, the last block then decrypted under the second and encrypted under the
 * first (or third) again. The MAC is 8 bytes. The mechanism is in the vendor range.
 */
public class DESedeX919MacBase extends BasicMac
{
	protected DESedeX919MacBase(int slotId)
	{
		super(slotId, 8);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(Mechanism.CKM_DES3_X919_MAC, null);
	}
}
