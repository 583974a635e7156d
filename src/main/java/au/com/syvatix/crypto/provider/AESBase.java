package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * AES cipher on the token, in ECB or CBC mode, with or without PKCS #5 padding.
 */
public class AESBase extends BlockCipher
{
	protected AESBase(int slotId)
	{
		super(slotId, 16);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return getMechanism(0x1081 /* CKM_AES_ECB */, engineMode, enginePadding, iv);
	}
}
