/*
 * Builds CAST secret keys on the token; a CASTKeySpec is converted to a SecretKeySpec of its key
 * bytes, and the base factory then makes the session key.
 */
package au.com.syvatix.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import au.com.syvatix.crypto.spec.CASTKeySpec;

/**
 * Builds CAST keys on the token from a CASTKeySpec or a SecretKeySpec.
 */
public class CASTSecretKeyFactoryBase extends BasicSecretKeyFactory
{
	protected CASTSecretKeyFactoryBase(int slotId)
	{
		super(slotId, "CAST");
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Any other spec is passed on unchanged, so the base factory still rejects types it cannot
		// use.
		if (keySpec instanceof CASTKeySpec)
		{
			keySpec = new SecretKeySpec(((CASTKeySpec) keySpec).getKey(), "CAST");
		}
		return super.engineGenerateSecret(keySpec);
	}
}
