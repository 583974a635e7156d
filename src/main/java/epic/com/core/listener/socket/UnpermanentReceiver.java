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
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/**
 * Accepts connections on the listener port and queues a new session for each
 * accepted socket.
 */
public class UnpermanentReceiver extends Thread {

	private ServerSocket service = null;
	private APIListenerCfg conf = null;

	/**
	 * @param lconf
	 * @throws Exception
	 */
	public UnpermanentReceiver(APIListenerCfg lconf) throws Exception {
		conf = lconf;
		lconf.setLISTENER_ID(APIUtil.getLID());
		lconf.setLISTENER_MESSAGE_FROM(APISysConfig.MESSAGE_FROM_LISTENER);
		ServerSocketFactory ssf = ServerSocketFactory.getDefault();
		service = ssf.createServerSocket(conf.getLISTENER_PORT(), conf.getLISTENER_BACKLOG_SZIE());
		APIUtil.printListenerInfor(conf);
	}

	/**
	 * 
	 * Get a new session object and set the corresponding values to the attributes
	 * 
	 * @return Session Object
	 * 
	 */
	protected APISession getSession() throws Exception {

		APISession session = new APISession();

		session.setLISTENER_ID(conf.getLISTENER_ID());
		session.setLISTENER_LOGFILE_PATH(conf.getLISTENER_LOGFILE_PATH());
		session.setLISTENER_LOGFILE_PREFIX(conf.getLISTENER_LOGFILE_PREFIX());
		session.setLISTENER_ACCEPTED_DATE_TIME(APIUtil.getDateTime());
		session.setLISTENER_TIME_REC_IN_MS(System.currentTimeMillis());
		session.setLISTENER_SESSION_ID(APIUtil.getSessionID());
		session.setLISTENER_UID(conf.getLISTENER_UID());
		session.setLISTENER_READ_TIMEOUT(conf.getLISTENER_READ_TIMEOUT());
		session.setLISTENER_TYPE(conf.getLISTENER_TYPE());
		session.setLISTENER_HEADER_SIZE(conf.getLISTENER_HEADER_SIZE());
		session.setLISTENER_MESSAGE_FROM(conf.getLISTENER_MESSAGE_FROM());
		session.setLISTENER_OB_PRIVATE(conf.getLISTENER_OB_PRIVATE());
		session.setLISTENER_HEADER_FORMAT(conf.getLISTENER_HEADER_FORMAT());
		return session;

	}

	/**
	 * 
	 * The method uses to sent a response to the given destination based on the
	 * message buffer and the socket object included.
	 * 
	 * @param s
	 *            session
	 * @param response
	 *            message buffer
	 * @param isClose
	 *            close the connection after sending
	 * @throws Exception
	 * 
	 */

