package au.com.syvatix.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies that the initialisation vector is included inline
 * with the data, and whether that inline IV is encrypted.
 *
 */
public class InlineIvParameterSpec implements AlgorithmParameterSpec
{
    static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/spec/InlineIvParameterSpec.java 1.1 2009/01/27 14:05:32EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    
        /**
         * False means the inline IV is in plain form. This spec carries only the flag, never the
         * IV bytes.
         */
        private boolean encrypted;

    /**
     * This constructor creates an AlgorithmParameterSpec with the IV in plain.
     * encrypted to false.
     *
     */

        public InlineIvParameterSpec()
        {
            encrypted = false;
        }

    /**
     * This constructor creates an AlgorithmParameterSpec with the given
     * IV encryption flag.
     *
     * @param encrypted
     *              <tt>boolean</tt> iv is encrypted <b>true</b> iv is not encrypted
     *              <b>false</b>.
     */
        public InlineIvParameterSpec(boolean encrypted)
        {
            this.encrypted = encrypted;
        }

        /**
         * The flag given at construction; false for the no-argument constructor.
         */
        public boolean isEncryptedIv()
        {
            return encrypted;
        }
}
