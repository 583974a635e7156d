package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * Generates DES keys on the token; the default size is 64 bits.
 */
public class DESKeyGeneratorBase extends BasicKeyGenerator
{
	protected DESKeyGeneratorBase(int slotId)
	{
		super(slotId, "DES", 64);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x120 /* CKM_DES_KEY_GEN */, null);
	}
}
