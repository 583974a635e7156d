package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * DESede CBC-MAC on the token (zero padding); the MAC is half a block, 4 bytes.
 */
public class DESedeMacBase extends BasicMac
{
	protected DESedeMacBase(int slotId)
	{
		super(slotId, 4);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x134 /* CKM_DES3_MAC */, null);
	}
}
