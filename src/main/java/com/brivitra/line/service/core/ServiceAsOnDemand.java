/*
 * Logs the initialization status and the heap figures at start-up. main does no initialization of
 * its own, and both a start-up error and stop end the JVM with exit status 0.
 */
package com.brivitra.line.service.core;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.TxnUtil;

/**
 * this class used to run TLE service on demand
 */
public class ServiceAsOnDemand {

	public static void main(String[] args) {

		// print startup status and memory details
		try {

			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null,
					"Init() status [ " + InitConfig.SER_INT_STATUS + " ]");
			// Requesting a collection first keeps garbage from inflating the free-memory figure
			// below, though the JVM may ignore the request.
			System.gc();
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null,
					"Max heap memory [ " + Runtime.getRuntime().maxMemory()
							+ " ]");
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null,
					"Total allocated memory  [ "
							+ Runtime.getRuntime().totalMemory() + " ]");
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null,
					"Free memory at starting [ "
							+ Runtime.getRuntime().freeMemory() + " ]");

		} catch (Exception e) {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
					"TLE starting error [ " + e.getMessage() + " ]");
			LogFileHandler.logingException(e, null);
			e.printStackTrace();
			System.exit(0);
		}
	}

	public static void stop() {
		System.exit(0);
	}

}
