package com.brivitra.line.security.esm.dukpt;

import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.security.HsmInit;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.security.Provider;
import java.util.BitSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOUtil;
import org.jpos.security.Util;

/**
 * Derives DUKPT working keys from a 16-byte initial key and a hex KSN. All keys handled here are
 * 16-byte double-length DES keys.
 */
public class DUKPTFutureKey {

	private static byte[] ILOR = ISOUtil.hex2byte("C0C0C0C000000000C0C0C0C000000000");
	private static byte[] PINLOR = ISOUtil.hex2byte("0000000000FF00000000000000FF0000");
	private static byte[] MACLOR = ISOUtil.hex2byte("000000FF00000000000000FF00000000");

	/**
	 * The KSN needs at least 20 hex chars: chars 4-13 are the serial part and chars 14 onward are
	 * the counter. L is used as the starting current key as given. The key reached before PINLOR
	 * is applied is stored in the session for getResponseKey.
	 */
	public static SecretKey terminalFuturKey(String KSN, byte[] L, Provider paymentSecurityProvider, SessionManager session)
			throws Exception {

		String TC = KSN.substring(14);

		// Key serial number part of the KSN, without the counter
		String KSN1 = KSN.substring(4, 14);

		// Rightmost 8 bytes of the KSN
		byte[] R8 = ISOUtil.hex2byte(KSN.substring(4));
		TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_SECURITY, session.getTHREAD_NO(),
		"Transaction (KSN) "+KSN);
		
		// Set Intial Key to Current Key
		byte[] CURNT_KEY = L;

		// Set R3 to Counter
		BitSet R3 = DUKPTHelpMethod.getCounter21Bits(TC);
		
		// Initialize Shift Register
		BitSet SR = DUKPTHelpMethod.initSR21BitSet();

		// SR.and(R3) overwrites SR, so TEMP keeps the unmasked shift register. Each step restores
		// SR from TEMP before shifting it.
		BitSet TEMP = (BitSet) SR.clone();

