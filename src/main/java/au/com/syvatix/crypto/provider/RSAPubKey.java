package au.com.syvatix.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * 'RSAPubKey' provides a java wrapper for an RSA public key held on a
 * PKCS #11 token.  Instances may be created by the 
 * RSAKeyFactoryBase.engineGeneratePublic method, or by the
 * RSAKeyPairGeneratorBase.generateKeyPair.
 */
public class RSAPubKey extends BasicKey implements RSAPublicKey
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAPubKey.java 1.1.1.1 2009/12/18 15:33:03EST Roe, Alex (aroe) Exp  $ $Revision: 1.1.1.1 $";

  /**
   * Cached components, where null means not yet read. The getters fetch each value from the token
   * on first use.
   */
  private BigInteger exponent = null;
  private BigInteger modulus  = null;

  protected RSAPubKey(
                     CryptokiObject key)
  {
    super("RSA", key);
  }

  /**
   * Creates a Java proxy to a PKCS #11 RSA public key for non-CRT
   * (i.e, key-spec based) operations.
   */
  protected RSAPubKey(
                     Slot slot,
                     BigInteger modulusValue,
                     BigInteger exponentValue)
  {
    super("RSA");
    // New BigInteger instances rebuilt from the two's complement bytes, equal in value to the
    // arguments.
    modulus  = new BigInteger(modulusValue.toByteArray());
    exponent = new BigInteger(exponentValue.toByteArray());

    // create a CryptokiObject, for later use with x509encode

    Session session = slot.openSession();
    Attribute[] pubKeyAttribs = new jprov.cryptoki.Attribute[] {
        new jprov.cryptoki.Attribute(CKA_CLASS, new Integer(2 /* CKO_PUBLIC_KEY */)),
        new jprov.cryptoki.Attribute(CKA_KEY_TYPE, new Integer(0 /* CKK_RSA */)),
        new jprov.cryptoki.Attribute(Attribute.CKA_MODULUS, modulusValue),
        new jprov.cryptoki.Attribute(Attribute.CKA_PUBLIC_EXPONENT, exponentValue),
    };
    this.key = session.createObject(pubKeyAttribs);
  }

  /**
   * Creates a Java proxy to a PKCS #11 RSA public key implied by the x509
   * encoding.  Uses C_UnwrapKey, so the implementation needs to be able
   * to handle the x509-decoding itself.
   */
  public RSAPubKey(Slot slot, byte[] x509encoded)
  {
    super("RSA");
    // The token decodes the X.509 bytes while unwrapping. Modulus and exponent stay null until a
    // getter reads them from the new object.
    Session session = slot.openSession();
    // vendor-defined X.509 wrapping mechanism
    key = session.unwrapKey(new Mechanism(Mechanism.CKM_ENCODE_X_509, null),
                            null, x509encoded, 
                            0, x509encoded.length, null);
  }

  public String getAlgorithm()
  {
    return "RSA";
  }

  public String getFormat()
  {
    return "X.509";
  }

  /**
   * Every call asks the token for a fresh encoding, and nothing is cached.
   */
  public byte[] getEncoded()
  {
    return x509Encode();
  }

  public BigInteger getModulus()
  {
    if (modulus == null)
      modulus = (BigInteger) key.getAttributeValue(Attribute.CKA_MODULUS).getValue();
    return modulus;
  }

  public BigInteger getPublicExponent()
  {
    if(exponent == null)
      exponent = (BigInteger) key.getAttributeValue(Attribute.CKA_PUBLIC_EXPONENT).getValue();
    return exponent;
  }

  public String toString()
  {
    BigInteger modulusComp  = getModulus();
    BigInteger pubExpComp = getPublicExponent();
    if((modulusComp != null) && (pubExpComp != null))
      return (modulusComp.toString(16) + "." + pubExpComp.toString(16));
    else
      return new String("hardware protected key");
  }

  /**
   * Compares two RSA public keys.  The keys are the same if their
   * x509 encodings are the same.
   */
  public boolean equals(Object obj)
  {
    // Keys are equal only when their token-produced encodings match byte for byte. Each comparison
    // therefore costs two rounds of wrap calls.
    if (!(obj instanceof RSAPubKey))
      return false;
    else
      return java.security.MessageDigest.isEqual(((RSAPubKey)obj).getEncoded(),
                                                 getEncoded());
  }

  /**
   * Generates an RSA public key's x509-encoding using C_WrapKey.
   */
  private synchronized byte[] x509Encode()
  {
    // Uses the session the key object belongs to. The method is synchronized, so calls on one key
    // do not interleave their size query and wrap.
    Session     session = key.getSession();
    Mechanism   mechanism = new Mechanism(Mechanism.CKM_ENCODE_X_509, null);

    // first get the length of the required buffer
    byte[] encoded = new byte[session.wrapKey(mechanism, null, key, null, 0)];
    // The second call fills the buffer, and the length written may be shorter than the size query
    // reported.
    int actualLen = session.wrapKey(mechanism, null, key, encoded, 0);
    // Trims to the actual length, e.g. a 300-byte estimate with 294 bytes written yields a
    // 294-byte array.
    if (actualLen != encoded.length) {
      // we have to normalize the buffer
      byte[] tmp = new byte[actualLen];
      System.arraycopy(encoded, 0, tmp, 0, actualLen);
      encoded = tmp;
    }
    return encoded;
  }
}
