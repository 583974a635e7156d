package au.com.syvatix.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * BasicMac is the base class for several versions of HMAC. The main difference between
 * the implementations is the mechanism that they use to perform the actual HMAC operation.
 */
abstract class BasicMac extends MacSpi
{
    static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/BasicMac.java 1.1 2009/01/27 13:33:19EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    /**
     * buffer size for MAC data
     */
    private static final int BUFFER_LENGTH = 256;
    /**
     * CRYPTOKI slot
     */
    protected Slot slot;
    /**
     * active cryptoki session used for ciphering
     */
    protected Session session;
    /**
     * session key
     */
    protected BasicSecretKey sessionKey;
    /**
     * JCE key spec passed in to init()
     */
    protected SecretKeySpec secretKeySpec = null;
    /**
     * Is it ok to do processing?
     */
    protected boolean bIsInitialized;
    /**
     * mac length
     */
    private int macLength;
    /**
     * buffer to hold input data
     */
    private byte[] data;
    /**
     * index into hold input data
     */
    private int pos;

    /**
     * Constructs a MAC.
     *
     * @param slotId    id of token to use
     * @param macLength default length of MACs for this class, in bytes
     */
    protected BasicMac(int slotId, int macLength)
    {
        // The slot is fixed here; every session this object opens and every key it builds from a
        // SecretKeySpec comes from this slot.
        slot = Cryptoki.getSlot(slotId);
        this.macLength = macLength;

        // Input is staged in this 256-byte buffer so that small updates reach the token in fewer
        // signUpdate calls.
        data = new byte[BUFFER_LENGTH];
        pos = 0;
        bIsInitialized = false;
    }


    /**
     * Finalize BasicMac class
     */
    @Override
    public void finalize()
    {
        // Only the session this object opened for a token-object key is closed; a session that
        // holds a non-token key is left open.
        if (sessionKey != null && session != null && sessionKey.isTokenObject) {
            session.closeSession();
            session = null;
        }
    }

    /**
     * Implements Mac.getMacLength()
     */
    @Override
    protected int engineGetMacLength()
    {
        return macLength;
    }

    /**
     * Initializes this MAC with a key.
     * <p/>
     * <p> The key is used by the underlying HMAC algorithm.
     *
     * @param key the secret key.
     * @throws InvalidKeyException                if the given key is
     *                                            inappropriate for initializing this MAC.
     * @throws InvalidAlgorithmParameterException if the given algorithm
     *                                            parameters are inappropriate for this MAC
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec spec) throws
            InvalidKeyException, InvalidAlgorithmParameterException
    {

        // A different key closes the session kept for the previous token-object key or key built
        // from a spec, while the same key keeps its session for setupMac to reuse. The session of
        // another non-token key stays open with that key, unused.
        if (sessionKey != key && session != null && (sessionKey.isTokenObject || secretKeySpec != null)) {
            session.closeSession();
            session = null;
        } else if (sessionKey != key) {
            session = null;
        }

        // Try and cast the given key into a BasicSecretKey
        if (key instanceof BasicSecretKey) {
            sessionKey = (BasicSecretKey) key;
            // Clearing the spec stops setupMac from replacing this key with one rebuilt from an
            // earlier SecretKeySpec.
            secretKeySpec = null;

            // Check if we have been given a SecretKeySpec.
        } else if (key instanceof SecretKeySpec) {
            // sessionKey is not touched here; setupMac creates a fresh key from this spec.
            secretKeySpec = (SecretKeySpec) key;

        } else {
            throw new InvalidKeyException("Unsupported keytype.");
        }

        setupMac();
    }

    /**
     * Starts the MAC operation on the token with the current key.
     *
     * @throws InvalidKeyException                if the given key is
     *                                            inappropriate for initializing this MAC.
     * @throws InvalidAlgorithmParameterException if the given algorithm
     *                                            parameters are inappropriate for this MAC
     */
    protected void setupMac() throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // if initialized with a SecretKeySpec, create a session key from it
        if (secretKeySpec != null) {
            // Each call with a spec creates a new key object in a newly opened session, so an init
            // or re-setup never reuses an earlier key built from a spec.
            sessionKey = new BasicSecretKey(slot, secretKeySpec.getAlgorithm(), secretKeySpec.getEncoded());
        }

