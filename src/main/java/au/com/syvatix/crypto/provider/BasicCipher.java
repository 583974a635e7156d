package au.com.syvatix.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * BasicCipher is the base class of the ciphers. Input is collected until doFinal, which runs the
 * whole encryption or decryption on the token in one call.
 */
abstract class BasicCipher extends CipherSpi
{
	/**
	 * CRYPTOKI slot
	 */
	protected Slot slot;
	/**
	 * session the current operation runs in
	 */
	protected Session session;
	/**
	 * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 */
	protected int opMode;
	/**
	 * true while the token operation is started
	 */
	protected boolean bIsInitialized;
	/**
	 * held from init to doFinal; re-entrant, and a release drops every hold
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * input collected for doFinal
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	protected BasicCipher(int slotId)
	{
		slot = Cryptoki.getSlot(slotId);
	}

	void acquireLock()
	{
		lock.lock();
	}

	void releaseLock()
	{
		while (lock.isHeldByCurrentThread())
		{
			lock.unlock();
		}
	}

	/**
	 * Opens a session and starts the operation for opMode.
	 */
	protected abstract void rekey() throws InvalidKeyException;

	/**
	 * Closes the sessions of the finished operation.
	 */
	protected abstract void cleanupSessions();

	/**
	 * Mechanism of a block cipher: the ECB mechanism, CBC (+1), CBC with PKCS #5 padding (+4) or,
	 * in the vendor range, ECB with PKCS #5 padding.
	 *
	 * @param ecb     the cipher's ECB mechanism
	 * @param mode    0 for ECB, 1 for CBC
	 * @param padding 0 for none, 1 for PKCS #5
	 * @param iv      CBC initialisation vector
	 */
	static Mechanism getMechanism(int ecb, int mode, int padding, byte[] iv)
	{
		if (mode == BlockCipher.ECB)
		{
			return new Mechanism(padding == BlockCipher.NONE ? ecb : Mechanism.CKM_VENDOR_DEFINED | ecb, null);
		}
		return new Mechanism(padding == BlockCipher.NONE ? ecb + 1 : ecb + 4, iv);
	}

	@Override
	protected byte[] engineUpdate(byte[] in, int inOff, int inLen)
	{
		input.write(in, inOff, inLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
	{
		input.write(in, inOff, inLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] in, int inOff, int inLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		if (in != null)
		{
			input.write(in, inOff, inLen);
		}
		byte[] data = input.toByteArray();
		input.reset();
		try
		{
			if (!bIsInitialized)
			{
				rekey();
			}
			return (opMode == Cipher.ENCRYPT_MODE) ? session.encrypt(data, 0, data.length) : session.decrypt(data, 0, data.length);
		}
		catch (InvalidKeyException ex)
		{
			throw new IllegalStateException(ex.getMessage());
		}
		catch (CryptokiException ex)
		{
			switch (ex.getCryptokiError())
			{
			case 0x21: // CKR_DATA_LEN_RANGE
			case 0x41: // CKR_ENCRYPTED_DATA_LEN_RANGE
				throw new IllegalBlockSizeException(ex.getMessage());
			case 0x40: // CKR_ENCRYPTED_DATA_INVALID
				throw new BadPaddingException(ex.getMessage());
			}
			throw ex;
		}
		finally
		{
			cleanupSessions();
			releaseLock();
		}
	}

	@Override
	protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] result = engineDoFinal(in, inOff, inLen);
		if (out.length - outOff < result.length)
		{
			throw new ShortBufferException("Output buffer too short for " + result.length + " bytes.");
		}
		System.arraycopy(result, 0, out, outOff, result.length);
		return result.length;
	}
}
