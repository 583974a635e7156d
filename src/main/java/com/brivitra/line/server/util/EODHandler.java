package com.brivitra.line.server.util;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileDelete;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.TxnUtil;

import java.util.Date;

import org.jpos.iso.ISODate;

/**
 * @description : <b> This class used to backup and delete older logs </b>
 *              <p>
 * 
 *              this class includes #method static void doLogBackup() : used to
 *              backup and delete older logs
 */

public class EODHandler implements Runnable {

	private static boolean PROCESS = true;

	/**
	 * this method is used to backup logs and delete older logs
	 */
	public static void doLogBackup() throws Exception {

		// take server time
		String time = ISODate.getTime(new Date());
		int hh = Integer.parseInt(time.substring(0, 2));
		int mm = Integer.parseInt(time.substring(2, 4));
		if (hh == 23) {
			// hour is 23
			if (mm >= 57) {
				if (PROCESS) {
					// backup logs for current day
					PROCESS = false;
					Thread.sleep(1000);
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_ALERT, null,
							"Logs clear and backup  process is taking place");
					TxnUtil.runConsoleCommand(InitConfig.SER_ROOT_PATH
							+ "/bin/logcl " + InitConfig.SER_ROOT_PATH + " "
							+ InitConfig.SER_LOG_BACKUP_PATH + " "
							+ TxnUtil.getLogBackupTime());
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_ALERT, null,
							"Logs file backup successed..");
					LogFileDelete.removeOldLogFiles();
				}
			}
		} else {
			PROCESS = true;
		}
	}

	public void run() {

		while (true) {
			try {
				Thread.sleep(20000);
				doLogBackup();
			} catch (Exception e) {
				LogFileHandler.logingException(e, null);
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error is found during the EOD process...");
			}
		}
	}
}
