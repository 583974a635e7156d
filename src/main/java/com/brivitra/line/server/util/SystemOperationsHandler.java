/*
 * Listens on the configured service port and serves one operations request per connection, one
 * connection at a time. Each pass waits a second, accepts a client and reads a length-prefixed,
 * pipe-separated request. It runs the operation named by the request's numeric code and answers
 * with a length-prefixed status: 00 for success, 01 otherwise. Operations are refused while the
 * server initialization status is false. The socket and streams are instance fields so that the
 * finally block can close them whichever path the request took.
 */
package com.brivitra.line.server.util;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.LoadInitConfigurations;
import com.brivitra.line.db.process.OperationHandler;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.PrintBootDetails;
import com.brivitra.line.util.TxnUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

import org.jpos.iso.ISOUtil;

/**
 * @description : <b> This class is used to perform system operations
 *              requested over the service port </b>
 *              <p>
 * 
 */
public class SystemOperationsHandler implements Runnable {

	/**
	 * Bound once in the constructor and reused by every loop pass; if the port is already in use,
	 * the constructor throws.
	 */
	protected ServerSocket serverSocket;
	/**
	 * These hold the current connection between the try and finally blocks and are set back to
	 * null after each request.
	 */
	private Socket s;
	private DataInputStream IN = null;
	private DataOutputStream OUT = null;

	public SystemOperationsHandler() throws Exception {

		ServerSocketFactory ssf = ServerSocketFactory.getDefault();
		serverSocket = ssf.createServerSocket(InitConfig.SERVICE_PORT);
	}

