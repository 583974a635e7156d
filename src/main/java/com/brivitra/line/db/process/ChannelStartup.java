/*
 * Reads each enabled row from EPIC_TLE_CHANNEL and turns it into a channel description with its
 * ISO packager loaded. A permanent connection type gets a handler on its own thread, registered in
 * InitConfig.PERMANENT by channel id. When load balancing is on, that handler is also linked to a
 * second handler aimed at the secondary address. Other connection types are stored in
 * InitConfig.UNPERMANENT. A row that fails is logged and skipped, so the remaining channels still
 * start, and one pooled connection is held for the whole scan.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.TxnUtil;
import com.brivitra.line.xml.XmlReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ChannelStartup implements Runnable {

	@Override
	public void run() {

		PreparedStatement prst = null;
		ResultSet rest = null;
		Connection con = null;
		String sql = null;

		try {

			con = DBPool.getConnection();
			sql = "SELECT * FROM EPIC_TLE_CHANNEL WHERE STATUS=?";
			prst = con.prepareStatement(sql);
			// Only channels with STATUS 1 are loaded.
			prst.setInt(1, 1);
			rest = prst.executeQuery();
			while (rest.next()) {
				try {

					ChannelInfor inf = new ChannelInfor();
					inf.setCONN_TIMEOUT(rest.getInt("CON_TIMEOUT"));
					inf.setREAD_TIMEOUT(rest.getInt("READ_TIMEOUT"));
					inf.setCONNECTEDTYPE(rest.getInt("CONNECTEDTYPE"));
					inf.setFORWADMETHOD(rest.getInt("ROUTMETHOD"));
					// HOSTIP and CHANNEL_NAME are trimmed, so a null in either column throws, and
					// the inner catch then skips that channel.
					inf.setHOSTIP(rest.getString("HOSTIP").trim());
					inf.setHOSTNAME(rest.getString("CHANNEL_NAME").trim());
					inf.setHOSTPORT(rest.getInt("HOSTPORT"));
					inf.setHEADERFORMAT(rest.getInt("HEADER_FORMAT"));
					inf.setHEADERSIZE(rest.getInt("HEADER_SIZE"));
					inf.setKEEPALIVE(rest.getInt("KEEP_ALIVE_STATUS"));
					inf.setCHANNEL_ID(rest.getInt("CHANNEL_ID"));
					inf.setISOFILENAME(rest.getString("ISO_FILE"));
					inf.setTPDU_STATUS(rest.getInt("TPDU_STATUS"));
					inf.setSECONDARY_IP(rest.getString("SECONDARY_IP"));
					inf.setLOAD_BALANCE_STATUS(rest.getInt("LOADBALANCESTATUS"));
					inf.setSECONDARY_PORT(rest.getInt("SECONDARY_PORT"));
					inf.setLOADBALANCE_METHOD(rest.getInt("OPERATION_METHOD"));
					inf.setISOPCK(XmlReader.loadingPakages(
							inf.getISOFILENAME(), 1));

					// starting the channel

					if (inf.getCONNECTEDTYPE() == SystemConfg.CONTYPE_P) {
						PermanentChannelHandler handler = new PermanentChannelHandler(
								inf);
						new Thread(handler).start();
						// The handler is registered under its channel id, so a second row with the
						// same id replaces the earlier entry.
						InitConfig.PERMANENT.put(inf.getCHANNEL_ID(), handler);

						if (inf.getLOAD_BALANCE_STATUS() == 1) {

							// The clone keeps the primary settings; only host address, port and
							// name are replaced, and the name gains a "Secondary :: " prefix.
							ChannelInfor back_inf = (ChannelInfor) inf.clone();
							back_inf.setHOSTIP(back_inf.getSECONDARY_IP());
							back_inf.setHOSTPORT(back_inf.getSECONDARY_PORT());
							back_inf.setHOSTNAME("Secondary :: "
									+ back_inf.getHOSTNAME());
							// The secondary handler starts one second after the primary.
							Thread.sleep(1000);
							PermanentChannelHandler secondaryHandler = new PermanentChannelHandler(
									back_inf);
							new Thread(secondaryHandler).start();
							// The secondary handler can be reached only through the primary; it is
							// not put into PERMANENT itself.
							handler.setSecondaryHandler(secondaryHandler);

						}

					} else {

						InitConfig.UNPERMANENT.put(inf.getCHANNEL_ID(), inf);

					}
					// Every channel is followed by a two-second pause, so five enabled channels
					// take at least ten seconds to start.
					Thread.sleep(2000);

				} catch (Exception e) {
					LogFileHandler.logingException(e, null);
					TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null,
							"Connection error with "
									+ rest.getString("HOSTIP")
									+ "  port " + rest.getInt("HOSTPORT"));
				}
			}

		} catch (Exception e) {
			LogFileHandler.logingException(e, null);
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null,
					"Error starting permanent channel ......");
		} finally {

			// Errors while closing are printed but not rethrown, so the connection release is
			// attempted only if both closes succeed.
			try {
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
