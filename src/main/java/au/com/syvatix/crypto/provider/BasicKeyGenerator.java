package au.com.syvatix.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Slot;

/**
 * BasicKeyGenerator is the base class of the secret key generators. The key is generated on the
 * token as a session object; randomness comes from the token, so a SecureRandom is not used.
 */
abstract class BasicKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * CRYPTOKI slot
	 */
	protected Slot slot;
	/**
	 * key size in bits
	 */
	protected int keySize;
	/**
	 * JCE name of the keys' algorithm
	 */
	private String algorithm;

	protected BasicKeyGenerator(int slotId, String algorithm, int keySize)
	{
		slot = Cryptoki.getSlot(slotId);
		this.algorithm = algorithm;
		this.keySize = keySize;
	}

	@Override
	protected void engineInit(SecureRandom random)
	{
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("No parameters are supported.");
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random)
	{
		this.keySize = keySize;
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		Attribute[] atts = BasicKey.secretKeyTemplate(new Attribute(BasicKey.CKA_VALUE_LEN, Integer.valueOf(keySize / 8)));
		return new BasicSecretKey(algorithm, slot.openSession().generateKey(engineGetMechanism(), atts));
	}

	/**
	 * Get the key generation mechanism for the current key size.
	 */
	protected abstract Mechanism engineGetMechanism();
}
