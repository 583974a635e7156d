package au.com.syvatix.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Slot;

/**
 * BasicSecretKeyFactory is the base class of the secret key factories: the key bytes become a
 * session key object on the token. Keys cannot be read back into specs or translated.
 */
abstract class BasicSecretKeyFactory extends SecretKeyFactorySpi
{
	/**
	 * CRYPTOKI slot the keys are made in
	 */
	protected Slot slot;
	/**
	 * JCE name of the keys' algorithm
	 */
	private String algorithm;

	protected BasicSecretKeyFactory(int slotId, String algorithm)
	{
		slot = Cryptoki.getSlot(slotId);
		this.algorithm = algorithm;
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof SecretKeySpec)
		{
			return new BasicSecretKey(slot, algorithm, ((SecretKeySpec) keySpec).getEncoded());
		}
		throw new InvalidKeySpecException("Unknown KeySpec type.");
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException
	{
		throw new InvalidKeySpecException("getKeySpec not implemented.");
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		throw new InvalidKeyException("translateKey not implemented.");
	}
}
