/*
 * Tests the slot 0 provider through JCA calls in the way the server code uses it. The tests cover
 * PIN login to a "CRYPTOKI" KeyStore, lookup of labelled secret keys, DES and DESede ciphers
 * checked against the JDK, generated keys with check values, key wrapping and unwrapping, SHA-1,
 * and a second provider bound to slot 3. TokenTestBase supplies the shared state: the slot0
 * provider, installed once before the class, and the TMK value. It also supplies the login, crypt,
 * roundTrip and jdkDESede helpers. The tests depend on the keys and PINs in the test token file:
 * PIN 1234 for slot 0 and PIN 3333 for slot 3.
 */
package au.com.syvatix.crypto;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The provider as the server uses it (HsmInit, HsmMasterKey, EncrypteFunction), on the stand-in.
 */
public class HsmProviderTest extends TokenTestBase
{
	/**
	 * 32 bytes, which is four 8-byte blocks, so the NoPadding DES and DESede ciphers accept it
	 * whole.
	 */
	private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF0123456789ABCDEF1032547698BADCFE");
	/**
	 * 8 bytes, one DES block, as CBC with DES or DESede requires.
	 */
	private static final byte[] IV = hex("0102030405060708");

	@Test
	public void loginFindsLabelledKeys() throws Exception
	{
		KeyStore keyStore = login(slot0, "1234");
		for (String alias : new String[] { "BDK_TMK", "LMK", "PEK", "AESK" })
		{
			assertTrue(alias, keyStore.containsAlias(alias));
			// The password argument is null; the token keys come back as SecretKey objects.
			assertTrue(alias, keyStore.getKey(alias, null) instanceof SecretKey);
		}
		assertEquals("DESede", keyStore.getKey("BDK_TMK", null).getAlgorithm());
	}

	@Test
	public void wrongPinOrSlotWithoutPinIsRefused() throws Exception
	{
		// slot 5 is not in the token file, so it has no PIN
		Provider slot5 = new au.com.syvatix.crypto.provider.slot5.SYVATIXProvider();
		// Two failing cases: a wrong PIN on slot 0, and any PIN on slot 5. Each must make load
		// fail.
		for (Object[] attempt : new Object[][] { { slot0, "0000" }, { slot5, "1234" } })
		{
			KeyStore keyStore = KeyStore.getInstance("CRYPTOKI", (Provider) attempt[0]);
			try
			{
				// load performs the login. A refusal must come out as an IOException; any other
				// exception escapes the catch and fails the test.
				keyStore.load(null, ((String) attempt[1]).toCharArray());
				fail("login accepted on " + keyStore.getProvider().getName());
			}
			catch (IOException expected)
			{
			}
		}
	}

	@Test
	public void missingLabelIsNotFound() throws Exception
	{
		KeyStore keyStore = login(slot0, "1234");
		// A missing label gives false and null rather than an exception.
		assertFalse(keyStore.containsAlias("BDK"));
		assertNull(keyStore.getKey("BDK", null));
	}

