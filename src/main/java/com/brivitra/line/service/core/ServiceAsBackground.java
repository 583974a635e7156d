/*
 * Starts the service under the Java Service Wrapper. main takes the root path from the second
 * argument and initializes the module. It builds the wrapper application only if initialization
 * succeeded; otherwise it exits with status 0.
 */
package com.brivitra.line.service.core;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.InitializeModule;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.TxnUtil;

import org.tanukisoftware.wrapper.WrapperSimpleApp;

/**
 * this class used to run TLE service in background via the service wrapper
 */

public class ServiceAsBackground extends WrapperSimpleApp {

	protected ServiceAsBackground(String[] args) {
		super(args);
	}

	public static void main(String[] args) {

		try {

			// init service
			InitConfig.SER_ROOT_PATH = args[1];

			// initalize module
			InitializeModule.init();

			// check start up is true?
			if (InitConfig.SER_INT_STATUS) {
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, "Epic_TLE startup passed.");
				new ServiceAsBackground(args);
			} else {
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "Epic_TLE startup failed.");
				System.exit(0);
			}

		} catch (Exception e) {

			LogFileHandler.logingException(e, null);
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
					"TLE starting error in wrapperstart [ " + e.getMessage()
							+ " ]");
		}
	}

	/**
	 * Ignores the requested code and always stops with 0.
	 */
	public int stop(int exitCode) {
		return super.stop(0);
	}
}
