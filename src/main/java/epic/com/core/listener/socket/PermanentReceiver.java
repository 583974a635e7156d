/*
 * Serves one accepted TCP connection that stays open across many requests. run reads
 * length-prefixed frames, wraps each body in a new session and adds it to the shared
 * APIPoolInit.REQUEST_Q, then goes back to waiting for the next header. sendResponse writes
 * replies back with the same kind of length header. The constructor completes the per-connection
 * config, queues a start alert and registers the channel. OUT only exists after run has opened the
 * streams. When running turns false, run closes the streams and socket, removes the channel,
 * queues a stop alert and logs the stop.
 */
package epic.com.core.listener.socket;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.init.APIPoolInit;
import epic.com.core.listener.logs.APILogHandler;
import epic.com.core.listener.util.APISession;
import epic.com.core.listener.util.APIUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class PermanentReceiver implements Runnable {

	/**
	 * Socket for this connection; run closes it and sets it to null when the connection ends.
	 */
	private Socket L_SOEKCT = null;
	private DataInputStream IN = null;
	/**
	 * Cleared by run on any bad length or read failure and never set true again, so it ends the
	 * loop for good and makes sendResponse refuse to write.
	 */
	private boolean running = true;
	/**
	 * Changed only through the setter; while false, run polls every 2 seconds without reading, and
	 * sendResponse drops replies, but the socket stays open.
	 */
	private boolean listenerstatus = true;
	/**
	 * When the connection comes from PermanentReceiverHandler, this is its own clone of the
	 * listener config, so the setters in the constructor do not touch the shared config.
	 */
	private APIListenerCfg L_CONF = null;
	/**
	 * Created in run; sendResponse locks on it so that concurrent callers cannot interleave the
	 * header and body of different replies.
	 */
	private DataOutputStream OUT = null;

	public PermanentReceiver(Socket s, APIListenerCfg cnf) {
		this.L_SOEKCT = s;
		this.running = true;
		this.listenerstatus = true;
		this.L_CONF = cnf;
		L_CONF.setLISTENER_ID(APIUtil.getLID());
		L_CONF.setLISTENER_MESSAGE_FROM(APISysConfig.MESSAGE_FROM_LISTENER);
		InetAddress addr = L_SOEKCT.getInetAddress();
		L_CONF.setLISTENER_CLIENT_IP(addr.getHostAddress());
		L_CONF.setLISTENER_OB_MHNDLER(this);
		String Alet = "Listener is started with " + L_CONF.getLISTENER_CLIENT_IP();
		// A failure to queue the start alert is ignored, so the channel is still registered below.
		try {
			this.processAlertNoftify(Alet, APISysConfig.ALERT_WARNING, L_CONF.getLISTENER_ID());
		} catch (Exception e3) {

		}
		// Registered only after the id and client IP are set; run removes it by UID when the
		// connection ends.
		APIUtil.addPermanentChannel(L_CONF);
	}

	public boolean isListenerstatus() {
		return listenerstatus;
	}

	public void setListenerstatus(boolean listenerstatus) {
		this.listenerstatus = listenerstatus;
	}

	/**
	 * Called once per incoming frame, so every request gets a fresh session and a new session id,
	 * with the connection-level settings copied from L_CONF.
	 */
	protected APISession getSession() throws Exception {
		APISession s = new APISession();
		s.setLISTENER_CLIENT_IP(L_CONF.getLISTENER_CLIENT_IP());
		s.setLISTENER_ID(L_CONF.getLISTENER_ID());
		s.setLISTENER_LOGFILE_PATH(L_CONF.getLISTENER_LOGFILE_PATH());
		s.setLISTENER_LOGFILE_PREFIX(L_CONF.getLISTENER_LOGFILE_PREFIX());
		s.setLISTENER_SOCKET(L_SOEKCT);
		s.setLISTENER_SESSION_ID(APIUtil.getSessionID());
		s.setLISTENER_UID(L_CONF.getLISTENER_UID());
		s.setLISTENER_TYPE(L_CONF.getLISTENER_TYPE());
		s.setLISTENER_HEADER_SIZE(L_CONF.getLISTENER_HEADER_SIZE());
		s.setLISTENER_MESSAGE_FROM(L_CONF.getLISTENER_MESSAGE_FROM());
		s.setLISTENER_OB_PRIVATE(L_CONF.getLISTENER_OB_PRIVATE());
		s.setLISTENER_HEADER_FORMAT(L_CONF.getLISTENER_HEADER_FORMAT());
		return s;
	}

	/**
	 * Frames a reply as header plus body, where the header carries response.length in the format
	 * run expects on input; for 300 bytes, the ASCII short header is the text "0300", and the hex
	 * short header is built from the four hex digits "012c".
	 */
	public void sendResponse(APISession s, byte[] response) throws Exception {
		// A reply for a dropped connection is logged and discarded without an exception, so the
		// caller cannot tell it was not sent.
		if (running) {
			if (listenerstatus) {
				try {
					synchronized (OUT) {
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Response messages buffer is now ready to send ");
						byte[] HD_OUT = null;
						// header format 1 = hex, 2 = ascii; header size 1 = short, 2 = long
						if (L_CONF.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_HEX) {
							if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
								HD_OUT = APIUtil.hex2byte(APIUtil.zeropad(Integer.toHexString(response.length), 4));
							} else if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
								HD_OUT = APIUtil.hex2byte(APIUtil.zeropad(Integer.toHexString(response.length), 8));

							} else {
								APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");
							}
						} else if (L_CONF.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_ASCII) {
							if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
								HD_OUT = (APIUtil.zeropad(response.length + "", 4)).getBytes();
							} else if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
								HD_OUT = (APIUtil.zeropad(response.length + "", 8)).getBytes();
							} else {
								APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");
							}
						} else {
							APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header format");
						}
						// Header and body go out in one write, inside the lock, so another reply
						// cannot land between them.
						OUT.write(APIUtil.concat(HD_OUT, response));
						OUT.flush();
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Sent response header (Hex) : " + APIUtil.hexString(HD_OUT) + ", Length  ::: " + response.length);
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Sent response message buffer (Hex)  : " + APIUtil.hexString(response));
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Response is successfully sent.");
					}
				} catch (Exception e) {
					APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Error.sendResponse().PermanentReceiver : Exception is occurred ( Please refer the API error logs for more details )");
					APILogHandler.writeErrorLogs(e, s);
				}
			} else {
				APIUtil.APIDebug(null, null, "Listener Id " + L_CONF.getLISTENER_ID() + " and Ip " + L_CONF.getLISTENER_CLIENT_IP() + " is not in operate mode (sending failed)");
			}
		} else {
			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Responsing is failed due to the connection drop\n");
		}
	}

	public void run() {
		try {
			// If the streams cannot be opened, this is only logged; IN stays null, so the first
			// synchronized (IN) in the loop throws, and the outer catch shuts the connection down.
			IN = new DataInputStream(L_SOEKCT.getInputStream());
			OUT = new DataOutputStream(L_SOEKCT.getOutputStream());
			L_SOEKCT.setKeepAlive(true);
			APIUtil.printListenerInfor(L_CONF);
		} catch (Exception e) {
			APIUtil.APIDebug(null, null, "Error.run().PermanentReceiver : listener starting error ( please refer the API error logs for more details) ");
			APILogHandler.writeErrorLogs(e, null);
		}
		while (running) {
			if (listenerstatus) {
				APISession s = null;
				int READ_LENGTH = 0;
				try {
					synchronized (IN) {
						// No timeout while waiting for a header, since the connection may sit idle
						// between requests; the configured read timeout applies only to the body.
						L_SOEKCT.setSoTimeout(0);
						byte[] HD_IN = null;
						s = getSession();
						READ_LENGTH = 0;
						// Hex headers are raw bytes: the 2-byte header 0x01 0x2C gives hexString
						// "012C", which parses as 300. ASCII headers are digit text: the short
						// form is 4 characters, such as "0300", and the long form is 8.
						if (L_CONF.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_HEX) {
							if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
								HD_IN = new byte[2];
								IN.readFully(HD_IN, 0, 2);
							} else if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
								HD_IN = new byte[4];
								IN.readFully(HD_IN, 0, 4);
							} else {
								APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");
							}
							// A 4-byte hex value above the int range, such as FFFFFFFF, makes
							// parseInt throw, which the outer catch turns into closing the
							// connection.
							READ_LENGTH = Integer.parseInt(APIUtil.hexString(HD_IN), 16);
						} else if (L_CONF.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_ASCII) {
							if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
								HD_IN = new byte[4];
								IN.readFully(HD_IN, 0, 4);
							} else if (L_CONF.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
								HD_IN = new byte[8];
								IN.readFully(HD_IN, 0, 8);
							} else {
								APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");
							}
							// Any non-digit character in an ASCII header throws
							// NumberFormatException and closes the connection through the outer
							// catch.
							READ_LENGTH = Integer.parseInt(new String(HD_IN));
						} else {
							APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header format");
						}
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Processing new session on listener Id : " + L_CONF.getLISTENER_ID() + ", uniqe Id : " + s.getLISTENER_UID() + " at time " + s.getLISTENER_ACCEPTED_DATE_TIME());
						APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Recived message header (Hex) : " + APIUtil.hexString(HD_IN) + ", Length : " + READ_LENGTH);
						// Stores the raw header bytes, not the parsed length; the parsed length is
						// stored at setLISTENER_BUFFER_LENGTH.
						s.setLISTENER_MESSAGE_LENGTH(HD_IN);
						try {
							// Only lengths from 1 to 59999 are accepted; any other value closes
							// the connection, because the body is left unread and the stream
							// position is lost.
							if (READ_LENGTH > 0) {
								if (READ_LENGTH < 60000) {
									byte[] L_REQ_MESSAGEBUFFER = new byte[READ_LENGTH];
									// The timeout limits how long a partly sent body may take; a
									// timeout here ends in the inner catch below.
									L_SOEKCT.setSoTimeout(L_CONF.getLISTENER_READ_TIMEOUT());
									IN.readFully(L_REQ_MESSAGEBUFFER, 0, READ_LENGTH);
									APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Recived message buffer (Hex) : " + APIUtil.hexString(L_REQ_MESSAGEBUFFER));
									s.setLISTENER_MESSAGE_BUFFER(L_REQ_MESSAGEBUFFER);
									// The queued session carries this receiver, so a reply can be
									// sent back on the connection that received the request.
									s.setLISTENER_OB_MHNDLER(this);
									s.setLISTENER_ACCEPTED_DATE_TIME(APIUtil.getDateTime());
									s.setLISTENER_TIME_REC_IN_MS(System.currentTimeMillis());
									s.setLISTENER_BUFFER_LENGTH(READ_LENGTH);
									// Adding to the queue hands the request off, so replies come
									// later through sendResponse while this loop is already
									// reading the next header.
									APIPoolInit.REQUEST_Q.add(s);
									APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The request adds to the core message queue");
								} else {
									running = false;
									APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Processing error founds due to [READ_LENGTH > 60000]");
								}
							} else {
								running = false;
								APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Processing error founds due to [READ_LENGTH <=0]");
							}
						} catch (Exception e) {
							// A body that is not read whole closes the connection, since its
							// remaining bytes would be read as the next header.
							running = false;
							APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The socket reading timeout is take place after waiting the time : " + L_CONF.getLISTENER_READ_TIMEOUT() + "(ms)");
						}
					}
				} catch (Exception e) {
					running = false;
					APIUtil.APIDebug(s == null ? null : s.getLISTENER_SESSION_ID(), s == null ? null : s.getLISTENER_THREAD_NUMBER(), "Error.run().PermanentReceiver : Exception is occurred ( Please reefer the API error logs for more details )");
					APILogHandler.writeErrorLogs(e, s);
				} finally {
					// Cleanup runs only once running is false; after a frame is read successfully,
					// nothing is closed and the loop continues.
					if (!running) {
						try {
							if (IN != null) {
								IN.close();
								IN = null;
							}
							if (OUT != null) {
								OUT.close();
								OUT = null;
							}
							if (L_SOEKCT != null) {
								L_SOEKCT.close();
								L_SOEKCT = null;
							}
							APIUtil.removePermanentChannel(L_CONF.getLISTENER_UID());
							String Alet = "Listener is stopped with " + L_CONF.getLISTENER_CLIENT_IP();
							try {
								// The stop alert is queued at critical level, against warning for
								// the start alert; a failure to queue it is ignored.
								this.processAlertNoftify(Alet, APISysConfig.ALERT_CRITICAL, L_CONF.getLISTENER_ID());
							} catch (Exception e1) {

							}
						} catch (Exception e) {
							APIUtil.APIDebug(null, null, "Error.run().PermanentReceiver : Listener Id " + L_CONF.getLISTENER_ID() + " and Ip " + L_CONF.getLISTENER_CLIENT_IP() + " is stopped");
						}

						// Written even if the cleanup above threw, since it sits outside that try.
						APILogHandler.writeInit(L_CONF.getLISTENER_LOGFILE_PATH(), L_CONF.getLISTENER_LOGFILE_PREFIX(), "stopped listener Id : " + L_CONF.getLISTENER_ID());

					}
				}
			} else {
				try {
					// While paused, the loop wakes every 2 seconds and logs, then checks running
					// and listenerstatus again.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				APIUtil.APIDebug(null, null, "Listener Id " + L_CONF.getLISTENER_ID() + " and Ip " + L_CONF.getLISTENER_CLIENT_IP() + " is not in operate mode");
			}
		}
	}

	/**
	 * Alerts go onto the same REQUEST_Q as requests and are told apart only by MESSAGE_TYPE_ALERT;
	 * they carry no socket or session id.
	 */
	public static void processAlertNoftify(String msg, int alertLevel, String lid) throws Exception {
		APISession api = new APISession();
		api.setLISTENER_ALERT(msg);
		api.setLISTENER_ALERT_LEVEL(alertLevel);
		api.setLISTENER_ID(lid);
		api.setLISTENER_MESSAGE_TYPE(APISysConfig.MESSAGE_TYPE_ALERT);
		APIPoolInit.REQUEST_Q.add(api);
	}

}
