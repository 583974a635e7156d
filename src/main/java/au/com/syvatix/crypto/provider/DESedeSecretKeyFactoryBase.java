package au.com.syvatix.crypto.provider;

/**
 * Builds DESede keys on the token from a SecretKeySpec.
 */
public class DESedeSecretKeyFactoryBase extends BasicSecretKeyFactory
{
	protected DESedeSecretKeyFactoryBase(int slotId)
	{
		super(slotId, "DESede");
	}
}
