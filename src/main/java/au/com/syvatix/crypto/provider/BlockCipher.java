package au.com.syvatix.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;

/**
 * BlockCipher is the base class for several like-minded algorithms.  The main difference between
 * the implementations is the mechanism used to perform the encrypt and decrypt.
 */
abstract class BlockCipher extends BasicCipher
{
	static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/BlockCipher.java 1.1.1.1 2009/12/18 15:32:39EST Roe, Sam (sroe) Exp  $ $Revision: 1.1.1.1 $";
	/**
	 * current mode of operation
	 */
    protected int engineMode = ECB; // the cipher mode
	/**
	 * padding format to be used for encryptions
	 */
    protected int enginePadding = NONE; // padding mode when the operation is complete
	/**
	 * IV to use for encryption
	 */
    protected byte[] iv; // the init init vector ( for CBC mode )
	/**
	 * Number of bytes per block
	 */
    private int blockSize;
	/**
	 * Key being used for encryption
	 */
    private BasicSecretKey sessionKey;
	/**
	 * Session key was made from a KeySpec, so release it in cleanupSessions()
	 */
    private boolean bIsSessionKeyFromKeySpec;
	/**
	 * KeySpec the session key is created from, or null
	 */
	private SecretKeySpec keySpec;

	// Padding Modes
    /**
     * No padding is enabled - all encryptions must be on full block sizes
     */
    protected final static int NONE = 0;
    /**
     * PKCS5 Padding is enabled
     */
    protected final static int PKCS = 1; // PKCS5Padding
    // Cipher Modes
    /**
     * Electronic codebook
     */
    protected final static int ECB = 0;
    /**
     * Cypher block chaining
     */
    protected final static int CBC = 1;
	/**
	 * Constructs a CIPHER.
	 *
	 * @param blockSize default block size
	 */
    protected BlockCipher(int slotId, int blockSize)
    {
        super(slotId);

        this.blockSize = blockSize;

        sessionKey = null;

        bIsSessionKeyFromKeySpec = false;
    }

	@Override
	public void finalize()
	{
		// Only the session used with a token-object key is closed.
		if ( sessionKey != null && session != null && sessionKey.isTokenObject )
		{
			session.closeSession();
			session = null;
		}
	}

	/**
	 * Initialises this cipher with a key and a source of
	 * randomness.
	 *
	 * <p> In CBC mode a random IV is generated, which is only possible
	 * when encrypting.
	 *
	 * @param opmode the operation mode of this cipher
	 *
	 * @param key the key
	 *
	 * @param random the source of randomness
	 *
	 * @exception InvalidKeyException if the given key is
	 * inappropriate for initializing this cipher, or if CBC mode
	 * is used for anything but encryption.
	 */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
    {
		// this->lock is acquired and released internally
		releaseLock();
		// Every throw in this method calls releaseLock() first, so an exception leaves the lock
		// released.
		acquireLock();

        // The flag is cleared first so that a failed init cannot leave the cipher running with the
        // old key; only rekey sets it again.
        bIsInitialized = false;

        bIsSessionKeyFromKeySpec = false;
        keySpec = null;

        // A different key closes the session kept for the previous token-object key.
        if ( sessionKey != null && sessionKey != key && session != null && sessionKey.isTokenObject )
        {
            session.closeSession();
            session = null;
        }

        // rekey chooses encrypt or decrypt from opMode, and any other mode fails there with
        // IllegalStateException.
        this.opMode = opmode;

        //try and recover a basic secret key
        if ( key instanceof BasicSecretKey )
        {
            // A BasicSecretKey is used as given, while a SecretKeySpec is turned into a token key
            // later by rekey.
            sessionKey = (BasicSecretKey) key;
        }
        //if we have been given a SecretKeySpec
        else if ( key instanceof SecretKeySpec )
        {
            keySpec = (SecretKeySpec)key;
            bIsSessionKeyFromKeySpec = true;
        }
		else
		{
			releaseLock();
			throw new InvalidKeyException("Unsupported keytype.");
		}

        // If the mode is CBC, create the init vector
        if ( engineMode == CBC )
        {
            // Without parameters an IV can only be generated for encryption
            if ( opmode != Cipher.ENCRYPT_MODE )
            {
				releaseLock();
				// The missing IV is reported as InvalidKeyException because this overload cannot
				// throw InvalidAlgorithmParameterException.
				throw new InvalidKeyException("Missing parameters for CBC mode.");
            }
            // Because we have to make our own IV, build one.
            iv = new byte[blockSize];
            // The IV is one block long. random must not be null in CBC mode, since it is used
            // without a check.
            random.nextBytes(iv);
        }
        else
        {
            // ECB uses no IV, so engineGetIV returns null.
            iv = null;
        }

        // Finally create a cryptoki session to perform the actual crypto calc
        rekey();
    }


