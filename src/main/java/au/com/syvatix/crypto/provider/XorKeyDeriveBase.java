/*
 * Derives a session secret key on the token by XORing a token key with raw bytes. Between them,
 * init and doPhase must supply one BasicSecretKey as the base and one SecretKeySpec as the data,
 * in either order. engineGenerateSecret(String) then has the token derive the new key from the
 * two. The byte-array forms of generateSecret are not supported.
 */
package au.com.syvatix.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;
import jprov.cryptoki.param.KeyDerivationParam;

/**
 * <p>Title: XorKeyDeriveBase </p>
 */
public class XorKeyDeriveBase
    extends KeyAgreementSpi {
  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/XorKeyDeriveBase.java 1.1 2009/01/27 13:36:15EST Hale, Owen (ohale) Exp  $ $Revision: 1.1 $";

  protected Slot slot;
  /**
   * Init sets exactly one of these two fields; doPhase fills in the other.
   */
  private BasicSecretKey baseKey = null;
  private byte[] xorData = null;

  protected XorKeyDeriveBase(int slotId) {
    slot = Cryptoki.getSlot(slotId);
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params,
                            SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException(
          "Unsupported alogrithm parameters.");
    }
    // A token key becomes the base and raw bytes become the XOR data. Each branch clears the other
    // field, so a re-init starts fresh.
    if (key instanceof BasicSecretKey) {
      baseKey = (BasicSecretKey) key;
      xorData = null;
    }
    else if (key instanceof SecretKeySpec) {
      xorData = ( (SecretKeySpec) key).getEncoded();
      baseKey = null;
    }
    else {
      throw new InvalidKeyException("Unsupported keytype.");
    }
  }

  /**
   * The caught exception cannot arise here, because it is thrown only for non-null params.
   */
  protected void engineInit(Key key, SecureRandom random) throws
      InvalidKeyException {
    try {
      engineInit(key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws
      InvalidKeyException, IllegalStateException {
    // doPhase needs a prior init, and init always leaves one of the two fields set.
    if (baseKey == null && xorData == null) {
      throw new IllegalStateException("Not initialised.");
    }
    if (key instanceof BasicSecretKey) {
      if (baseKey == null) {
        baseKey = (BasicSecretKey) key;
      }
      else {
        throw new InvalidKeyException("Cannot XOR two ProtectToolkit J keys.");
      }
    }
    else if (key instanceof SecretKeySpec) {
      if (xorData == null) {
        xorData = ( (SecretKeySpec) key).getEncoded();
      }
      else {
        // When the data is already present, a second raw key is imported into the slot and used as
        // the base. For example, init with bytes A and then doPhase with bytes B derives B XOR A.
        SecretKeySpec skey = (SecretKeySpec) key;
        baseKey = new BasicSecretKey(slot, skey.getAlgorithm(),
                                     skey.getEncoded());
      }
    }
    else {
      throw new InvalidKeyException("Unsupported keytype.");
    }
    return null;
  }

  protected byte[] engineGenerateSecret() throws IllegalStateException {
    throw new IllegalStateException("Unsupported operation.");
  }

  protected int engineGenerateSecret(byte[] sharedSecret,
                                     int offset) throws
      IllegalStateException {
    throw new RuntimeException(
        "Unsupported operation.");
  }

  protected SecretKey engineGenerateSecret(String algorithm) throws
      IllegalStateException {
    // Both operands are needed. For example, init with a SecretKeySpec followed by doPhase with a
    // BasicSecretKey reaches this branch.
    if (baseKey != null && xorData != null) {
      // we have 2 values to XOR
      int keyType = BasicSecretKey.getKeyType(algorithm);
      // The key type comes from the requested algorithm name. A generic secret is refused, and a
      // DES3 request takes the base key's own type instead.
      if (keyType == BasicKey.CKK_GENERIC_SECRET) {
        throw new IllegalStateException("The key algorithm " + algorithm +
                                        " is not supported.");
      }
      else if (keyType == BasicKey.CKK_DES3) {
        // take the key type of the base key
        keyType = baseKey.key.getAttributeValue(
            Attribute.CKA_KEY_TYPE).getValueAsInt();
      }
      Session sess = slot.openSession();
      // The derived key lives only in the session (CKA_TOKEN false) and may encrypt, decrypt,
      // sign, verify and derive.
      Attribute[] templ = {
          new Attribute(Attribute.CKA_KEY_TYPE, new Integer(keyType)),
          new Attribute(Attribute.CKA_TOKEN, Boolean.FALSE),
          new Attribute(Attribute.CKA_ENCRYPT, Boolean.TRUE),
          new Attribute(Attribute.CKA_DECRYPT, Boolean.TRUE),
          new Attribute(Attribute.CKA_SIGN, Boolean.TRUE),
          new Attribute(Attribute.CKA_VERIFY, Boolean.TRUE),
          new Attribute(Attribute.CKA_DERIVE, Boolean.TRUE)
      };
      // CKM_XOR_BASE_AND_DATA combines the base key's value with xorData, and the result is
      // wrapped under the requested algorithm name.
      CryptokiObject newKey = sess.deriveKey(new Mechanism(Mechanism.
          CKM_XOR_BASE_AND_DATA, new KeyDerivationParam(xorData)),
                                             baseKey.key, templ);
      return new BasicSecretKey(algorithm, newKey);
    }
    else {
      // Reached when only one operand was supplied, or when init was never called.
      throw new IllegalStateException("Incorrect state.");
    }
  }

}
