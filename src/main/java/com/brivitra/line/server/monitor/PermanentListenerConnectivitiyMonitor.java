/*
 * Runs MonitorProcess.monitorListenerPortBindStatus once a second forever, printing and logging
 * any exception without stopping the loop.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.MonitorProcess;
import com.brivitra.line.util.TxnUtil;

public class PermanentListenerConnectivitiyMonitor implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);

				// Listener port bind check
				MonitorProcess.monitorListenerPortBindStatus();
			} catch (Exception e) {
				e.printStackTrace();
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error in sending monitor request : PermanentChannelConnectivitiyStatus");
			}
		}
	}

}
