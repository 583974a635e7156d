/*
 * Sends "SYNC" followed by three spaces and APIUtil.getExeution() over the monitor channel every
 * 50 ms, forever.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.TxnUtil;

import epic.com.core.listener.util.APIUtil;

public class RealTimeUpdate implements Runnable {
	@Override
	public void run() {
		while (true) {
			try {

				Thread.sleep(50);
				sendSync();

			} catch (Exception e) {
				// After a failure the loop waits an extra second before the next send, so a
				// failing channel is retried about once a second instead of every 50 ms.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error in sending monitor request : RealTimeUpdate");
			}

		}
	}

	private static void sendSync() throws Exception {
		String msg = "SYNC   " + APIUtil.getExeution();
		MonitorChannel.send(msg);
	}

}
