/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki;

/**
 * A Cryptoki mechanism: its CKM_ number and its parameter (an IV, a KeyDerivationParam, a DH
 * public value or null).
 */
public class Mechanism
{
	public static final int CKM_SHA384_RSA_PKCS = 0x41;
	public static final int CKM_SHA512_RSA_PKCS = 0x42;
	public static final int CKM_SHA384_HMAC = 0x261;
	public static final int CKM_SHA512 = 0x270;
	public static final int CKM_SHA512_HMAC = 0x271;
	public static final int CKM_XOR_BASE_AND_DATA = 0x364;
	public static final int CKM_DH_PKCS_DERIVE = 0x21;
	/** vendor range: ECB with PKCS #5 padding is CKM_VENDOR_DEFINED | the ECB mechanism */
	public static final int CKM_VENDOR_DEFINED = 0x80000000;
	/** vendor range: ANSI X9.19 retail MAC with a double- or triple-length DES key */
	public static final int CKM_DES3_X919_MAC = 0x80000919;
	/** vendor range: X.509 encoding of a public key, through wrap and unwrap with no key */
	public static final int CKM_ENCODE_X_509 = 0x80000954;

	private final int type;
	private final Object parameter;

	public Mechanism(int type, Object parameter)
	{
		this.type = type;
		this.parameter = parameter;
	}

	public int getType()
	{
		return type;
	}

	public Object getParameter()
	{
		return parameter;
	}
}
