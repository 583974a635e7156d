/*
 * Accepts TCP connections on the configured port and backlog, and runs a PermanentReceiver on a
 * new thread for each one. Each receiver gets a cloned config, so per-connection values such as
 * the listener id and client IP stay separate.
 */
package epic.com.core.listener.socket;

import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.logs.APILogHandler;
import epic.com.core.listener.util.APIUtil;

import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class PermanentReceiverHandler implements Runnable {

	private ServerSocket service = null;
	private APIListenerCfg conf = null;

	/**
	 * The server socket is bound here, so a port that cannot be bound throws to the caller before
	 * any thread starts.
	 */
	public PermanentReceiverHandler(APIListenerCfg c) throws Exception {
		this.conf = c;
		ServerSocketFactory ssf = ServerSocketFactory.getDefault();
		service = ssf.createServerSocket(conf.getLISTENER_PORT(), conf.getLISTENER_BACKLOG_SZIE());
	}

	public void run() {
		while (true) {
			try {
				// The 2-second pause comes before every accept, including retries after an error,
				// so a failing accept does not spin.
				Thread.sleep(2000);
				APIUtil.APIDebug(null, null, "Listener::Permanent [" + conf.getLISTENER_NAME() + "] is stared on [" + conf.getLISTENER_PORT() + "] and waiting for incoming next connection.");
				APILogHandler.writeInit(conf.getLISTENER_LOGFILE_PATH(), conf.getLISTENER_LOGFILE_PREFIX(),
						"Listener::Permanent [" + conf.getLISTENER_NAME() + "] is stared on [" + conf.getLISTENER_PORT() + "] and waiting for incoming next connection");
				Socket client = service.accept();
				APIListenerCfg tmp_conf = (APIListenerCfg) conf.clone();
				new Thread(new PermanentReceiver(client, tmp_conf)).start();
			} catch (Exception e) {
				APIUtil.APIDebug(null, null, "Error.run().PermanentReceiverHandler : listener starting error ( Please refer the API error logs for more details )");
				APILogHandler.writeErrorLogs(e, null);
			}
		}
	}
}
