package au.com.syvatix.crypto;

import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;

/**
 * The slot 0 provider over the test token (src/test/resources/hsm/token.properties), as HsmInit
 * installs it, and helpers for comparing its results with the JDK's.
 */
public abstract class TokenTestBase
{
	static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
	static Provider slot0;

	@BeforeClass
	public static void installProvider()
	{
		System.setProperty("cryptoki.token", "src/test/resources/hsm/token.properties");
		if (slot0 == null)
		{
			slot0 = new au.com.syvatix.crypto.provider.slot0.SYVATIXProvider();
			Security.addProvider(slot0);
		}
	}

	static byte[] hex(String hex)
	{
		return HexFormat.of().parseHex(hex);
	}

	static KeyStore login(Provider provider, String pin) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("CRYPTOKI", provider.getName());
		keyStore.load(null, pin.toCharArray());
		return keyStore;
	}

	/** A JDK DESede key for a two-key value K1 K2: K1 K2 K1. */
	static Key jdkDESede(byte[] twoKey)
	{
		byte[] value = Arrays.copyOf(twoKey, 24);
		System.arraycopy(twoKey, 0, value, 16, 8);
		return new SecretKeySpec(value, "DESede");
	}

	/** One cipher call; iv null for ECB. */
	static byte[] crypt(Cipher cipher, int mode, Key key, byte[] iv, byte[] data) throws Exception
	{
		if (iv == null)
		{
			cipher.init(mode, key);
		}
		else
		{
			cipher.init(mode, key, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/** Encrypts and decrypts with one provider Cipher, checking the result against the reference. */
	static void roundTrip(Cipher cipher, Key key, Cipher reference, Key referenceKey, byte[] iv, byte[] data) throws Exception
	{
		byte[] encrypted = crypt(cipher, Cipher.ENCRYPT_MODE, key, iv, data);
		org.junit.Assert.assertArrayEquals(cipher.getAlgorithm(), crypt(reference, Cipher.ENCRYPT_MODE, referenceKey, iv, data), encrypted);
		org.junit.Assert.assertArrayEquals(cipher.getAlgorithm(), data, crypt(cipher, Cipher.DECRYPT_MODE, key, iv, encrypted));
	}
}
