package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * Generates AES keys on the token; the default size is 128 bits.
 */
public class AESKeyGeneratorBase extends BasicKeyGenerator
{
	protected AESKeyGeneratorBase(int slotId)
	{
		super(slotId, "AES", 128);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x1080 /* CKM_AES_KEY_GEN */, null);
	}
}
