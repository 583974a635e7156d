package com.brivitra.line.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA helpers for smart-card officers, whose public key is stored as hex text.
 */
public class RSAOperation {

	public static PublicKey getPublicKey(String exponent, String modulus) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
	}
}
