package au.com.syvatix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * This class specifies a CAST key as a byte array.
 *
 */
public class CASTKeySpec implements KeySpec
{
    static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/spec/CASTKeySpec.java 1.1 2009/01/27 14:05:27EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    
        private byte[] castKey;
    /**
     * This constructor will create new <tt>CASTKeySpec</tt> from the <tt>
     * keyByteArray</tt>.
     *
     * @param keyByteArray
     *              <tt>byte[]</tt> key.
     */

        public CASTKeySpec(byte[] keyByteArray)
        {
            // Cloned so later changes to the caller's array do not alter this key.
            this.castKey = keyByteArray.clone();
         }

    /**
     * This constructor will create new <tt>CASTKeySpec</tt> from the <tt>byte
     * keyByteArray</tt> array. this will only use the first x bytes where
     * <tt>x = keySize</tt>.
     *
     * @param keyByteArray
     *              <tt>byte[]</tt> key.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyByteArray
     *				</tt> as the key.
     *
     * @exception InvalidKeyException
     *              if <tt>keySize</tt> is larger than <tt>keyByteArray.length</tt>.
     */
        public CASTKeySpec (
            byte[] keyByteArray,
            int keySize)
            throws InvalidKeyException
        {
            // Same as an offset of zero.
            this(keyByteArray, 0, keySize);
        }

    /**
     * This constructor will create new <tt>CASTKeySpec</tt> from the <tt>byte[]
     * keyByteArray</tt> array. this will only use x bytes starting at
     * <tt>offset</tt> where <tt>x = keySize</tt>.
     *
     * @param keyByteArray
     *              <tt>byte[]</tt> key.
     *
     * @param offset
     *              <tt>int</tt> offset in the <tt>keyByteArray</tt> to beging to copy.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyByteArray
     *				</tt> as the key, starting at <tt>offset</tt>.
     *
     * @exception InvalidKeyException
     *              if <tt>offset</tt> + <tt>keySize</tt> is larger than <tt>keyByteArray.length</tt>.
     */
        public CASTKeySpec (
           byte[] keyByteArray,
           int offset,
           int keySize)
           throws InvalidKeyException
        {
            // Written as a subtraction so that offset plus keySize cannot overflow int. Example:
            // length 24 and offset 8 allow keySize up to 16. A negative keySize fails at the
            // allocation, and a negative offset fails in System.arraycopy, with runtime exceptions
            // instead of InvalidKeyException.
            if (keyByteArray.length - offset < keySize)
            {
                throw new InvalidKeyException("Key too short");
            }
            this.castKey = new byte[keySize];
            System.arraycopy(keyByteArray, offset,  this.castKey, 0, keySize);
        }
    /**
     * This returns the CAST key as a <tt>byte[]</tt>.
     *
     * @return <tt>byte[]</tt>
     */
        public byte[] getKey()
        {
            // Returns a copy so callers cannot modify the stored key.
            return this.castKey.clone();
        }
}
