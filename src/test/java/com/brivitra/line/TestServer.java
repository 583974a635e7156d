package com.brivitra.line;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.InitializeModule;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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
		}
		return started;
	}

	/** Runs SQL against the service's database and gives the first column of the first row, if any. */
	public static String sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/epictle", "epictle", "epictle"); Statement st = c.createStatement()) {
			if (!st.execute(sql))
				return null;
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
