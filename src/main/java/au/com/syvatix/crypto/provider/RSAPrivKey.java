package au.com.syvatix.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * 'RSAPrivKey' provides a java wrapper for an RSA private key held on a
 * PKCS #11 token.   Instances are created by the engineGeneratePrivate method
 * in RSAKeyFactoryBase whenever a non-CRT key spec is passed as input.
 */
public class RSAPrivKey extends BasicKey implements RSAPrivateKey
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAPrivKey.java 1.1 2009/01/27 13:35:41EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  /**
   * Cached components, where null means not yet read. The getters fetch each value from the token
   * on first use.
   */
  private BigInteger modulus        = null;
  private BigInteger privExponent;

  protected RSAPrivKey(
                      CryptokiObject key)
  {
    super("RSA", key);
  }

  /**
   * Creates a Java proxy to a PKCS #11 RSA private key for non-CRT
   * (i.e, key-spec based) operations.
   */
  protected RSAPrivKey(
                      Slot        slot,
                      BigInteger  modulusValue,
                      BigInteger  privExponentValue)
  {
    super("RSA");
    modulus      = modulusValue;
    privExponent = privExponentValue;

    // Creates the key on the token from the given modulus and private exponent. It is marked
    // sensitive but extractable.
    Session session = slot.openSession();
    Attribute[] privKeyAttribs = new jprov.cryptoki.Attribute[] {
      new jprov.cryptoki.Attribute(CKA_CLASS, new Integer(CKO_PRIVATE_KEY)),
      new jprov.cryptoki.Attribute(CKA_KEY_TYPE, new Integer(0 /* CKK_RSA */)),
      new jprov.cryptoki.Attribute(Attribute.CKA_MODULUS, modulusValue),
      new jprov.cryptoki.Attribute(Attribute.CKA_PRIVATE_EXPONENT, privExponent),
      new jprov.cryptoki.Attribute(CKA_SENSITIVE, Boolean.TRUE),
      new jprov.cryptoki.Attribute(CKA_EXTRACTABLE, Boolean.TRUE),
    };
    this.key = session.createObject(privKeyAttribs);
  }

  public String getAlgorithm()
  {
    return "RSA";
  }

  public String getFormat()
  {
    return "RAW";
  }

  /**
   * Always returns null, because no byte form is produced for this RAW key.
   */
  public byte[] getEncoded()
  {
    return null;
  }

  public BigInteger getModulus()
  {
    if (modulus == null)
      modulus = (BigInteger) key.getAttributeValue(Attribute.CKA_MODULUS)
        .getValue();
    return modulus;
  }

  public BigInteger getPrivateExponent()
  {
    if (privExponent == null)
      privExponent = (BigInteger) key.getAttributeValue(
                     Attribute.CKA_PRIVATE_EXPONENT).getValue();
    return privExponent;
  }

  /**
   * Output is the modulus in hex, e.g. modulus 0xc1 gives "c1". The private exponent is never
   * printed. The fallback text appears only when the getter yields null.
   */
  public String toString()
  {
    BigInteger modulusComp  = getModulus();

    if (modulusComp != null)
      return modulusComp.toString(16);
    else
      return new String("hardware protected key");
  }
}
