/*
 * Runs server startup in a fixed order: the XML database settings, the database pool thread,
 * server and field configuration, HSM login, then the core API pool. Each step is recorded in a
 * static flag. Once the steps finish, monitor, operations and backup threads start according to
 * InitConfig switches, boot details are logged and a restart alert is inserted. The finally block
 * logs the flag table from printMserverStatus. Unless an exception occurred, it then starts the
 * listener, channel, bind-monitor and queue-monitor threads and marks InitConfig.SER_INT_STATUS.
 * All state is static, so every call shares the flags and the InitConfig tables.
 */
package com.brivitra.line.config;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.ChannelStartup;
import com.brivitra.line.db.process.ListenerStartup;
import com.brivitra.line.db.process.LoadInitConfigurations;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.security.HsmInit;
import com.brivitra.line.server.monitor.BindChannelMonitor;
import com.brivitra.line.server.monitor.BindListenersMonitor;
import com.brivitra.line.server.monitor.HsmAndDatabaseStatus;
import com.brivitra.line.server.monitor.JVMMemoryMonitor;
import com.brivitra.line.server.monitor.MonitorPermanentChennelsStatus;
import com.brivitra.line.server.monitor.PermanentListenerConnectivitiyMonitor;
import com.brivitra.line.server.monitor.RealTimeUpdate;
import com.brivitra.line.server.monitor.StartUpStatus;
import com.brivitra.line.server.util.EODHandler;
import com.brivitra.line.server.util.MessageQueueMonitor;
import com.brivitra.line.server.util.SystemOperationsHandler;
import com.brivitra.line.util.PrintBootDetails;
import com.brivitra.line.util.TxnUtil;
import com.brivitra.line.xml.XmlReader;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.init.APIPoolInit;

