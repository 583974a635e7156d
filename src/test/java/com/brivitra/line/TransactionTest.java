/*
 * Drives sales from terminals through the listener on 7001 to bank hosts and back. The tests check
 * approvals, the MACs and field 57 of replies, the database counters and the service's day logs.
 * Setup starts hosts on 7300, 7306 and 7307, an unanswering socket on 7308 and a relay on 7310. It
 * then seeds channels 2 to 8, NIIs 003 to 010 and terminals 10000003 and 10000004, starts the
 * service and downloads keys for three terminals. Tests share the static key map and the running
 * counter, which tle increments per request. cleanUp runs both before setup and after the class.
 */
package com.brivitra.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.security.esm.dukpt.DUKPTFutureKey;
import com.brivitra.line.util.SessionManager;

import host.BankHostStandIn;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions from terminals through the listener to the bank host stand-in and back.
 */
public class TransactionTest {

	/**
	 * Both tracks carry card number 4111111111111111; the block-BIN part of
	 * refusalsCarryTheirCodes relies on its first six digits, 411111.
	 */
	static final String TRACK2 = "4111111111111111=29122011234567890";
	static final String TRACK1 = "B4111111111111111^TEST CARD^29122011234567890";
	/**
	 * silent accepts connections on 7308 but never reads or answers them, so channel 3 runs into
	 * its 1000 ms read timeout.
	 */
	static ServerSocket host, silent;
	/** Each terminal's clear TMK, MEK and key id, from a key download. */
	static Map<String, Object[]> keys = new HashMap<>();
	/**
	 * tle pre-increments this before each request, so the first TLE sale carries 1001; key
	 * downloads take their counter from KeyDownloadTest.next instead.
	 */
	static long counter = 1000;
	/** 1: the relay puts an over-long frame before each reply; 2: it sends a reply's header and TPDU, and the rest only before the next reply. */
	static volatile int relayMode;

