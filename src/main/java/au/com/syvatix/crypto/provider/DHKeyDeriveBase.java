/*
 * Runs Diffie-Hellman agreement on the token. Init fixes our private key object, importing a JCE
 * DHPrivateKey into the slot when needed. doPhase stores the peer's public value, and each
 * generateSecret derives a new secret key object from both. Calls must come in the order init,
 * doPhase, generateSecret, or IllegalStateException follows.
 */
package au.com.syvatix.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Slot;

/**
 * Diffie-Hellman key agreement on the token (CKM_DH_PKCS_DERIVE): init with our private key, a
 * provider key or a JCE DHPrivateKey imported into the slot, doPhase with the peer's public key.
 */
public class DHKeyDeriveBase extends KeyAgreementSpi
{
	protected Slot slot;
	/**
	 * our DH private key object
	 */
	private CryptokiObject privateKey = null;
	/**
	 * the peer's public value, set by doPhase
	 */
	private byte[] peerValue = null;

	protected DHKeyDeriveBase(int slotId)
	{
		slot = Cryptoki.getSlot(slotId);
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		// A provider key already has its object on the token, so that object is used as it stands.
		if (key instanceof BasicKey)
		{
			privateKey = ((BasicKey) key).key;
		}
		else if (key instanceof DHPrivateKey)
		{
			DHPrivateKey dh = (DHPrivateKey) key;
			// The prime, base and private value are copied into a private key object marked for
			// derivation, so the token can use it with the derive mechanism.
			Attribute[] atts = {
					new Attribute(BasicKey.CKA_CLASS, Integer.valueOf(BasicKey.CKO_PRIVATE_KEY)),
					new Attribute(BasicKey.CKA_KEY_TYPE, Integer.valueOf(BasicKey.CKK_DH)),
					new Attribute(BasicKey.CKA_PRIME, dh.getParams().getP()),
					new Attribute(BasicKey.CKA_BASE, dh.getParams().getG()),
					new Attribute(BasicKey.CKA_VALUE, dh.getX().toByteArray()),
					new Attribute(BasicKey.CKA_DERIVE, Boolean.TRUE)
			};
			privateKey = slot.openSession().createObject(atts);
		}
		else
		{
			throw new InvalidKeyException("Unsupported keytype.");
		}
		// Re-initialising drops any earlier peer value, so doPhase must run again before a secret
		// can be made.
		peerValue = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Only a null spec is accepted; the domain parameters come with the private key.
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters.");
		}
		engineInit(key, random);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
	{
		if (privateKey == null)
		{
			throw new IllegalStateException("Not initialised.");
		}
		if (!(key instanceof DHPublicKey))
		{
			throw new InvalidKeyException("A DH public key is needed.");
		}
		// lastPhase is ignored and no intermediate key is returned; a later doPhase replaces the
		// stored value.
		peerValue = ((DHPublicKey) key).getY().toByteArray();
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		// The secret is derived as a generic secret key, and its CKA_VALUE is read back as the raw
		// shared bytes.
		return (byte[]) derive(BasicKey.CKK_GENERIC_SECRET).getAttributeValue(BasicKey.CKA_VALUE).getValue();
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException
	{
		byte[] secret = engineGenerateSecret();
		if (sharedSecret.length - offset < secret.length)
		{
			throw new ShortBufferException("Need " + secret.length + " bytes.");
		}
		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
		return secret.length;
	}

	/**
	 * The secret as a session key of the algorithm; DES keys take its leading bytes.
	 */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException
	{
		return new BasicSecretKey(algorithm, derive(BasicSecretKey.getKeyType(algorithm)));
	}

	private CryptokiObject derive(int keyType)
	{
		if (peerValue == null)
		{
			throw new IllegalStateException("Incorrect state.");
		}
		Attribute[] templ = BasicKey.secretKeyTemplate(new Attribute(BasicKey.CKA_KEY_TYPE, Integer.valueOf(keyType)));
		// Each derivation opens a new session and passes the peer value as the mechanism
		// parameter.
		return slot.openSession().deriveKey(new Mechanism(Mechanism.CKM_DH_PKCS_DERIVE, peerValue), privateKey, templ);
	}
}
