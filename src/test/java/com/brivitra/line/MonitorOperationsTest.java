/*
 * Runs the server with a listener on port 7200 that collects every monitor record into RECORDS. It
 * then checks status and transaction records, operations on SERVICE_PORT, the logbk and logcl
 * scripts, removal of old backup sets, and alerts. Records arrive asynchronously, so await polls
 * RECORDS. op sends each request with a two-byte length and reads the answer framed the same way.
 * Tests that change static InitConfig fields restore them in finally blocks.
 */
package com.brivitra.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.OperationHandler;
import com.brivitra.line.logs.LogFileDelete;
import com.brivitra.line.util.MonitorMessageHandler;
import com.brivitra.line.util.SessionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import monitor.MonitorStandIn;

import org.jpos.iso.ISOUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor feed (to the stand-in on MONITORPORT 7200), the operations on SERVICE_PORT 7100,
 * the end-of-day log backup and the alerts. Opcode 4 (reboot) is never sent.
 */
public class MonitorOperationsTest {

	/**
	 * Synchronized because the serving thread adds records while await reads them.
	 */
	private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<>());
	private static ServerSocket monitor;

	/** Binds the port, waiting while another run holds it. */
	private static ServerSocket bind(int port) throws Exception {
		// Up to 62 attempts, 2 s apart (i runs from 0 to 61), before the last failure is rethrown.
		for (int i = 0;; i++) {
			ServerSocket ss = new ServerSocket();
			try {
				// Address reuse lets the bind succeed while an earlier socket on the port is still
				// closing.
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(port));
				return ss;
			} catch (Exception e) {
				ss.close();
				if (i > 60)
					throw e;
				Thread.sleep(2000);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding and closing these ports waits until they are free before the server starts.
		for (int port : new int[] { 7001, 7002, 7100 })
			bind(port).close();
		monitor = bind(7200);
		// MonitorStandIn.serve runs on a daemon thread; its exceptions, such as the one after stop
		// closes the socket, are ignored.
		Thread t = new Thread(() -> {
			try {
				MonitorStandIn.serve(monitor, RECORDS::add);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		assertTrue(TestServer.start());
	}

	@AfterClass
	public static void stop() throws Exception {
		monitor.close();
	}

	/**
	 * Up to 60 passes, 500 ms apart, which is about 30 s; returns null when nothing matches.
	 */
	private static String await(Predicate<String> p) throws Exception {
		for (int i = 0; i < 60; i++) {
			// Iterating a synchronized list requires holding its lock.
			synchronized (RECORDS) {
				for (String r : RECORDS)
					if (p.test(r))
						return r;
			}
			Thread.sleep(500);
		}
		return null;
	}

	/** Sends "opcode|user|ip" with a 2-byte length to the service port and gives the answer. */
	private static String op(String req) throws Exception {
		try (Socket s = new Socket("127.0.0.1", InitConfig.SERVICE_PORT)) {
			s.setSoTimeout(20000);
			// The high length byte is always 0 and the low byte is the length, so a request must
			// be under 256 bytes.
			new DataOutputStream(s.getOutputStream()).write(ISOUtil.concat(new byte[] { 0, (byte) req.length() }, req.getBytes()));
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The answer's length is read as an unsigned 16-bit value.
			byte[] res = new byte[in.readUnsignedShort()];
			in.readFully(res);
			return new String(res);
		}
	}

	private static String opStatus(int opcode) throws Exception {
		// The newest row for this opcode sent by user junit7.
		return TestServer.sql("SELECT STATUS FROM EPIC_TLE_OPERATION_ALERTS WHERE OPERATION=" + opcode + " AND USERNAME='junit7' ORDER BY OPERATION_ID DESC LIMIT 1");
	}

	private static int alerts(String msg) throws Exception {
		return Integer.parseInt(TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_ALERTS WHERE ALERTINFORMATION='" + msg + "'"));
	}

	/** A 0200 with fields 3 and 11 to the permanent listener; the NII comes from the TPDU. */
	private static void requestWithNii(String nii) throws Exception {
		// The TPDU carries the given NII, followed by a 0200 whose bitmap sets fields 3 and 11.
		// NII 0099 shows as 099 in the TXN record.
		byte[] msg = ISOUtil.hex2byte("60" + nii + "0000" + "0200" + "2020000000000000" + "000000" + "000007");
		try (Socket s = new Socket("127.0.0.1", 7001)) {
			s.getOutputStream().write(ISOUtil.concat(new byte[] { 0, (byte) msg.length }, msg));
			// No reply is read; the pause lets the server take the message before the socket
			// closes.
			Thread.sleep(1000);
		}
	}

	@Test
	public void monitorGetsTheStatusRecordsAndATxnRecord() throws Exception {
		// (?s) lets a pattern match a record that contains line breaks; each record type must
		// arrive within the await limit.
		for (String type : new String[] { "CONNECT@1", "TLESERV@EPIC-TLE-01@", "SYNC   ", "MEMORY @", "HSMDBST@[12]@1@", "CHANNEL@127.0.0.1@", "LISTENR@" })
			assertNotNull(type, await(r -> r.matches("(?s)" + type + ".*")));
		requestWithNii("0099");
		String txn = await(r -> r.startsWith("TXN    @") && r.contains("|NII           |                      099|"));
		assertNotNull(txn);
		// The record splits on '@'. Field 4 must be E3, and fields 5 and 6 are times that must not
		// be negative.
		String[] f = txn.split("@");
		assertEquals("E3", f[4]);
		assertTrue(Long.parseLong(f[5]) >= 0 && Long.parseLong(f[6]) >= 0);
	}

	@Test
	public void txnChannelTimeIsReceivedMinusSent() throws Exception {
		assertNotNull(await(r -> r.startsWith("CONNECT@1")));
		SessionManager s = new SessionManager();
		s.setTID("T7CHTIME");
		s.setRESPONSECODE("00");
		s.setTIME_L_REC(900);
		s.setTIME_C_SENT(1000);
		s.setTIME_C_REC(1250);
		s.setTIME_L_SENT(1300);
		// 1300 - 900 = 400 is the time from listener receipt to listener send, and 1250 - 1000 =
		// 250 is channel receipt minus channel send. Both appear in the record's ending.
		MonitorMessageHandler.sendTxn(s, "DISABLED", true);
		assertNotNull(await(r -> r.startsWith("TXN    @") && r.endsWith("@0@00@400@250@0@T7CHTIME")));
	}

	@Test
	public void operationsAreAnsweredRecordedAndAlerted() throws Exception {
		String backup = InitConfig.SER_LOG_BACKUP_PATH, root = InitConfig.SER_ROOT_PATH;
		Path tmp = Files.createTempDirectory("ops7");
		try {
			// 1 session restart reloads the basic settings
			TestServer.sql("UPDATE EPIC_TLE_INITCONFIG SET NOFLOGBACKUPFILE=4");
			assertEquals("00", op("1|junit7|10.0.0.7"));
			assertEquals(4, InitConfig.SER_NOF_LOG_BACKUP_FILES);
			// Answered operations are recorded with status 6; failed ones with 7, as in the
			// unknown-operation test.
			assertEquals("6", opStatus(1));
			assertEquals("00", op("6"));

			// 5 log backup runs bin/logbk into a set under LOGBACKUPPATH
			InitConfig.SER_LOG_BACKUP_PATH = tmp + "/backup/";
			int before = alerts("Perform system logs backup ..");
			assertEquals("00", op("5|junit7|10.0.0.7"));
			assertEquals("6", opStatus(5));
			assertEquals(before + 1, alerts("Perform system logs backup .."));
			File[] sets = new File(tmp + "/backup").listFiles();
			// Exactly one set directory, holding today's _INIT.TXT.
			assertEquals(1, sets.length);
			assertTrue(new File(sets[0], new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_INIT.TXT").exists());
			// The monitor must also get an ALERTST record starting with 31 and the alert text.
			assertNotNull(await(r -> r.equals("ALERTST@31Perform system logs backup ..")));

			// 3, 2 and 7 run <root>/bin/epictle by path; here a root whose epictle only notes its action
			Files.createDirectories(tmp.resolve("bin"));
			Files.createDirectories(tmp.resolve("logs/core"));
			Path epictle = tmp.resolve("bin/epictle");
			// The script appends its first argument to actions, one level above bin, so the order
			// of the calls can be checked.
			Files.write(epictle, "#!/bin/sh\necho \"$1\" >>\"$(dirname \"$0\")/../actions\"\n".getBytes());
			// The script must be executable to be run by path.
			epictle.toFile().setExecutable(true);
			InitConfig.SER_ROOT_PATH = tmp + "/";
			for (String[] o : new String[][] { { "3", "stopping" }, { "2", "starting" }, { "7", "restarting" } }) {
				int alerted = alerts("Perform service " + o[1] + " ..");
				assertEquals("00", op(o[0] + "|junit7|10.0.0.7"));
				assertEquals("6", opStatus(Integer.parseInt(o[0])));
				assertEquals(alerted + 1, alerts("Perform service " + o[1] + " .."));
			}
			// Opcodes 3, 2 and 7 must produce stop, start and restart, in that order.
			assertEquals(List.of("stop", "start", "restart"), Files.readAllLines(tmp.resolve("actions")));
		} finally {
			// Restored so later tests use the real root, backup path and three kept sets.
			InitConfig.SER_ROOT_PATH = root;
			InitConfig.SER_LOG_BACKUP_PATH = backup;
			TestServer.sql("UPDATE EPIC_TLE_INITCONFIG SET NOFLOGBACKUPFILE=3");
			InitConfig.SER_NOF_LOG_BACKUP_FILES = 3;
		}
	}

	@Test
	public void operationAlertsInsertedAtOnceEachGetTheIdOfTheirOwnRow() throws Exception {
		// Eight threads insert 10 alerts each, 80 distinct messages in all, recording the id
		// returned for each.
		Map<String, Integer> ids = new ConcurrentHashMap<>();
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			String msg = "junit7 alert " + t + " ";
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 10; i++)
						ids.put(msg + i, OperationHandler.insertOperationAlert(6, "junit7", "10.0.0.7", 5, msg + i));
				} catch (Exception e) {
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		// Exceptions in the threads are swallowed, so any failed insert shows up here as fewer
		// than 80 entries.
		assertEquals(80, ids.size());
		// Each id must lead to the row holding its own message, not to one inserted by another
		// thread at the same moment.
		for (Map.Entry<String, Integer> e : ids.entrySet())
			assertEquals(e.getKey(), TestServer.sql("SELECT MESSAGE FROM EPIC_TLE_OPERATION_ALERTS WHERE OPERATION_ID=?", e.getValue()));
	}

	@Test
	public void unknownOrEarlyOperationsAnswer01AndAreRecordedFailed() throws Exception {
		int before = alerts("Unsupported operation is found");
		// Opcode 9 is unsupported: the answer is 01, with status 7 and one more alert.
		assertEquals("01", op("9|junit7|10.0.0.7"));
		assertEquals("7", opStatus(9));
		assertEquals(before + 1, alerts("Unsupported operation is found"));
		// With SER_INT_STATUS false, even the valid opcode 5 gets 01 and status 7.
		InitConfig.SER_INT_STATUS = false;
		try {
			assertEquals("01", op("5|junit7|10.0.0.7"));
			assertEquals("7", opStatus(5));
		} finally {
			InitConfig.SER_INT_STATUS = true;
		}
	}

	@Test
	public void logbkCopiesTheDaysLogsAndLogclAlsoClearsThem() throws Exception {
		Path root = Files.createTempDirectory("eod7");
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Files.createDirectories(root.resolve("logs/core"));
		Files.write(root.resolve("logs/" + day + "_INFOR.TXT"), "x".getBytes());
		Files.write(root.resolve("logs/core/" + day + "_API_CORE_ERROR_.DMP"), "x".getBytes());
		// A file from another day, which must not be copied into either set.
		Files.write(root.resolve("logs/19990101_INFOR.TXT"), "x".getBytes());
		String bk = root + "/backup/";
		// logbk, then logcl, each with the root, the backup path and a set name; both must exit
		// with 0.
		for (String[] run : new String[][] { { "logbk", "20260101000001" }, { "logcl", "20260101000002" } })
			assertEquals(0, new ProcessBuilder(TestServer.ROOT + "bin/" + run[0], root + "/", bk, run[1]).inheritIO().start().waitFor());
		for (String set : new String[] { "20260101000001", "20260101000002" })
			assertArrayEquals(new String[] { day + "_API_CORE_ERROR_.DMP", day + "_INFOR.TXT" }, sorted(new File(bk + set).list()));
		// After logcl, only the core directory remains under logs.
		assertArrayEquals(new String[] { "core" }, new File(root + "/logs").list());
	}

	@Test
	public void logFileDeleteKeepsTheNewestSets() throws Exception {
		String backup = InitConfig.SER_LOG_BACKUP_PATH;
		Path bk = Files.createTempDirectory("sets7");
		try {
			InitConfig.SER_LOG_BACKUP_PATH = bk + "/";
			// Five set directories created out of order, plus a plain file that must survive.
			for (String set : new String[] { "20261203235700", "20261201235700", "20261205235700", "20261204235700", "20261202235700" })
				Files.createDirectories(bk.resolve(set + "/core"));
			Files.write(bk.resolve("notes.txt"), "x".getBytes());
			// With three sets kept, the three highest names remain and the two lowest are deleted.
			LogFileDelete.removeOldLogFiles();
			assertArrayEquals(new String[] { "20261203235700", "20261204235700", "20261205235700", "notes.txt" }, sorted(bk.toFile().list()));
			// Raising the limit to 5 while three sets remain deletes nothing: four entries stay.
			InitConfig.SER_NOF_LOG_BACKUP_FILES = 5;
			LogFileDelete.removeOldLogFiles();
			assertEquals(4, bk.toFile().list().length);
		} finally {
			InitConfig.SER_LOG_BACKUP_PATH = backup;
			InitConfig.SER_NOF_LOG_BACKUP_FILES = 3;
		}
	}

	private static String[] sorted(String[] a) {
		// Sorts in place, since File.list gives no order.
		Arrays.sort(a);
		return a;
	}

	@Test
	public void eventsAreAlertedToTheTableAndTheMonitor() throws Exception {
		int before = alerts("NII has not registered  :: 098");
		requestWithNii("0098");
		// An unregistered NII must alert both the monitor (an ALERTST record starting with 32) and
		// the table, with ALERT_TYPE 2.
		assertNotNull(await(r -> r.equals("ALERTST@32NII has not registered  :: 098")));
		assertEquals(before + 1, alerts("NII has not registered  :: 098"));
		assertEquals("2", TestServer.sql("SELECT ALERT_TYPE FROM EPIC_TLE_ALERTS WHERE ALERTINFORMATION='NII has not registered  :: 098' LIMIT 1"));
	}

	@Test
	public void hostFailAlertStatusDecidesHostFailureAlerts() throws Exception {
		SessionManager s = new SessionManager();
		s.setTID("T7HOSTF");
		s.setRESPONSECODE("G1");
		int status = InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS;
		try {
			// Only flag 0 with a host failure inserts nothing; the other three combinations each
			// add one row.
			for (int flag : new int[] { 0, 1 }) {
				InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS = flag;
				for (boolean hostFail : new boolean[] { true, false }) {
					String msg = "Issue 7 alert " + flag + " " + hostFail;
					int before = alerts(msg);
					s.setHOST_FAIL(hostFail);
					AlertHandler.insertAlert(s, msg, 3, 2);
					assertEquals(msg, before + (flag == 0 && hostFail ? 0 : 1), alerts(msg));
				}
			}
		} finally {
			InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS = status;
		}
	}
}
