/*
 * Checks the service's start-up. A start whose root holds no settings must throw
 * FileNotFoundException, and TestServer.start from the project root must then succeed. The tests
 * then check the status flags, the day's INIT log, the restart alert row and the listener on 7001.
 * Loading the ESM keys must succeed only while the stored TMK check value matches.
 */
package com.brivitra.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.InitializeModule;
import com.brivitra.line.security.esm.ESMInit;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	/** A first start that fails (no settings under its root) leaves the next start to start everything. */
	@BeforeClass
	public static void start() throws Exception {
		// The root points at target/, which holds no settings, so init must throw before
		// TestServer.start sets the real root.
		InitConfig.SER_ROOT_PATH = TestServer.ROOT + "target/";
		try {
			InitializeModule.init();
			fail();
		} catch (FileNotFoundException e) {
		}
		assertTrue(TestServer.start());
	}

	@Test
	public void startsEveryStageAndServesTheSeededListener() throws Exception {
		assertTrue(InitConfig.SER_INT_STATUS);
		assertTrue(InitializeModule.isXmlConfig() && InitializeModule.isDbPool() && InitializeModule.isServerConfig() && InitializeModule.isPsgLogin() && InitializeModule.isCoreAPI());
		String init = new String(Files.readAllBytes(Paths.get(TestServer.ROOT + "logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_INIT.TXT")));
		assertTrue(init.contains("| HSM login             |                        true|"));
		// Only the part of the INIT log after its last start banner is searched, so a false
		// written by an earlier start is not counted.
		assertFalse(init.substring(init.lastIndexOf("EPIC-TLE STARTING VALUES")).contains("false"));
		// COUNT(*)>0 comes back as the string 1 when at least one such alert row exists.
		assertEquals("1", TestServer.sql("SELECT COUNT(*)>0 FROM EPIC_TLE_ALERTS WHERE ALERTINFORMATION='Epic TLE server has been restared'"));
		assertTrue(TestServer.listening(7001));
	}

	@Test
	public void esmLoadChecksEachKeyAgainstItsCheckValue() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		assertTrue(ESMInit.loadESMkeys(Security.getProvider("BC"), "DESede"));
		String kvc = TestServer.sql("SELECT TMKKVC FROM EPIC_TLE_ESMODULE");
		try {
			// The stored check value is overwritten, so the same key load must now fail.
			TestServer.sql("UPDATE EPIC_TLE_ESMODULE SET TMKKVC='000000'");
			assertFalse(ESMInit.loadESMkeys(Security.getProvider("BC"), "DESede"));
		} finally {
			// The saved check value goes back even when the assertion fails, so the row is left as
			// it was.
			TestServer.sql("UPDATE EPIC_TLE_ESMODULE SET TMKKVC=?", kvc);
		}
	}
}
