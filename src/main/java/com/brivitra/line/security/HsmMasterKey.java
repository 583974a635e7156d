/*
 * Generates session keys and converts them to and from encrypted form using the BDK keys cached by
 * HsmInit and its wrapping key store. Every method except genrateSessionKey goes through
 * HsmInit.getWRAPKEYSTORE, so it needs HsmInit.init to have run first.
 */
package com.brivitra.line.security;

import java.security.Key;
import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.jpos.iso.ISOUtil;

public class HsmMasterKey {

	
	/**
	 * The key size is fixed at 128 bits, whatever algorithm is named.
	 */
	public static Key genrateSessionKey(Provider provider,String algorithem) throws Exception {
		
		KeyGenerator genKey = KeyGenerator.getInstance(algorithem,provider);	
		genKey.init(128);	
		return genKey.generateKey();
	}
	/**
	 * Wraps the given key under BDK_TMK with transformation tf; the MEK and FWK variants below
	 * differ only in the wrapping key.
	 */
	public static byte[] geteTMKsessionKey(Key des2Key,String tf) throws Exception{
		return HsmInit.getWRAPKEYSTORE().wrapKey(HsmInit.getBDK_TMK(), tf, des2Key);
	}
	public static byte[] geteMKEsessionKey(Key des2Key,String tf) throws Exception{
		return HsmInit.getWRAPKEYSTORE().wrapKey(HsmInit.getBDK_MEK(), tf, des2Key);
	}
	public static byte[] geteFWKsessionKey(Key des2Key,String tf) throws Exception{
		return HsmInit.getWRAPKEYSTORE().wrapKey(HsmInit.getBDK_FWK(), tf, des2Key);
	}
	
	/**
	 * Extends the encrypted key with getTrpleDesFormat before unwrapping it under BDK_TMK, so a
	 * 16-byte eTMK is passed on as 24 bytes; algorithem names the type of the recovered key.
	 */
	public static Key getTMK(byte[] eTMK,String tf,String algorithem) throws Exception{
		
		return HsmInit.getWRAPKEYSTORE().unwrapKey(HsmInit.getBDK_TMK(), tf,getTrpleDesFormat(eTMK), algorithem);
	}
	public static Key getMEK(byte[] eMKE,String tf,String algorithem) throws Exception{
		return HsmInit.getWRAPKEYSTORE().unwrapKey(HsmInit.getBDK_MEK(), tf,getTrpleDesFormat(eMKE), algorithem);
	}
	public static Key getFWK(byte[] eFWK,String tf,String algorithem) throws Exception{
		return HsmInit.getWRAPKEYSTORE().unwrapKey(HsmInit.getBDK_FWK(), tf,getTrpleDesFormat(eFWK), algorithem);
	}
	
	// appends the first 8 bytes again to form a 3-key triple DES value
	private static byte[] getTrpleDesFormat(byte[] tdes) throws Exception {
		
		// The first 8 bytes are copied through a hex round trip, so tdes must be at least 8 bytes
		// long; for example, two 8-byte halves K1 K2 become K1 K2 K1.
		return ISOUtil.concat(tdes, ISOUtil.hex2byte(ISOUtil.hexString(tdes,0,8)));
	}
	/**
	 * Unlike the methods above, the caller supplies the wrapping key, so any key can be wrapped
	 * under any other.
	 */
	public static byte [] getWrapKey(Key key, Key wrapKey,String tf)throws Exception{
		
		return HsmInit.getWRAPKEYSTORE().wrapKey(wrapKey, tf, key);
	}
}
