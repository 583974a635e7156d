package au.com.syvatix.crypto.provider;

import au.com.syvatix.crypto.spec.AsciiEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Slot;

/**
 * Key factory that creates RSA keys as objects on the token in the slot given at construction.
 * Keys cannot be read back into specs or translated from other providers.
 */
public class RSAKeyFactoryBase extends KeyFactorySpi
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAKeyFactoryBase.java 1.1 2009/01/27 13:35:37EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  /**
   * Each key constructor opens its own session on this slot to create the key there.
   */
  protected Slot slot;

// Protected interface

  protected RSAKeyFactoryBase(
                             int slotID)
  {
    this.slot = Cryptoki.getSlot(slotID);
  }

  /**
   * Generates a private key using the specified key specification. 
   * <p>
   * @param     keySpec A key specification.
   * @return    The generated private key.
   * @exception InvalidKeySpecException If the type of the key
   *            specification is not supported.
   */
  protected PrivateKey engineGeneratePrivate(
                                            KeySpec keySpec)
                                            throws InvalidKeySpecException
  {
    PrivateKey key;
    if (keySpec instanceof AsciiEncodedKeySpec) {
      // CRT or non-CRT private key
      BigInteger[] keyVal =
        ((AsciiEncodedKeySpec)keySpec).parseRSAEncoded();
      // Eight values are a full CRT key, passed in the order modulus, public exponent, private
      // exponent, p, q, dP, dQ, qInv.
      if (keyVal.length == 8) {
        key = new RSAPrivKeyCrt(slot,
                                keyVal[0], keyVal[1], keyVal[2],
                                keyVal[3], keyVal[4], keyVal[5], 
                                keyVal[6], keyVal[7]);
      }
      else
      // Try to cope with a 'non-CRT' private key, i.e we have
      // modulus and privexponent 
      if (keyVal.length == 3) {
        // With three values the middle one is skipped, so the layout is read as modulus, public
        // exponent, private exponent.
        key= new RSAPrivKey(slot, keyVal[0], keyVal[2]);
      }
      else {
        // Any other count, two included, is read as modulus followed by private exponent.
        key = new RSAPrivKey(slot, keyVal[0], keyVal[1]);
      }
    }
    else if (keySpec instanceof RSAPrivateCrtKeySpec) {
      RSAPrivateCrtKeySpec privCrtKey = (RSAPrivateCrtKeySpec)keySpec;
      key = new RSAPrivKeyCrt(slot, privCrtKey.getModulus(),
                              privCrtKey.getPublicExponent(),
                              privCrtKey.getPrivateExponent(),
                              privCrtKey.getPrimeP(),
                              privCrtKey.getPrimeQ(),
                              privCrtKey.getPrimeExponentP(),
                              privCrtKey.getPrimeExponentQ(),
                              privCrtKey.getCrtCoefficient());
    }
    else
    if (keySpec instanceof RSAPrivateKeySpec) {
      RSAPrivateKeySpec privKey = (RSAPrivateKeySpec)keySpec;
      key = new RSAPrivKey(slot, privKey.getModulus(),
                              privKey.getPrivateExponent());
    }
    else {
      throw new InvalidKeySpecException("Unknown KeySpec type.");
    }
    return key;
  }

  /**
   * Generates a public key using the specified key specification.
   * <p>
   * @param    keySpec A key specification.
   * @return   The generated public key.
   * @exception InvalidKeySpecException If the type of the key
   *            specification is not supported, or an
   *            AsciiEncodedKeySpec is incomplete.
   */
  protected PublicKey engineGeneratePublic(
                                          KeySpec keySpec)
                                          throws InvalidKeySpecException
  {
    PublicKey key;
    if (keySpec instanceof AsciiEncodedKeySpec) {
      // Raw key format: modulus.pubexp
      BigInteger[] keyVal =
        ((AsciiEncodedKeySpec)keySpec).parseRSAEncoded();
      // Only the first two values, modulus then public exponent, are used. Any extra values, such
      // as the private parts of a full key string, are ignored.
      if (keyVal.length >= 2) {
        key = new RSAPubKey(slot, keyVal[0], keyVal[1]);
      }
      else {
        throw new InvalidKeySpecException("Incomplete AsciiEncodedKeySpec.");
      }
    }
    else if (keySpec instanceof RSAPublicKeySpec) {
      RSAPublicKeySpec pubKey = (RSAPublicKeySpec)keySpec;
      key = new RSAPubKey(slot, pubKey.getModulus(),
                          pubKey.getPublicExponent());
    }
    else
    if (keySpec instanceof X509EncodedKeySpec) {
      // The DER bytes go to the token unparsed, and the token decodes them.
      key = new RSAPubKey(slot,
                          ((X509EncodedKeySpec)keySpec).getEncoded());
    }
    else {
      throw new InvalidKeySpecException("Unknown KeySpec type.");
    }
    return key;
  }

  protected KeySpec engineGetKeySpec(
                                    Key key,
                                    Class keySpec)
                                    throws InvalidKeySpecException
  {
    // Every call fails, because this factory never turns a key back into a spec.
    throw new InvalidKeySpecException("getKeySpec not implemented.");
  }

  protected Key engineTranslateKey(
                                  Key key)
                                  throws InvalidKeyException
  {
    // Every call fails, so keys from other providers are never copied onto the token.
    throw new InvalidKeyException("getTranslateKey not implemented.");
  }
}
