package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * Generates DESede keys on the token: two-key (16 bytes) for a size of 128 bits, three-key
 * (24 bytes) otherwise, which is the default.
 */
public class DESedeKeyGeneratorBase extends BasicKeyGenerator
{
	protected DESedeKeyGeneratorBase(int slotId)
	{
		super(slotId, "DESede", 192);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(keySize == 128 ? 0x130 /* CKM_DES2_KEY_GEN */ : 0x131 /* CKM_DES3_KEY_GEN */, null);
	}
}
