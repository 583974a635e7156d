package au.com.syvatix.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * Key store over the token objects of a slot, found by their label (CKA_LABEL). Loading logs in
 * with the user PIN. The keys are managed on the HSM, so entries cannot be set, deleted or stored.
 * It also wraps and unwraps keys for au.com.syvatix.crypto.WrappingKeyStore.
 */
public class CryptokiKeyStoreBase extends KeyStoreSpi
{
	/**
	 * CRYPTOKI slot
	 */
	protected Slot slot;
	/**
	 * session for finding, wrapping and unwrapping
	 */
	private Session session;

	protected CryptokiKeyStoreBase(int slotId)
	{
		slot = Cryptoki.getSlot(slotId);
		session = slot.openSession();
	}

	/**
	 * Logs in with the PIN; the stream is not used. A refused PIN fails with IOException.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException
	{
		try
		{
			session.login(password);
		}
		catch (CryptokiException ex)
		{
			throw new IOException("Login refused: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The token object with this label, or null.
	 */
	private CryptokiObject find(String alias)
	{
		CryptokiObject[] found = session.findObjects(new Attribute[] { new Attribute(BasicKey.CKA_LABEL, alias) });
		return (found.length == 0) ? null : found[0];
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		return find(alias) != null;
	}

	/**
	 * The secret key with this label, as a BasicSecretKey, or null; the password is not used.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
	{
		CryptokiObject key = find(alias);
		if (key == null)
		{
			return null;
		}
		switch (key.getAttributeValue(BasicKey.CKA_KEY_TYPE).getValueAsInt())
		{
		case BasicKey.CKK_DES:
			return new BasicSecretKey("DES", key);
		case BasicKey.CKK_DES2:
		case BasicKey.CKK_DES3:
			return new BasicSecretKey("DESede", key);
		case BasicKey.CKK_AES:
			return new BasicSecretKey("AES", key);
		default:
			return new BasicSecretKey("HMAC", key);
		}
	}

	@Override
	public Enumeration<String> engineAliases()
	{
		List<String> aliases = new ArrayList<>();
		for (CryptokiObject key : session.findObjects(new Attribute[0]))
		{
			aliases.add((String) key.getAttributeValue(BasicKey.CKA_LABEL).getValue());
		}
		return Collections.enumeration(aliases);
	}

	@Override
	public int engineSize()
	{
		return session.findObjects(new Attribute[0]).length;
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		return false;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias)
	{
		return null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias)
	{
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("The token's keys are managed on the HSM.");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("The token's keys are managed on the HSM.");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		throw new KeyStoreException("The token's keys are managed on the HSM.");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		throw new KeyStoreException("The token's keys are managed on the HSM.");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException
	{
		throw new IOException("The token's keys are managed on the HSM.");
	}

	/**
	 * Encrypts the key's value under the wrapping key on the token.
	 *
	 * @param transformation e.g. "DESede/ECB/NoPadding"; CBC runs with a zero IV
	 */
	public byte[] engineWrapKey(Key wrappingKey, String transformation, Key key)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Mechanism mechanism = getMechanism(transformation);
		CryptokiObject wrapper = getObject(wrappingKey);
		CryptokiObject wrapped = getObject(key);
		byte[] out = new byte[session.wrapKey(mechanism, wrapper, wrapped, null, 0)];
		session.wrapKey(mechanism, wrapper, wrapped, out, 0);
		return out;
	}

	/**
	 * Decrypts a wrapped key into a session key object of keyAlgorithm.
	 */
	public Key engineUnwrapKey(Key unwrappingKey, String transformation, byte[] wrappedKey, String keyAlgorithm)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Attribute[] templ = BasicKey.secretKeyTemplate(
				new Attribute(BasicKey.CKA_KEY_TYPE, Integer.valueOf(BasicSecretKey.getKeyType(keyAlgorithm))));
		CryptokiObject key = session.unwrapKey(getMechanism(transformation), getObject(unwrappingKey),
				wrappedKey, 0, wrappedKey.length, templ);
		return new BasicSecretKey(keyAlgorithm, key);
	}

	/**
	 * A provider key's object; a SecretKeySpec is made a session key first.
	 */
	private CryptokiObject getObject(Key key) throws InvalidKeyException
	{
		if (key instanceof BasicKey)
		{
			return ((BasicKey) key).key;
		}
		if (key instanceof SecretKeySpec)
		{
			return new BasicSecretKey(slot, key.getAlgorithm(), key.getEncoded()).key;
		}
		throw new InvalidKeyException("Unsupported keytype.");
	}

	private static Mechanism getMechanism(String transformation) throws NoSuchAlgorithmException
	{
		String[] parts = transformation.split("/");
		int cipher = Arrays.asList("DES", "DESede", "AES", "CAST").indexOf(parts[0]);
		if (cipher < 0 || parts.length != 3)
		{
			throw new NoSuchAlgorithmException("Unsupported transformation " + transformation);
		}
		int[] ecb = { 0x121 /* CKM_DES_ECB */, 0x132 /* CKM_DES3_ECB */, 0x1081 /* CKM_AES_ECB */, 0x321 /* CKM_CAST128_ECB */ };
		return BasicCipher.getMechanism(ecb[cipher], parts[1].equals("CBC") ? BlockCipher.CBC : BlockCipher.ECB,
				parts[2].equals("NoPadding") ? BlockCipher.NONE : BlockCipher.PKCS, new byte[cipher == 2 ? 16 : 8]);
	}
}
