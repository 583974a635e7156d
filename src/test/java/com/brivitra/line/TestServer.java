package com.brivitra.line;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.InitializeModule;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;

/**
 * Starts the service in the test JVM once, as ServiceAsBackground does, against the seeded MariaDB
 * (bin/dbsetup) and the HSM stand-in's token in config/.
 */
public class TestServer {

	public static final String ROOT = new File("").getAbsolutePath() + "/";
	private static Boolean started;

	public static synchronized boolean start() throws Exception {
		if (started == null) {
			System.setProperty("cryptoki.token", ROOT + "config/hsm-token.properties");
			InitConfig.SER_ROOT_PATH = ROOT;
			started = InitializeModule.init();
			// the listeners start on their own thread
			for (int i = 0; i < 40 && !listening(7001); i++)
				Thread.sleep(500);
		}
		return started;
	}

	/** Runs SQL with its parameters against the service's database and gives the first column of the first row, if any. */
	public static String sql(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/epictle", "epictle", "epictle"); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			if (!st.execute())
				return null;
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The service commits after it answers: waits up to 5 s for the query to give the expected value. */
	public static void await(String expected, String sql, Object... params) throws Exception {
		String v = null;
		for (int i = 0; i < 50 && !String.valueOf(expected).equals(v = sql(sql, params)); i++)
			Thread.sleep(100);
		org.junit.Assert.assertEquals(expected, v);
	}

	public static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
