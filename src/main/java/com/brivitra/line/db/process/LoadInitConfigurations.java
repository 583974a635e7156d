/*
 * Reads the first configuration row and the response-field switch table from the database into the
 * static holders InitConfig and ResponseFieldStatus, and writes encrypted managed keys back to the
 * key table. Each method takes its own connection from DBPool and hands it back in a finally
 * block, so the methods share nothing except the static targets they fill. Values in InitConfig
 * and ResponseFieldStatus reflect the tables only after the matching method has run, and a later
 * call overwrites the settings it covers.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.util.ResponseFieldStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jpos.iso.ISOUtil;

/**
 * This class is use to load system configurations through initialize the system
 * and store the managed Encription keys
 */
public class LoadInitConfigurations {

	/**
	 * This method is use to read the configuration parameters from database
	 * and store them in to the memory for further use
	 * 
	 * @param Start_Mode
	 *            1 loads the basic parameters only, any other value loads all
	 *            of them
	 * @throws Exception
	 */
	public static void initConfiguration(int Start_Mode) throws Exception {
		// Declared outside the try so the finally block can close them even when the query fails
		// partway through.
		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		try {
			con = DBPool.getConnection();
			String sql = "SELECT * FROM EPIC_TLE_INITCONFIG";
			prst = con.prepareStatement(sql);
			rest = prst.executeQuery();

			// Only the first row is read. If the table is empty, nothing in InitConfig changes and
			// no error is raised. With several rows, which one comes first is up to the database,
			// since the query has no ORDER BY.
			if (rest.next()) {
				// Mode 1 loads the shared set of fields below. Every other mode loads that same
				// set plus the pool, monitor, VIP, service port, HSM slot, bank code and version
				// settings.
				if (Start_Mode == 1) {
					InitConfig.SER_MAX_PINCOUNTOR = rest.getInt("MAXPINCOUNTOR");
					InitConfig.SER_LOG_LEVEL = rest.getInt("LOGLEVEL");

					// Calling trim on a NULL text column throws NullPointerException, which
					// reaches the caller after the statement, result set and connection are handed
					// back. The same holds for every trimmed column in both branches.
					InitConfig.SER_LOG_FILE_NAME = rest.getString("LOGFILENAME").trim();
					InitConfig.SER_LOG_BACKUP_PATH = rest.getString("LOGBACKUPPATH").trim();
					// The IV column holds hex text that is turned into raw bytes; for example
					// "0A1B" becomes the two bytes 0x0A and 0x1B.
					InitConfig.SER_IV = ISOUtil.hex2byte(rest.getString("IV").trim());
					InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS = rest.getInt("HOSTFAILALERTSTATUS");
					InitConfig.SER_REPLAY_AT_LEVEL = rest.getInt("REPLAYLEVEL");
					InitConfig.SER_NOF_LOG_BACKUP_FILES = rest.getInt("NOFLOGBACKUPFILE");
					InitConfig.SERVICE_CLIENT_READTIMEOUT = rest.getInt("SERVICE_CLIENT_TIMEOUT");

					InitConfig.SER_CORE_DEBUG_STATUS = rest.getInt("CORE_DEBUG_STATUS");
					InitConfig.SER_AUTO_REGISTER_STATUS = rest.getInt("AUTO_REGISTARY_STATUS");
					InitConfig.SER_HISTORY_RECODES = rest.getInt("NUM_HISTORY_RECORDS");
				} else {
					InitConfig.SER_MAX_PINCOUNTOR = rest.getInt("MAXPINCOUNTOR");
					InitConfig.SER_LOG_LEVEL = rest.getInt("LOGLEVEL");

					InitConfig.SER_LOG_FILE_NAME = rest.getString("LOGFILENAME").trim();
					InitConfig.SER_LOG_BACKUP_PATH = rest.getString("LOGBACKUPPATH").trim();
					InitConfig.SER_IV = ISOUtil.hex2byte(rest.getString("IV").trim());
					InitConfig.SER_HOST_TXN_FAIL_ALERT_STATUS = rest.getInt("HOSTFAILALERTSTATUS");
					InitConfig.SER_REPLAY_AT_LEVEL = rest.getInt("REPLAYLEVEL");
					InitConfig.SER_NOF_LOG_BACKUP_FILES = rest.getInt("NOFLOGBACKUPFILE");
					InitConfig.SERVICE_CLIENT_READTIMEOUT = rest.getInt("SERVICE_CLIENT_TIMEOUT");

					InitConfig.SER_CORE_DEBUG_STATUS = rest.getInt("CORE_DEBUG_STATUS");
					InitConfig.SER_AUTO_REGISTER_STATUS = rest.getInt("AUTO_REGISTARY_STATUS");
					InitConfig.SER_HISTORY_RECODES = rest.getInt("NUM_HISTORY_RECORDS");
					// From here on the fields are loaded only when the mode is not 1, so a mode 1
					// start leaves them at whatever InitConfig already held.
					InitConfig.SER_PSG_PASSWORD = rest.getString("PSGPASSWORD").trim();
					InitConfig.SER_MONITOR_STATUS = rest.getInt("MONITORSTATUS");
					InitConfig.SER_LOG_FILE_BAKUP_STATUS = rest.getInt("LOGBACKUPSTATUS");

					InitConfig.SER_MAX_THREAD = rest.getInt("POOLMAXTHREAD");
					InitConfig.SER_MIN_THREAD = rest.getInt("POOLMINTHREAD");
					InitConfig.SER_MAX_QUEUE_SIZE = rest.getInt("POOLMAXQUEQUE");
					InitConfig.SER_BACK_LOG_SIZE = rest.getInt("POOLBACKLOG");

					InitConfig.SER_MONITOR_IP = rest.getString("MONITORIP").trim();
					InitConfig.SER_MONITOR_PORT = rest.getInt("MONITORPORT");
					InitConfig.SER_MONITOR_CONNECTION_TIMEOUT = rest.getInt("MONITORTIMEOUT");

					InitConfig.SER_VIP = rest.getString("VIP").trim();
					InitConfig.SER_VIP_STATUS = rest.getInt("VIPSTATUS");

					InitConfig.SER_ESM_STATUS = rest.getInt("ESMSTATUS");
					InitConfig.SERVICE_PORT = rest.getInt("SERVICE_PORT");
					InitConfig.SER_HSM_SLOT = rest.getInt("HSM_SLOT");

					InitConfig.SER_BANK_CODE = rest.getInt("BANK_CODE");

					InitConfig.SER_VERSION = rest.getInt("VERSION_NO");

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
			// Called on every path. If getConnection itself failed, con is still null when it is
			// passed here.
			DBPool.releaseConnectionToPool(con);
		}
	}

	/**
	 * This method is use to read from database which response fields are
	 * enabled and set their status flags
	 * 
	 * @throws Exception
	 */
	public static void readFieldStatus() throws Exception {
		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		try {
			con = DBPool.getConnection();
			String sql = "SELECT * FROM EPIC_TLE_STATUSOFRESPONSE";
			prst = con.prepareStatement(sql);
			rest = prst.executeQuery();

			// Each row can switch on at most one response field. A row whose STATUS is not 1, or
			// whose FIELDNO matches none of the checks below, changes nothing. This method never
			// sets a flag back to false, so re-running it cannot turn a field off.
			while (rest.next()) {
				int fno = rest.getInt("FIELDNO");
				int fst = rest.getInt("STATUS");
				// Example: a row with FIELDNO=39 and STATUS=1 matches only the check for 39 and
				// calls setF39(true). A row with FIELDNO=39 and STATUS=0 matches none of them. A
				// duplicate row just sets the same flag again.
				if (fno == 2 && fst == 1) {
					ResponseFieldStatus.setF2(true);

				}

				if (fno == 4 && fst == 1) {
					ResponseFieldStatus.setF4(true);

				}
				if (fno == 11 && fst == 1) {
					ResponseFieldStatus.setF11(true);

				}
				if (fno == 12 && fst == 1) {
					ResponseFieldStatus.setF12(true);

				}

				if (fno == 13 && fst == 1) {
					ResponseFieldStatus.setF13(true);

				}

				if (fno == 14 && fst == 1) {
					ResponseFieldStatus.setF14(true);

				}
				if (fno == 35 && fst == 1) {
					ResponseFieldStatus.setF35(true);

				}
				if (fno == 37 && fst == 1) {
					ResponseFieldStatus.setF37(true);

				}
				if (fno == 38 && fst == 1) {
					ResponseFieldStatus.setF38(true);

				}
				if (fno == 42 && fst == 1) {
					ResponseFieldStatus.setF42(true);

				}
				if (fno == 45 && fst == 1) {
					ResponseFieldStatus.setF45(true);

				}
				if (fno == 48 && fst == 1) {
					ResponseFieldStatus.setF48(true);

				}

				if (fno == 52 && fst == 1) {
					ResponseFieldStatus.setF52(true);

				}
				if (fno == 54 && fst == 1) {
					ResponseFieldStatus.setF54(true);

				}

				if (fno == 55 && fst == 1) {
					ResponseFieldStatus.setF55(true);

				}

				if (fno == 62 && fst == 1) {
					ResponseFieldStatus.setF62(true);

				}

				// The checks are not in numeric order, but each one is independent, so their order
				// has no effect on the result.
				if (fno == 47 && fst == 1) {
					ResponseFieldStatus.setF47(true);

				}
				if (fno == 60 && fst == 1) {
					ResponseFieldStatus.setF60(true);

				}

				if (fno == 63 && fst == 1) {
					ResponseFieldStatus.setF63(true);

				}
				if (fno == 3 && fst == 1) {
					ResponseFieldStatus.setF3(true);

				}
				if (fno == 61 && fst == 1) {
					ResponseFieldStatus.setF61(true);

				}
				if (fno == 22 && fst == 1) {
					ResponseFieldStatus.setF22(true);

				}
				if (fno == 25 && fst == 1) {
					ResponseFieldStatus.setF25(true);

				}

				if (fno == 23 && fst == 1) {
					ResponseFieldStatus.setF23(true);

				}

				if (fno == 39 && fst == 1) {
					ResponseFieldStatus.setF39(true);

				}

				if (fno == 24 && fst == 1) {
					ResponseFieldStatus.setF24(true);
				}
				if (fno == 41 && fst == 1) {
					ResponseFieldStatus.setF41(true);

				}

				if (fno == 49 && fst == 1) {
					ResponseFieldStatus.setF49(true);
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
			// The connection goes back to the pool even when the query or a setter throws.
			DBPool.releaseConnectionToPool(con);
		}
	}

	/**
	 * This method is use to store the encrypted managed keys in the database
	 * 
	 * @param ELMK
	 *            Encrypted LMK
	 * @param EMEK
	 *            Encrypted MEK
	 * @param EFWK
	 *            Encrypted FWK
	 * @param ETMK
	 *            Encrypted TMK
	 * @param lmkkcv
	 *            LMK Key Check value
	 * @param mekkcv
	 *            MEK Key Check value
	 * @param fwkkcv
	 *            FWK Key Check value
	 * @param tmkkcv
	 *            TMK Key Check value
	 * @param zmk
	 *            ZMK
	 * @param zmkkvc
	 *            ZMK Key Check value
	 * @throws Exception
	 */

	public static void loadMkeys(String ELMK, String EMEK, String EFWK, String ETMK, String lmkkcv, String mekkcv, String fwkkcv, String tmkkcv, String zmk,
			String zmkkvc) throws Exception {
		PreparedStatement prst = null;
		Connection con = null;
		try {
			con = DBPool.getConnection();
			// With no WHERE clause, every row in EPIC_TLE_ESMODULE receives these ten values. The
			// column order here is LMK, TMK, MEK, FWK, ZMK, each followed by its check value.
			String sql = "UPDATE  EPIC_TLE_ESMODULE SET ELMK=?,LMKKVC=?,ETMK=?,TMKKVC=?,EMEK=?,MEKKVC=?,EFWK=?,FWKKVC=?,ZMK=?,ZMKKVC=?";
			prst = con.prepareStatement(sql);

			// Bound in placeholder order, not argument order: ETMK, the fourth argument, goes to
			// index 3, and EMEK, the second argument, goes to index 5. Reordering either list
			// means updating these indexes.
			prst.setString(1, ELMK);
			prst.setString(2, lmkkcv);
			prst.setString(3, ETMK);
			prst.setString(4, tmkkcv);
			prst.setString(5, EMEK);
			prst.setString(6, mekkcv);
			prst.setString(7, EFWK);
			prst.setString(8, fwkkcv);
			prst.setString(9, zmk);
			prst.setString(10, zmkkvc);

			prst.executeUpdate();
			// Commits explicitly on this connection. If executeUpdate throws, the commit is
			// skipped and the exception reaches the caller.
			con.commit();
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (prst != null) {
				prst.close();
			}
			// The connection is handed back after the statement is closed.
			DBPool.releaseConnectionToPool(con);
			prst = null;
		}
	}
}