	@BeforeClass
	public static void start() throws Exception {
		// This host on 7300 serves channels 2 and 7, the primary of channel 6, and channel 8
		// through the relay.
		host = BankHostStandIn.start(7300, 1, 1, true, TestServer.ROOT + "config/iso/host.xml");
		silent = new ServerSocket(7308);
		relay(7310);
		// Removes rows a previous run may have left, so the inserts below start from the same
		// state.
		cleanUp();
		String channel = "INSERT INTO EPIC_TLE_CHANNEL (CHANNEL_ID,CHANNEL_NAME,HOSTIP,HOSTPORT,CON_TIMEOUT,READ_TIMEOUT,CONNECTEDTYPE,ROUTMETHOD,HEADER_FORMAT,HEADER_SIZE,KEEP_ALIVE_STATUS,TPDU_STATUS,ISO_FILE,LOADBALANCESTATUS,SECONDARY_IP,SECONDARY_PORT,OPERATION_METHOD,STATUS)"
				+ " VALUES (?,?,'127.0.0.1',?,3000,?,?,1,1,1,1,1,'host.xml',0,'127.0.0.1',7301,1,1)";
		// The arguments are id, name, port, read timeout and connected type; channels 2 and 7 get
		// type 2, the rest type 1.
		TestServer.sql(channel, 2, "PER-REQUEST", 7300, 10000, 2);
		TestServer.sql(channel, 3, "SILENT", 7308, 1000, 1);
		// Nothing in these tests listens on 7309, so channel 4 cannot connect; NII 005 leads to
		// it, and the E2 refusal uses that NII.
		TestServer.sql(channel, 4, "DOWN", 7309, 10000, 1);
		TestServer.sql(channel, 7, "MAPPED", 7300, 10000, 2);
		TestServer.sql(channel, 8, "RELAYED", 7310, 1000, 1);
		// Only channel 7 gets ROUTMETHOD 2; forwardingWithAMappedNii expects it to send MAP_NII in
		// place of the terminal's NII.
		TestServer.sql("UPDATE EPIC_TLE_CHANNEL SET ROUTMETHOD=2 WHERE CHANNEL_ID=7");
		String balanced = "INSERT INTO EPIC_TLE_CHANNEL (CHANNEL_ID,CHANNEL_NAME,HOSTIP,HOSTPORT,CON_TIMEOUT,READ_TIMEOUT,CONNECTEDTYPE,ROUTMETHOD,HEADER_FORMAT,HEADER_SIZE,KEEP_ALIVE_STATUS,TPDU_STATUS,ISO_FILE,LOADBALANCESTATUS,SECONDARY_IP,SECONDARY_PORT,OPERATION_METHOD,STATUS)"
				+ " VALUES (?,?,'127.0.0.1',?,3000,10000,1,1,1,1,1,1,'host.xml',1,'127.0.0.1',?,?,1)";
		// The arguments are id, name, primary port, secondary port and operation method; STANDBY's
		// primary 7305 has no listener here, and ALTERNATE uses method 2 between 7300 and 7307.
		TestServer.sql(balanced, 5, "STANDBY", 7305, 7306, 1);
		TestServer.sql(balanced, 6, "ALTERNATE", 7300, 7307, 2);
		for (int port : new int[] { 7306, 7307 })
			BankHostStandIn.start(port, 1, 1, true, TestServer.ROOT + "config/iso/host.xml");
		// The rows are NII, MAP_NII, channel and TLESTATUS; a TPDU carries the NII in characters 2
		// to 5, e.g. 6000030000 gives 003 and so channel 2; only 008 and 009 map to other values.
		for (Object[] nii : new Object[][] { { "003", "003", 2, 1 }, { "004", "004", 3, 0 }, { "005", "005", 4, 0 }, { "006", "006", 5, 0 }, { "007", "007", 6, 0 },
				{ "008", "018", 7, 1 }, { "009", "019", 7, 0 }, { "010", "010", 8, 0 } })
			TestServer.sql("INSERT INTO EPIC_TLE_NII (NII,MAP_NII,CHANNELID,TLESTATUS) VALUES (?,?,?,?)", nii);
		// Only 10000003 and 10000004 are inserted, so 10000001 and 10000002 must already be in the
		// database for their downloads to work.
		for (String tid : new String[] { "10000003", "10000004" })
			TestServer.sql("INSERT INTO EPIC_TLE_TERMINAL (TID,MID,ENCRYPTIONSTATUS,STATUS,NONENCTXNSTATUS,BINSTATUS,BIN_PROFILE_NUM) VALUES (?,'000000000000001',1,1,1,2,1)", tid);
		assertTrue(TestServer.start());
		// Waits up to 10 s (50 × 200 ms) for permanent channel 1 to connect before any request is
		// sent.
		for (int i = 0; i < 50 && (InitConfig.PERMANENT.get(1) == null || !InitConfig.PERMANENT.get(1).isConnect()); i++)
			Thread.sleep(200);
		// 10000003 downloads with key type 3 for the DUKPT test; the other two download with key
		// type 2.
		for (String tid : new String[] { "10000001", "10000002", "10000003" })
			download(tid, tid.endsWith("3") ? 3 : 2);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		TestServer.sql("DELETE FROM EPIC_TLE_CHANNEL WHERE CHANNEL_ID>1");
		TestServer.sql("DELETE FROM EPIC_TLE_NII WHERE NII IN ('003','004','005','006','007','008','009','010')");
		TestServer.sql("DELETE FROM EPIC_TLE_TERMINAL WHERE TID IN ('10000003','10000004')");
	}

	/**
	 * The MAC is set after field 62, since mac packs the message without field 64; the key id kept
	 * is the first decoded part of the reply's field 62.
	 */
	static void download(String tid, int keyType) throws Exception {
		ISOMsg m = Terminal.msg("0800", "010000", tid);
		m.set(62, Terminal.keyDownloadHeader(keyType, 2, KeyDownloadTest.next(KeyDownloadTest.OFFICER), KeyDownloadTest.OFFICER));
		m.set(64, Terminal.mac(m, ISOUtil.hex2byte(Terminal.FWK)));
		ISOMsg r = Terminal.send(7001, Terminal.TPDU, m);
		byte[][] k = KeyDownloadTest.keys(r, tid, false);
		keys.put(tid, new Object[] { k[0], k[1], Terminal.keyDownloadParts(r.getString(62))[0] });
	}