	@SuppressWarnings("resource")
	public static void sendResponse(APISession s, byte[] response, boolean isClose) throws Exception {

		DataOutputStream OUT = null;

		try {
			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Response message buffer is now ready to send ");

			byte[] HD_OUT = null;

			// header format 1 : binary (hex) header, 2 : ASCII header
			if (s.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_HEX) {

				if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
					HD_OUT = APIUtil.hex2byte(APIUtil.zeropad(Integer.toHexString(response.length), 4));
				} else if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
					HD_OUT = APIUtil.hex2byte(APIUtil.zeropad(Integer.toHexString(response.length), 8));
				} else {
					APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");
				}

			} else if (s.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_ASCII) {

				if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
					HD_OUT = APIUtil.zeropad(response.length + "", 4).getBytes();
				} else if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
					HD_OUT = APIUtil.zeropad(response.length + "", 8).getBytes();
				} else {
					APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");

				}

			} else {
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header format");
			}

			OUT = new DataOutputStream(s.getLISTENER_SOCKET().getOutputStream());
			OUT.write(APIUtil.concat(HD_OUT, response));
			OUT.flush();

			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Sent response header (Hex) : " + APIUtil.hexString(HD_OUT) + ", Length : " + response.length);
			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Sent response message buffer (Hex)  : " + APIUtil.hexString(response));
			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Response is successfully sent " + s.getLISTENER_CLIENT_IP());

		} catch (Exception e) {
			throw e;
		} finally {
			if (isClose == true) {

				if (OUT != null) {
					OUT.close();
					OUT = null;
				}
				if (s.getLISTENER_SOCKET() != null)
					s.getLISTENER_SOCKET().close();
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The connection is dissconnected with " + s.getLISTENER_CLIENT_IP());
			}
		}

	}

	/**
	 * 
	 * Extract the data from the socket object based on the socket settings available
	 * in the given session, and store it in the session.
	 * 
	 * @param s
	 *            session
	 * @throws Exception
	 * 
	 */
	@SuppressWarnings("resource")
	public static void extractMessage(APISession s) throws Exception {

		try {

			byte[] HD_IN = null;
			int READ_LENGTH = 0;
			DataInputStream IN = new DataInputStream(s.getLISTENER_SOCKET().getInputStream());
			// header format 1 : binary (hex) header, 2 : ASCII header
			if (s.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_HEX) {

				if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
					HD_IN = new byte[2];
					IN.readFully(HD_IN, 0, 2);
				} else if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
					HD_IN = new byte[4];
					IN.readFully(HD_IN, 0, 4);
				} else {
					APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");

				}

				READ_LENGTH = Integer.parseInt(APIUtil.hexString(HD_IN), 16);

			} else if (s.getLISTENER_HEADER_FORMAT() == APISysConfig.LISTENER_HEADER_FMT_ASCII) {

				if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_2_BYTE) {
					HD_IN = new byte[4];
					IN.readFully(HD_IN, 0, 4);
				} else if (s.getLISTENER_HEADER_SIZE() == APISysConfig.LISTENER_HEADER_SIZE_4_BYTE) {
					HD_IN = new byte[8];
					IN.readFully(HD_IN, 0, 8);
				} else {
					APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header");

				}

				READ_LENGTH = Integer.parseInt(new String(HD_IN));

			} else {
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Undefined listener header format");
			}

			// As on a permanent connection, a length of 60000 or more closes the connection.
			if (READ_LENGTH >= 60000)
				throw new Exception("Processing error founds due to [READ_LENGTH > 60000]");

			byte[] L_REQ_MESSAGEBUFFER = new byte[READ_LENGTH];

			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Recived message header (Hex) : " + APIUtil.hexString(HD_IN) + ", Length : " + READ_LENGTH);

			s.setLISTENER_MESSAGE_LENGTH(HD_IN);

			// set reading time out for the socket reading purpose
			s.getLISTENER_SOCKET().setSoTimeout(s.getLISTENER_READ_TIMEOUT());

			IN.readFully(L_REQ_MESSAGEBUFFER, 0, READ_LENGTH);

			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Recived message buffer (Hex) : " + APIUtil.hexString(L_REQ_MESSAGEBUFFER));
			s.setLISTENER_MESSAGE_BUFFER(L_REQ_MESSAGEBUFFER);

			if (READ_LENGTH > 0) {
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The message is successfully extracted");
				// set message buffer length
				s.setLISTENER_BUFFER_LENGTH(READ_LENGTH);

			} else {
				// possible to have some error at this point.Since message length is <=0.
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Processing error founds due to [READ_LENGTH <=0]");
			}

		} catch (Exception e) {
			// close socket,if there is error occurred while reading the socket
			if (s != null && s.getLISTENER_SOCKET() != null) {
				s.getLISTENER_SOCKET().close();
			}
			APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The socket reading timeout is take place after waiting the time : " + s.getLISTENER_READ_TIMEOUT() + "(ms)");
			throw e;
		}
	}

	/**
	 * 
	 * Accepts incoming connections and adds a new session for each of them to
	 * the request queue.
	 * 
	 */
	@Override
	public void run() {

		APIUtil.APIDebug(null, null, "Listener::Unpermanent [" + conf.getLISTENER_NAME() + "] is stared on [" + conf.getLISTENER_PORT() + "] and waiting for incoming next connection.");

		APILogHandler.writeInit(conf.getLISTENER_LOGFILE_PATH(), conf.getLISTENER_LOGFILE_PREFIX(),
				"Listener::Unpermanent [" + conf.getLISTENER_NAME() + "] is stared on [" + conf.getLISTENER_PORT() + "] and waiting for incoming next connection");

		for (;;) {

			Socket sk = null;
			try {

				sk = service.accept();
				sk.setKeepAlive(true);
				// pre-set socket reading timeout
				sk.setSoTimeout(conf.getLISTENER_READ_TIMEOUT());

				// create a new session
				APISession s = this.getSession();

				// get client IP
				InetAddress addr = sk.getInetAddress();
				s.setLISTENER_CLIENT_IP(addr.getHostAddress());

				// add socket to the session
				s.setLISTENER_SOCKET(sk);
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "Processing new session on listener Id : " + s.getLISTENER_ID() + ", uniqe Id : " + s.getLISTENER_UID() + " client IP " + s.getLISTENER_CLIENT_IP()
						+ " , at time " + s.getLISTENER_ACCEPTED_DATE_TIME());
				// Register the session
				APIPoolInit.REQUEST_Q.add(s);
				APIUtil.APIDebug(s.getLISTENER_SESSION_ID(), s.getLISTENER_THREAD_NUMBER(), "The request adds to the core message queue");

			} catch (Exception e) {
				APIUtil.APIDebug(null, null,
						"Error.run().UnpermanentReceiver : Listener error is occurred on Id " + conf.getLISTENER_ID() + "( Please refer the API error logs for more details )");
				APILogHandler.writeErrorLogs(e, null);
				// To cut down current session and to make a new session
				try {
					Thread.sleep(1000);
					if (sk != null)
						sk.close();
				} catch (Exception e1) {
					;
				}
			}
		}
	}

}
