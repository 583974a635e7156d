/*
 * Polls each permanent channel handler in InitConfig.PERMANENT forever and records its bind state
 * through TransactionProcess.updateChannelBindStatus, with 1 meaning connected and 2 not
 * connected, for both the primary and the secondary side. Each handler check waits 500 ms, and
 * each full pass is followed by a 2 s pause.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.util.TxnUtil;

import java.util.Enumeration;

public class BindChannelMonitor implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				if (!InitConfig.PERMANENT.isEmpty()) {
					Enumeration<Integer> e = InitConfig.PERMANENT.keys();
					while (e.hasMoreElements()) {
						Thread.sleep(500);
						int key = e.nextElement();
						PermanentChannelHandler handler = InitConfig.PERMANENT.get(key);
						
						// Load-balanced channels report the secondary handler's link, while other
						// channels always report the secondary as 2.
						if (handler.getChannelInfor().getLOAD_BALANCE_STATUS() == 1) {
							int primary_status = 2;
							int secondary_status = 2;

							if (handler.isConnect()) {
								primary_status = 1;
							}

							if (handler.getSecondaryHandler().isConnect()) {
								secondary_status = 1;
							}

							TransactionProcess.updateChannelBindStatus(primary_status, handler.getChannelInfor()
									.getCHANNEL_ID(), secondary_status);
						} else {
							if (handler.isConnect()) {
								TransactionProcess.updateChannelBindStatus(1, handler.getChannelInfor().getCHANNEL_ID(), 2);
							} else {
								TransactionProcess.updateChannelBindStatus(2, handler.getChannelInfor().getCHANNEL_ID(), 2);
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception ends the current pass, and the next pass starts again from the
				// first key after the pause.
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error monitor for binding channel : BindChannelMonitor");
			} finally {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
		}
	}

}