	static ISOMsg sale(String tid) throws Exception {
		ISOMsg m = Terminal.msg("0200", "000000", tid);
		m.set(4, "000000001500");
		m.set(22, "021");
		m.set(25, "00");
		m.set(35, TRACK2);
		return m;
	}

	/** The session key of a transaction and, for DUKPT, its response key. */
	static SecretKey[] sessionKeys(String header, byte[] tmk) throws Exception {
		// Character 7 of the header is the key type: "0021" + "01" + "1" + "2" puts 2 at index 7.
		int type = header.charAt(7) - '0';
		if (type == 2) {
			// Key type 2 uses one key both ways, derived from the header's counter, key id and AID
			// under the TMK.
			SecretKey k = new SecretKeySpec(Terminal.sessionKey(tmk, header), "DESede");
			return new SecretKey[] { k, k };
		}
		SessionManager d = new SessionManager();
		// Characters 39 to 59 are the 20-character KSN; d collects the derivation that
		// getResponseKey reads for type 4, while type 3 answers under the request key.
		SecretKey k = DUKPTFutureKey.terminalFuturKey(header.substring(39, 59), tmk, com.brivitra.line.security.HsmInit.getPROVIDER(), d);
		return new SecretKey[] { k, type == 4 ? DUKPTFutureKey.getResponseKey(d) : k };
	}

	/**
	 * Protects the request as a terminal does (the card data and amount into field 57 for full
	 * encryption, the MAC under the MEK), sends it and checks the reply's MAC and field 57.
	 */
	static ISOMsg tle(ISOMsg m, String tpdu, String aid, int keyType, int enMode, String kdlTid) throws Exception {
		Object[] k = keys.get(kdlTid);
		// Each request takes a fresh counter; several tests then await the key terminal's COUNTOR
		// reaching it.
		long c = ++counter;
		// For DUKPT the KSN is 749802, the TID and the counter as 6 hex digits, e.g. TID 10000003
		// and counter 1002 give 74980210000003 followed by 0003EA.
		String ksn = keyType == 2 ? "00000000000000000000" : "749802" + kdlTid + ISOUtil.zeropad(Long.toHexString(c).toUpperCase(), 6);
		String header = Terminal.tleHeader(aid, keyType, enMode, kdlTid, keyType == 2 ? (String) k[2] : "749802000000", c, ksn, new byte[3]);
		SecretKey[] sk = sessionKeys(header, (byte[]) k[0]);
		// sessionKeys reads only characters 0 to 59, so the key can be derived before its check
		// value replaces characters 68 to 74, keeping the header at 74 characters.
		header = header.substring(0, 68) + ISOUtil.hexString(Terminal.kvc(sk[0].getEncoded()));
		byte[] mek = (byte[]) k[1];
		// The MAC is taken before the card data leave the message, so it covers the clear fields;
		// mode 3 sends no MAC.
		if (enMode != 3)
			m.set(64, Terminal.mac(m, mek));
		// Mode 1 moves track 2, track 1 and the amount, when present, into field 57, each tagged
		// by its two-digit field number, e.g. 35 with TRACK2.
		if (enMode == 1) {
			List<String[]> f = new ArrayList<>();
			for (int n : new int[] { 35, 45, 4 })
				if (m.hasField(n)) {
					f.add(new String[] { ISOUtil.zeropad(n, 2), m.getString(n) });
					m.unset(n);
				}
			m.set(57, Terminal.field57(header, sk[0].getEncoded(), f.toArray(new String[0][])));
		} else
			m.set(57, header);
		ISOMsg r = Terminal.send(7001, tpdu, m);
		if (r.hasField(57)) {
			// The reply header must match the request's up to character 68, and its check value
			// must be that of the response key, which differs from the request key for key type 4.
			String rh = r.getString(57).substring(0, 74);
			assertEquals(header.substring(0, 68), rh.substring(0, 68));
			assertEquals(ISOUtil.hexString(Terminal.kvc(sk[1].getEncoded())), rh.substring(68));
			if (enMode == 1)
				Terminal.openField57(r, sk[1].getEncoded());
			// Field 57 is removed before the MAC check because the MAC is taken over the reply
			// without it.
			r.unset(57);
			// Only approved replies are MAC-checked; refusals are returned for the caller to read
			// their codes.
			if (enMode != 3 && "00".equals(r.getString(39)))
				assertArrayEquals(Terminal.mac(r, mek), r.getBytes(64));
		}
		return r;
	}

