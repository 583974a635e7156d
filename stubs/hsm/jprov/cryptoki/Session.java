/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here. Each operation is handed on, by mechanism number, to the JDK's JCE or to
 * BouncyCastle.
 */
package jprov.cryptoki;

import static jprov.cryptoki.Attribute.*;
import static jprov.cryptoki.CryptokiException.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.param.KeyDerivationParam;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A session on the software token. It holds the state of its running operations and nothing
 * else, so it and its session objects go with the garbage collector; closing it ends them.
 */
public class Session
{
	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	/** the JCE names of the block ciphers, their ECB mechanisms and the key types each takes */
	private static final String[] CIPHERS = { "DES", "DESede", "AES", "CAST5" };
	private static final int[] ECB = { 0x121, 0x132, 0x1081, 0x321 };
	private static final int[][] KEY_TYPES = { { CKK_DES }, { CKK_DES2, CKK_DES3 }, { CKK_AES }, { CKK_CAST, CKK_CAST128 } };

	private final Slot slot;
	private Cipher encryptOp;
	private Cipher decryptOp;
	private Digest digestOp;
	private int digestMechanism;
	private SignOp signOp;
	private SignOp verifyOp;

	Session(Slot slot)
	{
		this.slot = slot;
	}

	public Slot getSlot()
	{
		return slot;
	}

	public void closeSession()
	{
		// Only the running operations are dropped, so session objects made through this session
		// stay usable afterwards. In PKCS #11, by contrast, closing a session destroys its session
		// objects.
		encryptOp = decryptOp = null;
		digestOp = null;
		signOp = verifyOp = null;
	}

	/** Logs the user in; a wrong PIN, or a slot without one, is refused. */
	public void login(char[] pin)
	{
		// Only the PIN is checked and no logged-in state is kept, so every other call works
		// without a login. In PKCS #11, by contrast, private objects need a logged-in user.
		if (!slot.checkPin(pin))
		{
			throw new CryptokiException(CKR_PIN_INCORRECT);
		}
	}

	/** The token objects whose attributes equal every one of the template. */
	public CryptokiObject[] findObjects(Attribute[] template)
	{
		return slot.findObjects(this, template);
	}

	public CryptokiObject createObject(Attribute[] template)
	{
		// The new object is never handed to the slot, so it is not kept as a token object even
		// when the template sets CKA_TOKEN true, unlike PKCS #11.
		return CryptokiObject.create(this, template);
	}

	public void encryptInit(Mechanism mechanism, CryptokiObject key)
	{
		encryptOp = call(() -> cipher(Cipher.ENCRYPT_MODE, mechanism, key));
	}

	public byte[] encrypt(byte[] in, int off, int len)
	{
		Cipher op = running(encryptOp);
		encryptOp = null;
		return call(() -> op.doFinal(in, off, len));
	}

	public void decryptInit(Mechanism mechanism, CryptokiObject key)
	{
		decryptOp = call(() -> cipher(Cipher.DECRYPT_MODE, mechanism, key));
	}

	public byte[] decrypt(byte[] in, int off, int len)
	{
		Cipher op = running(decryptOp);
		decryptOp = null;
		return call(() -> op.doFinal(in, off, len));
	}

	public void digestInit(Mechanism mechanism)
	{
		digestOp = digest(mechanism.getType(), null);
		digestMechanism = mechanism.getType();
	}

	public void digestUpdate(byte[] in, int off, int len)
	{
		running(digestOp).update(in, off, len);
	}

	public int digestFinal(byte[] out, int off)
	{
		int len = running(digestOp).doFinal(out, off);
		digestOp = null;
		return len;
	}

	/** The digest's state: its mechanism then BouncyCastle's encoding; with null, its size. */
	public int getOperationState(byte[] out, int off)
	{
		byte[] state = ((EncodableDigest) running(digestOp)).getEncodedState();
		if (out != null)
		{
			ByteBuffer.wrap(out, off, 4 + state.length).putInt(digestMechanism).put(state);
		}
		return 4 + state.length;
	}

	public void setOperationState(byte[] state, int off, int len, CryptokiObject encryptionKey, CryptokiObject authenticationKey)
	{
		// Only a digest state is restored, and both key arguments are ignored. PKCS #11, by
		// contrast, uses those keys to restore operations that need them.
		digestMechanism = ByteBuffer.wrap(state, off, 4).getInt();
		digestOp = digest(digestMechanism, Arrays.copyOfRange(state, off + 4, off + len));
	}

