/*
 * Starts the server with ESMSTATUS set to 1 in EPIC_TLE_INITCONFIG. It then checks that the loaded
 * configuration holds 1 and that HsmInit chose the provider named "BC". A key download and a TLE
 * sale are then run under that mode, using helpers and the static host field shared with
 * TransactionTest and KeyDownloadTest.
 */
package com.brivitra.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.security.HsmInit;

import host.BankHostStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service in its ESM (software key module) mode: ESMSTATUS 1.
 */
public class EsmModeTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the test bank host on port 7300 from config/iso/host.xml and stores it where the
		// TransactionTest helpers look for it.
		TransactionTest.host = BankHostStandIn.start(7300, 1, 1, true, TestServer.ROOT + "config/iso/host.xml");
		TestServer.sql("UPDATE EPIC_TLE_INITCONFIG SET ESMSTATUS=1");
		try {
			assertTrue(TestServer.start());
		} finally {
			// Restored in finally even if start fails, so later classes read ESMSTATUS 0. The
			// running server keeps the value it read at start.
			TestServer.sql("UPDATE EPIC_TLE_INITCONFIG SET ESMSTATUS=0");
		}
		assertEquals(1, InitConfig.SER_ESM_STATUS);
		// In this mode the server's provider must be the one named "BC".
		assertEquals("BC", HsmInit.getPROVIDER().getName());
	}

	@Test
	public void keyDownloadUnderTheEsmKeys() throws Exception {
		// Officer download for TID 10000001, decrypted under FWK, not RSA.
		KeyDownloadTest.keys(KeyDownloadTest.download("10000001", KeyDownloadTest.OFFICER), "10000001", false);
	}

	@Test
	public void tleSaleUnderTheEsmKeys() throws Exception {
		// Waits up to 50 × 200 ms = 10 s for permanent connection 1 to connect, then goes on
		// either way.
		for (int i = 0; i < 50 && !InitConfig.PERMANENT.get(1).isConnect(); i++)
			Thread.sleep(200);
		TransactionTest.download("10000002", 2);
		// The sale for 10000002 runs after that terminal's download and must come back approved.
		TransactionTest.approved(TransactionTest.tle(TransactionTest.sale("10000002"), Terminal.TPDU, "0021", 2, 1, "10000002"));
	}
}
