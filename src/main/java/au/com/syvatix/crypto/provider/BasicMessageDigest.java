package au.com.syvatix.crypto.provider;

import java.security.MessageDigest;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * A message digest computed on a Cryptoki token. Input is batched in a 512-byte buffer, and each
 * digest runs in its own session, opened by engineReset and closed by engineDigest.
 */
abstract class BasicMessageDigest extends MessageDigest implements Cloneable
{
    static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/BasicMessageDigest.java 1.1 2009/01/27 13:33:21EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    /**
     * buffer size to use for data
     */
    static final int BUF_SIZ = 512;
    /**
     * CRYPTOKI slot
     */
    private Slot slot;
    /**
     * buffer to store data in preperation
     * for sending to cryptoki
     */
    private byte[] buffer;
    /**
     * Current hold for buffer index
     */
    private int count;
    /**
     * Size of digest (in bytes)
     */
    private int digestSize;
    /**
     * cryptoki session used by cipher
     */
    private Session session;
    /**
     * mechanism to be used to perform digest
     */
    private Mechanism mechanism;
    /**
     * is the digest initalised ok to do operations?
     */
    private boolean bInitialized;

    /**
     * Constructs a Message Digest object.
     *
     * @param slotId        id of the slot to use
     * @param algorithmName JCA message digest algorithm name
     * @param mechanismType CRYPTOKI mechanism value
     * @param digestSize    size (in bytes) of the digest
     */
    protected BasicMessageDigest(int slotId, String algorithmName, int mechanismType, int digestSize)
    {
        super(algorithmName);

        slot = Cryptoki.getSlot(slotId);

        this.digestSize = digestSize;
        // The mechanism has no parameter and is built once, then reused by every digestInit.
        mechanism = new Mechanism(mechanismType, null);

        session = null;

        buffer = new byte[BUF_SIZ];
        // Construction already opens a session and starts a digest, so a new object can be updated
        // or cloned at once.
        engineReset();
    }

    /**
     * Finalize BasicMessageDigest class
     */
    @Override
    public void finalize()
    {
        // This closes a session left open by a digest that was never finished.
        if (session != null) {
            session.closeSession();
        }
    }

    /**
     * Clones the digest, copying the current operation state into a new session.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A clone is only possible while a digest is running; after engineDigest the session is
        // closed and there is no state to copy.
        if (!bInitialized) {
            throw new CloneNotSupportedException("Digest is not in a clonable state.");
        }

        try {
            byte[] state;

            // Allocate the byte array for the state.
            state = new byte[session.getOperationState(null, 0)];
            // The first call, with null, returns the size needed, and this second call fills the
            // array; the size it returns is the one restored in the clone.
            int stateSize = session.getOperationState(state, 0);

            // clone the hash state.
            BasicMessageDigest copy = (BasicMessageDigest) super.clone();

            // clone the buffer
            copy.buffer = buffer.clone();

            // The clone gets a session of its own, so both digests go on independently.
            // super.clone copies count but shares the buffer array, which is why the buffer is
            // cloned above.
            copy.session = slot.openSession();
            copy.session.setOperationState(state, 0, stateSize, null, null);

            return copy;

        } catch (CryptokiException ex) {
            // NOTE: CryptokiException extends RuntimeException
            throw new CloneNotSupportedException(ex.getMessage());
        }
    }

    /**
     * Implements MessageDigest.engineGetDigestLength()
     */
    @Override
    protected int engineGetDigestLength()
    {
        return digestSize;

    }

    /**
     * Implements MessageDigest.engineReset()
     */
    @Override
    protected void engineReset()
    {
        // Any digest still open in the old session is discarded.
        cleanUpSession();

        session = slot.openSession();
        session.digestInit(mechanism);
        count = 0;
        bInitialized = true;
    }

    /**
     * Implements MessageDigest.update(byte)
     */
    @Override
    protected void engineUpdate(byte input)
    {
        // If the digest has been completed, we must kick it in to life again.
        if (!bInitialized) {
            engineReset();
        }

        // The buffer is flushed as soon as it is full, so count stays below 512 between calls.
        buffer[count++] = input;

        if (count == BUF_SIZ) {
            session.digestUpdate(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int inOff, int inLen)
    {
        // If the digest has been completed, we must kick it in to life again.
        if (!bInitialized) {
            engineReset();
        }

        // Check if we can just stick the data in the buffer
        if (inLen < BUF_SIZ - count) {
            System.arraycopy(input, inOff, buffer, count, inLen);
            count += inLen;

            // we can't so just use the largest chunk possible
        } else {
            if (count != 0) {
                session.digestUpdate(buffer, 0, count);
                count = 0;
            }
            session.digestUpdate(input, inOff, inLen);
        }
    }

    @Override
    protected byte[] engineDigest()
    {
        // allocate the output buffer
        byte[] output = new byte[digestSize];

        // force a reset ( as per the spec )
        if (!bInitialized) {
            engineReset();
        }

        if (count != 0) {
            session.digestUpdate(buffer, 0, count);
        }

        session.digestFinal(output, 0);

        // The session is closed after every digest. bInitialized false makes the next update or
        // digest open a new one.
        cleanUpSession();
        bInitialized = false;

        return output;

    }

    /**
     * Closes session used in MessageDigest.engineDigest()
     */
    protected void cleanUpSession()
    {
        if (session != null) {
            session.closeSession();
            session = null;
        }
    }
}