	public void run() {

		while (true) {
			try {

				// The lock on this handler is held for the whole request, so other code that
				// synchronizes on it waits until the reply has been sent.
				synchronized (this) {

					Thread.sleep(1000);
					s = serverSocket.accept();
					s.setKeepAlive(true);
					// A client that stalls past the read timeout makes readFully throw, and the
					// request then ends in the catch block with no reply.
					s.setSoTimeout(InitConfig.SERVICE_CLIENT_READTIMEOUT);
					IN = new DataInputStream(s.getInputStream());
					OUT = new DataOutputStream(s.getOutputStream());

					// read 2-byte length header
					byte[] HD = new byte[2];
					IN.readFully(HD, 0, 2);
					// The two header bytes are read as a big-endian unsigned count from 0 to
					// 65535. For example, bytes 0x00 0x0C give hex 000C, which parses to a body
					// length of 12.
					int HD_LEN = Integer.parseInt(ISOUtil.hexString(HD), 16);
					// Stays 01 unless a branch below sets 00, so an empty body, an unsupported
					// code or a refused operation all answer 01.
					String res = "01";
					String desc = "";
					int opcode = 0;
					int maxId = 0;

					// read message body
					if (HD_LEN > 0) {
						byte[] actBuf = new byte[HD_LEN];
						IN.readFully(actBuf, 0, HD_LEN);

						// format message
						String msg = new String(actBuf);
						// The pipe is escaped because split takes a regular expression. Every
						// branch except echo reads req[1] and req[2], so a body with fewer than
						// three fields throws and gets no reply. A non-numeric first field throws
						// at the parse.
						String[] req = msg.split("\\|");
						opcode = Integer.parseInt(req[0]);

						// check server initialization status
						if (InitConfig.SER_INT_STATUS) {

							// switch to perform request
							if (SystemConfg.OP_SESSION_RESTART == opcode) {
								// operation code 1 - session restart
								desc = "Perform session restarting ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								// The row starts as processing, and its returned id is kept so the
								// same row can be marked complete after the configuration reload.
								maxId = OperationHandler.insertOperationAlert(
										opcode, req[1], req[2], SystemConfg.STATUS_PROCESSING, desc);
								LoadInitConfigurations.initConfiguration(1);
								String msg1 = PrintBootDetails
										.printInitConfig();
								LogFileHandler.logWriter(desc, null, 0, SystemConfg.LOG_TYPE_INIT);
								LogFileHandler.logWriter(msg1, null, 0, SystemConfg.LOG_TYPE_INIT);
								LogFileHandler.logWriter(msg1, null, 0, SystemConfg.LOG_TYPE_INFOR);
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_INFOR, null, msg1);
								OperationHandler
										.updateOperationStatus(SystemConfg.STATUS_COMPLETE, maxId);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_WARNING, SystemConfg.ALERT_TYPE_SYS);
								res = "00";
							} else if (SystemConfg.OP_SERVICE_STOP == opcode) {
								// operation code 3 - service stop
								desc = "Perform service stopping ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								// The record and alert are written before the stop command runs,
								// so they exist even if the command ends this service before the
								// reply goes out.
								OperationHandler.insertOperationAlert(opcode,
										req[1], req[2], SystemConfg.STATUS_COMPLETE, desc);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
								res = "00";
								TxnUtil.runConsoleCommand(InitConfig.SER_ROOT_PATH
										+ "/bin/epictle stop");
							} else if (SystemConfg.OP_SERVICE_START == opcode) {
								// operation code 2 - service start
								desc = "Perform service starting ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								OperationHandler.insertOperationAlert(opcode,
										req[1], req[2], SystemConfg.STATUS_COMPLETE, desc);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
								res = "00";
								TxnUtil.runConsoleCommand(InitConfig.SER_ROOT_PATH
										+ "/bin/epictle start");
							} else if (SystemConfg.OP_SERVER_REBOOT == opcode) {
								// operation code 4 - server reboot
								desc = "Perform server rebooting ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
								OperationHandler.insertOperationAlert(opcode,
										req[1], req[2], SystemConfg.STATUS_COMPLETE, desc);
								res = "00";
								// res is already 00, but the reply is written only after this call
								// returns.
								TxnUtil.runConsoleCommand("reboot");
							} else if (SystemConfg.OP_LOG_BAKCUP == opcode) {
								// operation code 5 - log backup
								desc = "Perform system logs backup ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								// The row is marked complete only after the backup command
								// returns. If the command throws, the row stays processing and no
								// reply is sent.
								maxId = OperationHandler.insertOperationAlert(
										opcode, req[1], req[2], SystemConfg.STATUS_PROCESSING, desc);
								TxnUtil.runConsoleCommand(InitConfig.SER_ROOT_PATH
										+ "/bin/logbk "
										+ InitConfig.SER_ROOT_PATH
										+ " "
										+ InitConfig.SER_LOG_BACKUP_PATH
										+ " "
										+ TxnUtil.getLogBackupTime());
								OperationHandler
										.updateOperationStatus(SystemConfg.STATUS_COMPLETE, maxId);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
								res = "00";
							} else if (SystemConfg.OP_SERVICE_RESTART == opcode) {
								// operation code 7 - service restart
								desc = "Perform service restarting ..";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
								OperationHandler.insertOperationAlert(opcode,
										req[1], req[2], SystemConfg.STATUS_COMPLETE, desc);
								res = "00";
								TxnUtil.runConsoleCommand(InitConfig.SER_ROOT_PATH
										+ "/bin/epictle restart");
							} else if (SystemConfg.OP_ECHO == opcode) {
								// operation code 6 - echo
								desc = "Perform echo";
								// Echo writes no record or alert; it only confirms that the
								// service answers.
								res = "00";
							} else {
								desc = "Unsupported operation is found";
								TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
								// Unsupported codes are still recorded, with fail status, and res
								// stays 01.
								OperationHandler.insertOperationAlert(opcode,
										req[1], req[2], SystemConfg.STATUS_FAIL, desc);
								AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_SYS);
							}

						} else {
							desc = "Operation is faild since the server is initializing process yet";
							TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, desc);
							// While initialization is incomplete, every code, echo included, is
							// recorded as a failed operation and answered 01.
							OperationHandler.insertOperationAlert(opcode,
									req[1], req[2], SystemConfg.STATUS_FAIL, desc);
							AlertHandler.insertAlert(null, desc, SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_SYS);
						}
					}

					// send response
					byte[] RB = res.getBytes();
					// The reply length uses the same two-byte form as the request header. A 2-byte
					// status gives hex 2, which is padded to 0002 and sent as 0x00 0x02, followed
					// by the status bytes.
					byte[] L = ISOUtil.hex2byte(ISOUtil.zeropad(
							Integer.toHexString(RB.length), 4));
					OUT.write(ISOUtil.concat(L, RB));
					OUT.flush();
				}

			} catch (Exception se) {
				LogFileHandler.logingException(se, null);
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error found in operation handler");
			} finally {

				// Closing errors are swallowed so the loop always goes on to accept the next
				// connection.
				try {

					if (s != null)
						s.close();
					if (IN != null)
						IN.close();
					if (OUT != null)
						OUT.close();

					s = null;
					IN = null;
					OUT = null;

				} catch (Exception e) {
				}
			}
		}
	}
}
