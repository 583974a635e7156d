/*
 * Holds the server's runtime settings as mutable public static fields shared across the program,
 * with no instances or methods. InitializeModule.init resets SER_INT_STATUS and the two channel
 * tables, and sets SER_IV and RSA_KEY_PROVIDER. It reads the debug, pool, monitor, backup and HSM
 * password fields only after calling the XML and database configuration loaders.
 */
package com.brivitra.line.config;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.util.ChannelInfor;

import java.security.Provider;
import java.util.Hashtable;

import javax.crypto.SecretKey;

public class InitConfig {

	public static int SER_REPLAY_AT_LEVEL;
	public static int SER_MAX_PINCOUNTOR;
	public static byte[] SER_IV;
	public static String SER_VIP;
	public static int SER_VIP_STATUS;
	public static int SER_AUTO_REGISTER_STATUS;
	public static int SER_HISTORY_RECODES;
	public static String SER_ROOT_PATH;
	public static String SER_REQUEST_CLASS_NAME;
	/**
	 * Set false at the start of each init call and true only in its finally block when no
	 * exception occurred, right after the listener threads are started.
	 */
	public static boolean SER_INT_STATUS;
	/**
	 * Replaced by a new empty table on every init call, so entries from an earlier run are
	 * dropped.
	 */
	public static Hashtable<Integer, PermanentChannelHandler> PERMANENT;
	public static Hashtable<Integer, ChannelInfor> UNPERMANENT;
	public static int SER_BANK_CODE;
	public static int SER_VERSION;
	public static int SER_MONITOR_STATUS;
	public static int SER_MONITOR_CONNECTION_TIMEOUT;
	public static int SER_MONITOR_PORT;
	public static String SER_MONITOR_IP;
	public static int SER_LOG_LEVEL;
	/**
	 * Only the value 1 turns core API debugging on; any other value turns it off.
	 */
	public static int SER_CORE_DEBUG_STATUS;
	public static String SER_LOG_FILE_NAME;
	public static String SER_LOG_BACKUP_PATH;
	public static int SER_LOG_FILE_BAKUP_STATUS;
	public static int SER_HOST_TXN_FAIL_ALERT_STATUS;
	public static int SER_NOF_LOG_BACKUP_FILES;
	public static int SER_MAX_THREAD;
	public static int SER_MIN_THREAD;
	public static int SER_BACK_LOG_SIZE;
	/**
	 * Copied with SER_MAX_THREAD and SER_MIN_THREAD into the core API pool settings before the
	 * pool is created.
	 */
	public static int SER_MAX_QUEUE_SIZE;

	// ESM
	public static String SER_PSG_PASSWORD;
	public static int SER_ESM_STATUS;

	public static Provider RSA_KEY_PROVIDER;

	public static SecretKey ESM_TMK;
	public static SecretKey ESM_MEK;
	public static SecretKey ESM_FWK;
	public static SecretKey ESM_LMK;
	// END-ESM
	public static int SER_HSM_SLOT;
	public static String SER_NODE;

	// db setttings
	public static int DB_MAX_SIZE;
	public static int DB_MIN_SIZE;
	public static int DB_MAX_CON_SIZE;
	public static int DB_CON_EXPIRD_TIME;
	public static String DB_URL;
	public static String DB_USERNAME;
	public static String DB_PASSWORD;
	public static String DB_DRIVER;
	public static String DB_TYPE;
	public static int DB_CON_TIMEOUT;

	public static int SERVICE_PORT;
	public static int SERVICE_CLIENT_READTIMEOUT;

}
