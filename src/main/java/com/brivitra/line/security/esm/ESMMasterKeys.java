/*
 * Does master-key work in software with InitConfig.ESM_* keys, which ESMInit.loadESMkeys and
 * ESMKeysLoad.loadMasterKeysUsingWrapp fill. getTMK, getMEK and getFWK decrypt a wrapped key under
 * the matching ESM key. The session-key methods encrypt a key's encoded bytes under one. Every
 * call uses HsmInit's ECB mode and TDES ECB transform and reads the ESM key fresh each time.
 */
package com.brivitra.line.security.esm;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.security.EncrypteFunction;
import com.brivitra.line.security.HsmInit;

import java.security.Key;
import java.security.Provider;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * HsmMasterKey's work in software, under the ESM module's master keys (InitConfig.ESM_*).
 */
public class ESMMasterKeys {

	public static Key getTMK(byte[] eTMK, Provider provider, String algorithem) throws Exception {
		return new SecretKeySpec(decrypt(InitConfig.ESM_TMK, eTMK, provider), algorithem);
	}

	public static Key getMEK(byte[] eMEK, Provider provider, String algorithem) throws Exception {
		return new SecretKeySpec(decrypt(InitConfig.ESM_MEK, eMEK, provider), algorithem);
	}

	public static Key getFWK(byte[] eFWK, Provider provider, String algorithem) throws Exception {
		return new SecretKeySpec(decrypt(InitConfig.ESM_FWK, eFWK, provider), algorithem);
	}

	/**
	 * Encrypts under the same key, mode and transform that getTMK decrypts with.
	 */
	public static byte[] geteTMKsessionKey(Key key, Provider provider) throws Exception {
		return encrypt(InitConfig.ESM_TMK, key.getEncoded(), provider);
	}

	public static byte[] geteMKEsessionKey(Key key, Provider provider) throws Exception {
		return encrypt(InitConfig.ESM_MEK, key.getEncoded(), provider);
	}

	/**
	 * wrapKey must be a SecretKey, or the cast throws ClassCastException.
	 */
	public static byte[] getWrapKey(Key key, Key wrapKey, Provider provider) throws Exception {
		return encrypt((SecretKey) wrapKey, key.getEncoded(), provider);
	}

	private static byte[] encrypt(SecretKey key, byte[] data, Provider provider) throws Exception {
		return EncrypteFunction.encrypt(key, data, provider, HsmInit.getENCR_MOE_ECB(), null, HsmInit.getTDES_ECB_TRANSFORM());
	}

	private static byte[] decrypt(SecretKey key, byte[] data, Provider provider) throws Exception {
		return EncrypteFunction.decrypt(key, data, provider, HsmInit.getENCR_MOE_ECB(), null, HsmInit.getTDES_ECB_TRANSFORM());
	}
}