        // open a new session on the token
        if (sessionKey.isTokenObject) {
            if (session == null) {
                session = slot.openSession();
            }
        } else {
            session = sessionKey.key.getSession();
        }

        // Any bytes buffered from an unfinished earlier operation are dropped.
        pos = 0;
        try {
            session.signInit(engineGetMechanism(), sessionKey.key);
        } catch (CryptokiException ex) {
            // Only error codes 96 and 99 are turned into InvalidKeyException; any other
            // CryptokiException propagates unchanged.
            switch (ex.getCryptokiError()) {
                case 96:
                case 99:
                    throw new InvalidKeyException(ex.getMessage());
            }

            throw ex;
        }

        // This is set only after signInit succeeds, so a failed setup leaves the flag as it was.
        bIsInitialized = true;
    }

    /**
     * Starts a new MAC operation on the token when none is started, as after doFinal.
     */
    private void resetMac()
    {
        // The token operation is started on demand. The checked exceptions are rethrown as
        // IllegalStateException because the engine overrides cannot declare them.
        if (!bIsInitialized) {
            try {
                setupMac();
            } catch (InvalidKeyException ike) {
                throw new IllegalStateException("InvalidKeyException resetting the Mac Object: " + ike.getMessage());
            } catch (InvalidAlgorithmParameterException iape) {
                throw new IllegalStateException("InvalidAlgorithmParameterException resetting the Mac Object: " +
                        iape.getMessage());
            }
        }
    }

    /**
     * Implements Mac.update(byte)
     *
     * @param b the input byte to be entered.
     */
    @Override
    protected void engineUpdate(byte b)
    {
        resetMac();
        // A full buffer is sent only when the next byte arrives, so engineDoFinal may have up to
        // 256 bytes still to pass on.
        if (pos >= BUFFER_LENGTH) {
            session.signUpdate(data, 0, pos);
            pos = 0;
        }
        data[pos++] = b;
    }

    /**
     * Implements Mac.update(byte[], int, int)
     *
     * @param input  the input buffer
     * @param offset the offset in &lsquo;input&rsquo; where the input starts
     * @param length the number of bytes to process
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int length)
    {
        resetMac();

        // Input that would fill the buffer goes straight to the token after the buffered bytes,
        // which keeps the order. For example, pos 200 and length 56 reach 256, so 200 bytes are
        // flushed and then 56 are sent.
        if (pos + length >= BUFFER_LENGTH) {
            if (pos > 0) {
                session.signUpdate(data, 0, pos);
                pos = 0;
            }
            session.signUpdate(input, offset, length);
        } else {
            // Smaller input is only copied. For example, pos 10 and length 100 leave pos at 110.
            System.arraycopy(input, offset, data, pos, length);
            pos += length;
        }
    }

    /**
     * Implements Mac.doFinal()
     */
    @Override
    protected byte[] engineDoFinal()
    {
        // The result is always macLength bytes, the length given to the constructor.
        byte[] mac = new byte[macLength];
        resetMac();

        // Buffered bytes must reach the token before signFinal, or they would be left out of the
        // MAC.
        if (pos > 0) {
            session.signUpdate(data, 0, pos);
        }

        session.signFinal(mac, 0);

        // Only the sessions this object owns are closed. Other sessions stay open with their key.
        cleanUpSessions();
        // The next update or doFinal starts a new MAC on the token with the same key.
        bIsInitialized = false;

        return mac;
    }

    /**
     * Closes any sessions allocated for the MAC operation.
     */
    protected void cleanUpSessions()
    {
        if (sessionKey != null && session != null && sessionKey.isTokenObject) {
            session.closeSession();
            session = null;
        } else if (sessionKey != null && session != null && !sessionKey.isTokenObject && secretKeySpec != null) {
            session.closeSession();
            session = null;
        }
    }

    /**
     * Implements Mac.reset(): a started MAC is finished on the token and its result dropped, so
     * the next update starts a new MAC with the same key.
     */
    @Override
    protected void engineReset()
    {
        if (bIsInitialized) {
            engineDoFinal();
        }
    }

    /**
     * Get the HMAC specific mechanism.  This is required to allow the base MAC class to call
     * the HMAC specific mechanisms.
     *
     * @return HMAC specific cryptoki.Mechanism
     */
    protected abstract Mechanism engineGetMechanism();
}
