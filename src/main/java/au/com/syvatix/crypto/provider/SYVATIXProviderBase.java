package au.com.syvatix.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * The JCE provider for one slot. Every engine runs on that slot: slot 0 registers the classes of
 * the slot0 package, and any other slot registers services that build the base engine for its
 * own slot number.
 */
public class SYVATIXProviderBase extends Provider
{
	private static final String PACKAGE = "au.com.syvatix.crypto.provider.";
	/**
	 * the slot every engine of this provider runs on
	 */
	private final int slotId;

	protected SYVATIXProviderBase(int slotId)
	{
		super("SYVATIX-slot" + slotId, "1.0", "SYVATIX JCE provider on Cryptoki slot " + slotId);
		this.slotId = slotId;
		for (String alg : new String[] { "AES", "DES", "DESede", "CAST" })
		{
			add("Cipher", alg, alg + "Base", alg);
			add("KeyGenerator", alg, alg + "KeyGeneratorBase", alg + "KeyGenerator");
			add("Mac", alg + "Mac", alg + "MacBase", alg + "Mac");
			add("SecretKeyFactory", alg, alg + "SecretKeyFactoryBase", alg + "SecretKeyFactory");
		}
		add("Mac", "DESedeX919Mac", "DESedeX919MacBase", "DESedeX919Mac");
		add("KeyStore", "CRYPTOKI", "CryptokiKeyStoreBase", "CryptokiKeyStore");
		add("SecureRandom", "CryptokiRandom", "CryptokiRandomBase", "CryptokiRandom");
		add("KeyAgreement", "DH", "DHKeyDeriveBase", "DHKeyDerive");
		add("KeyAgreement", "XOR", "XorKeyDeriveBase", null);
		add("KeyFactory", "RSA", "RSAKeyFactoryBase", null);
		add("KeyPairGenerator", "RSA", "RSAKeyPairGeneratorBase", null);
		for (String sha : new String[] { "1", "224", "256", "384", "512" })
		{
			add("MessageDigest", "SHA-" + sha, "SHA" + sha + "Base", null);
			add("Mac", "HmacSHA" + sha, "SHA" + sha + "HMacBase", null);
			// the signature engines take the slot from their key
			put("Signature", "SHA" + sha + "withRSA", "SHA" + sha + "withRSA");
		}
		put("Signature", "PKCS#1RSA", "RSAPKCSSignature");
		put("Signature", "X.509RSA", "RSAX509Signature");
	}

	/**
	 * Registers an engine: the slot0 class on slot 0 where there is one, else the base built for
	 * this slot.
	 */
	private void add(String type, String algorithm, String base, String slot0Class)
	{
		if (slotId == 0 && slot0Class != null)
		{
			put(type, algorithm, "slot0." + slot0Class);
		}
		else
		{
			putService(new SlotService(type, algorithm, PACKAGE + base));
		}
	}

	/**
	 * Registers a class with a public no-argument constructor.
	 */
	private void put(String type, String algorithm, String className)
	{
		putService(new Service(this, type, algorithm, PACKAGE + className, null, null));
	}

	/**
	 * A service whose engine is the base class constructed with this provider's slot.
	 */
	private final class SlotService extends Service
	{
		SlotService(String type, String algorithm, String className)
		{
			super(SYVATIXProviderBase.this, type, algorithm, className, null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			try
			{
				return Class.forName(getClassName()).getDeclaredConstructor(int.class).newInstance(slotId);
			}
			catch (ReflectiveOperationException ex)
			{
				throw new NoSuchAlgorithmException("Cannot build " + getAlgorithm() + " for slot " + slotId, ex);
			}
		}
	}
}
