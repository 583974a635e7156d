/*
 * Runs MonitorProcess.monitorChennelNetworkAndPortBindStatus once a second forever; an exception
 * is printed and logged, and the loop carries on with the next check.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.MonitorProcess;
import com.brivitra.line.util.TxnUtil;

public class MonitorPermanentChennelsStatus implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);

				// Network check and port check
				MonitorProcess.monitorChennelNetworkAndPortBindStatus();

			} catch (Exception e) {
				e.printStackTrace();
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error in sending monitor request : MonitorPermanentChennelsStatus");
			}
		}
	}

}
