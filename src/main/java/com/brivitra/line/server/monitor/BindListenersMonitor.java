/*
 * Each pass reads the listeners with connection type 1 and status 1 from EPIC_TLE_LISTENERS. It
 * marks each one as bound (1) or unbound (2), depending on whether its id is a key in the
 * permanent channel list from APIUtil. Passes repeat forever, 2 s apart.
 */
package com.brivitra.line.server.monitor;

import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.util.TxnUtil;

import epic.com.core.listener.util.APIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BindListenersMonitor implements Runnable {

	public boolean isBind(int id) throws Exception {
		boolean ok = false;
		if (!APIUtil.getPermanentChannelList().isEmpty()) {
			// The map is looked up by the id as a string, so 7 is checked as "7".
			if (APIUtil.getPermanentChannelList().containsKey(id + "")) {
				ok = true;
			}
		}
		return ok;
	}

	@Override
	public void run() {

		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;

		while (true) {

			try {

				con = DBPool.getConnection();

				String sql = "SELECT * FROM EPIC_TLE_LISTENERS WHERE LISTENER_CONNECTION_TYPE=? "
						+ " AND STATUS=?";
				prst = con.prepareStatement(sql);
				prst.setInt(1, 1);
				prst.setInt(2, 1);
				rest = prst.executeQuery();
				while (rest.next()) {
					int id = rest.getInt("LISTENER_ID");
					if (isBind(id)) {
						TransactionProcess.updateListenerBindStatus(1, id);
					} else {
						TransactionProcess.updateListenerBindStatus(2, id);
					}
				}
			} catch (Exception e) {
				TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
						"Error monitor for binding listeners : BindListenersMonitor");
			} finally {
				// The pause runs before the statement and result set are closed and the connection
				// is returned to the pool; any failure during this cleanup is ignored.
				try {
					Thread.sleep(2000);
					if (prst != null) {
						prst.close();
					}
					if (rest != null) {
						rest.close();
					}
					prst = null;
					rest = null;
					DBPool.releaseConnectionToPool(con);
					con = null;
				} catch (Exception e) {
				}
			}
		}

	}

}