	/**
	 * Initializes this cipher with a key, a set of
	 * algorithm parameters, and a source of randomness.
	 *
	 * <p> In CBC mode the IV is taken from the parameters. If no parameters
	 * are given, a random IV is generated unless decrypting.
	 *
	 * @param opmode the operation mode of this cipher
	 *
	 * @param key the key
	 *
	 * @param params the algorithm parameters
	 *
	 * @param random the source of randomness
	 *
	 * @exception InvalidKeyException if the given key is
	 * inappropriate for initializing this cipher, or if parameters
	 * are missing for CBC decryption.
	 * @exception InvalidAlgorithmParameterException if the given algorithm
	 * parameters cannot be processed.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// this->lock is acquired and released internally
		releaseLock();
		acquireLock();

        bIsInitialized = false;

		bIsSessionKeyFromKeySpec = false;
        keySpec = null;
	
		this.opMode = opmode;

        //try and recover a basic secret key
        if ( key instanceof BasicSecretKey )
        {
            sessionKey = (BasicSecretKey) key;
        }
        //if we have been given a SecretKeySpec
        else if ( key instanceof SecretKeySpec )
        {
            keySpec = (SecretKeySpec)key;
            bIsSessionKeyFromKeySpec = true;
        }
		else
		{
			releaseLock();
			throw new InvalidKeyException("Unsupported keytype.");
		}

        //If the mode is CBC, use the params for the init vector
        if ( engineMode == CBC )
        {
            if ( params != null )
            {
                try
                {
                    // The IV is taken as given; its length is not checked against blockSize here.
                    IvParameterSpec ivp =
                        (IvParameterSpec)params.getParameterSpec(
                            IvParameterSpec.class);
// get the IV from the IvParameterSpec
                    iv = ivp.getIV() ;
                }
                // Parameters could not be converted to an IvParameterSpec
                catch( Exception e )
                {
					// Any failure, including a parameter type that cannot be converted, is
					// rethrown as InvalidAlgorithmParameterException.
					releaseLock();
                    throw new InvalidAlgorithmParameterException( "Cannot process parameters" + e );
                }
            }
            else if ( opmode == Cipher.DECRYPT_MODE )
            {
				// Without parameters a CBC decryption has no IV, so it is refused, while
				// encryption below gets a random IV.
				releaseLock();
                throw new InvalidKeyException( "Missing parameters for CBC mode." );
            }
            else
            {
                // Create an init vector to use for encrypt/decrypts.
                iv = new byte[blockSize];
                random.nextBytes(iv);
            }
        }
        else
        {
            iv = null;
        }

        //Finally create a cryptoki session to perform the actual crypto calc
        rekey();
    }


	/**
	 * Initializes this cipher with a key, a set of
	 * algorithm parameters, and a source of randomness.
	 *
	 * <p> In CBC mode the IV is taken from an <code>IvParameterSpec</code>.
	 * Otherwise a random IV is generated unless decrypting.
	 *
	 * @param opmode the operation mode of this cipher
	 *
	 * @param key the key
	 *
	 * @param params the algorithm parameters
	 *
	 * @param random the source of randomness
	 *
	 * @exception InvalidKeyException if the given key is
	 * inappropriate for initializing this cipher, or if parameters
	 * are missing for CBC decryption.
	 * @exception InvalidAlgorithmParameterException if the given algorithm
	 * parameters are inappropriate for this cipher.
	 */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
		// this->lock is acquired and released internally
		releaseLock();
		acquireLock();

		bIsInitialized = false;

		bIsSessionKeyFromKeySpec = false;
        keySpec = null;
	
		this.opMode = opmode;

        if ( key instanceof BasicSecretKey )
        {
            sessionKey = (BasicSecretKey) key;
        }
        else if ( key instanceof SecretKeySpec )
        {
            keySpec = (SecretKeySpec)key;
            bIsSessionKeyFromKeySpec = true;
        }
		else
		{
			releaseLock();
			throw new InvalidKeyException("Unsupported keytype.");
		}

        if ( engineMode == CBC )
        {
            // A spec that is not an IvParameterSpec is treated as missing: encryption gets a
            // random IV and decryption is refused.
            if ( params != null && params instanceof IvParameterSpec )
            {
                iv = ((IvParameterSpec)params).getIV();
            }
            else if ( opmode == Cipher.DECRYPT_MODE )
            {
				releaseLock();
                throw new InvalidKeyException( "Missing parameters for CBC mode." );
            }
            else
            {
                // Create an init vector to use for encrypt/decrypts.
                iv = new byte[blockSize];
                random.nextBytes(iv);
            }
        }
        else
        {
            iv = null;
        }