	@Test
	public void encryptionWithTokenAndSpecKeysMatchesJdk() throws Exception
	{
		KeyStore keyStore = login(slot0, "1234");
		byte[] des = hex("0123456789ABCDEF");
		Cipher ecb3 = Cipher.getInstance("DESede/ECB/NoPadding", slot0.getName());
		Cipher cbc3 = Cipher.getInstance("DESede/CBC/NoPadding", slot0.getName());
		Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding", slot0.getName());
		// The token's BDK_TMK must encrypt like a JDK DESede key built as K1 K2 K1 from the
		// 16-byte TMK, so the token holds TMK as a two-key value.
		roundTrip(ecb3, keyStore.getKey("BDK_TMK", null), Cipher.getInstance("DESede/ECB/NoPadding"), jdkDESede(TMK), null, DATA);
		roundTrip(ecb3, new SecretKeySpec(TMK, "DESede"), Cipher.getInstance("DESede/ECB/NoPadding"), jdkDESede(TMK), null, DATA);
		// LMK is checked against a full 24-byte, three-key JDK value instead of the expanded
		// two-key form.
		roundTrip(cbc3, keyStore.getKey("LMK", null), Cipher.getInstance("DESede/CBC/NoPadding"),
			new SecretKeySpec(hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123"), "DESede"), IV, DATA);
		roundTrip(cbc3, new SecretKeySpec(TMK, "DESede"), Cipher.getInstance("DESede/CBC/NoPadding"), jdkDESede(TMK), IV, DATA);
		roundTrip(ecb, new SecretKeySpec(des, "DES"), Cipher.getInstance("DES/ECB/NoPadding"), new SecretKeySpec(des, "DES"), null, DATA);
		// PEK must behave as single DES under the 8 bytes in des.
		roundTrip(ecb, keyStore.getKey("PEK", null), Cipher.getInstance("DES/ECB/NoPadding"), new SecretKeySpec(des, "DES"), null, DATA);
	}

	@Test(expected = InvalidKeyException.class)
	public void cbcDecryptionWithoutIvIsRefused() throws Exception
	{
		// The test expects CBC decryption initialised without an IV to throw InvalidKeyException
		// at init.
		Cipher.getInstance("DESede/CBC/NoPadding", slot0.getName()).init(Cipher.DECRYPT_MODE, new SecretKeySpec(TMK, "DESede"));
	}

	@Test
	public void generatedKeysHaveMatchingCheckValues() throws Exception
	{
		for (String algorithm : new String[] { "DESede", "AES" })
		{
			KeyGenerator generator = KeyGenerator.getInstance(algorithm, slot0);
			// 128 bits asks for 16-byte keys for both algorithms; for DESede that is a two-key K1
			// K2 value, as the length check below shows.
			generator.init(128);
			SecretKey key = generator.generateKey();
			byte[] value = key.getEncoded();
			assertEquals(16, value.length);
			// An AES key is used as is, while DESede is expanded to K1 K2 K1 because the JDK's
			// DESede needs 24 bytes.
			Key jdkKey = algorithm.equals("AES") ? new SecretKeySpec(value, "AES") : jdkDESede(value);
			String ecb = algorithm + "/ECB/NoPadding";
			// Key check value: encrypt 16 zero bytes under the key and keep the first 3 bytes. The
			// 16 bytes are one AES block or two DES blocks, and only the first block reaches the 3
			// bytes kept.
			byte[] kvc = Arrays.copyOf(crypt(Cipher.getInstance(ecb, slot0.getName()), Cipher.ENCRYPT_MODE, key, null, new byte[16]), 3);
			assertArrayEquals(Arrays.copyOf(crypt(Cipher.getInstance(ecb), Cipher.ENCRYPT_MODE, jdkKey, null, new byte[16]), 3), kvc);
		}
	}

	@Test
	public void wrappedKeyUnwrapsFromTripleDesForm() throws Exception
	{
		Key tmk = login(slot0, "1234").getKey("BDK_TMK", null);
		WrappingKeyStore wrapping = WrappingKeyStore.getInstance("CRYPTOKI", slot0.getName());
		KeyGenerator generator = KeyGenerator.getInstance("DESede", slot0);
		generator.init(128);
		SecretKey key = generator.generateKey();

		// ECB wrapping under TMK gives 16 bytes, equal to the JDK's DESede encryption of the key's
		// 16 encoded bytes.
		byte[] wrapped = wrapping.wrapKey(tmk, "DESede/ECB/NoPadding", key);
		assertEquals(16, wrapped.length);
		assertArrayEquals(crypt(Cipher.getInstance("DESede/ECB/NoPadding"), Cipher.ENCRYPT_MODE, jdkDESede(TMK), null, key.getEncoded()), wrapped);

		// HsmMasterKey.getTrpleDesFormat: the first 8 bytes appended
		byte[] tripleDesForm = Arrays.copyOf(wrapped, 24);
		// Builds the 24-byte form: wrapped bytes 0 to 15, followed by bytes 0 to 7 again.
		System.arraycopy(wrapped, 0, tripleDesForm, 16, 8);
		// The unwrapped key's bytes are not compared. The test instead checks that both keys
		// encrypt a zero block to the same result.
		SecretKey unwrapped = (SecretKey) wrapping.unwrapKey(tmk, "DESede/ECB/NoPadding", tripleDesForm, "DESede");
		Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding", slot0.getName());
		assertArrayEquals(crypt(ecb, Cipher.ENCRYPT_MODE, key, null, new byte[16]), crypt(ecb, Cipher.ENCRYPT_MODE, unwrapped, null, new byte[16]));
	}

	@Test
	public void sha1MatchesJdk() throws Exception
	{
		byte[] input = "0200B23A8000".getBytes();
		// The provider's SHA-1 must give the same digest as the JDK's for the same bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(input), MessageDigest.getInstance("SHA-1", slot0).digest(input));
	}

	@Test
	public void providerForSlot3UsesItsOwnSlot() throws Exception
	{
		Provider slot3 = new au.com.syvatix.crypto.provider.slot3.SYVATIXProvider();
		// Registering slot3 lets getInstance find it by provider name, as login and the lookups
		// below do.
		Security.addProvider(slot3);
		KeyStore keyStore = login(slot3, "3333");
		// Slot 3 has its own key set: BDK_TMK is absent and BDK is present.
		assertFalse(keyStore.containsAlias("BDK_TMK"));
		byte[] bdk = hex("89ABCDEF0123456776543210FEDCBA98");
		roundTrip(Cipher.getInstance("DESede/ECB/NoPadding", slot3.getName()), keyStore.getKey("BDK", null),
			Cipher.getInstance("DESede/ECB/NoPadding"), jdkDESede(bdk), null, DATA);
		KeyGenerator generator = KeyGenerator.getInstance("DESede", slot3.getName());
		generator.init(128);
		// Wrapping under slot 3's BDK must also give 16 bytes for a 16-byte generated key.
		byte[] wrapped = WrappingKeyStore.getInstance("CRYPTOKI", slot3.getName()).wrapKey(keyStore.getKey("BDK", null), "DESede/ECB/NoPadding", generator.generateKey());
		assertEquals(16, wrapped.length);
	}
}
