/*
 * Reads each enabled row from EPIC_TLE_LISTENERS and builds a listener description holding two ISO
 * packagers from the same file. It copies the listener's settings onto an APIListenerCfg and
 * starts a socket receiver for it. The description itself rides inside the config as its private
 * object, so the receiver can reach the packagers and TPDU setting. Listeners start one after
 * another with a two-second pause, and a failing row is logged and skipped without stopping the
 * rest. The pooled connection is held until every row is processed and is released in finally.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.ListenerInfor;
import com.brivitra.line.util.TxnUtil;
import com.brivitra.line.xml.XmlReader;

import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.socket.StartReceiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ListenerStartup implements Runnable {

	@Override
	public void run() {

		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		String sql = null;

		try {

			con = DBPool.getConnection();
			sql = "SELECT * FROM EPIC_TLE_LISTENERS WHERE  STATUS=?";
			prst = con.prepareStatement(sql);
			// Only listeners with STATUS 1 are started.
			prst.setInt(1, 1);
			rest = prst.executeQuery();

			while (rest.next()) {

				try {

					ListenerInfor linf = new ListenerInfor();
					linf.setNAME(rest.getString("LISTENER_NAME"));
					linf.setPORT(rest.getInt("LISTENER_PORT"));
					linf.setCONNECTIONTYPE(rest
							.getInt("LISTENER_CONNECTION_TYPE"));
					linf.setREADTIMEOUT(rest.getInt("LISTENER_TIMEOUT"));
					linf.setKEEPALIVE(rest.getInt("LISTENER_KEEP_ALIVE_STATUS"));
					linf.setISOFILENAME(rest.getString("ISO_FILE"));
					linf.setHEADERFORMAT(rest
							.getInt("LISTENER_HEADER_FORMAT"));
					linf.setHEADERSIZE(rest.getInt("LISTENER_HEADER_SIZE"));
					linf.setLID(rest.getInt("LISTENER_ID"));
					linf.setTPDU_STATUS(rest.getInt("TPDU_STATUS"));

					// Two packagers come from the one ISO file: one loaded with mode 2 and one
					// with the F-padded mode.
					linf.setISOPCK_0(XmlReader.loadingPakages(
							linf.getISOFILENAME(), 2));
					linf.setISOPCK_F(XmlReader.loadingPakages(
							linf.getISOFILENAME(), XmlReader.PACKAGER_F_PADDED));

					APIListenerCfg L2 = new APIListenerCfg();
					// The backlog, the log folder under SER_ROOT_PATH and the "API" log prefix are
					// the same for every listener; only name, port, timeout and id come from the
					// row.
					L2.setLISTENER_BACKLOG_SZIE(2);
					L2.setLISTENER_LOGFILE_PATH(InitConfig.SER_ROOT_PATH
							+ "logs/core/");
					L2.setLISTENER_LOGFILE_PREFIX("API");
					L2.setLISTENER_NAME(linf.getNAME());
					L2.setLISTENER_PORT(linf.getPORT());
					L2.setLISTENER_READ_TIMEOUT(linf.getREADTIMEOUT());
					// The numeric listener id is stored as text, so 7 becomes "7".
					L2.setLISTENER_UID(linf.getLID() + "");
					L2.setLISTENER_OB_PRIVATE(linf);

					// A permanent connection type maps to listener type 1, and any other value
					// maps to 2.
					if (linf.getCONNECTIONTYPE() == SystemConfg.CONTYPE_P) {
						L2.setLISTENER_TYPE(1);
					} else {
						L2.setLISTENER_TYPE(2);
					}

					// ASCII headers map to 2 and hex headers to 1; any other format leaves the
					// header format unset on the config.
					if (linf.getHEADERFORMAT() == SystemConfg.HEADER_ASCII) {
						L2.setLISTENER_HEADER_FORMAT(2);
					} else if (linf.getHEADERFORMAT() == SystemConfg.HEADER_HEX) {
						L2.setLISTENER_HEADER_FORMAT(1);
					}

					// A two-byte header size maps to 1, and every other size maps to 2.
					if (linf.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
						L2.setLISTENER_HEADER_SIZE(1);
					} else {
						L2.setLISTENER_HEADER_SIZE(2);
					}

					StartReceiver.startListener(L2);

					Thread.sleep(2000);

					// The success message reads the name and port again from the current row
					// instead of from linf.
					String msg = "Listener " + rest.getString("LISTENER_NAME")
							+ " is successfully started on port "
							+ rest.getInt("LISTENER_PORT");
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, msg);
					LogFileHandler.logWriter(msg, null, 0, SystemConfg.LOG_TYPE_INIT);

				} catch (Exception e) {

					LogFileHandler.logingException(e, null);
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL,
							null,
							"Listener error "
									+ rest.getString("LISTENER_NAME")
									+ "  port " + rest.getInt("LISTENER_PORT"));
				}
			}

		} catch (Exception e) {

			LogFileHandler.logingException(e, null);
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR,
					null, "Error starting listeners ......");

		} finally {

			try {
				// Close failures are only printed, and a failure here also skips the connection
				// release.
				if (prst != null)
					prst.close();
				if (rest != null)
					rest.close();
				prst = null;
				rest = null;
				DBPool.releaseConnectionToPool(con);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
