package au.com.syvatix.crypto.provider;

/**
 * Builds AES keys on the token from a SecretKeySpec.
 */
public class AESSecretKeyFactoryBase extends BasicSecretKeyFactory
{
	protected AESSecretKeyFactoryBase(int slotId)
	{
		super(slotId, "AES");
	}
}
