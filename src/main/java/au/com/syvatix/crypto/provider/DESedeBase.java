package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * DESede cipher on the token, in ECB or CBC mode, with or without PKCS #5 padding.
 */
public class DESedeBase extends BlockCipher
{
	protected DESedeBase(int slotId)
	{
		super(slotId, 8);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return getMechanism(0x132 /* CKM_DES3_ECB */, engineMode, enginePadding, iv);
	}
}
