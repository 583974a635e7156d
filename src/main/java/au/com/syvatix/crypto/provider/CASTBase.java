package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * CAST cipher on the token, in ECB or CBC mode, with or without PKCS #5 padding.
 */
public class CASTBase extends BlockCipher
{
	protected CASTBase(int slotId)
	{
		super(slotId, 8);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return getMechanism(0x321 /* CKM_CAST128_ECB */, engineMode, enginePadding, iv);
	}
}
