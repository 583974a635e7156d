package au.com.syvatix.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;

/**
 * A signature engine on a Cryptoki token. Single-part mechanisms collect all input in a buffer one
 * signature long and sign or verify it in one call, while multipart ones stream the input to the
 * token.
 */
abstract class BasicSignature extends Signature 
{
	static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/BasicSignature.java 1.1 2009/01/27 13:33:24EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
	/**
	 * Key being used in this session
	 *
	 */
    protected BasicKey sessionKey;
	/**
	 * Session being used in this session
	 */
    protected Session session; 
	/**
	 * Mechanism to use for the signature
	 */
    protected int mechanism;
	/**
	 * Length of the signature
	 */
    protected int signatureLen;

    /**
     * For mechanisms such as DSA, the JCE expects us to perform
     * the HFing of the data for signing and verifying.
     * But Cryptoki expects us to construct the complete data */
    protected byte[] data;
	/**
	 * index of the next byte to input-data
	 */
    protected int pos;
    /**
     * true if multiple signature calculations are normal
     */
    protected boolean isMultiPart;

    /**
     * true if initialised for signing, false if for verifying
     */
    private boolean signing;

    /**
     * true while the sign or verify operation is started on the token; a signature made or
     * checked ends it
     */
    private boolean started;

    /**
     * isMultiPart chooses between streaming updates and one-shot sign or verify of buffered data.
     */
    protected BasicSignature(String sAlgorithm, int mechanism, boolean isMultiPart) 
    {
        super(sAlgorithm);

        this.mechanism = mechanism;
        this.isMultiPart = isMultiPart;
    }

	@Override
	public void finalize()
	{
		// Only the session opened for a token-object key is closed; a session that holds a
		// non-token key stays open.
		if ( sessionKey != null && session != null && sessionKey.isTokenObject )
		{
			session.closeSession();
			session = null;
		}
	}

	/**
	 * Get the size of the resulting signature
	 * @param sessionKey key being used for this calculation
	 * @return numbers of bytes in the signature
	 */
    protected abstract int getSignatureLength( BasicKey sessionKey );