        //Finally create a cryptoki session to perform the actual crypto calc
        rekey();
    }


    // Implementations: Cipher
	@Override
	protected AlgorithmParameters engineGetParameters()
    {
        // No parameters are returned, so a generated CBC IV can only be read through engineGetIV.
        return null;
    }

	@Override
	protected byte[] engineGetIV()
    {
        // A copy is returned so callers cannot change the IV in use.
        return (iv != null) ? iv.clone() : null;
    }

    @Override
    protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
    {
        // Mode names are matched exactly and case-sensitively.
        if ( mode.equals("ECB") )
        {
            engineMode = ECB;
        }
        else if ( mode.equals("CBC") )
        {
            engineMode = CBC;
        }
        else
        {
            throw new NoSuchAlgorithmException( "unsupported mode." );
        }
    }

    @Override
    protected void engineSetPadding(String padding) 
		throws NoSuchPaddingException
    {
        // PKCS7Padding is accepted as the same setting as PKCS5Padding.
        if ( padding.equals("PKCS5Padding") || padding.equals("PKCS7Padding") ) // PKCS7 is close enough !!
        {
            enginePadding = PKCS;
        }
        else if ( padding.equals("NoPadding") )
        {
            enginePadding = NONE;
        }
        else
        {
            throw new NoSuchPaddingException( "Unsupported padding - " + padding );
        }
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		// allow for at least one extra block, rounded up to whole blocks
		int outputLen = inputLen + blockSize;

		// The result is always at least one block more than the input, and two blocks more when
		// the sum is already whole blocks. With blockSize 8, an input of 5 gives 16, an input of
		// 16 gives 32, and an input of 0 gives 16.
		if (outputLen % blockSize == 0)
		{
			outputLen += blockSize;
		}

		return (outputLen + blockSize - 1) / blockSize * blockSize;
	}

    @Override
    protected int engineGetBlockSize()
    {
        return blockSize;
    }

    /**
     * Creates a session key and tidies up from prior sessions.
     *
     * @exception InvalidKeyException  if the key isn't initialised
     */
    @Override
    protected void rekey() throws InvalidKeyException
    {
		// The failure paths below release the lock before throwing, while a successful return
		// leaves it held.
		acquireLock();

        // A new session is opened on every rekey, for either kind of key. The session of an earlier
        // init is closed first.
        if ( session != null )
        {
            session.closeSession();
        }
        session = slot.openSession();

        // if we were given a keyspec, create a session key
        if ( bIsSessionKeyFromKeySpec )
        {
            // Each rekey from a spec creates a new key object on the token, in this session, so
            // closing the session destroys it.
            sessionKey = new BasicSecretKey( session, keySpec.getAlgorithm(), keySpec.getEncoded());
        }

        try
        {
            if ( opMode == Cipher.ENCRYPT_MODE )
            {
                session.encryptInit(engineGetMechanism(),sessionKey.key);
            }
            else if ( opMode == Cipher.DECRYPT_MODE )
            {
                session.decryptInit(engineGetMechanism(),sessionKey.key);
            }
            else
            {
				releaseLock();
                throw new IllegalStateException( "Unknown cipher mode" );
            }
        }
        catch ( CryptokiException ex )
        {
			releaseLock();
            // Only error codes 96 and 99 become InvalidKeyException; any other CryptokiException
            // propagates unchanged.
            switch ( ex.getCryptokiError() )
            {
                case 96:
                case 99:
                throw new InvalidKeyException( ex.getMessage() );
            }
            throw ex;
        }

        // This is set only after the encrypt or decrypt init succeeds.
        bIsInitialized = true;
    }


    /**
     * Closes any sessions allocated for this session.
     */
    @Override
    protected void cleanupSessions()
    {
        if ( sessionKey != null && session != null && !bIsSessionKeyFromKeySpec )
        {
            session.closeSession();
            session = null;
        }
        else if ( sessionKey != null && session != null && !sessionKey.isTokenObject && bIsSessionKeyFromKeySpec)
        {
            // For a non-token key built from a spec, closing the session destroys the key, so the
            // key reference is dropped as well and the next rekey rebuilds it from keySpec.
            session.closeSession();
            session = null;
            sessionKey = null;
        }

        // The flag is cleared in every case, so the cipher must be rekeyed before further use.
        bIsInitialized = false;
    }

    /**
     * Get the cipher specific mechanism, used by rekey() to start the operation.
     *
     * @return mechanism for this cipher
     */
    protected abstract Mechanism engineGetMechanism();

}