	public void signInit(Mechanism mechanism, CryptokiObject key)
	{
		signOp = call(() -> signOp(mechanism, key, true));
	}

	public void signUpdate(byte[] in, int off, int len)
	{
		SignOp op = running(signOp);
		call(() -> {
			op.update(in, off, len);
			return null;
		});
	}

	public int signFinal(byte[] out, int off)
	{
		SignOp op = running(signOp);
		signOp = null;
		byte[] signature = call(() -> op.sign());
		System.arraycopy(signature, 0, out, off, signature.length);
		return signature.length;
	}

	public int sign(byte[] in, int off, int len, byte[] out, int outOff)
	{
		signUpdate(in, off, len);
		return signFinal(out, outOff);
	}

	public void verifyInit(Mechanism mechanism, CryptokiObject key)
	{
		verifyOp = call(() -> signOp(mechanism, key, false));
	}

	public void verifyUpdate(byte[] in, int off, int len)
	{
		SignOp op = running(verifyOp);
		call(() -> {
			op.update(in, off, len);
			return null;
		});
	}

	/** Throws CKR_SIGNATURE_INVALID when the signature does not match. */
	public void verifyFinal(byte[] signature, int off, int len)
	{
		SignOp op = running(verifyOp);
		verifyOp = null;
		if (!call(() -> op.verify(Arrays.copyOfRange(signature, off, off + len))))
		{
			throw new CryptokiException(CKR_SIGNATURE_INVALID);
		}
	}

	public void verify(byte[] in, int off, int len, byte[] signature, int sigOff, int sigLen)
	{
		verifyUpdate(in, off, len);
		verifyFinal(signature, sigOff, sigLen);
	}

	/** Secret keys: DES, DES2, DES3 (fixed lengths), AES and CAST128 (CKA_VALUE_LEN bytes). */
	public CryptokiObject generateKey(Mechanism mechanism, Attribute[] template)
	{
		int m = mechanism.getType();
		int type = m == 0x120 ? CKK_DES : m == 0x130 ? CKK_DES2 : m == 0x131 ? CKK_DES3 : m == 0x1080 ? CKK_AES : m == 0x320 ? CKK_CAST128 : -1;
		if (type < 0)
		{
			throw new CryptokiException(CKR_MECHANISM_INVALID);
		}
		CryptokiObject key = CryptokiObject.create(this, template, CKA_CLASS, CKO_SECRET_KEY);
		key.set(CKA_KEY_TYPE, type);
		byte[] value = new byte[desLength(type) > 0 ? desLength(type) : key.intValue(CKA_VALUE_LEN)];
		RANDOM.nextBytes(value);
		for (int i = 0; desLength(type) > 0 && i < value.length; i++)
		{
			// odd parity, as DES keys carry it
			value[i] = (byte) ((value[i] & 0xFE) | (Integer.bitCount(value[i] & 0xFE) + 1) % 2);
		}
		key.set(CKA_VALUE, value);
		return key;
	}

