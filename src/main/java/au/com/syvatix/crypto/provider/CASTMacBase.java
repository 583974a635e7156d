package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * CAST CBC-MAC on the token (zero padding); the MAC is half a block, 4 bytes.
 */
public class CASTMacBase extends BasicMac
{
	protected CASTMacBase(int slotId)
	{
		super(slotId, 4);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x323 /* CKM_CAST128_MAC */, null);
	}
}
