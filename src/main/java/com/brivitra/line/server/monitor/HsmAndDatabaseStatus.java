/*
 * Every 2 s, checks the database and the HSM and sends "HSMDBST@<hsm>@<db>@<use level>@<slot>"
 * over the monitor channel, with 1 meaning up and 2 meaning down. The message goes out from the
 * finally block, so it is sent even when a check throws.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.util.TxnUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class HsmAndDatabaseStatus implements Runnable {

	private int dbSt = 0;
	private int hsmSt = 0;
	/**
	 * Shared by all instances; holds the last HSM use level, or "0%" when none was returned.
	 */
	private static String useLevel = " ";

	@Override
	public void run() {

		while (true) {
			try {
				Thread.sleep(2000);

				// If the database check throws, dbSt stays 0 and hsmSt keeps the value from the
				// previous pass, because the HSM check is skipped.
				dbSt = 0;
				// Check database status
				if (getDbstatus()) {
					dbSt = 1;
				} else {
					dbSt = 2;
				}

				// Check hsm status
				hsmSt = 0; // hsm
				if (getHsmStatus()) {
					hsmSt = 1; // hsm
				} else {
					hsmSt = 2; // hsm
				}

			} catch (Exception e) {

			} finally {

				// Send database status && hsm status
				try {
					sendDbstatus(hsmSt + "@" + dbSt + "@" + useLevel + "@"
							+ InitConfig.SER_HSM_SLOT);
				} catch (Exception e1) {
					e1.printStackTrace();
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
							"Error in sending monitor request : HsmAndDatabaseStatus");
				}

			}
		}

	}

	private static boolean getDbstatus() throws Exception {

		PreparedStatement prst = null;
		ResultSet rest = null;
		boolean restult = false;
		Connection con = DBPool.getConnection();

		try {

			String sql = "SELECT * FROM EPIC_TLE_STATUS";
			prst = con.prepareStatement(sql);
			rest = prst.executeQuery();
			// A single row in EPIC_TLE_STATUS is enough to count as up; an empty table reports
			// down.
			if (rest.next()) {
				restult = true;
			} else {
				restult = false;
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (prst != null) {
				prst.close();
			}
			if (rest != null) {
				rest.close();
			}
			if (con != null) {
				DBPool.releaseConnectionToPool(con);
			}
			prst = null;
			rest = null;
		}
		return restult;
	}

	private static boolean getHsmStatus() throws Exception {

		useLevel = TxnUtil.getHsmStatus();
		// A null level counts as the HSM being down.
		if (useLevel != null) {
			return true;
		} else {
			useLevel = "0%";
			return false;
		}

	}

	private static void sendDbstatus(String status) throws Exception {
		MonitorChannel.send("HSMDBST@" + status);
	}
}