import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class InitializeModule {

	/**
	 * init only ever sets these step flags to true and never clears them, so values from an
	 * earlier call still appear in the status table of a later one.
	 */
	private static boolean serverConfig = false;
	private static boolean psgLogin = false;
	private static boolean xmlConfig = false;
	private static boolean dbPool = false;
	private static boolean coreAPI = false;
	/**
	 * Decides in init's finally block whether the listener and channel threads are started.
	 */
	private static boolean loadError = false;

	public static boolean isCoreAPI() {
		return coreAPI;
	}

	public static void setCoreAPI(boolean coreAPI) {
		InitializeModule.coreAPI = coreAPI;
	}

	public static boolean isLoadError() {
		return loadError;
	}

	public static void setLoadError(boolean loadError) {
		InitializeModule.loadError = loadError;
	}

	public static boolean isDbPool() {
		return dbPool;
	}

	public static void setDbPool(boolean dbPool) {
		InitializeModule.dbPool = dbPool;
	}

	public static boolean isServerConfig() {
		return serverConfig;
	}

	public static void setServerConfig(boolean serverConfig) {
		InitializeModule.serverConfig = serverConfig;
	}

	public static boolean isPsgLogin() {
		return psgLogin;
	}

	public static void setPsgLogin(boolean psgLogin) {
		InitializeModule.psgLogin = psgLogin;
	}

	public static boolean isXmlConfig() {
		return xmlConfig;
	}

	public static void setXmlConfig(boolean xmlConfig) {
		InitializeModule.xmlConfig = xmlConfig;
	}

	/**
	 * Each flag is set only after its step returns. Any exception skips the remaining steps, sets
	 * loadError and is rethrown. loadError is cleared at the start of each call, so a later call
	 * that succeeds still starts the threads.
	 */
	public static boolean init() throws Exception {

		// Returned to the caller, and true only when the XML, pool, server config and HSM flags
		// are all set; the core API flag is not part of this check.
		boolean ok = false;
		// Other code watching this field sees "not initialized" until the finally block finishes
		// successfully.
		InitConfig.SER_INT_STATUS = false;
		loadError = false;
		try {

			InitConfig.PERMANENT = new Hashtable<>();
			InitConfig.UNPERMANENT = new Hashtable<>();

			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Initializing XML configuration....");

			XmlReader.readDbConfig();
			setXmlConfig(true);
			
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Creating database pool....");
			
			// The pool is built on its own thread, and its flag is set as soon as the thread
			// starts, not when the pool is ready. The two-second sleep gives the pool time before
			// the database configuration step that follows.
			new Thread(new DBPool()).start();
			setDbPool(true);
			Thread.sleep(2000);

			InitConfig.SER_IV = new byte[8];
			InitConfig.RSA_KEY_PROVIDER = new BouncyCastleProvider();

			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Initializing database configuration....");
			
			// Server configuration and field status are loaded back to back and share the single
			// server-config flag.
			LoadInitConfigurations.initConfiguration(2);
			LoadInitConfigurations.readFieldStatus();
			setServerConfig(true);

			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Initializing HSM....");
			
			TxnUtil.printHSMInfor();
			// Reads InitConfig.SER_PSG_PASSWORD, so it must run after the configuration steps
			// above.
			HsmInit.init(InitConfig.SER_PSG_PASSWORD, "BDK_TMK", "BDK_MEK", "BDK_FWK", "LMK", "ESM", "ZMK", "BDK");
			setPsgLogin(true);

			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Initializing core API....");
			
			if (InitConfig.SER_CORE_DEBUG_STATUS == 1)
				APISysConfig.DEBUG_IS_ON = true;
			else
				APISysConfig.DEBUG_IS_ON = false;
			APISysConfig.DEBUG_PRIFIX = "Core     ";
			APISysConfig.PROCESSING_CLASS = "com.brivitra.line.message.handler.ProcessTransaction";
			// All core API settings are assigned before APIPoolInit.initPool() is called.
			APISysConfig.POOL_MAX_QUEUE_SIZE = InitConfig.SER_MAX_QUEUE_SIZE;
			APISysConfig.POOL_MAX_THREAD_POOL = InitConfig.SER_MAX_THREAD;
			APISysConfig.POOL_MIN_THREAD_POOL = InitConfig.SER_MIN_THREAD;
			APIPoolInit.initPool();

			setCoreAPI(true);

			// Reached only after every step above has returned, and each of those steps set its
			// flag.
			if (isPsgLogin() && isDbPool() && isServerConfig() && isXmlConfig() && isCoreAPI()) {

				// Monitor threads start only when SER_MONITOR_STATUS is 1. MonitorChannel and
				// StartUpStatus get a three-second head start over the other monitors.
				if (InitConfig.SER_MONITOR_STATUS == 1) {
					new Thread(new MonitorChannel()).start();
					new Thread(new StartUpStatus()).start();
					Thread.sleep(3000);
					new Thread(new MonitorPermanentChennelsStatus()).start();
					new Thread(new PermanentListenerConnectivitiyMonitor()).start();
					new Thread(new RealTimeUpdate()).start();
					new Thread(new HsmAndDatabaseStatus()).start();
					new Thread(new JVMMemoryMonitor()).start();
				}

				// Together these sleeps add five seconds before the EOD handler can start.
				Thread.sleep(2000);
				new Thread(new SystemOperationsHandler()).start();
				Thread.sleep(3000);

				// The end-of-day handler starts only when log backup is switched on with the value
				// 1.
				if (InitConfig.SER_LOG_FILE_BAKUP_STATUS == 1) {
					new Thread(new EODHandler()).start();
				}
			}

			// Unlike the check above, the core API flag is left out here, so ok depends only on
			// the four earlier steps.
			if (isPsgLogin() && isDbPool() && isServerConfig() && isXmlConfig()) {
				ok = true;
				String msg1 = PrintBootDetails.printInitConfig();
				String msg2 = PrintBootDetails.printFieldStatus();
				LogFileHandler.logWriter("Epic TLE Version " + SystemConfg.TLE_VERSION + " ", null, 0, SystemConfg.LOG_TYPE_INIT);
				LogFileHandler.logWriter(msg1, null, 0, SystemConfg.LOG_TYPE_INIT);
				LogFileHandler.logWriter(msg2, null, 0, SystemConfg.LOG_TYPE_INIT);
				LogFileHandler.logWriter(msg1, null, 0, SystemConfg.LOG_TYPE_INFOR);
				LogFileHandler.logWriter(msg2, null, 0, SystemConfg.LOG_TYPE_INFOR);
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_INFOR, null, msg1);
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_INFOR, null, msg2);
				// A system-type warning alert records each successful restart, alongside the
				// matching ALERT log line below.
				AlertHandler.insertAlert(null, "Epic TLE server has been restared", SystemConfg.RISK_LEVEL_WARNING, SystemConfg.ALERT_TYPE_SYS);
				LogFileHandler.logWriter("Epic TLE server has been restared", null, 0, SystemConfg.LOG_TYPE_ALERT);

			} else {
				ok = false;
			}

		} catch (Exception e) {
			// The stack trace is printed and logged, loadError is set, and the exception is
			// rethrown; the finally block still runs before it reaches the caller.
			e.printStackTrace();
			LogFileHandler.logingException(e, null);
			loadError = true;
			throw e;
		} finally {
			// Runs on both success and failure, so the step table is always written to the debug
			// output and the init log.
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INFOR, null, printMserverStatus());
			
			// Add init log file.
			LogFileHandler.logWriter(printMserverStatus(), null, 0, SystemConfg.LOG_TYPE_INIT);

			// Threads are only started here, not waited on, so SER_INT_STATUS becomes true before
			// they finish any work.
			if (!loadError) {
				new Thread(new ListenerStartup()).start();
				new Thread(new ChannelStartup()).start();
				new Thread(new BindListenersMonitor()).start();
				new Thread(new BindChannelMonitor()).start();
				new Thread(new MessageQueueMonitor()).start();
				InitConfig.SER_INT_STATUS = true;
			}
		}
		// Reached only when no exception was thrown.
		return ok;
	}

	/**
	 * Builds a fixed-width text table of five step flags; loadError is not shown. Each "true" or
	 * "false" is passed to TxnUtil.padCharToLeft with width 27 and a space, matching the 28
	 * characters between the bars once the leading space is counted.
	 */
	public static String printMserverStatus() throws Exception {
		return "" + "\n ____________________________________________________"
				+ "\n|           EPIC-TLE STARTING VALUES                 |"
				+ "\n|____________________________________________________|" + "\n| Read XML config       | "
				+ TxnUtil.padCharToLeft("" + isXmlConfig(), 27, ' ') + "|" + "\n|-----------------------|----------------------------|"
				+ "\n| Creating DBpool       | " + TxnUtil.padCharToLeft("" + isDbPool(), 27, ' ') + "|"
				+ "\n|-----------------------|----------------------------|" + "\n| Reading sconfg        | "
				+ TxnUtil.padCharToLeft("" + isServerConfig(), 27, ' ') + "|"
				+ "\n|-----------------------|----------------------------|" + "\n| HSM login             | "
				+ TxnUtil.padCharToLeft("" + isPsgLogin(), 27, ' ') + "|" + "\n|-----------------------|----------------------------|"
				+ "\n| Core API              | " + TxnUtil.padCharToLeft("" + isCoreAPI(), 27, ' ') + "|"
				+ "\n|-----------------------|----------------------------|" + "\n|_______________________|____________________________|"
				+ "\n";
	}

}