	/**
	 * For fully encrypted sales the amount 1500 comes back only by way of field 57.
	 */
	static void approved(ISOMsg r) throws Exception {
		assertEquals("0210", r.getMTI());
		assertEquals("00", r.getString(39));
		assertEquals(12, r.getString(37).length());
		assertEquals("000000001500", r.getString(4));
	}

	@Test
	public void tleSaleOverThePermanentChannel() throws Exception {
		// Counts the processing-time rows first, so that one new row per sale, two in all, can be
		// awaited.
		String times = TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_PROCESSING_TIME");
		for (String tid : new String[] { "10000001", "10000002" }) {
			approved(tle(sale(tid), Terminal.TPDU, "0021", 2, 1, tid));
			TestServer.await(Long.toString(counter), "SELECT COUNTOR FROM EPIC_TLE_TERMINAL WHERE TID=?", tid);
		}
		TestServer.await("1", "SELECT COUNT(*)>=? FROM EPIC_TLE_PROCESSING_TIME", Integer.parseInt(times) + 2);
	}

	@Test
	public void tleSaleOverAPerRequestChannel() throws Exception {
		// TPDU 6000030000 gives NII 003, which leads to channel 2.
		ISOMsg r = tle(sale("10000001"), "6000030000", "0021", 2, 1, "10000001");
		approved(r);
		// the host does not answer track 2, and the request's does not stay in the reply
		assertFalse(r.hasField(35));
	}

	@Test
	public void tleSaleWithAid0002() throws Exception {
		ISOMsg m = sale("10000002");
		m.set(45, TRACK1);
		// Raises the log level to 2 for this sale only, and keeps the SECURITY log's length so
		// that only the lines this sale writes are searched.
		int level = InitConfig.SER_LOG_LEVEL, seen = log("SECURITY").length();
		InitConfig.SER_LOG_LEVEL = 2;
		try {
			approved(tle(m, Terminal.TPDU, "0002", 2, 1, "10000002"));
		} finally {
			InitConfig.SER_LOG_LEVEL = level;
		}
		// the decrypted track 1 is logged masked, as the other card data
		assertFalse(log("SECURITY").substring(seen).contains(TRACK1));
	}

	@Test
	public void macOnlyAndClearRequests() throws Exception {
		// The test expects ENCRYPTIONSTATUS 4 to accept mode 2 (MAC only) and mode 3 (clear);
		// finally puts 1 back for the other tests.
		TestServer.sql("UPDATE EPIC_TLE_TERMINAL SET ENCRYPTIONSTATUS=4 WHERE TID='10000002'");
		try {
			approved(tle(sale("10000002"), Terminal.TPDU, "0021", 2, 2, "10000002"));
			ISOMsg r = tle(sale("10000002"), Terminal.TPDU, "0021", 2, 3, "10000002");
			approved(r);
			// A clear request carries no MAC, and its reply must not carry one either.
			assertFalse(r.hasField(64));
		} finally {
			TestServer.sql("UPDATE EPIC_TLE_TERMINAL SET ENCRYPTIONSTATUS=1 WHERE TID='10000002'");
		}
	}

	@Test
	public void dukptRequestsOfKeyTypesThreeAndFour() throws Exception {
		approved(tle(sale("10000003"), Terminal.TPDU, "0021", 3, 1, "10000003"));
		approved(tle(sale("10000003"), Terminal.TPDU, "0021", 4, 1, "10000003"));
	}

