/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki;

/**
 * A Cryptoki call that failed, with its CKR_ error code.
 */
public class CryptokiException extends RuntimeException
{
	static final int CKR_FUNCTION_FAILED = 0x6;
	static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
	static final int CKR_DATA_LEN_RANGE = 0x21;
	static final int CKR_DEVICE_ERROR = 0x30;
	static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
	static final int CKR_KEY_SIZE_RANGE = 0x62;
	static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
	static final int CKR_MECHANISM_INVALID = 0x70;
	static final int CKR_MECHANISM_PARAM_INVALID = 0x71;
	static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
	static final int CKR_PIN_INCORRECT = 0xA0;
	static final int CKR_SIGNATURE_INVALID = 0xC0;

	private final int error;

	public CryptokiException(int error)
	{
		this(error, null);
	}

	public CryptokiException(int error, Throwable cause)
	{
		super(String.format("Cryptoki error 0x%X", error) + (cause == null ? "" : ": " + cause), cause);
		this.error = error;
	}

	public int getCryptokiError()
	{
		return error;
	}
}
