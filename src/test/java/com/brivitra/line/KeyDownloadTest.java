/*
 * Drives terminal key download through port 7001. request builds a 0800 with processing code
 * 010000 and a field 62 header carrying the PIN mode, counter and serial. It adds an optional PIN
 * block in field 52 and then a MAC in field 64 under Terminal.FWK. keys checks an approved 0810
 * and decrypts its two keys, either under FWK with DESede or with the card's RSA private key. Each
 * key is checked against the check value in the reply and in the EPIC_TLE_TERMINAL row. start adds
 * a smart-card holder row copied from the officer's row, and the shared counter must rise with
 * every request.
 */
package com.brivitra.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.line.config.InitConfig;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminal key download (0800, processing code 010000) through the permanent listener.
 */
public class KeyDownloadTest {

	static final String OFFICER = "FO0000000001";
	static final String CARD = "SC0000000001";
	/**
	 * Stored as the card row's PINBLOCK and sent in field 52 for PIN mode 1.
	 */
	static final String PIN = "1234567890ABCDEF";
	/**
	 * The public half is stored in the card row; keys uses the private half to decrypt.
	 */
	static KeyPair card;

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		card = g.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) card.getPublic();
		// Deleting first lets a rerun insert the same serial again.
		TestServer.sql("DELETE FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", CARD);
		// Copies EFWK and KVC from the officer's row. The new row has its counters at 0 and a
		// download limit of 100, with the RSA modulus and exponent stored as hex.
		TestServer.sql("INSERT INTO EPIC_TLE_CARDHOLDERS (SERIALNO,SELECTEDDEVICE,ALGORITHEM,PINVERFICATION,STATUS,MAXTMKDOWNLOD,MAXCOUNTOR,MAXPINCOUNTOR,COUNTOR,EFWK,KVC,PINBLOCK,MODULES,EXPONENT)"
				+ " SELECT ?,1,2,1,1,100,0,0,'0',EFWK,KVC,?,?,? FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", CARD, PIN, pub.getModulus().toString(16), pub.getPublicExponent().toString(16), OFFICER);
	}

	/** Request counters rise; the service stores the last one of each officer after it answers. */
	static long counter;

	static long next(String serial) throws Exception {
		if (counter == 0)
			counter = Long.parseLong(TestServer.sql("SELECT MAX(CAST(COUNTOR AS UNSIGNED)) FROM EPIC_TLE_CARDHOLDERS"));
		// Pre-increment: each call returns a new, higher value.
		return ++counter;
	}

	static ISOMsg request(String tid, String serial, int pinMode, String pinBlock, long counter) throws Exception {
		ISOMsg m = Terminal.msg("0800", "010000", tid);
		m.set(62, Terminal.keyDownloadHeader(2, pinMode, counter, serial));
		if (pinBlock != null)
			m.set(52, ISOUtil.hex2byte(pinBlock));
		// Set after every other field, so any later change to the message (as in
		// refusalsCarryTheirCodes) leaves a MAC that no longer matches.
		m.set(64, Terminal.mac(m, ISOUtil.hex2byte(Terminal.FWK)));
		return m;
	}

	static ISOMsg download(String tid, String serial) throws Exception {
		// PIN mode 2 with no PIN block, the path the officer serial takes.
		return Terminal.send(7001, Terminal.TPDU, request(tid, serial, 2, null, next(serial)));
	}

	/** Checks an approved reply: its MAC, and each key against its check value and the terminal's row; gives the clear TMK and MEK. */
	static byte[][] keys(ISOMsg r, String tid, boolean rsa) throws Exception {
		assertEquals("0810", r.getMTI());
		assertEquals("00", r.getString(39));
		byte[] fwk = ISOUtil.hex2byte(Terminal.FWK);
		// The reply's MAC is recomputed under FWK and must match field 64.
		assertArrayEquals(Terminal.mac(r, fwk), r.getBytes(64));
		// p[0] is compared with KEYID. p[1] and p[2] are the encrypted TMK and its check value;
		// p[3] and p[4] are the MEK and its check value.
		String[] p = Terminal.keyDownloadParts(r.getString(62));
		byte[][] keys = new byte[2][];
		for (int i = 0; i < 2; i++) {
			byte[] enc = ISOUtil.hex2byte(p[1 + 2 * i]);
			if (rsa) {
				// Card path: PKCS #1 RSA decryption with the card's private key.
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, card.getPrivate());
				keys[i] = c.doFinal(enc);
			} else
				keys[i] = Terminal.des3(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", fwk, enc);
			// Both clear keys must be 16 bytes long.
			assertEquals(16, keys[i].length);
			assertEquals(p[2 + 2 * i], ISOUtil.hexString(Terminal.kvc(keys[i])));
			// await polls the row, because the service may store the values after it replies.
			TestServer.await(p[2 + 2 * i], "SELECT " + (i == 0 ? "TMKKVC" : "MEKKVC") + " FROM EPIC_TLE_TERMINAL WHERE TID=?", tid);
		}
		TestServer.await(p[0], "SELECT KEYID FROM EPIC_TLE_TERMINAL WHERE TID=?", tid);
		return keys;
	}

	@Test
	public void keyInjectionOfficerDownloadsKeysForTwoTerminals() throws Exception {
		// Readings taken before the two downloads. MAXCOUNTOR must then rise by 2, and alerts by
		// at least 2, since other activity may add more.
		String downloads = TestServer.sql("SELECT MAXCOUNTOR FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", OFFICER);
		String alerts = TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_ALERTS");
		for (String tid : new String[] { "10000001", "10000002" })
			keys(download(tid, OFFICER), tid, false);
		TestServer.await("" + (Integer.parseInt(downloads) + 2), "SELECT MAXCOUNTOR FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", OFFICER);
		assertTrue(Integer.parseInt(TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_ALERTS")) >= Integer.parseInt(alerts) + 2);
	}

	@Test
	public void smartCardGetsTheKeysUnderItsRsaKey() throws Exception {
		// PIN mode 1 with the PIN stored for CARD, so the keys come back under its RSA key.
		keys(Terminal.send(7001, Terminal.TPDU, request("10000002", CARD, 1, PIN, next(CARD))), "10000002", true);
	}

	/**
	 * Returns field 39 of the 0810 reply.
	 */
	static String refusal(ISOMsg m) throws Exception {
		ISOMsg r = Terminal.send(7001, Terminal.TPDU, m);
		assertEquals("0810", r.getMTI());
		return r.getString(39);
	}

	@Test
	public void refusalsCarryTheirCodes() throws Exception {
		ISOMsg m = request("10000001", OFFICER, 2, null, next(OFFICER));
		m.unset(62);
		// Each refusal below sets up one condition and expects its code. D3 is for a message
		// without field 62; D2 is for a short field 62 put in its place.
		assertEquals("D3", refusal(m));
		m.set(62, "0021011");
		assertEquals("D2", refusal(m));
		// E6 for an unknown serial, and C2 for an unknown TID.
		assertEquals("E6", refusal(request("10000001", "FO9999999999", 2, null, 1)));
		assertEquals("C2", refusal(request("19999999", OFFICER, 2, null, next(OFFICER))));
		m = request("10000001", OFFICER, 2, null, next(OFFICER));
		m.set(64, new byte[8]);
		// E1 for a zeroed MAC.
		assertEquals("E1", refusal(m));
		String pins = TestServer.sql("SELECT MAXPINCOUNTOR FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", CARD);
		// C9 for a wrong PIN block, which must also raise the card's MAXPINCOUNTOR by 1.
		assertEquals("C9", refusal(request("10000001", CARD, 1, "FFFFFFFFFFFFFFFF", next(CARD))));
		TestServer.await("" + (Integer.parseInt(pins) + 1), "SELECT MAXPINCOUNTOR FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?", CARD);
		keys(download("10000001", OFFICER), "10000001", false);
		// After a successful download, reusing that same counter gives C4.
		assertEquals("C4", refusal(request("10000001", OFFICER, 2, null, counter)));
		// Forcing MAXCOUNTOR up to the download limit must give E9. finally resets the officer's
		// MAXCOUNTOR to 0 for later tests.
		TestServer.sql("UPDATE EPIC_TLE_CARDHOLDERS SET MAXCOUNTOR=MAXTMKDOWNLOD WHERE SERIALNO=?", OFFICER);
		try {
			assertEquals("E9", refusal(request("10000001", OFFICER, 2, null, next(OFFICER))));
		} finally {
			TestServer.sql("UPDATE EPIC_TLE_CARDHOLDERS SET MAXCOUNTOR=0 WHERE SERIALNO=?", OFFICER);
		}
	}

	@Test
	public void unknownTerminalIsRegisteredWhenAutoRegistryIsOn() throws Exception {
		// Deleting the row makes the TID unknown. With auto-registration on, the download must
		// succeed and create the row that keys reads.
		TestServer.sql("DELETE FROM EPIC_TLE_TERMINAL WHERE TID=?", "19999998");
		InitConfig.SER_AUTO_REGISTER_STATUS = 1;
		try {
			keys(download("19999998", OFFICER), "19999998", false);
		} finally {
			InitConfig.SER_AUTO_REGISTER_STATUS = 0;
		}
	}
}
