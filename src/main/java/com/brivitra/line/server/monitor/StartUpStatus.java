/*
 * Runs forever, checking the monitor channel once a second. On the first connected pass it sends
 * CONNECT@0, waits five seconds and sends CONNECT@1; on later passes it sends CONNECT@1 and a
 * TLESERV@ line of server settings.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.TxnUtil;

/**
 * @description : <b> This class is used to send server configuration when
 *              service restart </b>
 *              <p>
 */
public class StartUpStatus implements Runnable {

	/**
	 * Static, so every instance shares it; true means the next connected pass sends the CONNECT@0
	 * handshake.
	 */
	private static boolean START = true;

	public void run() {

		while (true) {

			try {

				// send server parameters to monitor on server start
				Thread.sleep(1000);

				if (START) {

					if (MonitorChannel.isConnect()) {

						START = false;
						sendMonitor("CONNECT@0");
						Thread.sleep(5000);
						sendMonitor("CONNECT@1");
					}
				} else {

					sendMonitor("CONNECT@1");
					sendMonitor("TLESERV@" + InitConfig.SER_NODE + "@"
							+ "5.00" + "@"
							+ InitConfig.SER_MAX_THREAD + "@"
							+ InitConfig.SER_HSM_SLOT + "@"
							+ InitConfig.DB_TYPE);
				}

			} catch (Exception ex) {

				ex.printStackTrace();
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error in sending monitor request : StartUpStatus");

			} finally {

				// Resetting START whenever the channel is down makes the handshake repeat on the
				// next connection.
				if (!MonitorChannel.isConnect()) {
					START = true;
				}
			}
		}
	}

	private static void sendMonitor(String msg) throws Exception {

		MonitorChannel.send(msg);
	}

}
