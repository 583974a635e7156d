package au.com.syvatix.crypto.provider;

import java.security.Key;
import java.util.Arrays;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;

/**
 * BasicKey is the base class of the keys held on the token: it carries the cryptoki object and
 * whether that object lives on the token or only in a session.
 */
public abstract class BasicKey implements Key
{
	// PKCS #11 attribute types
	static final int CKA_CLASS = 0x0;
	static final int CKA_TOKEN = 0x1;
	static final int CKA_LABEL = 0x3;
	static final int CKA_VALUE = 0x11;
	static final int CKA_KEY_TYPE = 0x100;
	static final int CKA_SENSITIVE = 0x103;
	static final int CKA_ENCRYPT = 0x104;
	static final int CKA_DECRYPT = 0x105;
	static final int CKA_WRAP = 0x106;
	static final int CKA_UNWRAP = 0x107;
	static final int CKA_SIGN = 0x108;
	static final int CKA_VERIFY = 0x10A;
	static final int CKA_DERIVE = 0x10C;
	static final int CKA_PRIME = 0x130;
	static final int CKA_BASE = 0x132;
	static final int CKA_VALUE_LEN = 0x161;
	static final int CKA_EXTRACTABLE = 0x162;
	// PKCS #11 object classes
	static final int CKO_PRIVATE_KEY = 3;
	static final int CKO_SECRET_KEY = 4;
	// PKCS #11 key types
	static final int CKK_DH = 0x2;
	static final int CKK_GENERIC_SECRET = 0x10;
	static final int CKK_RC2 = 0x11;
	static final int CKK_RC4 = 0x12;
	static final int CKK_DES = 0x13;
	static final int CKK_DES2 = 0x14;
	static final int CKK_DES3 = 0x15;
	static final int CKK_CAST = 0x16;
	static final int CKK_CAST128 = 0x18;
	static final int CKK_RC5 = 0x19;
	static final int CKK_IDEA = 0x1A;
	static final int CKK_AES = 0x1F;

	/**
	 * name of the algorithm this is a key for
	 */
	private String algorithm;
	/**
	 * the cryptoki key object; set by the subclass when it creates the object itself
	 */
	protected CryptokiObject key;
	/**
	 * true for a token object, false for a session object
	 */
	protected boolean isTokenObject;

	/**
	 * Constructs a key whose session object the subclass creates.
	 */
	protected BasicKey(String algorithm)
	{
		this.algorithm = algorithm;
	}

	/**
	 * Constructs a key for an existing cryptoki object.
	 */
	protected BasicKey(String algorithm, CryptokiObject key)
	{
		this(algorithm);
		this.key = key;
		isTokenObject = Boolean.TRUE.equals(key.getAttributeValue(CKA_TOKEN).getValue());
	}

	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Template of a secret key made on the token (generated, unwrapped or derived): usable for
	 * every operation and extractable under wrapping, plus the given attributes.
	 */
	static Attribute[] secretKeyTemplate(Attribute... more)
	{
		Attribute[] atts = {
				new Attribute(CKA_CLASS, Integer.valueOf(CKO_SECRET_KEY)),
				new Attribute(CKA_ENCRYPT, Boolean.TRUE),
				new Attribute(CKA_DECRYPT, Boolean.TRUE),
				new Attribute(CKA_WRAP, Boolean.TRUE),
				new Attribute(CKA_UNWRAP, Boolean.TRUE),
				new Attribute(CKA_SIGN, Boolean.TRUE),
				new Attribute(CKA_VERIFY, Boolean.TRUE),
				new Attribute(CKA_DERIVE, Boolean.TRUE),
				new Attribute(CKA_EXTRACTABLE, Boolean.TRUE),
				new Attribute(CKA_SENSITIVE, Boolean.TRUE)
		};
		Attribute[] all = Arrays.copyOf(atts, atts.length + more.length);
		System.arraycopy(more, 0, all, atts.length, more.length);
		return all;
	}
}
