/*
 * Writes one alert row to EPIC_TLE_ALERTS and then pushes the same alert to the monitor channel.
 * Transaction alerts take the terminal, merchant, card, response and TLE details from the session,
 * while every other alert type stores only the message, time, status, risk and type. Host-failure
 * transaction alerts are dropped unless the server setting enables them. The connection is
 * borrowed here, committed after the insert, and released in finally whether or not the insert
 * works.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class AlertHandler {

	public static void insertAlert(SessionManager session, String msg,
			int risk, int alert_type) throws Exception {

		PreparedStatement prst = null;
		Connection con = null;
		String sql = null;
		try {
			boolean run = true;
			// host transaction failure alerts are skipped unless enabled
			if (SystemConfg.ALERT_TYPE_TXN == alert_type) {
				if (session.isHOST_FAIL()) {
					if (InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS != 1) {
						// A transaction alert is skipped only when the host failed and the setting
						// is not 1; every other alert type always goes ahead.
						run = false;
					}
				}
			}
			if (run) {
				con = DBPool.getConnection();
				if (SystemConfg.ALERT_TYPE_TXN == alert_type) {
					sql = "INSERT INTO EPIC_TLE_ALERTS (TID,SERIALNO,ALERTINFORMATION,DATETIME,"
							+ "CLIENT_IP,MID,STATUS,RESPONSE_CODE,RISK_LEVEL,MTI,"
							+ "TLE_STATUS,CARD_BIN,TXN_TYPE,ALERT_TYPE) VALUES (?,?,?,?, "
							+ "?,?,?,? ,?,?,?,?,  ?,?)";
					prst = con.prepareStatement(sql);
					prst.setString(1, session.getTID());
					prst.setString(2, session.getTLE_H_KDL_SERIAL_NO());
					prst.setString(3, msg);
					prst.setTimestamp(4, TxnUtil.getCurrentTimeStamp());
					prst.setString(5, session.getCLIENT_IP());
					prst.setString(6, session.getMID());
					// New transaction alerts are stored with STATUS 1, the same value the general
					// branch uses.
					prst.setInt(7, 1);
					prst.setString(8, session.getRESPONSECODE());
					prst.setInt(9, risk);
					prst.setString(10, session.getMTI());
					prst.setInt(11, session.getTLE_STATUS());
					prst.setString(12, session.getBIN());
					prst.setInt(13, session.getTXNTYPE());
					prst.setInt(14, alert_type);
				} else {
					sql = "INSERT INTO EPIC_TLE_ALERTS (ALERTINFORMATION,DATETIME,STATUS,RISK_LEVEL,ALERT_TYPE) VALUES (?,?,?,?,?)";
					prst = con.prepareStatement(sql);
					prst.setString(1, msg);
					prst.setTimestamp(2, TxnUtil.getCurrentTimeStamp());
					prst.setInt(3, 1);
					prst.setInt(4, risk);
					prst.setInt(5, alert_type);
				}
				prst.execute();
				// The commit is required because pooled connections come with auto-commit turned
				// off.
				con.commit();

				// Risk and type are joined with no separator, so risk 2, type 3 and message "x"
				// send "ALERTST@23x".
				MonitorChannel.send("ALERTST@" + risk + alert_type + msg);
			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (prst != null) {
				prst.close();
			}
			prst = null;
			DBPool.releaseConnectionToPool(con);
		}
	}

}
