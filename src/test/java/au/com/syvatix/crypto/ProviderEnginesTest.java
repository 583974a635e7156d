/*
 * Checks the slot 0 provider's other engines against JDK or BouncyCastle engines given the same
 * key bytes. The engines covered are ciphers in four modes, block-cipher MACs, X9.19, HMAC, SHA
 * digests, secret key factories, the random source, RSA key generation, import and signatures, and
 * XOR and DH key agreement. cbcMac and x919Mac compute reference MACs from plain CBC encryption.
 * Several tests reuse one engine after doFinal, sign, verify or reset, to check that each of these
 * leaves it ready for the next message.
 */
package au.com.syvatix.crypto;

import static org.junit.Assert.*;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import au.com.syvatix.crypto.spec.CASTKeySpec;

/**
 * The provider's other engines (ciphers, MACs, digests, key factories, random, RSA, derivation)
 * through JCA, against the JDK's or BouncyCastle's results.
 */
public class ProviderEnginesTest extends TokenTestBase
{
	/**
	 * Passed directly to getInstance rather than added to Security, so only those calls reach it.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	/**
	 * 24 bytes. Each algorithm takes its key, and its IV, as a prefix of this value.
	 */
	private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA98765432100F1E2D3C4B5A6978");
	/**
	 * 39 bytes, not a multiple of 8 or 16, so padded modes end on a partial block.
	 */
	private static final byte[] DATA = "Transactions for terminal 2201 batch 17".getBytes();
	/** provider algorithm, BouncyCastle algorithm, key length */
	private static final Object[][] CIPHERS = { { "AES", "AES", 16 }, { "CAST", "CAST5", 16 }, { "DES", "DES", 8 }, { "DESede", "DESede", 24 } };

	@Test
	public void ciphersInEveryModeMatchBouncyCastle() throws Exception
	{
		for (Object[] c : CIPHERS)
		{
			byte[] key = Arrays.copyOf(KEY, (Integer) c[2]);
			// The IV is the first 16 bytes of KEY for AES and the first 8 for the 64-bit block
			// ciphers.
			byte[] iv = Arrays.copyOf(KEY, c[0].equals("AES") ? 16 : 8);
			for (String mode : new String[] { "/ECB/NoPadding", "/CBC/NoPadding", "/ECB/PKCS5Padding", "/CBC/PKCS5Padding" })
			{
				// NoPadding modes get the first 32 bytes (two AES blocks, or four 8-byte blocks);
				// padded modes get all 39.
				byte[] data = Arrays.copyOf(DATA, mode.endsWith("NoPadding") ? 32 : DATA.length);
				// The provider's CAST is compared with BouncyCastle's CAST5; the other names are
				// the same in both.
				roundTrip(Cipher.getInstance(c[0] + mode, slot0), new SecretKeySpec(key, (String) c[0]),
					Cipher.getInstance(c[1] + mode, BC), new SecretKeySpec(key, (String) c[1]), mode.contains("CBC") ? iv : null, data);
			}
		}
	}

	@Test
	public void partialBlockWithoutPaddingAndBadPaddingAreRefused() throws Exception
	{
		Key key = new SecretKeySpec(Arrays.copyOf(KEY, 16), "AES");
		try
		{
			// 20 bytes is not a multiple of the 16-byte AES block.
			crypt(Cipher.getInstance("AES/ECB/NoPadding", slot0), Cipher.ENCRYPT_MODE, key, null, new byte[20]);
			fail("partial block encrypted");
		}
		catch (IllegalBlockSizeException expected)
		{
		}
		// a last block ending in 00 has no valid PKCS #5 padding
		byte[] encrypted = crypt(Cipher.getInstance("AES/ECB/NoPadding", slot0), Cipher.ENCRYPT_MODE, key, null, new byte[16]);
		try
		{
			// The block decrypts to 16 zero bytes. Its last byte, 0, is not a valid PKCS #5 pad
			// length, so decryption must throw BadPaddingException.
			crypt(Cipher.getInstance("AES/ECB/PKCS5Padding", slot0), Cipher.DECRYPT_MODE, key, null, encrypted);
			fail("bad padding accepted");
		}
		catch (BadPaddingException expected)
		{
		}
	}

