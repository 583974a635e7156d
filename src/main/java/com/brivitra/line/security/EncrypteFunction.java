/*
 * Wraps JCE primitives used for key and MAC handling. It covers symmetric encrypt and decrypt that
 * take an IV only in CBC mode, a MAC built by encrypting a padded SHA-1 digest, and a key check
 * value. It also derives session keys by encrypting input under a key, RSA-encrypts a key under a
 * public key given as exponent and modulus, and assembles the session key-detail bytes. Mode
 * names, the IV and the check-value input come from HsmInit and InitConfig.
 */
package com.brivitra.line.security;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.FieldEngineerInfor;
import com.brivitra.line.util.SessionManager;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.jpos.iso.ISOUtil;
import org.jpos.security.Util;

public class EncrypteFunction {

	/**
	 * Encrypt data using symmetric algorithm
	 * 
	 * @param secretKey
	 * @param clearBytes
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(SecretKey secretKey, byte[] clearBytes,Provider provider,String mode,byte[]iv,String transformation) throws Exception {
		// CBC mode needs the IV; any other mode string initialises the cipher without one, so iv
		// is ignored.
		if(HsmInit.getENCR_MOE_CBC().equals(mode)){
			Cipher cipher = Cipher.getInstance(transformation,provider.getName());
			cipher.init(Cipher.ENCRYPT_MODE, secretKey,new IvParameterSpec(iv));
			return cipher.doFinal(clearBytes);
		}else{
			Cipher cipher = Cipher.getInstance(transformation,provider.getName());
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return cipher.doFinal(clearBytes);
		}
		
	}

	/**
	 * dycrypt data using symmetric algorithm
	 * 
	 * @param secretKey
	 * @param ciperBytes
	 * @return
	 * @throws Exception
	 */
	public static byte[] decrypt(SecretKey secretKey, byte[] ciperBytes,Provider provider,String mode,byte[]iv,String transformation) throws Exception {
		// Decryption needs the same key, mode, IV and transformation that were used to encrypt.
		if(HsmInit.getENCR_MOE_CBC().equals(mode)){
			Cipher cipher = Cipher.getInstance(transformation,provider.getName());
			cipher.init(Cipher.DECRYPT_MODE, secretKey,new IvParameterSpec(iv));
			return cipher.doFinal(ciperBytes);
		}else{
			Cipher cipher = Cipher.getInstance(transformation,provider.getName());
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(ciperBytes);
		}
		
	}

	/**
	 * calculate hash(SHA-1) for given data
	 * 
	 * @param input
	 * @return
	 * @throws Exception
	 */
	private static byte[] getSHA1(String input,Provider provider) throws Exception {
		// The 20-byte digest gets the 4-byte suffix 80 00 00 00, giving 24 bytes, which is three
		// whole 8-byte blocks.
		MessageDigest msd = MessageDigest.getInstance("SHA-1",provider);

		// Compute message digest of the input.
		byte[] digest = msd.digest(input.getBytes());
		byte [] suffix=new byte[4];
		suffix[0]=(byte)Integer.parseInt("80", 16);			
		return  ISOUtil.concat(digest,suffix);
	}

