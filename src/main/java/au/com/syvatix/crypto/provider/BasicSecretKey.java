package au.com.syvatix.crypto.provider;

import javax.crypto.SecretKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * This class implements a generic secret key object.
 */
public class BasicSecretKey extends BasicKey implements SecretKey
{
    static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/BasicSecretKey.java 1.1 2009/01/27 13:33:22EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";

    /**
     * Construct a key object
     *
     * @param algorithm the name of the algorithm this is a key for
     * @param key       an actual cryptoki key object
     */
    BasicSecretKey(String algorithm, CryptokiObject key)
    {
        super(algorithm, key);
    }

    /**
     * Iniatialise a session key on the token.
     *
     * @param algorithm name of the algorithm to be used with this key
     * @param bytes     byte array containing the raw value for the key
     */
    BasicSecretKey(Slot slot, String algorithm, byte[] bytes)
    {
        // A new session is opened on the slot and the key object is created in it. The session is
        // not closed here and stays with the key.
        this(slot.openSession(), algorithm, bytes);
    }

    /**
     * Iniatialise a session key on the token.
     *
     * @param algorithm name of the algorithm to be used with this key
     * @param bytes     byte array containing the raw value for the key
     */
    BasicSecretKey(Session session, String algorithm, byte[] bytes)
    {
        super(algorithm);

        int keyType = getKeyType(algorithm);

        // A 16-byte DESede value is created as the two-key type CKK_DES2 instead of CKK_DES3.
        if (keyType == CKK_DES3 && bytes.length == 16) {
            keyType = CKK_DES2;
        }

        // Every usage flag is enabled, and the key is created both extractable and sensitive.
        // CKA_TOKEN is not set, so under PKCS #11 defaults this is a session object.
        Attribute[] atts = {
                new Attribute(CKA_CLASS, new Integer(CKO_SECRET_KEY)),
                // set the key type
                new Attribute(CKA_KEY_TYPE, new Integer(keyType)),
                // set the key value
                new Attribute(CKA_VALUE, bytes),

                new Attribute(CKA_ENCRYPT, Boolean.TRUE),
                new Attribute(CKA_DECRYPT, Boolean.TRUE),
                new Attribute(CKA_SIGN, Boolean.TRUE),
                new Attribute(CKA_VERIFY, Boolean.TRUE),
                new Attribute(CKA_EXTRACTABLE, Boolean.TRUE),
                new Attribute(CKA_SENSITIVE, Boolean.TRUE),
                new Attribute(CKA_DERIVE, Boolean.TRUE)
        };

        // Create the token object
        key = session.createObject(atts);
    }

    /**
     * Returns the name of the coding format for this key.
     */
    @Override
    public String getFormat()
    {
        return "RAW";
    }

    /**
     * Returns the raw key value.
     */
    @Override
    public byte[] getEncoded()
    {
        // The value is read from the token on each call.
        return (byte[]) key.getAttributeValue(CKA_VALUE).getValue();
    }

    /**
     * Translates Java Cryptography Extension (JCE) secret key algorithm names to CRYPTOKI
     * key types.
     * <p/>
     * Supported key algorithms
     * <ul>
     * <li>CAST
     * <li>CAST128
     * <li>DES
     * <li>DESede
     * <li>DESedeX919
     * <li>IDEA
     * <li>RC2
     * <li>RC4
     * <li>RC5
     * <li>AES
     * <li>HMAC
     * </ul>
     * Any other name maps to a generic secret key.
     *
     * @param algorithm Name of the algorithm to map
     * @return value of CKK_ constant
     */
    static int getKeyType(String algorithm)
    {
        // Names are compared exactly and case-sensitively. "HMAC" and any name not listed both map
        // to CKK_GENERIC_SECRET, and a null name throws NullPointerException.
        if (algorithm.equals("CAST")) {
            return CKK_CAST;
        } else if (algorithm.equals("CAST128")) {
            return CKK_CAST128;
        } else if (algorithm.equals("DES")) {
            return CKK_DES;
        } else if (algorithm.equals("DESede") || algorithm.equals("DESedeX919")) {
            return CKK_DES3;
        } else if (algorithm.equals("IDEA")) {
            return CKK_IDEA;
        } else if (algorithm.equals("RC2")) {
            return CKK_RC2;
        } else if (algorithm.equals("RC4")) {
            return CKK_RC4;
        } else if (algorithm.equals("RC5")) {
            return CKK_RC5;
        } else if (algorithm.equals("AES")) {
            return CKK_AES;
        } else if (algorithm.equals("HMAC")) {
            return CKK_GENERIC_SECRET;
        } else {
            return CKK_GENERIC_SECRET;
        }
    }

}