	/** RSA key pairs (PKCS and X9.31 generation alike): [0] public, [1] private. */
	public CryptokiObject[] generateKeyPair(Mechanism mechanism, Attribute[] publicTemplate, Attribute[] privateTemplate)
	{
		if (mechanism.getType() != 0x0 && mechanism.getType() != 0xA)
		{
			throw new CryptokiException(CKR_MECHANISM_INVALID);
		}
		CryptokiObject pub = CryptokiObject.create(this, publicTemplate, CKA_CLASS, CKO_PUBLIC_KEY, CKA_KEY_TYPE, CKK_RSA);
		BigInteger e = pub.has(CKA_PUBLIC_EXPONENT) ? pub.big(CKA_PUBLIC_EXPONENT) : RSAKeyGenParameterSpec.F4;
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) call(() -> {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(pub.intValue(CKA_MODULUS_BITS), e), RANDOM);
			return g.generateKeyPair();
		}).getPrivate();
		pub.set(CKA_MODULUS, k.getModulus());
		pub.set(CKA_PUBLIC_EXPONENT, e);
		CryptokiObject priv = CryptokiObject.create(this, privateTemplate, CKA_CLASS, CKO_PRIVATE_KEY, CKA_KEY_TYPE, CKK_RSA,
			CKA_MODULUS, k.getModulus(), CKA_PUBLIC_EXPONENT, e, CKA_PRIVATE_EXPONENT, k.getPrivateExponent(),
			CKA_PRIME_1, k.getPrimeP(), CKA_PRIME_2, k.getPrimeQ(), CKA_EXPONENT_1, k.getPrimeExponentP(),
			CKA_EXPONENT_2, k.getPrimeExponentQ(), CKA_COEFFICIENT, k.getCrtCoefficient());
		return new CryptokiObject[] { pub, priv };
	}

	/**
	 * The key's value encrypted under the wrapping key, or, with CKM_ENCODE_X_509 and no wrapping
	 * key, a public key's X.509 encoding. With out null, only the length.
	 */
	public int wrapKey(Mechanism mechanism, CryptokiObject wrappingKey, CryptokiObject key, byte[] out, int off)
	{
		byte[] wrapped = call(() -> mechanism.getType() == Mechanism.CKM_ENCODE_X_509 ? rsaKey(key).getEncoded()
			: cipher(Cipher.ENCRYPT_MODE, mechanism, wrappingKey).doFinal(key.bytes(CKA_VALUE)));
		if (out != null)
		{
			System.arraycopy(wrapped, 0, out, off, wrapped.length);
		}
		return wrapped.length;
	}

	public CryptokiObject unwrapKey(Mechanism mechanism, CryptokiObject unwrappingKey, byte[] in, int off, int len, Attribute[] template)
	{
		byte[] wrapped = Arrays.copyOfRange(in, off, off + len);
		if (mechanism.getType() == Mechanism.CKM_ENCODE_X_509)
		{
			RSAPublicKey k = (RSAPublicKey) call(() -> KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(wrapped)));
			return CryptokiObject.create(this, template, CKA_CLASS, CKO_PUBLIC_KEY, CKA_KEY_TYPE, CKK_RSA,
				CKA_MODULUS, k.getModulus(), CKA_PUBLIC_EXPONENT, k.getPublicExponent());
		}
		byte[] value = call(() -> cipher(Cipher.DECRYPT_MODE, mechanism, unwrappingKey).doFinal(wrapped));
		return CryptokiObject.create(this, template, CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_GENERIC_SECRET, CKA_VALUE, value);
	}

	/**
	 * CKM_XOR_BASE_AND_DATA (as long as the shorter of the two) and CKM_DH_PKCS_DERIVE (as long as
	 * the prime), cut to CKA_VALUE_LEN or to the length of a DES key type.
	 */
	public CryptokiObject deriveKey(Mechanism mechanism, CryptokiObject baseKey, Attribute[] template)
	{
		byte[] value;
		if (mechanism.getType() == Mechanism.CKM_XOR_BASE_AND_DATA)
		{
			byte[] base = baseKey.bytes(CKA_VALUE);
			byte[] data = ((KeyDerivationParam) mechanism.getParameter()).getData();
			value = new byte[Math.min(base.length, data.length)];
			for (int i = 0; i < value.length; i++)
			{
				value[i] = (byte) (base[i] ^ data[i]);
			}
		}
		else if (mechanism.getType() == Mechanism.CKM_DH_PKCS_DERIVE)
		{
			BigInteger p = baseKey.big(CKA_PRIME);
			BigInteger x = new BigInteger(1, baseKey.bytes(CKA_VALUE));
			value = unsigned(new BigInteger(1, (byte[]) mechanism.getParameter()).modPow(x, p), (p.bitLength() + 7) / 8);
		}
		else
		{
			throw new CryptokiException(CKR_MECHANISM_INVALID);
		}
		CryptokiObject key = CryptokiObject.create(this, template, CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_GENERIC_SECRET);
		int len = key.has(CKA_VALUE_LEN) ? key.intValue(CKA_VALUE_LEN) : desLength(key.intValue(CKA_KEY_TYPE));
		if (len > value.length)
		{
			throw new CryptokiException(CKR_KEY_SIZE_RANGE);
		}
		key.set(CKA_VALUE, len > 0 ? Arrays.copyOf(value, len) : value);
		return key;
	}

	public void generateRandom(byte[] out)
	{
		RANDOM.nextBytes(out);
	}

	public void seedRandom(byte[] seed)
	{
		RANDOM.setSeed(seed);
	}

	private static int desLength(int keyType)
	{
		return keyType == CKK_DES ? 8 : keyType == CKK_DES2 ? 16 : keyType == CKK_DES3 ? 24 : 0;
	}

	private static <T> T running(T operation)
	{
		if (operation == null)
		{
			throw new CryptokiException(CKR_OPERATION_NOT_INITIALIZED);
		}
		return operation;
	}

	/**
	 * A block cipher mechanism: ECB (the ECB number), CBC (+1), CBC with PKCS #5 padding (+4), and
	 * ECB with PKCS #5 padding (CKM_VENDOR_DEFINED | the ECB number).
	 */
	private static Cipher cipher(int mode, Mechanism mechanism, CryptokiObject key) throws GeneralSecurityException
	{
		int m = mechanism.getType();
		for (int i = 0; i < ECB.length; i++)
		{
			int d = (m & ~Mechanism.CKM_VENDOR_DEFINED) - ECB[i];
			String form = m < 0 ? (d == 0 ? "/ECB/PKCS5Padding" : null)
				: d == 0 ? "/ECB/NoPadding" : d == 1 ? "/CBC/NoPadding" : d == 4 ? "/CBC/PKCS5Padding" : null;
			if (form == null)
			{
				continue;
			}
			if (Arrays.stream(KEY_TYPES[i]).noneMatch(t -> t == key.intValue(CKA_KEY_TYPE)))
			{
				throw new CryptokiException(CKR_KEY_TYPE_INCONSISTENT);
			}
			Cipher cipher = Cipher.getInstance(CIPHERS[i] + form, BC);
			Key k = new SecretKeySpec(keyValue(key), CIPHERS[i]);
			if (form.startsWith("/CBC"))
			{
				if (!(mechanism.getParameter() instanceof byte[]))
				{
					throw new CryptokiException(CKR_MECHANISM_PARAM_INVALID);
				}
				cipher.init(mode, k, new IvParameterSpec((byte[]) mechanism.getParameter()));
			}
			else
			{
				cipher.init(mode, k);
			}
			return cipher;
		}
		throw new CryptokiException(CKR_MECHANISM_INVALID);
	}

	/** A key's value; a two-key (K1 K2) DES value is used as K1 K2 K1. */
	private static byte[] keyValue(CryptokiObject key)
	{
		byte[] value = key.bytes(CKA_VALUE);
		if (key.intValue(CKA_KEY_TYPE) == CKK_DES2 && value.length == 16)
		{
			value = Arrays.copyOf(value, 24);
			System.arraycopy(value, 0, value, 16, 8);
		}
		return value;
	}

	private static Digest digest(int mechanism, byte[] state)
	{
		switch (mechanism)
		{
		case 0x220:
			return state == null ? new SHA1Digest() : new SHA1Digest(state);
		case 0x255:
			return state == null ? new SHA224Digest() : new SHA224Digest(state);
		case 0x250:
			return state == null ? new SHA256Digest() : new SHA256Digest(state);
		case 0x260:
			return state == null ? new SHA384Digest() : new SHA384Digest(state);
		case 0x270:
			return state == null ? new SHA512Digest() : new SHA512Digest(state);
		default:
			throw new CryptokiException(CKR_MECHANISM_INVALID);
		}
	}

	private static Key rsaKey(CryptokiObject key) throws GeneralSecurityException
	{
		KeyFactory factory = KeyFactory.getInstance("RSA");
		BigInteger n = key.big(CKA_MODULUS);
		if (key.intValue(CKA_CLASS) == CKO_PUBLIC_KEY)
		{
			return factory.generatePublic(new RSAPublicKeySpec(n, key.big(CKA_PUBLIC_EXPONENT)));
		}
		if (key.has(CKA_PRIME_1))
		{
			return factory.generatePrivate(new RSAPrivateCrtKeySpec(n, key.big(CKA_PUBLIC_EXPONENT), key.big(CKA_PRIVATE_EXPONENT),
				key.big(CKA_PRIME_1), key.big(CKA_PRIME_2), key.big(CKA_EXPONENT_1), key.big(CKA_EXPONENT_2), key.big(CKA_COEFFICIENT)));
		}
		return factory.generatePrivate(new RSAPrivateKeySpec(n, key.big(CKA_PRIVATE_EXPONENT)));
	}

	private static byte[] unsigned(BigInteger value, int len)
	{
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(len, bytes.length);
		System.arraycopy(bytes, bytes.length - n, out, len - n, n);
		return out;
	}

	/** The MACs (HMAC and block cipher CBC-MACs) and the RSA signatures, by mechanism. */
	private static SignOp signOp(Mechanism mechanism, CryptokiObject key, boolean signing) throws GeneralSecurityException
	{
		int m = mechanism.getType();
		switch (m)
		{
		case 0x221:
		case 0x256:
		case 0x251:
		case 0x261:
		case 0x271:
			return macOp(new HMac(digest(m - 1, null)), key);
		case 0x123:
			return macOp(new CBCBlockCipherMac(new DESEngine()), key);
		case 0x134:
			return macOp(new CBCBlockCipherMac(new DESedeEngine()), key);
		case 0x1083:
			return macOp(new CBCBlockCipherMac(AESEngine.newInstance()), key);
		case 0x323:
			return macOp(new CBCBlockCipherMac(new CAST5Engine()), key);
		case Mechanism.CKM_DES3_X919_MAC:
			return macOp(new ISO9797Alg3Mac(new DESEngine()), key);
		case 0x1:
			return signatureOp("NONEwithRSA", key, signing);
		case 0x6:
			return signatureOp("SHA1withRSA", key, signing);
		case 0x46:
			return signatureOp("SHA224withRSA", key, signing);
		case 0x40:
			return signatureOp("SHA256withRSA", key, signing);
		case 0x41:
			return signatureOp("SHA384withRSA", key, signing);
		case 0x42:
			return signatureOp("SHA512withRSA", key, signing);
		case 0x3:
			return rawRsaOp(key);
		default:
			throw new CryptokiException(CKR_MECHANISM_INVALID);
		}
	}

	private static SignOp macOp(Mac mac, CryptokiObject key)
	{
		mac.init(new KeyParameter(key.bytes(CKA_VALUE)));
		return new SignOp()
		{
			@Override
			void update(byte[] in, int off, int len)
			{
				mac.update(in, off, len);
			}

			@Override
			byte[] sign()
			{
				byte[] out = new byte[mac.getMacSize()];
				mac.doFinal(out, 0);
				return out;
			}
		};
	}

	private static SignOp signatureOp(String algorithm, CryptokiObject key, boolean signing) throws GeneralSecurityException
	{
		Signature signature = Signature.getInstance(algorithm);
		if (signing)
		{
			signature.initSign((PrivateKey) rsaKey(key));
		}
		else
		{
			signature.initVerify((PublicKey) rsaKey(key));
		}
		return new SignOp()
		{
			@Override
			void update(byte[] in, int off, int len) throws GeneralSecurityException
			{
				signature.update(in, off, len);
			}

			@Override
			byte[] sign() throws GeneralSecurityException
			{
				return signature.sign();
			}

			@Override
			boolean verify(byte[] sig) throws GeneralSecurityException
			{
				return signature.verify(sig);
			}
		};
	}

	/** CKM_RSA_X_509: the bare RSA operation on the data, as long as the modulus. */
	private static SignOp rawRsaOp(CryptokiObject key)
	{
		BigInteger n = key.big(CKA_MODULUS);
		int len = (n.bitLength() + 7) / 8;
		return new SignOp()
		{
			@Override
			byte[] sign()
			{
				return unsigned(new BigInteger(1, data.toByteArray()).modPow(key.big(CKA_PRIVATE_EXPONENT), n), len);
			}

			@Override
			boolean verify(byte[] sig)
			{
				return new BigInteger(1, sig).modPow(key.big(CKA_PUBLIC_EXPONENT), n).equals(new BigInteger(1, data.toByteArray()));
			}
		};
	}

	/** A sign or verify operation: data in, then a signature out or checked. */
	private abstract static class SignOp
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		void update(byte[] in, int off, int len) throws GeneralSecurityException
		{
			data.write(in, off, len);
		}

		abstract byte[] sign() throws GeneralSecurityException;

		boolean verify(byte[] signature) throws GeneralSecurityException
		{
			return MessageDigest.isEqual(sign(), signature);
		}
	}

	private interface Call<T>
	{
		T run() throws Exception;
	}

	/** Runs a JCE call, turning its exceptions into the matching Cryptoki errors. */
	private static <T> T call(Call<T> call)
	{
		try
		{
			return call.run();
		}
		catch (CryptokiException ex)
		{
			throw ex;
		}
		catch (IllegalBlockSizeException ex)
		{
			throw new CryptokiException(CKR_DATA_LEN_RANGE, ex);
		}
		catch (BadPaddingException ex)
		{
			throw new CryptokiException(CKR_ENCRYPTED_DATA_INVALID, ex);
		}
		catch (InvalidKeyException ex)
		{
			throw new CryptokiException(CKR_KEY_SIZE_RANGE, ex);
		}
		catch (Exception ex)
		{
			throw new CryptokiException(CKR_FUNCTION_FAILED, ex);
		}
	}
}
