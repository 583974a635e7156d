/*
 * Keeps one TCP link to a monitor host open and lets any code push length-prefixed messages over
 * it. All state is static, so every instance shares one socket. The constructor must run first,
 * because connect and the log messages read the settings it fills. run loops forever: while
 * disconnected it retries every three seconds, and while connected it blocks reading 2-byte
 * headers. A read failure closes the link so the next pass reconnects.
 */
package com.brivitra.line.channels;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.TxnUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jpos.iso.ISOUtil;

public class MonitorChannel implements Runnable {

	private static DataInputStream IN = null;
	private static DataOutputStream OUT = null;
	private static Socket s = null;
	private static boolean isConnect = false;
	private static ChannelInfor cinfor = null;

	public static boolean isConnect() {
		return isConnect;
	}

	private static void connect() throws Exception {
		// The flag is cleared first and set only after both streams exist, so send skips writing
		// until then.
		isConnect = false;
		InetAddress anetAdd = InetAddress.getByName(cinfor.getHOSTIP());
		InetSocketAddress sockAddress = new InetSocketAddress(anetAdd, cinfor.getHOSTPORT());
		s = new Socket();
		if (cinfor.getKEEPALIVE() == 1) {
			s.setKeepAlive(true);
		} else {
			s.setKeepAlive(false);
		}
		// The timeout is in milliseconds. If the host cannot be reached, the exception leaves
		// isConnect false and run retries.
		s.connect(sockAddress, cinfor.getCONN_TIMEOUT());

		IN = new DataInputStream(s.getInputStream());
		OUT = new DataOutputStream(s.getOutputStream());
		String msg = "The monitor channel is successfully establised with IP " + cinfor.getHOSTIP();
		LogFileHandler.logWriter(msg, null, 1, SystemConfg.LOG_TYPE_INIT);
		TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, msg);
		isConnect = true;

	}

	private static void disconnect() throws Exception {
		isConnect = false;
		if (s != null) {
			s.close();
			s = null;
		}
		if (IN != null) {
			IN.close();
			IN = null;
		}
		if (OUT != null) {
			OUT.close();
			OUT = null;
		}
	}

	/**
	 * Each new instance replaces the shared settings for every instance.
	 */
	public MonitorChannel() throws Exception {
		cinfor = new ChannelInfor();
		cinfor.setHOSTIP(InitConfig.SER_MONITOR_IP);
		cinfor.setHOSTPORT(InitConfig.SER_MONITOR_PORT);
		cinfor.setCONN_TIMEOUT(InitConfig.SER_MONITOR_CONNECTION_TIMEOUT);
		cinfor.setHOSTNAME("TLE-MONITOR");
		cinfor.setKEEPALIVE(1);
	}

	public static void send(String msg) {
		try {
			if (isConnect) {
				// Locking the shared stream stops frames from concurrent callers from
				// interleaving. A failed write is only logged and does not change the flag.
				synchronized (OUT) {
					OUT.write(TxnUtil.getPacketWithLength(msg.getBytes(), 2));// adding the 2 bytes length at the
																				// beginning
					OUT.flush();
				}
			}
		} catch (Exception e) {
			LogFileHandler.logingException(e, null);
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null, "Message sending is failed (monitor channel) ");
		}
	}

	public void run() {
		while (true) {
			try {

				if (isConnect) {
					synchronized (IN) {
						// A zero timeout makes the read wait without limit, so an idle link is
						// never treated as dropped.
						s.setSoTimeout(0);
						byte[] HD = new byte[2];
						IN.readFully(HD, 0, 2);
						// The 2-byte header is parsed as hex only to validate it; the value is not used
						Integer.parseInt(ISOUtil.hexString(HD), 16);
						Thread.sleep(3000);
					}
				} else {
					Thread.sleep(3000);

					try {
						// Any leftover socket is closed before each attempt. Failures are ignored
						// and retried after the next sleep.
						disconnect();
						connect();

					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				try {
					// Reached mostly from a failed read. Closing here clears the flag, so the next
					// pass takes the reconnect branch.
					disconnect();
					LogFileHandler.logingException(e, null);
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null, "Monitor channel has dropped [" + cinfor.getHOSTNAME() + " , "
							+ cinfor.getHOSTIP() + "]");
					LogFileHandler.logWriter("Monitor channel has dropped [" + cinfor.getHOSTNAME() + " , "
							+ cinfor.getHOSTIP() + "]", null, 1, SystemConfg.LOG_TYPE_INIT);

				} catch (Exception e1) {
				}
			}
		}
	}

}
