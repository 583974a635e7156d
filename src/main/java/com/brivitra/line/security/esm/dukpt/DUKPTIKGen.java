package com.brivitra.line.security.esm.dukpt;

import com.brivitra.line.security.HsmInit;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOUtil;

public class DUKPTIKGen {

	private static byte[] CONT_A = ISOUtil.hex2byte("C0C0C0C000000000C0C0C0C000000000");

	/**
	 * The KSN needs at least 16 hex chars. Both halves encrypt the same 8-byte block, so BDK_TMK
	 * must suit the configured triple-DES algorithm.
	 */
	public static byte[] getI(String KSN, Provider p, byte[] BDK_TMK)
			throws Exception {

		// Leftmost 8 bytes of the KSN
		byte[] L8_KSN = ISOUtil.hex2byte(KSN.substring(0, 16));

		// Left half of the initial key
		byte[] LKI = encrypt(BDK_TMK, L8_KSN, p);

		// Exclusive-OR BDK with C0 C0 C0 C0 00 00 00 00 C0 C0 C0 C0 00 00 00 00.
		byte[] BDK_XOR = ISOUtil.xor(BDK_TMK, CONT_A);				

		// Right half of the initial key
		byte[] RKI = encrypt(BDK_XOR, L8_KSN, p);

		return ISOUtil.concat(LKI, RKI);	 // 16 bytes

	}

	public static byte[] encrypt(byte[] K, byte[] b, Provider p)
			throws Exception {

		// Unlike DUKPTFutureKey.encrypt, the key bytes are used as given, with no parity
		// adjustment.
		SecretKey secretKey = new SecretKeySpec(K, HsmInit.getTDES_ALGORITHEM());
		Cipher CIPHER = Cipher.getInstance(
				HsmInit.getTDES_ECB_TRANSFORM(), p.getName());
		CIPHER.init(Cipher.ENCRYPT_MODE, secretKey);
		return CIPHER.doFinal(b);
	}
}
