/*
 * Runs an unpadded, ECB-only cipher through a token session. Each init takes the cipher's lock and
 * resolves the key to a BasicSecretKey, importing a SecretKeySpec into the slot when needed. It
 * then calls rekey, which opens a fresh session and starts encrypting or decrypting with the
 * mechanism the subclass supplies. The session, mode and key are shared fields, so a later init
 * replaces the session an earlier one opened.
 */
package au.com.syvatix.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jprov.cryptoki.CryptokiException;
import jprov.cryptoki.Mechanism;

/**
 * <p>Title: StreamCipher </p>
 */
abstract class StreamCipher
    extends BasicCipher {

  static final String fileVersion = "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/StreamCipher.java 1.1.1.1 2009/12/18 15:32:38EST Brook, Nina (nbrook) Exp  $ $Revision: 1.1.1.1 $";

  /**
   * Holds the key the current session was started with: either the caller's own BasicSecretKey, or
   * one imported from a SecretKeySpec.
   */
  private BasicSecretKey sessionKey;

  protected StreamCipher(int slotId) {
    super(slotId);
  }

  protected void engineInit(int opMode, Key key,
                            SecureRandom random) throws InvalidKeyException {
    // Release comes before acquire, so each init starts from the same lock state whatever an
    // earlier init left behind.
    releaseLock();
    acquireLock();
    this.opMode = opMode;
    if (key instanceof BasicSecretKey) {
      sessionKey = (BasicSecretKey) key;
    }
    else {
      // A raw SecretKeySpec is copied into the slot as a new BasicSecretKey, built from its
      // algorithm name and encoded bytes.
      if (key instanceof SecretKeySpec) {
        SecretKeySpec k = (SecretKeySpec) key;
        sessionKey = new BasicSecretKey(slot, k.getAlgorithm(),
                                        k.getEncoded());
      }
      else {
        // The lock is released before throwing, so a rejected key does not leave it held.
        releaseLock();
        throw new InvalidKeyException("Unsupported key type.");
      }
    }
    // rekey must come after opMode and sessionKey are set, because it reads both.
    rekey();
  }

  protected void engineInit(int opMode, Key key,
                            AlgorithmParameters params,
                            SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    releaseLock();
    acquireLock();
    this.opMode = opMode;
    if (key instanceof BasicSecretKey) {
      sessionKey = (BasicSecretKey) key;
    }
    else {
      if (key instanceof SecretKeySpec) {
        SecretKeySpec k = (SecretKeySpec) key;
        sessionKey = new BasicSecretKey(slot, k.getAlgorithm(),
                                        k.getEncoded());
      }
      else {
        releaseLock();
        throw new InvalidKeyException("Unsupported key type.");
      }
    }
    rekey();
  }

  protected void engineInit(int opMode, Key key,
                            AlgorithmParameterSpec params,
                            SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    releaseLock();
    acquireLock();
    this.opMode = opMode;
    if (key instanceof BasicSecretKey) {
      sessionKey = (BasicSecretKey) key;
    }
    else {
      if (key instanceof SecretKeySpec) {
        SecretKeySpec k = (SecretKeySpec) key;
        sessionKey = new BasicSecretKey(slot, k.getAlgorithm(),
                                        k.getEncoded());
      }
      else {
        releaseLock();
        throw new InvalidKeyException("Unsupported key type.");
      }
    }
    rekey();
  }

  /**
   * This cipher keeps no IV or parameters, so both getters return null.
   */
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  protected byte[] engineGetIV() {
    return null;
  }

  /**
   * Output length equals input length because there is no padding or block rounding; for example,
   * 20 bytes in gives 20 bytes out.
   */
  protected int engineGetOutputSize(int inputLen) {
    return inputLen;
  }

  /**
   * Mode and padding are fixed: only ECB and NoPadding pass, and any other name throws.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equals("ECB")) {
      throw new NoSuchAlgorithmException("unsupported mode.");
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equals("NoPadding")) {
      throw new NoSuchPaddingException("unsupported padding - " + padding);
    }
  }

  /**
   * Zero is returned because a stream cipher has no block size.
   */
  protected int engineGetBlockSize() {
    return 0;
  }

  protected abstract Mechanism engineGetMechanism();

  /**
   * Opens the session that carries the operation for the current opMode and sessionKey, after
   * closing the session an earlier init opened.
   */
  protected void rekey() throws InvalidKeyException {
    acquireLock(); // block here if another session has lock
    // The session of an earlier init is closed before a new one is opened.
    if (session != null) {
      session.closeSession();
    }
    session = slot.openSession();
    try {
      if (opMode == Cipher.ENCRYPT_MODE) {
        session.encryptInit(engineGetMechanism(),
                            sessionKey.key);
      }
      else if (opMode == Cipher.DECRYPT_MODE) {
        session.decryptInit(engineGetMechanism(),
                            sessionKey.key);
      }
      else {
        // Modes other than encrypt or decrypt, such as Cipher.WRAP_MODE, end here.
        releaseLock();
        throw new IllegalStateException("Unknown cipher mode");
      }
    }
    catch (CryptokiException ce) {
      // clean up and throw an InvalidKeyException for key errors
      session.closeSession();
      // Clearing the field keeps cleanupSessions and a later rekey from closing this session
      // again.
      session = null;
      releaseLock();
      switch (ce.getCryptokiError()) {
        case 96: // CKR_KEY_HANDLE_INVALID
        case 99: // CKR_KEY_TYPE_INCONSISTENT
          throw new InvalidKeyException(ce.getMessage());

        default:
          // Other token errors are rethrown unchanged. Since rekey declares only
          // InvalidKeyException, CryptokiException must be unchecked.
          throw ce;
      }
    }
  }

  /**
   * The session is the cipher's own for either kind of key, so it is always closed.
   */
  protected void cleanupSessions() {
    if (sessionKey != null && session != null) {
      this.session.closeSession();
      session = null;
    }
  }

}
