/*
 * Checks how TxnUtil.setTLEHeaderInfor splits a TLE header string into a SessionManager's getters
 * under selector 2 and selector 1, including an all-zero header, and how its TPDU helpers swap,
 * remap, read and compare the 5-byte routing prefix.
 */
package com.brivitra.line.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jpos.iso.ISOUtil;
import org.junit.Test;

public class TxnUtilTest {

	@Test
	public void transactionHeaderOfField57() {
		SessionManager s = new SessionManager();
		// The pieces have fixed widths, 4+2+6×1+1+8+12+6+20+9+6 = 74 characters, and each getter
		// below is checked against one piece, so the length check guards these offsets.
		String h = "0021" + "01" + "1" + "2" + "4" + "1" + "2" + "2" + "~" + "10000001" + "121716080001" + "00002A" + "74980200100000100007" + "000000000" + "A1B2C3";
		assertEquals(74, h.length());
		TxnUtil.setTLEHeaderInfor(s, h, 2);
		assertEquals(h, s.getTLE_H_HEADER());
		assertEquals("0021", s.getTLE_H_APPID());
		assertEquals(1, s.getTLE_H_EN_ALGO_CODE());
		assertEquals("3DES", s.getTLE_H_EN_ALGO());
		assertEquals("2", s.getTLE_H_UNIQ_KEY_TYPE());
		assertEquals(4, s.getTLE_H_MAC_ALGO_CODE());
		assertEquals(1, s.getTLE_H_EN_MODE_CODE());
		assertEquals("FULL", s.getTLE_H_EN_MODE());
		assertEquals(2, s.getTLE_H_KEY_SIZE_CODE());
		// A code of 2 here gives OFFLINE, while a code of 1 in the next test gives ONLINE.
		assertEquals("OFFLINE", s.getTLE_H_PIN_VERY_MODE());
		assertEquals("~", s.getTLE_H_DELIMETER());
		assertEquals("10000001", s.getTLE_H_KDL_TID());
		assertEquals("121716080001", s.getTLE_H_KEYID());
		assertEquals("00002A", s.getTLE_H_COUNTOR());
		assertEquals("74980200100000100007", s.getTLE_H_KSN());
		assertEquals("A1B2C3", s.getTLE_H_U_KVC());
	}

	@Test
	public void keyDownloadHeaderOfField62() throws Exception {
		SessionManager s = new SessionManager();
		// This layout has one single-digit field fewer, so its delimiter sits at index 11 rather
		// than 12, and it ends in a 20-character serial padded with spaces.
		TxnUtil.setTLEHeaderInfor(s, "0021" + "01" + "1" + "1" + "4" + "2" + "1" + "~" + "000012" + "12" + "FO0000000001        ", 1);
		assertEquals(1, s.getTLE_H_PIN_VERY_MODE_CODE());
		assertEquals("ONLINE", s.getTLE_H_PIN_VERY_MODE());
		assertEquals(2, s.getTLE_H_KEY_SIZE_CODE());
		assertEquals("~", s.getTLE_H_DELIMETER());
		assertEquals("000012", s.getTLE_H_COUNTOR());
		assertEquals("FO0000000001", s.getTLE_H_KDL_SERIAL_NO());
		// the zero header the key download uses for a missing or short field 62
		TxnUtil.setTLEHeaderInfor(s, ISOUtil.zeropad("", 40), 1);
		assertEquals("", s.getTLE_H_KDL_SERIAL_NO());
		assertEquals(0, s.getTLE_H_EN_ALGO_CODE());
	}

	@Test
	public void tpduHelpersRouteTheHostReplyBackToItsRequest() throws Exception {
		byte[] terminal = ISOUtil.hex2byte("6000010002");
		// 6000010002 becomes 6000020001: the first byte stays, and bytes 1-2 and 3-4 trade places.
		assertArrayEquals(ISOUtil.hex2byte("6000020001"), TxnUtil.getExchangTPDU(terminal));
		// The NII is the last three hex digits of bytes 1-2, so 0001 gives 001.
		assertEquals("001", TxnUtil.getNIIOfTPDU(terminal));
		byte[] a = TxnUtil.getChannelTPDU(terminal), b = TxnUtil.getChannelTPDU(terminal);
		assertEquals("600001", ISOUtil.hexString(a, 0, 3));
		// Two calls on the same input give arrays that differ although their first three bytes
		// match, so the last two bytes vary from call to call.
		assertFalse(TxnUtil.compareByteArray(a, b));
		// the host answers with source and destination swapped
		byte[] reply = { a[0], a[3], a[4], a[1], a[2] };
		assertTrue(TxnUtil.compareByteArray(TxnUtil.getExchangTPDU(a), reply));
		assertFalse(TxnUtil.compareByteArray(null, reply));
		// "7" becomes 0007 in bytes 1-2, and the source bytes 0002 are kept.
		assertEquals("6000070002", ISOUtil.hexString(TxnUtil.getMapNIITPDU("7", terminal)));
		assertEquals("600003", ISOUtil.hexString(TxnUtil.getDefualtTPDU("003"), 0, 3));
	}
}