    /**
     * Implements engineInitVerify
     */
    @Override
    protected void engineInitVerify(PublicKey pk) 
		throws InvalidKeyException
    {
        // A different key closes the session kept for the previous token-object key; the same key
        // keeps it. The session of a previous non-token key stays open with that key, unused.
        if ( sessionKey != pk && session != null && sessionKey.isTokenObject )
        {
            session.closeSession();
            session = null;
        }
        else if ( sessionKey != pk )
        {
            session = null;
        }

        signing = false;
        // A key that is not a BasicKey fails here with ClassCastException, not
        // InvalidKeyException.
        sessionKey = (BasicKey)pk;
		if ( sessionKey.isTokenObject )
		{
			if ( session == null )
			{
				// A token-object key gets a new session on the slot of the session that holds it,
				// while other keys are used in the session that holds them.
				session = sessionKey.key.getSession().getSlot().openSession();
			}
		}
		else
		{
			session = sessionKey.key.getSession();
		}

		try
		{
			session.verifyInit(new Mechanism(mechanism,null),sessionKey.key);
		}
		catch ( CryptokiException ex )
		{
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
        // In single-part mode, this length is also the most input that can be signed or verified.
        signatureLen = getSignatureLength( sessionKey );
        data = new byte[signatureLen];
        // Bytes left from an earlier operation are discarded.
        pos = 0;
        started = true;
    }

    /**
     * Initializes this signature object with the specified
     * private key for signing operations.
     *
     * @param pk the private key of the identity whose signature
     *         is going to be generated.
     *
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    @Override
    protected void engineInitSign(PrivateKey pk)
        throws InvalidKeyException
    {
        if ( sessionKey != pk && session != null && sessionKey.isTokenObject )
        {
            session.closeSession();
            session = null;
        }
        else if ( sessionKey != pk )
        {
            session = null;
        }

        signing = true;
        sessionKey = (BasicKey)pk;
		if ( sessionKey.isTokenObject )
		{
			if ( session == null )
			{
				session = sessionKey.key.getSession().getSlot().openSession();
			}
		}
		else
		{
			session = sessionKey.key.getSession();
		}
        try
        {
			session.signInit(new Mechanism(mechanism,null),sessionKey.key);
		}
		catch ( CryptokiException ex )
		{
			switch ( ex.getCryptokiError() )
			{
			case 96:
			case 99:
				throw new InvalidKeyException( ex.getMessage() );
			}

			throw ex;
		}
        signatureLen = getSignatureLength( sessionKey );
        data = new byte[signatureLen];
        pos = 0;
        started = true;
    }

    /**
     * Starts the operation again with the same key after a signature was made or checked, as the
     * Signature contract allows further updates and signatures.
     */
    private void restart()
        throws SignatureException
    {
        if ( !started )
        {
            try
            {
                if ( signing )
                {
                    engineInitSign( (PrivateKey)sessionKey );
                }
                else
                {
                    engineInitVerify( (PublicKey)sessionKey );
                }
            }
            catch ( InvalidKeyException ex )
            {
                throw new SignatureException( ex.getMessage() );
            }
        }
    }

    /**
     * Updates the data to be signed or verified
     * using the specified byte.
     *
     * @param b the byte to use for the update.
     *
     * @exception SignatureException if the engine is not
     * initialized properly.
     */
    @Override
    protected void engineUpdate(byte b) 
		throws SignatureException
    {
        restart();
        // Do we need an update with a full buffer ?
        if ( pos >= data.length && isMultiPart )
        {
            // update the signature with the data
            updateSig( data, 0, pos );
            // The full buffer is sent only when another byte arrives, so engineSign and
            // engineVerify may still have data.length bytes to pass on.
            pos=0;
        }

        // Check we have space for the data
        if ( pos < data.length )
        {
            data[pos++] = b;
        }
        else
        {
            throw new SignatureException( "Too much data to sign" );
        }
    }

    /**
     * Updates the data to be signed or verified, using the
     * specified array of bytes, starting at the specified offset.
     *
     * @param input the array of input to use for the update.
     * @param offset the offset to start in the array of input.
     * @param length the number of bytes to use, starting at
     * <code> offset </code> .
     *
     * @exception SignatureException if the engine is not
     * initialized properly.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int length) 
		throws SignatureException
    {
        restart();
        // Do we need an update with a full buffer ?
        if ( isMultiPart && ( pos + length >= data.length ) )
        {
            // do we need to update the current buffer ?
            if ( pos > 0 )
            {
                updateSig( data, 0, pos );
                pos = 0;
            }
            // Large input bypasses the buffer after the buffered bytes have been sent, which keeps
            // the order. For example, with data.length 128, pos 100 and length 28, 100 bytes are
            // sent and then 28.
            updateSig( input, offset, length );
        }
        // Do we have enough room to add the data to this block ?
        else if ( pos + length <= data.length )
        {
            // Exactly filling the buffer is allowed; in single-part mode one more byte throws.
            System.arraycopy( input, offset, data, pos, length );
            pos += length;
        }
        else
        {
            // This is reached only in single-part mode, since multipart input always fits one of
            // the branches above.
            throw new SignatureException( "Too much data to sign.");
        }
    }

    private final void updateSig( byte[] input, int offset, int length )
    {
        // The mode set by the last init call decides between a sign update and a verify update.
        if ( signing )
        {
            session.signUpdate(input,offset,length);
        }
        else
        {
            session.verifyUpdate(input,offset,length);
        }
    }


    /**
     * Returns the signature bytes of all the data
     * updated so far.
     * The format of the signature depends on the underlying
     * signature scheme.
     *
     * @return the signature bytes of the signing operation's result.
     *
     * @exception SignatureException if the engine is not
     * initialized properly.
     */
    @Override
    protected byte[] engineSign() 
		throws SignatureException
    {
        // The signature is sized to the expected length and trimmed below if the token returns
        // fewer bytes.
        byte[] sigBuf = new byte[signatureLen];
        int len;
        restart();

        if ( isMultiPart )
        {
            // do we have data not sent to the cryptoki library is
            // not been used.
            if ( pos > 0 )
            {
                session.signUpdate( data, 0, pos);
            }

            len = session.signFinal( sigBuf, 0);
        }
        else
        {
            // The whole buffer is signed in one call; with pos 0 this signs empty input.
            len = session.sign( data, 0, pos, sigBuf, 0);
        }

        // trim the signature to the correct size.
        if ( len < signatureLen )
        {
            // For example, with signatureLen 128 and a token result of 120 bytes, a 120-byte array
            // is returned.
            byte[] tmp = new byte[len];
            System.arraycopy( sigBuf, 0, tmp, 0, len );
            sigBuf = tmp;
        }

        // reset the position to 0 ( so we can start again )
        pos = 0;

        // Only a session opened for a token-object key is closed.
        cleanupSession();
        // The next update or sign starts a new signature with the same key.
        started = false;

        return sigBuf;
    }

    /**
     * Verifies the passed-in signature.
     *
     *
     * @param sigBytes the signature bytes to be verified.
     *
     * @return true if the signature was verified, false if not.
     *
     * @exception SignatureException if the engine is not
     * initialized properly, or the passed-in signature is
     * improperly encoded or of the wrong type, if this
     * signature algorithm is unable to process the input data
     * provided, etc.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) 
		throws SignatureException
    {
        restart();
        try
        {
            if ( isMultiPart )
            {
                // do we have data not sent to the cryptoki library is
                // not been used.
                if ( pos > 0 )
                {
                    session.verifyUpdate(data,0,pos);
                }
                session.verifyFinal(sigBytes,0,sigBytes.length);
            }
            else
            {
                session.verify(data,0,pos,sigBytes,0,sigBytes.length);
            }
        }
        catch ( CryptokiException ex )
        {
            // A signature that does not match, or is not as long as one, is reported as false;
            // any other token error is thrown. pos is reset either way.
            switch ( ex.getCryptokiError() )
            {
            case 0xC0: // CKR_SIGNATURE_INVALID
            case 0xC1: // CKR_SIGNATURE_LEN_RANGE
                return false;
            }

            throw new SignatureException( ex.getMessage() );
        }
        finally
        {
            pos = 0;
            // The next update or verify starts a new verification with the same key.
            started = false;
            cleanupSession();
        }
        
        return true;
    }


    /**
     * Cleans up the allocated signing or verify sessions.  Called automatically by
     * these methods:
     *		engineSign()
     *		engineVerify()		
     */
    protected void cleanupSession() 
    {
        // A session that holds a non-token key is left open, since the key lives in it.
        if ( sessionKey != null && session != null && sessionKey.isTokenObject )
        {
            session.closeSession();
            session = null;
        }
    }

    /**
     * Parameters are not supported.
     * 
     */
    @Override
    protected void engineSetParameter(String param, Object value) 
		throws InvalidParameterException
    {
        throw new InvalidParameterException( "Unknown parameter requested" );
    }

    /**
     * Parameters are not supported.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)throws InvalidAlgorithmParameterException     
    {
        throw new InvalidAlgorithmParameterException( "Unknown AlgorithmParameterSpec" );
    }

    /**
     * Parameters are not supported.
     */ 
    @Override
    protected Object engineGetParameter(String param)
        throws InvalidParameterException
    {
        throw new InvalidParameterException( "Unknown parameter requested" );
    }
}
