package au.com.syvatix.crypto.provider;

import jprov.cryptoki.Mechanism;

/**
 * AES CBC-MAC on the token (zero padding); the MAC is half a block, 8 bytes.
 */
public class AESMacBase extends BasicMac
{
	protected AESMacBase(int slotId)
	{
		super(slotId, 8);
	}

	@Override
	protected Mechanism engineGetMechanism()
	{
		return new Mechanism(0x1083 /* CKM_AES_MAC */, null);
	}
}