	@Test
	public void macsMatchCbcComputedWithTheJdk() throws Exception
	{
		// 21 bytes, so cbcMac zero-pads it to 24 bytes for 8-byte blocks and to 32 for AES.
		byte[] data = Arrays.copyOf(DATA, 21);
		for (Object[] c : CIPHERS)
		{
			byte[] key = Arrays.copyOf(KEY, (Integer) c[2]);
			Mac mac = Mac.getInstance(c[0] + "Mac", slot0);
			mac.init(new SecretKeySpec(key, (String) c[0]));
			// The expected MAC is the first getMacLength() bytes of the last CBC block under a
			// zero IV.
			byte[] expected = cbcMac((String) c[1], key, data, mac.getMacLength());
			assertArrayEquals((String) c[0], expected, mac.doFinal(data));
			// the Mac is ready for the next message with the same key
			assertArrayEquals((String) c[0], expected, mac.doFinal(data));
		}
		// X9.19 with the token key BDK_TMK, checked against x919Mac computed from the TMK bytes.
		Mac x919 = Mac.getInstance("DESedeX919Mac", slot0);
		Key tokenKey = login(slot0, "1234").getKey("BDK_TMK", null);
		x919.init(tokenKey);
		assertArrayEquals(x919Mac(data), x919.doFinal(data));
		// after doFinal, the next message fed a byte at a time, and doFinal twice on an empty message,
		// the first after a reset that drops a started message
		Mac hmac = Mac.getInstance("HmacSHA256", slot0);
		// HMAC keyed with the token key must equal the JDK's HMAC keyed with the TMK bytes.
		hmac.init(tokenKey);
		Mac jdkHmac = Mac.getInstance("HmacSHA256");
		jdkHmac.init(new SecretKeySpec(TMK, "HmacSHA256"));
		// The result is discarded; this call only leaves the engine just after a doFinal.
		hmac.doFinal(data);
		for (byte b : DATA)
		{
			x919.update(b);
			hmac.update(b);
		}
		assertArrayEquals(x919Mac(DATA), x919.doFinal());
		assertArrayEquals(jdkHmac.doFinal(DATA), hmac.doFinal());
		// The HMAC of an empty message.
		byte[] empty = jdkHmac.doFinal();
		hmac.update(DATA);
		// reset must drop the DATA fed in, so the following doFinal gives the empty-message MAC.
		// The second doFinal checks that doFinal also restarts on an empty message.
		hmac.reset();
		assertArrayEquals(empty, hmac.doFinal());
		assertArrayEquals(empty, hmac.doFinal());
	}

