package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * DES cipher on the token, in ECB or CBC mode, with or without PKCS #5 padding.
 */
public class DESBase extends BlockCipher
{
	protected DESBase(int slotId)
	{
		super(slotId, 8);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return getMechanism(0x121 /* CKM_DES_ECB */, engineMode, enginePadding, iv);
	}
}
