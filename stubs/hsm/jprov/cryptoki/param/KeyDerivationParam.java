/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki.param;

/**
 * The data of a key derivation such as CKM_XOR_BASE_AND_DATA.
 */
public class KeyDerivationParam
{
	private final byte[] data;

	public KeyDerivationParam(byte[] data)
	{
		this.data = data.clone();
	}

	public byte[] getData()
	{
		return data.clone();
	}
}