		// SR walks from bit 0 (the counter's top bit) to bit 21, one position per pass. Pass 21
		// only logs, because the counter has 21 bits (0-20).
		for (int i = 0; i <= 21; i++) {
			// If SR[21] is set, then end of generation process:
			if (!SR.get(21)) {

				// Logical AND C and SR:
				SR.and(R3);

				// If all bits are zero, move on to the next SR bit
				if (SR.isEmpty()) {
					// Move on to the next SR bit
					SR = TEMP;
					DUKPTHelpMethod.shiftOneBitRightOfSR(SR);
					TEMP = (BitSet) SR.clone();

				} else {

					// Left Half of Current Key
					byte[] CURNT_KEY_L = ISOUtil
							.hex2byte(ISOUtil.hexString(CURNT_KEY, 0, 8));
					// Right Half of Current Key
					byte[] CURNT_KEY_R = ISOUtil
							.hex2byte(ISOUtil.hexString(CURNT_KEY, 8, 8));

					// TMP_SR.length() is the SR position plus one. The counter bits from the top
					// down to SR are kept and lower bits dropped, e.g. R3 {2,9} with SR at 2 gives
					// {2}.
					BitSet TMP_R3 = (BitSet) R3.clone();
					BitSet TMP_SR = (BitSet) SR.clone();

					// Counter bits up to the SR bit
					TMP_R3 = TMP_R3.get(0, TMP_SR.length());

					// Add the SR bit to the counter bits
					TMP_R3.or(TMP_SR);

					// 10 serial hex chars plus 6 counter hex chars make one 8-byte DES block.
					String TEMP_KSN_R8 = KSN1 + DUKPTHelpMethod.getTChexValue(TMP_R3);
					R8 = ISOUtil.hex2byte(TEMP_KSN_R8);

					// R8 XOR Right side of Current Key
					byte[] R8A = ISOUtil.xor(R8, CURNT_KEY_R);
					// Flag 2 selects single DES keyed by the 8-byte left half.
					R8A = encrypt(CURNT_KEY_L, R8A, paymentSecurityProvider, 2);
					R8A = ISOUtil.xor(R8A, CURNT_KEY_R);

					// The other half of the new key repeats the same steps under the current key
					// XORed with ILOR.
					byte[] CURNT_KEY_XOR = ISOUtil.xor(CURNT_KEY, ILOR);

					byte[] CURNT_KEY_XOR_L = ISOUtil.hex2byte(ISOUtil.hexString(
							CURNT_KEY_XOR, 0, 8));
					byte[] CURNT_KEY_XOR_R = ISOUtil.hex2byte(ISOUtil.hexString(
							CURNT_KEY_XOR, 8, 8));

					byte[] R8B = ISOUtil.xor(R8, CURNT_KEY_XOR_R);
					R8B = encrypt(CURNT_KEY_XOR_L, R8B,
							paymentSecurityProvider, 2);

					R8B = ISOUtil.xor(R8B, CURNT_KEY_XOR_R);

					// New current key: R8B as left half, R8A as right half
					CURNT_KEY = ISOUtil.concat(R8B, R8A);

					// Move on to the next SR bit
					SR = TEMP;
					DUKPTHelpMethod.shiftOneBitRightOfSR(SR);
					TEMP = (BitSet) SR.clone();
				}
			} else {
				TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_SECURITY, session.getTHREAD_NO(),
				"SR one bit shifted off "+i);
			}
		}

		// getResponseKey later derives its key from this stored value, so it is saved before
		// PINLOR is applied.
		session.setDUKPT_SESSION_KEY(CURNT_KEY);
		
		CURNT_KEY = ISOUtil.xor(CURNT_KEY, PINLOR);

		// Each half of the variant key is encrypted under the whole variant key (flag 1, triple
		// DES). Parity is set before the key is returned.
		byte[] dkey_l = encrypt(CURNT_KEY, ISOUtil.hex2byte(ISOUtil.hexString(
				CURNT_KEY, 0, 8)), paymentSecurityProvider, 1);

		byte[] dkey_r = encrypt(CURNT_KEY, ISOUtil.hex2byte(ISOUtil.hexString(
				CURNT_KEY, 8, 8)), paymentSecurityProvider, 1);

		CURNT_KEY = ISOUtil.concat(dkey_l, dkey_r);
		Util.adjustDESParity(CURNT_KEY);

		return new SecretKeySpec(CURNT_KEY, "DESede");
	}

	/**
	 * Needs terminalFuturKey to have stored the session key in the session first. Uses the HsmInit
	 * provider, not the caller's provider.
	 */
	public static SecretKey getResponseKey(SessionManager session) throws Exception {
		byte[] tstKey = ISOUtil.xor(session.getDUKPT_SESSION_KEY(), MACLOR);

		byte[] dkey_l = encrypt(tstKey, ISOUtil.hex2byte(ISOUtil.hexString(
				tstKey, 0, 8)), HsmInit.getPROVIDER(), 1);

		byte[] dkey_r = encrypt(tstKey, ISOUtil.hex2byte(ISOUtil.hexString(
				tstKey, 8, 8)), HsmInit.getPROVIDER(), 1);

		tstKey = ISOUtil.concat(dkey_l, dkey_r);
		Util.adjustDESParity(tstKey);

		return new SecretKeySpec(tstKey, "DESede");
	}

	/**
	 * Flag 1 means triple DES with K. Any other value means single DES with an 8-byte K. b must be
	 * a multiple of 8 bytes (NoPadding). K is cloned before parity adjustment, so the caller's
	 * array is left unchanged.
	 */
	public static byte[] encrypt(byte[] K, byte[] b, Provider p,
			int tripleDESflage) throws Exception {

		Cipher CIPHER = null;
		SecretKey secretKey = null;
		if (tripleDESflage == 1) {
			byte[] encr_key = K.clone();
			Util.adjustDESParity(encr_key);
			secretKey = new SecretKeySpec(encr_key, "DESede");
			CIPHER = Cipher.getInstance("DESede/ECB/NoPadding",
					p.getName());
			CIPHER.init(Cipher.ENCRYPT_MODE, secretKey);
			return CIPHER.doFinal(b);
		} else {
			byte[] encr_key = K.clone();
			Util.adjustDESParity(encr_key);
			secretKey = new SecretKeySpec(encr_key, "DES");
			CIPHER = Cipher.getInstance("DES/ECB/NoPadding",
					p.getName());
			CIPHER.init(Cipher.ENCRYPT_MODE, secretKey);
			return CIPHER.doFinal(b);
		}
	}
}
