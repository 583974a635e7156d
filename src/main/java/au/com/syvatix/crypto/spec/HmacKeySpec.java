package au.com.syvatix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class HmacKeySpec implements KeySpec
{
    static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/spec/HmacKeySpec.java 1.1 2009/01/27 14:05:29EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    
        private byte[] hmacKey;
        
    /**
     * This constructor will create new <tt>HmacKeySpec</tt> from the <tt>
     * keyMaterial</tt>.
     *
     * @param keyMaterial
     *              <tt>byte[]</tt> key.
     */
        public HmacKeySpec(byte[] keyMaterial)
        {
            // Copied so the caller keeps no handle on the stored key bytes.
            this.hmacKey = keyMaterial.clone();
        }
    /**
     * This constructor will create new <tt>HmacKeySpec</tt> from the <tt>
     * keyMaterial</tt> array. this will only use the first x bytes where
     * <tt>x = keySize</tt>.
     *
     * @param keyMaterial
     *              <tt>byte[]</tt> key.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyMaterial
     *				</tt> as the key.
     *
     * @exception InvalidKeyException
     *              if <tt>keySize</tt> is larger than <tt>keyMaterial.length</tt>.
     */
        public HmacKeySpec (
            byte[] keyMaterial,
            int keySize)
            throws InvalidKeyException
        {
            // Same as an offset of zero.
            this(keyMaterial, 0, keySize);
        }
    /**
     * This constructor will create new <tt>HmacKeySpec</tt> from the <tt>byte[]
     * keyMaterial</tt> array. this will only use x bytes starting at
     * <tt>offset</tt> where <tt>x = keySize</tt>.
     *
     * @param keyMaterial
     *              <tt>byte[]</tt> key.
     *
     * @param offset
     *              <tt>int</tt> offset in the <tt>keyMaterial</tt> to beging to copy.
     *
     * @param keySize
     *              <tt>int</tt> number of bytes to be used from <tt>keyMaterial
     *				</tt> as the key, starting at <tt>offset</tt>.
     *
     * @exception InvalidKeyException
     *              if <tt>offset</tt> + <tt>keySize</tt> is larger than <tt>keyMaterial.length</tt>.
     */
        public HmacKeySpec (
            byte[] keyMaterial,
            int offset,
            int keySize)
            throws InvalidKeyException
        {
            // The subtraction avoids int overflow from offset plus keySize. Example: a 20-byte
            // array with offset 4 allows keySize up to 16. A negative keySize fails at the
            // allocation and a negative offset in System.arraycopy, as runtime exceptions rather
            // than InvalidKeyException.
            if (keyMaterial.length - offset < keySize)
            {
                throw new InvalidKeyException("Key too short");
            }
            this.hmacKey = new byte[keySize];
            System.arraycopy(keyMaterial, offset,  this.hmacKey, 0, keySize);
        }

    /**
     * This returns the hmac key as a <tt>byte[]</tt>.
     *
     * @return <tt>byte[]</tt>
     */
        public byte[] getKey()
        {
            // A fresh copy each call keeps the stored key unchanged.
            return this.hmacKey.clone();
        }
}
