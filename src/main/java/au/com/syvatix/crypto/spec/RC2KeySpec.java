package au.com.syvatix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * This class will hold a plain text RC2 key.
 *
 */
public class RC2KeySpec implements KeySpec
{
    static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/spec/RC2KeySpec.java 1.1 2009/01/27 14:05:35EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    
        private byte[] rc2Key;

    /**
     * This constructor will create new <tt>RC2KeySpec</tt> from the <tt>
     * keyData</tt>.
     *
     * @param keyData
     *              <tt>byte[]</tt> key.
     */
        public RC2KeySpec (byte[] keyData)
        {
            // Cloned so the caller's array and this key stay independent.
            this.rc2Key = keyData.clone();
        }
    /**
     * This constructor will create new <tt>RC2KeySpec</tt> from the <tt>byte
     * keyData</tt> array. this will only use the first x bytes where
     * <tt>x = keySize</tt>.
     *
     * @param keyData
     *              <tt>byte[]</tt> key.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyData
     *				</tt> as the key.
     *
     * @exception InvalidKeyException
     *              if <tt>keySize</tt> is larger than <tt>keyData.length</tt>.
     */
        public RC2KeySpec (
            byte[] keyData,
            int keySize)
            throws InvalidKeyException
        {
            // Same as an offset of zero.
            this(keyData, 0, keySize);
        }
    /**
     * This constructor will create new <tt>RC2KeySpec</tt> from the <tt>byte[]
     * keyData</tt> array. this will only use x bytes starting at
     * <tt>offset</tt> where <tt>x = keySize</tt>.
     *
     * @param keyData
     *              <tt>byte[]</tt> key.
     *
     * @param offset
     *              <tt>int</tt> offset in the <tt>keyData</tt> to beging to copy.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyData
     *				</tt> as the key, starting at <tt>offset</tt>.
     *
     * @exception InvalidKeyException
     *              if <tt>offset</tt> + <tt>keySize</tt> is larger than <tt>keyData.length</tt>.
     */
        public RC2KeySpec (
           byte[] keyData,
           int offset,
           int keySize)
           throws InvalidKeyException
        {
            // Subtraction keeps the check free of int overflow. Example: a 16-byte array with
            // offset 6 allows keySize up to 10. A negative keySize fails at the allocation and a
            // negative offset in System.arraycopy, as runtime exceptions, not InvalidKeyException.
            if (keyData.length - offset < keySize)
            {
                throw new InvalidKeyException("Key too short");
            }
            this.rc2Key = new byte[keySize];
            System.arraycopy(keyData, offset,  this.rc2Key, 0, keySize);
        }

    /**
     * This returns the RC2 key as a <tt>byte[]</tt>.
     *
     * @return <tt>byte[]</tt>
     */
        public byte[] getKey()
        {
            // Returns a copy; the stored key is never handed out.
            return this.rc2Key.clone();
        }
}
