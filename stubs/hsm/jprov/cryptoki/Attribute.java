/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki;

import java.math.BigInteger;

/**
 * One attribute of a Cryptoki object: its CKA_ type and value.
 */
public class Attribute
{
	public static final int CKA_CLASS = 0x0;
	public static final int CKA_TOKEN = 0x1;
	public static final int CKA_LABEL = 0x3;
	public static final int CKA_VALUE = 0x11;
	public static final int CKA_KEY_TYPE = 0x100;
	public static final int CKA_ENCRYPT = 0x104;
	public static final int CKA_DECRYPT = 0x105;
	public static final int CKA_SIGN = 0x108;
	public static final int CKA_VERIFY = 0x10A;
	public static final int CKA_DERIVE = 0x10C;
	public static final int CKA_MODULUS = 0x120;
	public static final int CKA_MODULUS_BITS = 0x121;
	public static final int CKA_PUBLIC_EXPONENT = 0x122;
	public static final int CKA_PRIVATE_EXPONENT = 0x123;
	public static final int CKA_PRIME_1 = 0x124;
	public static final int CKA_PRIME_2 = 0x125;
	public static final int CKA_EXPONENT_1 = 0x126;
	public static final int CKA_EXPONENT_2 = 0x127;
	public static final int CKA_COEFFICIENT = 0x128;
	public static final int CKA_PRIME = 0x130;
	public static final int CKA_BASE = 0x132;
	public static final int CKA_VALUE_LEN = 0x161;

	static final int CKO_PUBLIC_KEY = 2;
	static final int CKO_PRIVATE_KEY = 3;
	static final int CKO_SECRET_KEY = 4;

	static final int CKK_RSA = 0x0;
	static final int CKK_GENERIC_SECRET = 0x10;
	static final int CKK_DES = 0x13;
	static final int CKK_DES2 = 0x14;
	static final int CKK_DES3 = 0x15;
	static final int CKK_CAST = 0x16;
	static final int CKK_CAST128 = 0x18;
	static final int CKK_AES = 0x1F;

	private final int type;
	private final Object value;

	public Attribute(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The value; the numbers of RSA and DH keys come back as BigInteger even when stored as bytes,
	 * and byte arrays as copies.
	 */
	public Object getValue()
	{
		if (value instanceof byte[])
		{
			byte[] bytes = ((byte[]) value).clone();
			return (type >= CKA_MODULUS && type <= CKA_BASE) ? new BigInteger(1, bytes) : bytes;
		}
		return value;
	}

	public int getValueAsInt()
	{
		return ((Number) value).intValue();
	}
}
