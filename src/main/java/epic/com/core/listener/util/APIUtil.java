/*
 * Static helpers shared by the listener code, holding state that every thread shares. It has debug
 * lines gated by APISysConfig.DEBUG_IS_ON, request and listener ids, and a Hashtable registry of
 * open permanent connections. It also has an execution counter, which synchronized methods guard,
 * and hex, padding and array helpers.
 */
package epic.com.core.listener.util;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.logs.APILogHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Common helpers of the listener library: debug output, ids, the registry of open permanent
 * connections and the execution counter.
 */
public class APIUtil {

	private static Map<String, APIListenerCfg> PERMANENT_CHANNELS = new Hashtable<String, APIListenerCfg>();
	private static int EXECUTION = 0;
	private static long LID = 0;

	/**
	 * Prints a debug line while DEBUG_IS_ON. Never throws.
	 */
	public static void APIDebug(String sessionId, String threadNo, String msg) {
		try {
			if (APISysConfig.DEBUG_IS_ON) {
				// Pads the id on the right to DEBUG_SID_LENGTH and then cuts it to that length:
				// with length 8, "abc" becomes "abc     " and "abcdefghij" becomes "abcdefgh".
				String sid = String.format("%-" + APISysConfig.DEBUG_SID_LENGTH + "s", sessionId == null ? "" : sessionId);
				System.out.println(APISysConfig.DEBUG_PRIFIX + " " + getDateTime() + " [" + sid.substring(0, APISysConfig.DEBUG_SID_LENGTH) + "] [" + threadNo + "] " + msg);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unique id of a request, 32 characters.
	 */
	public static String getSessionID() {
		// A random UUID has 36 characters with four dashes, which leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Unique id of a listener or a permanent connection.
	 */
	public static synchronized String getLID() {
		// Synchronized so that two callers never get the same id. The first id is "1", and
		// counting starts over in each JVM.
		return "" + (++LID);
	}

	/**
	 * Same format as TxnUtil.getTimestamp.
	 */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static void printListenerInfor(APIListenerCfg c) {
		String msg = "Listener [" + c.getLISTENER_NAME() + "] port [" + c.getLISTENER_PORT() + "] type [" + c.getLISTENER_TYPE() + "] header format [" + c.getLISTENER_HEADER_FORMAT() + "] header size ["
				+ c.getLISTENER_HEADER_SIZE() + "] timeout [" + c.getLISTENER_READ_TIMEOUT() + "] client [" + c.getLISTENER_CLIENT_IP() + "] id [" + c.getLISTENER_ID() + "]";
		APIDebug(null, null, msg);
		APILogHandler.writeInit(c.getLISTENER_LOGFILE_PATH(), c.getLISTENER_LOGFILE_PREFIX(), msg);
	}

	/**
	 * Open permanent connections, keyed by LISTENER_UID.
	 */
	public static void addPermanentChannel(APIListenerCfg c) {
		// Hashtable throws on a null key, so a connection without a UID is not registered. A
		// repeated UID replaces the earlier entry.
		if (c.getLISTENER_UID() != null)
			PERMANENT_CHANNELS.put(c.getLISTENER_UID(), c);
	}

	public static void removePermanentChannel(String uid) {
		if (uid != null)
			PERMANENT_CHANNELS.remove(uid);
	}

	public static Map<String, APIListenerCfg> getPermanentChannelList() {
		// Returns the live map, not a copy. Iterating it while another thread adds or removes an
		// entry can throw ConcurrentModificationException.
		return PERMANENT_CHANNELS;
	}

	public static synchronized void incrExeution() {
		EXECUTION++;
	}

	public static synchronized void decrExeution() {
		EXECUTION--;
	}

	public static synchronized int getExeution() {
		return EXECUTION;
	}

	public static String hexString(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	public static byte[] hex2byte(String s) {
		// Reads two hex digits per byte. An odd last digit is ignored, and a pair that is not hex
		// throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/**
	 * Left pads with '0' to the given length.
	 */
	public static String zeropad(String s, int len) {
		StringBuilder sb = new StringBuilder();
		// A string already as long as len or longer is returned unchanged.
		for (int i = s.length(); i < len; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	public static byte[] concat(byte[] a, byte[] b) {
		// When one side is null, the other array itself is returned, not a copy. Two nulls give
		// null.
		if (a == null)
			return b;
		if (b == null)
			return a;
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