	/**
	 * Create MAC using given data
	 * 
	 * @param input
	 * @param key
	 * @param msg
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static byte[] CreateMAC(byte[] input, SecretKey key, String msg,
			SessionManager session,Provider provider,String transformation) throws Exception {

		// The hex text of the input is hashed, not the raw bytes.
		String hex_input = ISOUtil.hexString(input);
		LogFileHandler.logWriter(msg + " Message for SHA-1 " + hex_input,  session.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
		byte[] sha1 = EncrypteFunction.getSHA1(hex_input,provider);
		LogFileHandler.logWriter(msg + " SHA-1 " + ISOUtil.hexString(sha1),session.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);

		byte[] mac = EncrypteFunction.encrypt(key, sha1,provider,HsmInit.getENCR_MOE_CBC(),InitConfig.SER_IV,transformation);
		// Keeps the 8 ciphertext bytes starting at offset 16; for the 24-byte input with no added
		// padding, this is the last CBC block.
		byte[] mac_org = ISOUtil.hex2byte(ISOUtil.hexString(mac, 16, 8));
		LogFileHandler.logWriter(msg + " Mac " + ISOUtil.hexString(mac_org),session.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);

		return mac_org;
	}

	/**
	 * compare MAC
	 * 
	 * @param mac1
	 * @param mac2
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static boolean compareMAC(byte[] mac1, byte[] mac2, SessionManager session)
			throws Exception {
		// Arrays.equals returns true when both arrays are null and false when only one is.
		if (Arrays.equals(mac1, mac2)) {
			return true;
		}
		return false;
	}

	/**
	 * Create Kvc
	 * 
	 * @param skey
	 * @param provider
	 * @param transformation
	 * @return
	 * @throws Exception
	 */
	public static byte[] createKVC(SecretKey skey, Provider provider,String transformation) throws Exception {

		// Encrypts the IZV value in ECB mode, where the IV is not used, and keeps the first 3
		// bytes as the check value.
		byte[] kvc = encrypt(skey, HsmInit.getIZV(),provider,HsmInit.getENCR_MOE_ECB(),InitConfig.SER_IV,transformation);
		return ISOUtil.hex2byte(ISOUtil.hexString(kvc, 0, 3));

	}

	/**
	 * compare Kvc
	 * 
	 * @param kvc1
	 * @param kvc2
	 * @return
	 * @throws Exception
	 */
	public static boolean compareKVC(byte[] kvc1, byte[] kvc2) throws Exception {
		if (Arrays.equals(kvc1, kvc2))
			return true;
		return false;
	}

	public static SecretKey generateSessionUniqKey(SecretKey key, byte[] input,Provider provider,String algorithm,String transformation,String algo_type) throws Exception {
		// When the TDES mode string ends with algo_type, the DES parity bits of the derived bytes
		// are adjusted; otherwise the encrypted bytes are used as they are.
		if (HsmInit.getTDES_ALGO_MODE().endsWith(algo_type)) {
			byte[] makeKey = encrypt(key, input,provider,HsmInit.getENCR_MOE_CBC(),InitConfig.SER_IV,transformation);
			Util.adjustDESParity(makeKey);
			return new SecretKeySpec(makeKey, algorithm);
		}
		
		else{
			byte[] makeKey = encrypt(key, input,provider,HsmInit.getENCR_MOE_CBC(),InitConfig.SER_IV,transformation);
			return new SecretKeySpec(makeKey, algorithm); 
			
		}

	}

	public static byte[] getRSAenKeys(byte[] key, SessionManager session,FieldEngineerInfor moduCard,Provider provider,String algorithm) throws Exception {
		
		// The given provider is added, and the cipher is then looked up under the provider name
		// BC.
		Security.addProvider(provider);
		Cipher cipher =  Cipher.getInstance(algorithm, "BC");
		PublicKey pubkey = RSAOperation.getPublicKey(moduCard.getEXPONENT(),moduCard.getMODULES());
		cipher.init(Cipher.ENCRYPT_MODE, pubkey);
		return cipher.doFinal(key);

	}
	
	
	public static void setUniKeyDetails(SessionManager session)
			throws Exception {

		// The counter, key id and app id hex strings plus ten zero digits are decoded as hex; for
		// example, "0001", "01" and "02" give 18 digits, which is 9 bytes. The total length must
		// be even for Hex.decode.
		String UDATA = session.getTLE_H_COUNTOR() + session.getTLE_H_KEYID()
				+ session.getTLE_H_APPID() + "0000000000";

		byte[] UNKEY = Hex.decode(UDATA);
		session.setSESSION_KEY_DETAIL(UNKEY);
	}
	

}
