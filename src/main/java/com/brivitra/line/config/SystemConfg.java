package com.brivitra.line.config;

/**
 * Integer codes grouped by purpose. The same numbers are reused across groups, so a value only has
 * meaning together with its group.
 */
public class SystemConfg {

	/**
	 * InitializeModule writes this into the init log as "Epic TLE Version 5.00".
	 */
	public static final String TLE_VERSION = "5.00";
	/**
	 * Six-character string prefixes, kept as Strings rather than numbers.
	 */
	public static final String DUKPT_BDK_INDEX_1 = "749801";//7498010000000001 // 0x03
	public static final String DUKPT_BDK_INDEX_2 = "749802";//7498020000000002 // 0x04

	/* System User */
	public static final int USER_AUTO = 6;//TLE is default login by Automatic

	/* database tpyes */
	public static final int DB_TPYE_ORACLE = 1;
	public static final int DB_TPYE_MYSQL = 2;

	/* Algorithem Type */
	public static final int ALGO_3DES = 1;
	public static final int ALGO_RSA = 2;
	public static final int ALGO_AES = 3;
	public static final int ALGO_SHA1X919 = 4;
	  
	/* uniqueKeyConfig */
	public static final int U_KEY_TYPE_PER_TERMINAL = 1;
	public static final int U_KEY_TYPE_PER_TXN = 2;
	public static final int U_KEY_TYPE_PER_TXN_DUKPT_A = 3;
	public static final int U_KEY_TYPE_PER_TXN_DUKPT_B = 4;
	/**
	 * This has the same value as U_KEY_TYPE_PER_TXN but belongs to a different meaning.
	 */
	public static final int KEY_DOUBLE = 2;

	/* pek & mak & dek update ennableLevel */
	public static final int ENLEVEL_FULL = 1;
	public static final int ENLEVEL_MAC = 2;
	public static final int ENLEVEL_PLAINT = 3;
	public static final int ENLEVEL_ALL = 4;

	/* TLE Connection Type */
	public static final int CONTYPE_P = 1;// permnent channels
	public static final int CONTYPE_U = 2;// unpermentch channel

	/* TLE keydownload type */
	public static final int SELECT_SMART = 1;
	public static final int SELECT_KEYINJECT = 2;
	public static final int SELECT_MANUAL = 3;

	/* TLE SMART CARD STATUS */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_INACTIVE = 2;
	public static final int STATUS_BLOCK = 3;
	/**
	 * Status codes skip 4, so the sequence is not contiguous.
	 */
	public static final int STATUS_PROCESSING = 5;
	public static final int STATUS_COMPLETE = 6;
	public static final int STATUS_FAIL = 7;

	/* assetOperationCode */
	public static final int OP_SESSION_RESTART = 1;
	public static final int OP_SERVICE_START = 2;
	public static final int OP_SERVICE_STOP = 3;
	public static final int OP_SERVER_REBOOT = 4;
	public static final int OP_LOG_BAKCUP = 5;
	public static final int OP_ECHO = 6;
	public static final int OP_SERVICE_RESTART = 7;

	/* ---------------------- LOG FLY----------------------------- */

	/* LOG EVENT TYPES */
	public static final int LOG_TYPE_INIT = 1;
	public static final int LOG_TYPE_INFOR = 2;
	public static final int LOG_TYPE_ALERT = 3;
	public static final int LOG_TYPE_TIMEOUT = 4;
	public static final int LOG_TYPE_RAWDATA = 5;
	public static final int LOG_TYPE_SECURITY = 6;
	public static final int LOG_TYPE_DB = 7;
	public static final int LOG_TYPE_FAIL = 8;
	public static final int LOG_TYPE_OPERATION = 9;
	public static final int LOG_TYPE_ERROR = 10;

	/* Transaction types */
	public static final int TXN_KEYDWONLOAD = 1;
	public static final int TXN_SALE = 2;
	public static final int TXN_VOID = 3;
	public static final int TXN_REVERSAL = 4;
	public static final int TXN_SETTLMENT = 5;
	public static final int TXN_BATCHUPLOAD = 6;
	public static final int TXN_OFFLINE = 7;
	public static final int TXN_UNKNOWN = 8;

	/* PIN VERIFICATION MODE TYPES */
	public static final int PIN_VERY_MODE_ONLIE = 1;
	public static final int PIN_VERY_MODE_OFFLINE = 2;

	/* ROUTING TYPES */
	public static final int ROUT_FORWARD = 1;
	public static final int ROUT_BACK_FORWAD = 2;

	/* REPLAY ATTACK SECURITY LEVEL */
	public static final int REPLAY_FULL = 1;
	public static final int REPLAY_MED = 2;
	public static final int REPLAY_NON = 3;

	/* AID VALUES */
	public static final String AID_0001 = "0001";
	public static final String AID_0002 = "0002";
	public static final String AID_0021 = "0021";

	/* ENCRYPTION MODES */
	public static final int ENC_MODE_DECI = 0;//Hex bytes
	/**
	 * In ASCII mode the digits "12" are encrypted as the bytes 0x31 0x32, not as the single byte
	 * 0x12.
	 */
	public static final int ENC_MODE_ASCI = 1;//convert message bytes to ASCI then encrypt [Digit 1234567890=  0x313233343536373839 0 etc...]

	/* LOG_LEVEL */
	public static final int LOG_LEVEL_0 = 0; // No logs not advices
	public static final int LOG_LEVEL_1 = 1; // Logs that keeps informatio when system restartup not advice
	public static final int LOG_LEVEL_2 = 2; // Log seperate channelwise also logs that keeps informatio when system restartup advice to use
	
	/* HEADER FORMATS */
	public static final int HEADER_HEX = 1;//Header message H1 in Hex(0x10) + H2 in Hex (0x10) --- total header size will be  2
	public static final int HEADER_ASCII = 2;//when size 2 bytes Header message H1 in Hex dash(x'2D') + 9 hex(25 0000000) total header size will be 13 
	public static final int HEADER_DESI = 3;//convert header to asci then to Hex : when size 2 bytes Header message 12 (x'31''32') base on header size
	
	/* HEADER SIZE */
	public static final int HEADER_SZIE_2BTES = 1;
	public static final int HEADER_SZIE_4BTES = 2;
	public static final int HEADER_SZIE_8BTES = 3;
	
	//MESSAGE FROM CHANNEL
	public static final int MESSAGE_FROM_LISTENER = 1;
	public static final int MESSAGE_FROM_CHANNEL = 2;
	
	//ALERTS
	public static final int RISK_LEVEL_CONCERN = 1;
	public static final int RISK_LEVEL_WARNING = 2;
	public static final int RISK_LEVEL_CRITICAL = 3;
	
	public static final int ALERT_TYPE_SYS = 1;
	public static final int ALERT_TYPE_TXN = 2;
	
	public static final int LOAD_BALANCE_STANDBY = 1;
	public static final int LOAD_BALANCE_ROUNDROBIN = 2;
	
	public static final int BANK_CODE_NTB = 1;
	public static final int BANK_CODE_CMD = 2;

}
