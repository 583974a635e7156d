package com.brivitra.line.util;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.security.EncodeFunction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * Shared helpers of the TLE service: debug output, time formats, the TLE header parser, the TPDU
 * helpers and the console commands.
 */
public class TxnUtil {

	private static final String[] LOG_TYPES = { "", "INIT", "INFOR", "ALERT", "TIMEOUT", "RAWDATA", "SECURITY", "DB", "FAIL", "OPERATION", "ERROR" };

	/** Names of the header's one-digit codes, after SystemConfg's ALGO_*, ENLEVEL_*, KEY_DOUBLE and PIN_VERY_MODE_*. */
	private static final String[] ALGO_NAMES = { null, "3DES", "RSA", "AES", "SHA1X919" };
	private static final String[] ENLEVEL_NAMES = { null, "FULL", "MAC", "PLAINT", "ALL" };
	private static final String[] KEY_SIZE_NAMES = { null, null, "DOUBLE" };
	private static final String[] PIN_VERY_MODE_NAMES = { null, "ONLINE", "OFFLINE" };

	/** HSM status tool, on the PATH. */
	private static final String HSM_STATUS_COMMAND = "hsmstate";

	private static int TPDU_SRC = 0;

	/**
	 * Console debug line. Never throws.
	 */
	public static void debug(String sessionId, int type, String threadNo, String msg) {
		try {
			System.out.println(getTimestamp() + " " + padCharToLeft(type > 0 && type < LOG_TYPES.length ? LOG_TYPES[type] : "" + type, 9, ' ') + " ["
					+ (sessionId == null ? "" : sessionId) + "] [" + (threadNo == null ? "" : threadNo) + "] " + msg);
		} catch (Exception e) {
		}
	}

	/**
	 * Left pads to the width; null is taken as "null", and a longer value is returned unchanged.
	 */
	public static String padCharToLeft(String s, int width, char pad) {
		StringBuilder sb = new StringBuilder();
		String v = String.valueOf(s);
		for (int i = v.length(); i < width; i++)
			sb.append(pad);
		return sb.append(v).toString();
	}

	public static String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static Timestamp getCurrentTimeStamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** ISO field 13, MMdd. */
	public static String getDate() {
		return new SimpleDateFormat("MMdd").format(new Date());
	}

	/** ISO field 12, HHmmss. */
	public static String getTime() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/** MMddHHmmss, the first 10 characters of a retrieval reference number. */
	public static String getDateTime() {
		return new SimpleDateFormat("MMddHHmmss").format(new Date());
	}

