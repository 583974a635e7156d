package au.com.syvatix.crypto.provider;

import java.math.BigInteger;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;

/**
 * RSA helpers shared by the signature classes.
 */
class RSA
{
	/**
	 * Byte length of an RSA key's modulus, e.g. 128 for a 1024-bit key.
	 */
	static int getModulusBytes(CryptokiObject key)
	{
		BigInteger modulus = (BigInteger) key.getAttributeValue(Attribute.CKA_MODULUS).getValue();
		return (modulus.bitLength() + 7) / 8;
	}
}