	/** X9.19 under TMK: single DES CBC-MAC under K1, then decrypt under K2 and encrypt under K1. */
	private static byte[] x919Mac(byte[] data) throws Exception
	{
		// K1 is TMK bytes 0 to 7 and K2 is bytes 8 to 15. For 21 bytes, the CBC-MAC runs over 24
		// zero-padded bytes before the final decrypt under K2 and encrypt under K1.
		byte[] k1 = Arrays.copyOf(TMK, 8);
		byte[] h = cbcMac("DES", k1, data, 8);
		h = crypt(Cipher.getInstance("DES/ECB/NoPadding"), Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(TMK, 8, 16), "DES"), null, h);
		return crypt(Cipher.getInstance("DES/ECB/NoPadding"), Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "DES"), null, h);
	}

	/** CBC with a zero IV over the data padded with zeros; the first len bytes of the last block. */
	private static byte[] cbcMac(String algorithm, byte[] key, byte[] data, int len) throws Exception
	{
		int block = algorithm.equals("AES") ? 16 : 8;
		// Rounds the length up to a whole block: 21 bytes gives (21 + 7) / 8 * 8 = 24 with 8-byte
		// blocks and (21 + 15) / 16 * 16 = 32 with AES.
		byte[] padded = Arrays.copyOf(data, (data.length + block - 1) / block * block);
		byte[] out = crypt(Cipher.getInstance(algorithm + "/CBC/NoPadding", BC), Cipher.ENCRYPT_MODE,
			new SecretKeySpec(key, algorithm), new byte[block], padded);
		// The MAC is taken from the start of the last ciphertext block, len bytes long.
		return Arrays.copyOfRange(out, out.length - block, out.length - block + len);
	}

	@Test
	public void digestsAndHmacsMatchTheJdk() throws Exception
	{
		// 1500 zero bytes, longer than any of these SHA block sizes.
		byte[] big = new byte[1500];
		for (String sha : new String[] { "1", "224", "256", "384", "512" })
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-" + sha, slot0);
			digest.update(big);
			// The clone must carry the state after big. The original then finishes alone, while
			// the copy goes on with DATA and must equal the JDK digest of big followed by DATA.
			MessageDigest copy = (MessageDigest) digest.clone();
			assertArrayEquals(sha, MessageDigest.getInstance("SHA-" + sha).digest(big), digest.digest());
			copy.update(DATA);
			MessageDigest jdk = MessageDigest.getInstance("SHA-" + sha);
			jdk.update(big);
			assertArrayEquals(sha, jdk.digest(DATA), copy.digest());

			// The full 24-byte KEY is the HMAC key for every SHA size.
			Key key = new SecretKeySpec(KEY, "HmacSHA" + sha);
			Mac hmac = Mac.getInstance("HmacSHA" + sha, slot0);
			Mac jdkHmac = Mac.getInstance("HmacSHA" + sha);
			hmac.init(key);
			jdkHmac.init(key);
			assertArrayEquals(sha, jdkHmac.doFinal(DATA), hmac.doFinal(DATA));
		}
	}

	@Test
	public void secretKeyFactoryKeysEncryptLikeTheirBytes() throws Exception
	{
		for (Object[] c : CIPHERS)
		{
			String algorithm = (String) c[0];
			byte[] bytes = Arrays.copyOf(KEY, (Integer) c[2]);
			// A factory key must encrypt 32 zero bytes exactly as a plain spec over the same bytes
			// does.
			SecretKey key = SecretKeyFactory.getInstance(algorithm, slot0).generateSecret(new SecretKeySpec(bytes, algorithm));
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", slot0);
			assertArrayEquals(algorithm, crypt(cipher, Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, algorithm), null, new byte[32]),
				crypt(cipher, Cipher.ENCRYPT_MODE, key, null, new byte[32]));
		}
		// A CASTKeySpec with length 16 must give the first 16 bytes of KEY as the encoded key.
		SecretKey cast = SecretKeyFactory.getInstance("CAST", slot0).generateSecret(new CASTKeySpec(KEY, 16));
		assertArrayEquals(Arrays.copyOf(KEY, 16), cast.getEncoded());
	}

	@Test
	public void randomBytesComeFromTheToken() throws Exception
	{
		SecureRandom random = SecureRandom.getInstance("CryptokiRandom", slot0);
		byte[] a = new byte[32];
		byte[] b = new byte[32];
		random.nextBytes(a);
		random.nextBytes(b);
		// Only checks that two draws differ and are not all zero.
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(a, new byte[32]));
	}

	@Test
	public void rsaKeysSignAndVerifyWithEverySignatureEngine() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", slot0);
		generator.initialize(1024);
		KeyPair tokenPair = generator.generateKeyPair();
		KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("RSA");
		jdkGenerator.initialize(1024);
		KeyPair jdkPair = jdkGenerator.generateKeyPair();
		RSAPrivateCrtKey jdkPrivate = (RSAPrivateCrtKey) jdkPair.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("RSA", slot0);
		// Imports the JDK pair through an X.509 public spec and a full CRT private spec. The
		// imported public key must encode identically to the original.
		KeyPair importedPair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(jdkPair.getPublic().getEncoded())),
			factory.generatePrivate(new RSAPrivateCrtKeySpec(jdkPrivate.getModulus(), jdkPrivate.getPublicExponent(),
				jdkPrivate.getPrivateExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(), jdkPrivate.getPrimeExponentP(),
				jdkPrivate.getPrimeExponentQ(), jdkPrivate.getCrtCoefficient())));
		assertArrayEquals(jdkPair.getPublic().getEncoded(), importedPair.getPublic().getEncoded());
		// a private key prints its public parts only
		Key nonCrt = factory.generatePrivate(new RSAPrivateKeySpec(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent()));
		for (Key key : new Key[] { importedPair.getPrivate(), nonCrt })
		{
			// Both private key forms must print the modulus in hex first and never the private
			// exponent.
			assertTrue(key.toString().startsWith(jdkPrivate.getModulus().toString(16)));
			assertFalse(key.toString().contains(jdkPrivate.getPrivateExponent().toString(16)));
		}

		// The first 36 bytes of DATA.
		byte[] message = Arrays.copyOf(DATA, 36);
		byte[] changed = message.clone();
		// Flips the lowest bit of the first byte, so verification of the changed message must
		// fail.
		changed[0] ^= 1;
		// Each algorithm runs with both the token-generated pair and the imported JDK pair.
		for (String algorithm : new String[] { "PKCS#1RSA", "X.509RSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA" })
		{
			for (KeyPair pair : new KeyPair[] { tokenPair, importedPair })
			{
				Signature signature = Signature.getInstance(algorithm, slot0);
				signature.initSign(pair.getPrivate());
				signature.update(message);
				byte[] signed = signature.sign();
				// the engine signs and verifies again after sign and verify, without a new init
				signature.update(message);
				// A repeat signature must be byte-equal, because PKCS #1 v1.5 signing is
				// deterministic and sign must leave the engine ready.
				assertArrayEquals(algorithm, signed, signature.sign());
				signature.initVerify(pair.getPublic());
				signature.update(message);
				assertTrue(algorithm, signature.verify(signed));
				signature.initVerify(pair.getPublic());
				signature.update(changed);
				assertFalse(algorithm, signature.verify(signed));
				// After a failed verify, the same engine must verify the original message without
				// a new initVerify.
				signature.update(message);
				assertTrue(algorithm, signature.verify(signed));
			}
		}
		// PKCS #1 v1.5 signatures are deterministic, so the JDK's must be the same
		Signature signature = Signature.getInstance("SHA256withRSA", slot0);
		signature.initSign(importedPair.getPrivate());
		signature.update(message);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initSign(jdkPrivate);
		jdk.update(message);
		// The imported private key must sign exactly as the JDK does with the same key.
		assertArrayEquals(jdk.sign(), signature.sign());
	}

	@Test
	public void xorAndDiffieHellmanDeriveTheExpectedSecrets() throws Exception
	{
		KeyAgreement xor = KeyAgreement.getInstance("XOR", slot0);
		xor.init(login(slot0, "1234").getKey("BDK_TMK", null));
		byte[] data = hex("00FF00FF00FF00FF0F0F0F0F0F0F0F0F");
		// XOR of the token key TMK with a 16-byte spec key; the loop below builds the expected
		// bytes one by one.
		xor.doPhase(new SecretKeySpec(data, "DESede"), true);
		// The named algorithm becomes the derived key's algorithm, as checked below.
		SecretKey derived = xor.generateSecret("DESede");
		byte[] expected = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			expected[i] = (byte) (TMK[i] ^ data[i]);
		}
		assertArrayEquals(expected, derived.getEncoded());
		assertEquals("DESede", derived.getAlgorithm());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		// One generator makes both pairs, so they share the same 2048-bit group.
		generator.initialize(2048);
		KeyPair ours = generator.generateKeyPair();
		KeyPair theirs = generator.generateKeyPair();
		KeyAgreement dh = KeyAgreement.getInstance("DH", slot0);
		dh.init(ours.getPrivate());
		dh.doPhase(theirs.getPublic(), true);
		KeyAgreement jdk = KeyAgreement.getInstance("DH");
		jdk.init(theirs.getPrivate());
		jdk.doPhase(ours.getPublic(), true);
		// Each side uses its own private key and the other's public key, so both secrets must
		// match.
		assertArrayEquals(jdk.generateSecret(), dh.generateSecret());
	}

	@Test(expected = java.security.InvalidKeyException.class)
	public void xorOfTwoProviderKeysIsRefused() throws Exception
	{
		Key tmk = login(slot0, "1234").getKey("BDK_TMK", null);
		KeyAgreement xor = KeyAgreement.getInstance("XOR", slot0);
		xor.init(tmk);
		// The test expects InvalidKeyException when doPhase is given a provider key after init
		// with a provider key.
		xor.doPhase(tmk, true);
	}
}
