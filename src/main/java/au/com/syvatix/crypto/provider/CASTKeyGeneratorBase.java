package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * Generates CAST keys on the token; the default size is 128 bits.
 */
public class CASTKeyGeneratorBase extends BasicKeyGenerator
{
	protected CASTKeyGeneratorBase(int slotId)
	{
		super(slotId, "CAST", 128);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x320 /* CKM_CAST128_KEY_GEN */, null);
	}
}