	@Test
	public void multiTidRequestUsesAndUpdatesTheKeyTerminal() throws Exception {
		// The sale names 10000001, but its header carries key terminal 10000002, whose keys and
		// COUNTOR are used.
		approved(tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000002"));
		TestServer.await(Long.toString(counter), "SELECT COUNTOR FROM EPIC_TLE_TERMINAL WHERE TID=?", "10000002");
	}

	@Test
	public void plainSaleIsForwardedAsItIs() throws Exception {
		ISOMsg m = sale("10000004");
		m.unset(35);
		m.set(2, "4111111111111111");
		// 10000004 has no keys, so the sale goes in clear to NII 002, which these tests do not
		// insert.
		approved(Terminal.send(7001, "6000020000", m));
	}

	@Test
	public void requestsThatCarryField24() throws Exception {
		ISOMsg m = sale("10000001");
		m.set(24, "001");
		approved(tle(m, Terminal.TPDU, "0021", 2, 1, "10000001"));
		m = sale("10000004");
		m.set(24, "002");
		approved(Terminal.send(7001, "6000020000", m));
	}

	@Test
	public void forwardingWithAMappedNii() throws Exception {
		// NII 008 is mapped to 018; the reply must give the terminal its own 008 back.
		ISOMsg r = tle(sale("10000001"), "6000080000", "0021", 2, 1, "10000001");
		approved(r);
		assertEquals("008", r.getString(24));
		assertMappedTo("018");
		r = Terminal.send(7001, "6000090000", sale("10000004"));
		approved(r);
		assertEquals("009", r.getString(24));
		assertMappedTo("019");
	}

	/** The last request sent to the MAPPED channel carries the mapped NII in its TPDU and field 24. */
	static void assertMappedTo(String nii) throws Exception {
		String raw = log("RAWDATA");
		// Takes the hex after the last line logged as sent to MAPPED, up to the first whitespace.
		String sent = raw.substring(raw.lastIndexOf("Sent message to [MAPPED")).split("\\] : ")[1].split("\\s")[0];
		// Characters 0 to 3 are the 2-byte length in hex and 4 to 13 the TPDU, so characters 4 to
		// 9 must read 600 and the NII, e.g. 600018; the message starts at 14.
		assertEquals("600" + nii, sent.substring(4, 10));
		ISOMsg m = new ISOMsg();
		m.setPackager(com.brivitra.line.xml.XmlReader.loadingPakages("host.xml", 2));
		m.unpack(ISOUtil.hex2byte(sent.substring(14)));
		assertEquals(nii, m.getString(24));
	}

	@Test
	public void secondaryHostStandsInForTheDownPrimaryOrAlternatesWithIt() throws Exception {
		approved(Terminal.send(7001, "6000060000", sale("10000004")));
		// Counts are taken after the STANDBY sale; the four ALTERNATE sales must then add two to
		// the primary and two to the secondary.
		int[] sent = sentTo("ALTERNATE ,", "Secondary :: ALTERNATE ,");
		for (int i = 0; i < 4; i++)
			approved(Terminal.send(7001, "6000070000", sale("10000004")));
		assertArrayEquals(new int[] { sent[0] + 2, sent[1] + 2 }, sentTo("ALTERNATE ,", "Secondary :: ALTERNATE ,"));
	}

	/** Passes the service's requests on port to the host stand-in, and its replies back as relayMode says. */
	static void relay(int port) throws Exception {
		ServerSocket ss = new ServerSocket(port);
		// A frame with a length prefix of 60000 and a 60000-byte body of 1s, sent before each
		// reply in mode 1.
		byte[] overLong = new byte[2 + 60000];
		Arrays.fill(overLong, (byte) 1);
		overLong[0] = (byte) (60000 >> 8);
		overLong[1] = (byte) 60000;
		new Thread(() -> {
			try {
				while (true) {
					// Each accepted connection gets its own link to 7300; one thread copies
					// requests through, the other reframes the replies.
					Socket s = ss.accept(), h = new Socket("127.0.0.1", 7300);
					new Thread(() -> {
						// Closing h when the service side ends also makes the reply thread's read
						// fail and end.
						try (h) {
							s.getInputStream().transferTo(h.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
					new Thread(() -> {
						try {
							DataInputStream in = new DataInputStream(h.getInputStream());
							byte[] rest = new byte[0];
							while (true) {
								// Reads each reply whole by its 2-byte length, then writes the
								// prefix back in front.
								byte[] r = new byte[2 + in.readUnsignedShort()];
								in.readFully(r, 2, r.length - 2);
								r[0] = (byte) ((r.length - 2) >> 8);
								r[1] = (byte) (r.length - 2);
								// Bytes held back from the previous reply go out first.
								r = ISOUtil.concat(rest, relayMode == 1 ? ISOUtil.concat(overLong, r) : r);
								// Mode 2 sends only the held bytes and 7 more, this reply's length
								// and TPDU; e.g. with nothing held and a 62-byte frame, 7 bytes go
								// out and 55 are held.
								int n = relayMode == 2 ? rest.length + 7 : r.length;
								s.getOutputStream().write(r, 0, n);
								rest = Arrays.copyOfRange(r, n, r.length);
							}
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
	}

	/** Whether the RELAYED channel is up; it starts last. */
	static boolean relayed() throws Exception {
		return InitConfig.PERMANENT.get(8) != null && InitConfig.PERMANENT.get(8).isConnect();
	}

	@Test
	public void repliesAfterAnOverLongFrameOrABodyPastTheReadTimeoutReachTheirRequests() throws Exception {
		// Waits up to 30 s (300 × 100 ms).
		for (int i = 0; i < 300 && !relayed(); i++)
			Thread.sleep(100);
		// a frame of 60000 bytes before the reply is passed over
		relayMode = 1;
		approved(Terminal.send(7001, "6000100000", sale("10000004")));
		// a body that stops past the read timeout drops the link, and the next reply comes on a new one
		relayMode = 2;
		try {
			// The reply body never completes, so the terminal gives up after 3 s or sees the
			// connection closed.
			Terminal.send(7001, "6000100000", sale("10000004"), 3000);
		} catch (java.net.SocketTimeoutException | java.io.EOFException e) {
		}
		relayMode = 0;
		// Back to plain relaying, the test waits first for channel 8 to drop and then for it to
		// connect again before the last sale.
		for (int i = 0; i < 50 && relayed(); i++)
			Thread.sleep(100);
		for (int i = 0; i < 100 && !relayed(); i++)
			Thread.sleep(100);
		approved(Terminal.send(7001, "6000100000", sale("10000004")));
	}

	/** Today's log of the service of the type, such as RAWDATA; empty while there is none. */
	static String log(String type) throws Exception {
		// The log path is logs/, the date as yyyyMMdd, an underscore, the type and .TXT.
		Path p = Paths.get(TestServer.ROOT + "logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_" + type + ".TXT");
		return Files.exists(p) ? new String(Files.readAllBytes(p)) : "";
	}

	/** How many requests the service's raw data log shows sent to each channel. */
	static int[] sentTo(String... channels) throws Exception {
		String raw = log("RAWDATA");
		int[] n = new int[channels.length];
		for (int i = 0; i < n.length; i++)
			n[i] = raw.split("Sent message to \\[" + Pattern.quote(channels[i]), -1).length - 1;
		return n;
	}

	@Test
	public void refusalsCarryTheirCodes() throws Exception {
		// a plain request answers 96 for each refusal and records its code
		ISOMsg m = sale("10000004");
		// A field 57 holding only an AID, from a terminal that has no keys, is expected to be
		// refused with E4.
		m.set(57, "0021");
		refused("E4", "6000020000", m);
		refused("E2", "6000050000", sale("10000004"));
		// A plain sale from 10000001, which has downloaded keys, is expected to be refused with
		// C4.
		refused("C4", "6000020000", sale("10000001"));
		// 19999997 is not registered, and its request, made with another terminal's keys, is
		// expected to get C2.
		assertEquals("C2", tleWithKeysOf("19999997", "10000001").getString(39));
		// The counter is rewound after one approved sale, so the next request repeats replay + 1,
		// which the service has stored, and must get C4.
		long replay = counter;
		assertEquals("00", tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		counter = replay;
		TestServer.await(Long.toString(replay + 1), "SELECT COUNTOR FROM EPIC_TLE_TERMINAL WHERE TID=?", "10000001");
		assertEquals("C4", tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		counter = replay + 1;
		Object[] k = keys.get("10000001");
		// With the TMK also as MEK the session key is right but the MAC is not; E1 is expected.
		keys.put("10000001", new Object[] { k[0], k[0], k[2] });
		m = sale("10000001");
		m.set(45, TRACK1);
		ISOMsg r = tle(m, Terminal.TPDU, "0021", 2, 1, "10000001");
		assertEquals("E1", r.getString(39));
		// the refusal does not give the decrypted track 1 back, as it does not track 2
		assertFalse(r.hasField(45));
		// The MEK in the TMK slot gives a wrong session key; C8 is expected.
		keys.put("10000001", new Object[] { k[1], k[1], k[2] });
		assertEquals("C8", tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		// The right keys with a key id the terminal was not given are expected to get D1.
		keys.put("10000001", new Object[] { k[0], k[1], "000000000001" });
		assertEquals("D1", tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		keys.put("10000001", k);
		// a fully encrypted sale without card data
		ISOMsg bare = sale("10000001");
		bare.unset(35);
		// Full encryption with no card data to put into field 57 is expected to get E4.
		assertEquals("E4", tle(bare, Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		// BINSTATUS 1 with BIN 411111 in profile 1 is expected to block the test card; finally
		// undoes both changes.
		TestServer.sql("UPDATE EPIC_TLE_TERMINAL SET BINSTATUS=1 WHERE TID='10000001'");
		TestServer.sql("INSERT INTO EPIC_TLE_BLOCK_BIN (PROFILE_ID,BIN) VALUES (1,'411111')");
		try {
			assertEquals("C4", tle(sale("10000001"), Terminal.TPDU, "0021", 2, 1, "10000001").getString(39));
		} finally {
			TestServer.sql("UPDATE EPIC_TLE_TERMINAL SET BINSTATUS=2 WHERE TID='10000001'");
			TestServer.sql("DELETE FROM EPIC_TLE_BLOCK_BIN WHERE BIN='411111'");
		}
		// an unregistered NII and a host that does not answer in time are recorded, not answered
		String n = TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_PROCESSING_TIME WHERE RESPONSE_CODE IN ('E3','G1')");
		// NII 099 is not registered, and NII 004 leads to the silent socket; neither is answered,
		// so each send ends in a timeout or EOF and only the rows are counted.
		for (String tpdu : new String[] { "6000990000", "6000040000" })
			try {
				Terminal.send(7001, tpdu, sale("10000004"), 3000);
			} catch (java.net.SocketTimeoutException | java.io.EOFException e) {
			}
		TestServer.await("" + (Integer.parseInt(n) + 2), "SELECT COUNT(*) FROM EPIC_TLE_PROCESSING_TIME WHERE RESPONSE_CODE IN ('E3','G1')");
	}

	/** A TLE request from a terminal the service does not know, protected with another's keys. */
	static ISOMsg tleWithKeysOf(String tid, String keysOf) throws Exception {
		// Copies the other terminal's TMK, MEK and key id under the new TID in the local map only.
		keys.put(tid, keys.get(keysOf));
		return tle(sale(tid), Terminal.TPDU, "0021", 2, 1, tid);
	}

	static void refused(String code, String tpdu, ISOMsg m) throws Exception {
		String n = TestServer.sql("SELECT COUNT(*) FROM EPIC_TLE_PROCESSING_TIME WHERE RESPONSE_CODE=?", code);
		// A plain refusal answers 96; the specific code shows only in the processing-time row.
		assertEquals("96", Terminal.send(7001, tpdu, m).getString(39));
		TestServer.await("" + (Integer.parseInt(n) + 1), "SELECT COUNT(*) FROM EPIC_TLE_PROCESSING_TIME WHERE RESPONSE_CODE=?", code);
	}
}
