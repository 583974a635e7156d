/*
 * Every 2 s, while the monitor channel is connected, sends "MEMORY @max@used@fraction@flag" with
 * the sizes given in MiB.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.TxnUtil;

public class JVMMemoryMonitor implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(2000);

				if (MonitorChannel.isConnect()) {

					long usedMemory = Runtime.getRuntime().totalMemory()
							- Runtime.getRuntime().freeMemory();

					long maxMemory = Runtime.getRuntime().maxMemory();
					// Integer division truncates both sizes to whole MiB before the fraction is
					// worked out.
					usedMemory = usedMemory / 1024 / 1024;
					maxMemory = maxMemory / 1024 / 1024;
					float precentage = ((float) usedMemory) / maxMemory;
					int warningFlag = 1;
					// precentage is a fraction of the maximum memory
					if (precentage * 100 > 60) {
						warningFlag = 2;
					}
					String msg = "MEMORY @" + maxMemory + "@" + usedMemory
							+ "@" + String.format("%.2f", precentage) + "@"
							+ warningFlag;
					MonitorChannel.send(msg);
				}

			} catch (Exception e) {
				// A failure adds another 2 s wait before the next attempt.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error in sending monitor request : JVMMemoryMonitor");
			}
		}
	}

}
