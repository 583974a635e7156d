/*
 * Reports the state of active core channels and active listeners to the monitor portal as
 * @-separated text messages sent over MonitorChannel. Each method first counts the matching rows,
 * then walks those rows, sending one message per row that carries the total. Both methods are
 * static synchronized, so they share the class lock and never run at the same time. Each pauses
 * two seconds per row while holding that lock and its pooled connection.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.util.TxnUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/*
 * This class is use to reports to the monitor portal 
 * regarding services and network status of the LINE
 */
public class MonitorProcess {

	/*
	 * This method is use to report monitor portal regarding live status of the
	 * core channels
	 */
	public static synchronized void monitorChennelNetworkAndPortBindStatus() throws Exception {
		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		String sql2 = "";
		String sql = "";

		try {
			con = DBPool.getConnection();
			// Both queries filter on STATUS=1, so the count sent with each message equals the
			// number of rows walked, unless the table changes between the two queries.
			sql2 = "SELECT COUNT(HOSTIP) AS CNT FROM EPIC_TLE_CHANNEL WHERE STATUS=?";

			sql = "SELECT HOSTIP,BIND_STATUS,CONNECTEDTYPE,BIND_SECONDARY_STATUS,LOADBALANCESTATUS FROM EPIC_TLE_CHANNEL WHERE STATUS=?";

			prst = con.prepareStatement(sql2);

			prst.setInt(1, 1);

			rest = prst.executeQuery();
			String count = "0";

			if (rest.next()) {
				// The count stays as the text the driver returns, and defaults to "0" when no row
				// comes back.
				count = rest.getString("CNT");
			}
			// Closed before the variables are reused, so the count statement does not stay open
			// while the second query runs.
			prst.close();
			rest.close();
			prst = null;
			rest = null;

			prst = con.prepareStatement(sql);
			prst.setInt(1, 1);
			rest = prst.executeQuery();

			while (rest.next()) {

				String ip = rest.getString("HOSTIP");
				int bind = rest.getInt("BIND_STATUS");
				int ctype = rest.getInt("CONNECTEDTYPE");
				int sec_bind = rest.getInt("BIND_SECONDARY_STATUS");
				int load = rest.getInt("LOADBALANCESTATUS");

				// The ping result becomes the status field: reachable sends 0 and unreachable
				// sends 1. For a count of 3, a reachable channel with CONNECTEDTYPE 1, BIND_STATUS
				// 1, secondary bind 0 and load balance 0 sends CHANNEL@ip@0@3@1@1@0@0.
				boolean status = TxnUtil.doPing(ip, 3000);
				// The pause after each ping means n active channels take at least 2n seconds plus
				// ping time.
				Thread.sleep(2000);
				if (status == true) {

					// "CHANNEL@IP@Status@channel count@Conneced Type@BindStatus@SecondaryBind@LoadBalance"
					MonitorChannel.send("CHANNEL@" + ip + "@" + 0 + "@" + count + "@" + ctype + "@" + bind + "@" + sec_bind + "@" + load);
				} else {

					MonitorChannel.send("CHANNEL@" + ip + "@" + 1 + "@" + count + "@" + ctype + "@" + bind + "@" + sec_bind + "@" + load);

				}

			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (prst != null) {
				prst.close();
			}
			if (rest != null) {
				rest.close();
			}
			prst = null;
			rest = null;
			DBPool.releaseConnectionToPool(con);
		}
	}

	/*
	 * This method is use to report monitor portal regarding opend status of the
	 * listener port
	 */
	public static synchronized void monitorListenerPortBindStatus() throws Exception {
		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		String sql2 = "";
		String sql = "";

		try {
			con = DBPool.getConnection();
			// Both queries select listeners with connection type 1 and status 1.
			sql2 = "SELECT COUNT(LISTENER_ID) AS CNT FROM EPIC_TLE_LISTENERS WHERE LISTENER_CONNECTION_TYPE=? AND STATUS=?";

			sql = "SELECT BIND_STATUS,LISTENER_PORT,LISTENER_NAME  FROM EPIC_TLE_LISTENERS WHERE LISTENER_CONNECTION_TYPE=? AND STATUS=?";

			prst = con.prepareStatement(sql2);

			prst.setInt(1, 1);
			prst.setInt(2, 1);
			rest = prst.executeQuery();
			String count = "0";

			if (rest.next()) {
				count = rest.getString("CNT");
			}
			prst.close();
			rest.close();
			prst = null;
			rest = null;

			// When there are no such listeners, a single NOLISTR message is sent and the second
			// query is skipped.
			if ("0".equals(count)) {
				MonitorChannel.send("NOLISTR");
			} else {

				prst = con.prepareStatement(sql);
				prst.setInt(1, 1);
				prst.setInt(2, 1);
				rest = prst.executeQuery();

				while (rest.next()) {

					int bind = rest.getInt("BIND_STATUS");
					int port = rest.getInt("LISTENER_PORT");
					String name = rest.getString("LISTENER_NAME");

					Thread.sleep(2000);
					// A bind status of 1 reports 0, and any other value reports 1. For example,
					// listener POS bound on port 8000 with a count of 2 sends LISTENR@POS::port
					// 8000@0@2@1.
					if (bind == 1) {

						MonitorChannel.send("LISTENR@" + name + "::port " + port + "@" + 0 + "@" + count + "@" + bind);
					} else {

						MonitorChannel.send("LISTENR@" + name + "::port " + port + "@" + 1 + "@" + count + "@" + bind);
					}

				}
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (prst != null) {
				prst.close();
			}
			if (rest != null) {
				rest.close();
			}
			prst = null;
			rest = null;
			DBPool.releaseConnectionToPool(con);
		}
	}
}
