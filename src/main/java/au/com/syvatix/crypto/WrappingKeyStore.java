package au.com.syvatix.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

import au.com.syvatix.crypto.provider.CryptokiKeyStoreBase;

/**
 * Wraps and unwraps keys on the HSM, so that key values leave and enter the token only encrypted.
 * It is served by the provider's CRYPTOKI key store.
 */
public class WrappingKeyStore
{
	/**
	 * the provider's key store engine that does the work
	 */
	private CryptokiKeyStoreBase keyStoreSpi;

	protected WrappingKeyStore(CryptokiKeyStoreBase keyStoreSpi)
	{
		this.keyStoreSpi = keyStoreSpi;
	}

	/**
	 * @param type     key store type, "CRYPTOKI"
	 * @param provider name of an installed SYVATIX provider
	 */
	public static WrappingKeyStore getInstance(String type, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Provider p = Security.getProvider(provider);
		if (p == null)
		{
			throw new NoSuchProviderException("No such provider: " + provider);
		}
		Provider.Service service = p.getService("KeyStore", type);
		Object spi = (service == null) ? null : service.newInstance(null);
		if (!(spi instanceof CryptokiKeyStoreBase))
		{
			throw new NoSuchAlgorithmException(type + " WrappingKeyStore not available from " + provider);
		}
		return new WrappingKeyStore((CryptokiKeyStoreBase) spi);
	}

	/**
	 * The key's value encrypted under wrappingKey, e.g. 16 bytes for a two-key DESede key with
	 * "DESede/ECB/NoPadding".
	 */
	public byte[] wrapKey(Key wrappingKey, String transformation, Key key)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		return keyStoreSpi.engineWrapKey(wrappingKey, transformation, key);
	}

	/**
	 * The wrapped key decrypted under unwrappingKey, as a secret key of keyAlgorithm on the token.
	 */
	public Key unwrapKey(Key unwrappingKey, String transformation, byte[] wrappedKey, String keyAlgorithm)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		return keyStoreSpi.engineUnwrapKey(unwrappingKey, transformation, wrappedKey, keyAlgorithm);
	}
}
