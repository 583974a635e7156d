package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * DES CBC-MAC on the token (zero padding); the MAC is half a block, 4 bytes.
 */
public class DESMacBase extends BasicMac
{
	protected DESMacBase(int slotId)
	{
		super(slotId, 4);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x123 /* CKM_DES_MAC */, null);
	}
}
