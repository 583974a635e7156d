/*
 * Represents an RSA private key in Chinese-remainder form held as an object on a PKCS #11 token,
 * behind the standard RSAPrivateCrtKey interface. A key either wraps an existing token object,
 * leaving every component field null, or is created on the token from eight supplied components,
 * which are also kept in the fields. Each getter returns its field when set, otherwise reads the
 * matching token attribute once and keeps it.
 */
package au.com.syvatix.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

public class RSAPrivKeyCrt extends BasicKey implements RSAPrivateCrtKey
{
  static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/provider/RSAPrivKeyCrt.java 1.1 2009/01/27 13:35:42EST Doe, Jane (jdoe) Exp  $ $Revision: 1.1 $";

  /**
   * Cached key components; null means the value has not yet been read from the token object.
   */
  private BigInteger modulus;
  private BigInteger exponent;
  private BigInteger privExponent;
  private BigInteger p;
  private BigInteger q;
  private BigInteger dP;
  private BigInteger dQ;
  private BigInteger qInv;

  /**
   * Wraps an existing token object, so every component is fetched lazily by its getter.
   */
  protected RSAPrivKeyCrt(
                         CryptokiObject key)
  {
    super("RSA", key);
  }

  protected RSAPrivKeyCrt(
                         Slot slot, BigInteger modulus, 
                         BigInteger exponent, BigInteger privExponent, 
                         BigInteger p, BigInteger q, 
                         BigInteger dP, BigInteger dQ, BigInteger qInv)
  {
    super("RSA");
    // Keeping the supplied values lets the getters answer from memory without querying the token,
    // except for any component passed in as null.
    this.modulus      = modulus;
    this.exponent     = exponent;
    this.privExponent = privExponent;
    this.p            = p;
    this.q            = q;
    this.dP           = dP;
    this.dQ           = dQ;
    this.qInv         = qInv;

    Session session = slot.openSession();
    // Template for the new object: class private key, type RSA, all eight components, and
    // CKA_SENSITIVE and CKA_EXTRACTABLE both true; under PKCS #11 a sensitive key's secret
    // attributes are not revealed in plaintext by the token.
    Attribute[] keyAttribs = new Attribute[] {
      new Attribute(CKA_CLASS, new 
                    Integer(CKO_PRIVATE_KEY)),
      new Attribute(CKA_KEY_TYPE, 
                    new Integer(0 /* CKK_RSA */)),
      new Attribute(Attribute.CKA_MODULUS, modulus),
      new Attribute(Attribute.CKA_PUBLIC_EXPONENT, exponent), 
      new Attribute(Attribute.CKA_PRIVATE_EXPONENT, privExponent),
      new Attribute(Attribute.CKA_PRIME_1, p), 
      new Attribute(Attribute.CKA_PRIME_2, q),
      new Attribute(Attribute.CKA_EXPONENT_1, dP),
      new Attribute(Attribute.CKA_EXPONENT_2, dQ), 
      new Attribute(Attribute.CKA_COEFFICIENT, qInv),
      new Attribute(CKA_SENSITIVE, Boolean.TRUE), 
      new Attribute(CKA_EXTRACTABLE, Boolean.TRUE),
    };
    // Stores the new token object's handle, which the signature classes reach as key.key.
    this.key = session.createObject(keyAttribs);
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
   * Returns null, which the Key interface defines as meaning no encoding is available, even though
   * getFormat names RAW.
   */
  public byte[] getEncoded()
  {
    return null;
  }

  public BigInteger getModulus()
  {
    // For a wrapped key the first call reads CKA_MODULUS from the token and caches it; the other
    // seven getters follow the same pattern with their own attribute.
    if (modulus == null)
      modulus = (BigInteger) key.getAttributeValue(Attribute.CKA_MODULUS).getValue();
    return modulus;
  }

  public BigInteger getPrivateExponent()
  {
    if (privExponent == null)
      privExponent = (BigInteger) key.getAttributeValue(Attribute.CKA_PRIVATE_EXPONENT).getValue();
    return privExponent;
  }

  public BigInteger getPublicExponent()
  {
    if(exponent == null)
      exponent = (BigInteger) key.getAttributeValue(Attribute.CKA_PUBLIC_EXPONENT).getValue();
    return exponent;
  }

  public BigInteger getPrimeP()
  {
    if(p == null)
      p = (BigInteger) key.getAttributeValue(Attribute.CKA_PRIME_1).getValue();
    return p;
  }

  public BigInteger getPrimeQ()
  {
    if(q == null)
      q = (BigInteger) key.getAttributeValue(Attribute.CKA_PRIME_2).getValue();
    return q;
  }

  public BigInteger getPrimeExponentP()
  {
    if(dP == null)
      dP = (BigInteger) key.getAttributeValue(Attribute.CKA_EXPONENT_1).getValue();
    return dP;
  }

  public BigInteger getPrimeExponentQ()
  {
    if(dQ == null)
      dQ = (BigInteger) key.getAttributeValue(Attribute.CKA_EXPONENT_2).getValue();
    return dQ;
  }

  public BigInteger getCrtCoefficient()
  {
    if(qInv == null)
      qInv = (BigInteger) key.getAttributeValue(Attribute.CKA_COEFFICIENT).getValue();
    return qInv;
  }

  /**
   * Only the public parts are shown, the modulus and public exponent in hex joined by a dot. The
   * private parts are never printed.
   */
  public String toString()
  {
    BigInteger modulusComp  = getModulus();
    BigInteger pubExpComp = getPublicExponent();
    if((modulusComp != null) && (pubExpComp != null))
      return (modulusComp.toString(16) + "." + pubExpComp.toString(16));
    else
      return new String("hardware protected key");
  }
}