	/** Name of a backup set. */
	public static String getLogBackupTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** 0200 gives 0210, 0800 gives 0810. */
	public static String getResponseMTI(String mti) {
		return mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3);
	}

	public static void setTxnTypeIdAndName(SessionManager s) {
		String mti = s.getMTI();
		String pc = s.getPROCESSINGCODE() == null ? "" : s.getPROCESSINGCODE();
		int type = SystemConfg.TXN_UNKNOWN;
		String name = "UNKNOWN";
		if ("0800".equals(mti) && "010000".equals(pc)) {
			type = SystemConfg.TXN_KEYDWONLOAD;
			name = "KEY DOWNLOAD";
		} else if ("0200".equals(mti) && pc.startsWith("02")) {
			type = SystemConfg.TXN_VOID;
			name = "VOID";
		} else if ("0200".equals(mti)) {
			type = SystemConfg.TXN_SALE;
			name = "SALE";
		} else if ("0400".equals(mti)) {
			type = SystemConfg.TXN_REVERSAL;
			name = "REVERSAL";
		} else if ("0500".equals(mti)) {
			type = SystemConfg.TXN_SETTLMENT;
			name = "SETTLEMENT";
		} else if ("0320".equals(mti)) {
			type = SystemConfg.TXN_BATCHUPLOAD;
			name = "BATCH UPLOAD";
		} else if ("0220".equals(mti)) {
			type = SystemConfg.TXN_OFFLINE;
			name = "OFFLINE";
		}
		s.setTXNTYPE(type);
		s.setTXNNAME(name);
	}

	/**
	 * Fills the session's TLE_H_* fields. Mode 1 is the 40-character header of field 62 (key
	 * download), mode 2 the 74-character header of field 57 (transactions); README.md gives the
	 * layout.
	 */
	public static void setTLEHeaderInfor(SessionManager s, String h, int mode) {
		s.setTLE_H_HEADER(h);
		s.setTLE_H_APPID(h.substring(0, 4));
		s.setTLE_H_VERSION(h.substring(4, 6));
		s.setTLE_H_EN_ALGO_CODE(digit(h, 6));
		s.setTLE_H_EN_ALGO(name(ALGO_NAMES, digit(h, 6)));
		s.setTLE_H_UNIQ_KEY_TYPE(h.substring(7, 8));
		s.setTLE_H_MAC_ALGO_CODE(digit(h, 8));
		s.setTLE_H_MAC_ALGO(name(ALGO_NAMES, digit(h, 8)));
		int i = 9;
		if (mode == 2) {
			s.setTLE_H_EN_MODE_CODE(digit(h, i));
			s.setTLE_H_EN_MODE(name(ENLEVEL_NAMES, digit(h, i++)));
		}
		s.setTLE_H_KEY_SIZE_CODE(digit(h, i));
		s.setTLE_H_KEY_SIZE(name(KEY_SIZE_NAMES, digit(h, i++)));
		s.setTLE_H_PIN_VERY_MODE_CODE(digit(h, i));
		s.setTLE_H_PIN_VERY_MODE(name(PIN_VERY_MODE_NAMES, digit(h, i++)));
		s.setTLE_H_DELIMETER(h.substring(i, i + 1));
		if (mode == 2) {
			s.setTLE_H_KDL_TID(h.substring(13, 21));
			s.setTLE_H_KEYID(h.substring(21, 33));
			s.setTLE_H_COUNTOR(h.substring(33, 39));
			s.setTLE_H_KSN(h.substring(39, 59));
			s.setTLE_H_U_KVC(h.substring(68, 74));
		} else {
			s.setTLE_H_COUNTOR(h.substring(12, 18));
			s.setTLE_H_SERIALNO_SIZE(h.substring(18, 20));
			int size = Math.max(0, Math.min(20, digit(h, 18) * 10 + digit(h, 19)));
			s.setTLE_H_KDL_SERIAL_NO(h.substring(20, 20 + size));
		}
	}

	private static int digit(String h, int i) {
		return Math.max(0, Character.digit(h.charAt(i), 10));
	}

	private static String name(String[] names, int code) {
		return code < names.length && names[code] != null ? names[code] : "UNKNOWN";
	}

	/**
	 * One response field of AID 0002: field number (3), encoding (1: 0 raw hex, 1 base-250), length
	 * (3) and the data, all hex digits.
	 */
	public static String getAID0002output(String value, int fieldNo) throws Exception {
		String v = fieldNo == 35 ? value.replace('=', 'D') : value;
		if (v.length() % 2 == 0 && v.matches("[0-9A-Fa-f]*"))
			return ISOUtil.zeropad(fieldNo, 3) + "0" + ISOUtil.zeropad(v.length(), 3) + v;
		String e = EncodeFunction.get250Encode(value, true);
		return ISOUtil.zeropad(fieldNo, 3) + "1" + ISOUtil.zeropad(e.length(), 3) + e;
	}

	/** The first 6 digits of a PAN or track 2. */
	public static String getCardBIN(String pan) {
		String p = pan.split("[=D]")[0];
		return p.length() > 6 ? p.substring(0, 6) : p;
	}

	public static String getFormatCardNumber(String pan) {
		if (pan == null || pan.length() < 10)
			return "**********";
		return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	public static String getFormatTrackData(String t2) {
		if (t2 == null)
			return "**********";
		return getFormatCardNumber(t2.split("[=D]")[0]) + "=*******";
	}

	/** Debug dump of the fields, with card data and the PIN block masked. */
	public static void printPacket(ISOMsg m, String title, String id) {
		try {
			StringBuilder sb = new StringBuilder(title);
			for (int i = 0; i <= m.getMaxField(); i++) {
				if (m.hasField(i)) {
					Object v = m.getValue(i);
					String t = v instanceof byte[] ? ISOUtil.hexString((byte[]) v) : String.valueOf(v);
					if (i == 2 || i == 35 || i == 45 || i == 52 || i == 55)
						t = "*** (" + t.length() + ")";
					sb.append("  [" + padCharToLeft("" + i, 3, '0') + "] " + t + "\n");
				}
			}
			debug(id, SystemConfg.LOG_TYPE_RAWDATA, null, sb.toString());
		} catch (Exception e) {
		}
	}

	/** TPDU id, destination, source to id, source, destination. */
	public static byte[] getExchangTPDU(byte[] tpdu) {
		return new byte[] { tpdu[0], tpdu[3], tpdu[4], tpdu[1], tpdu[2] };
	}

	/** The TPDU to a host: the terminal's id and destination, and a source unique among requests in flight. */
	public static byte[] getChannelTPDU(byte[] tpdu) {
		byte[] src = nextSource();
		return new byte[] { tpdu[0], tpdu[1], tpdu[2], src[0], src[1] };
	}

	public static byte[] getMapNIITPDU(String mapNii, byte[] tpdu) throws Exception {
		byte[] t = tpdu.clone();
		System.arraycopy(ISOUtil.str2bcd(ISOUtil.zeropad(mapNii, 4), true), 0, t, 1, 2);
		return t;
	}

	public static byte[] getDefualtTPDU(String nii) throws Exception {
		byte[] src = nextSource();
		return ISOUtil.concat(ISOUtil.concat(new byte[] { 0x60 }, ISOUtil.str2bcd(ISOUtil.zeropad(nii, 4), true)), src);
	}

	private static synchronized byte[] nextSource() {
		TPDU_SRC = (TPDU_SRC + 1) & 0xFFFF;
		return new byte[] { (byte) (TPDU_SRC >> 8), (byte) TPDU_SRC };
	}

	/** The NII in field 24's three-digit form: destination 0002 gives 002. */
	public static String getNIIOfTPDU(byte[] tpdu) {
		return ISOUtil.bcd2str(tpdu, 1, 3, true);
	}

	public static boolean compareByteArray(byte[] a, byte[] b) {
		return a != null && b != null && Arrays.equals(a, b);
	}

	/** A binary big-endian length of the given size, then the message. */
	public static byte[] getPacketWithLength(byte[] msg, int headerBytes) {
		byte[] r = new byte[headerBytes + msg.length];
		for (int i = 0, len = msg.length; i < headerBytes; i++, len >>= 8)
			r[headerBytes - 1 - i] = (byte) len;
		System.arraycopy(msg, 0, r, headerBytes, msg.length);
		return r;
	}

	public static boolean doPing(String ip, int timeout) {
		try {
			return InetAddress.getByName(ip).isReachable(timeout);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The HSM's usage level from its status tool, or null when the HSM does not answer in normal
	 * mode.
	 */
	public static String getHsmStatus() {
		String rc = runConsoleCommand(HSM_STATUS_COMMAND);
		if (rc != null && rc.contains("NORMAL MODE"))
			return rc.substring(rc.indexOf('=') + 1).trim();
		return null;
	}

	public static void printHSMInfor() {
		debug(null, SystemConfg.LOG_TYPE_INIT, null, "HSM slot [" + InitConfig.SER_HSM_SLOT + "] status [" + runConsoleCommand(HSM_STATUS_COMMAND) + "]");
	}

	/**
	 * Runs a command line and returns its output, or null when it cannot run.
	 */
	public static String runConsoleCommand(String cmd) {
		try {
			Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;)
					sb.append(l).append('\n');
			}
			debug(null, SystemConfg.LOG_TYPE_OPERATION, null, "Command [" + cmd + "] exit [" + p.waitFor() + "] " + sb);
			return sb.toString();
		} catch (Exception e) {
			debug(null, SystemConfg.LOG_TYPE_ERROR, null, "Command [" + cmd + "] failed " + e.getMessage());
			return null;
		}
	}
}
