package au.com.syvatix.crypto.provider;

/**
 * Builds DES keys on the token from a SecretKeySpec.
 */
public class DESSecretKeyFactoryBase extends BasicSecretKeyFactory
{
	protected DESSecretKeyFactoryBase(int slotId)
	{
		super(slotId, "DES");
	}
}
