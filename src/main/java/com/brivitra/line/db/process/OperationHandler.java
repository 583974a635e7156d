package com.brivitra.line.db.process;

import com.brivitra.line.db.pool.DBPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/*
 * This class is use to acheive database operations
 */
public class OperationHandler {

	/*
	 * This method is use to insert a operation alert to database
	 */

	public static int insertOperationAlert(int type, String adduser, String ip, int status, String msg) throws Exception {
		PreparedStatement prst = null;
		Connection con = null;
		ResultSet rest = null;
		int max = 0;

		try {
			String sql = "INSERT INTO EPIC_TLE_OPERATION_ALERTS (OPERATION,USERNAME,IP,STATUS,MESSAGE) VALUES (?,?,?,?,?)";
			con = DBPool.getConnection();
			prst = con.prepareStatement(sql);
			prst.setInt(1, type);
			prst.setString(2, adduser);
			prst.setString(3, ip);
			prst.setInt(4, status);
			prst.setString(5, msg);
			prst.execute();
			// The insert is committed before the id is read, so the alert row persists even if the
			// following query fails.
			con.commit();

			// This is closed before reuse because the finally block only closes the last
			// statement.
			prst.close();
			prst = null;
			String sql1 = "SELECT MAX(OPERATION_ID) AS OPMAXID FROM EPIC_TLE_OPERATION_ALERTS";
			prst = con.prepareStatement(sql1);
			rest = prst.executeQuery();

			// The returned id is the highest OPERATION_ID after the commit. It is 0 if the table
			// has no rows, since getInt maps SQL NULL to 0.
			if (rest.next()) {
				max = rest.getInt("OPMAXID");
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
		return max;

	}

	/*
	 * This method is use to update the operation status
	 */

	public static void updateOperationStatus(int type, int opid) throws Exception {
		PreparedStatement prst = null;
		Connection con = null;

		try {
			// The type argument is written to STATUS. An opid with no matching row updates nothing
			// and raises no error.
			String sql = "UPDATE  EPIC_TLE_OPERATION_ALERTS SET STATUS=? WHERE OPERATION_ID=?";
			con = DBPool.getConnection();
			prst = con.prepareStatement(sql);
			prst.setInt(1, type);
			prst.setInt(2, opid);

			prst.executeUpdate();
			con.commit();

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (prst != null) {
				prst.close();
			}
			prst = null;

			DBPool.releaseConnectionToPool(con);
		}

	}

}
