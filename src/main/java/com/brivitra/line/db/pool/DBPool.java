/*
 * Builds the one static connection pool from the InitConfig settings and checks it by borrowing
 * and returning one connection. After that it serves connections to the alert, channel and
 * listener loaders through getConnection, and they hand them back through releaseConnectionToPool.
 * createDbPool must finish before any borrow, because pool stays null until it does. When the pool
 * is built on its own thread, a failure ends the whole process.
 */
package com.brivitra.line.db.pool;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;

import snaq.db.ConnectionPool;

public class DBPool extends Thread {

	private static ConnectionPool pool = null;
	/**
	 * Set only after the test borrow and return succeed, so checkPoolStatus logs nothing until the
	 * pool has proved usable.
	 */
	private static boolean isRunning = false;

	@Override
	public void run() {
		try {
			DBPool.createDbPool();
		} catch (Exception e) {
			e.printStackTrace();
			LogFileHandler.logingException(e, null);
			// A pool that cannot be built stops the process with exit status 1 instead of letting
			// the thread die quietly.
			System.exit(1);
		}
	}

	public static void createDbPool() throws Exception {

		Driver driver = (Driver) Class.forName(InitConfig.DB_DRIVER)
				.newInstance();
		DriverManager.registerDriver(driver);
		// An expiry time of zero picks the non-expiring message; any other value is logged as a
		// timeout in seconds.
		if (InitConfig.DB_CON_EXPIRD_TIME == 0) {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_DB, null,
					"Creating a non-expiring database connection pool...");
		} else {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_DB, null,
					"Creating an expiring database connection pool with expir timeout ["
							+ InitConfig.DB_CON_EXPIRD_TIME + "] (s)");
		}

		pool = new ConnectionPool(InitConfig.DB_TYPE, InitConfig.DB_MIN_SIZE, // minPool
				InitConfig.DB_MAX_SIZE, // maxPool
				InitConfig.DB_MAX_CON_SIZE, // maxSize
				InitConfig.DB_CON_EXPIRD_TIME, // idleTimeout in seconds
				InitConfig.DB_URL, // Datasource
				InitConfig.DB_USERNAME, // userName
				InitConfig.DB_PASSWORD); // password

		// borrow and return one connection to verify the pool works
		Connection contest = getConnection();
		releaseConnectionToPool(contest);

		TxnUtil.debug(null, SystemConfg.LOG_TYPE_DB, null,
				"Database connection pool status....Passed ");

		LogFileHandler.logWriter(
				"Database connection pool status....Passed", null, 0, SystemConfg.LOG_TYPE_DB);

		isRunning = true;
	}

	public static void checkPoolStatus(SessionManager s) throws Exception {

		if (DBPool.isRunning) {
			String msg = "Available :" + pool.getFreeCount()
					+ "   checked-out :" + pool.getCheckedOut();
			TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_DB,
					s.getTHREAD_NO(), msg);
		}

	}

	public static Connection getConnection() throws Exception {

		// Waits up to DB_CON_TIMEOUT for a free connection; a null result is only logged and then
		// passed back, so callers see null rather than an exception.
		Connection con = pool.getConnection(InitConfig.DB_CON_TIMEOUT);
		if (con != null) {
			// Auto-commit is turned off, so every caller must commit its own work, as AlertHandler
			// does after its insert.
			con.setAutoCommit(false);
		} else {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null,
					"Borrow NULL database connection from pool...");
		}
		return con;

	}

	public static void releaseConnectionToPool(Connection con) throws Exception {

		if (con != null) {
			// A null connection is ignored, so callers can release in a finally block even when
			// the borrow never happened.
			con.close();
			con = null;
		}
	}

}
