/*
 * Reads the single row of EPIC_TLE_ESMODULE and decrypts each of its four wrapped master keys
 * under HsmInit's ESM key with TDES ECB. A key is accepted only when its recomputed check value
 * equals the stored one. loadESMkeys sets all four InitConfig.ESM_* keys together, after every key
 * passes, so a failed load keeps the values held before it.
 */
package com.brivitra.line.security.esm;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.security.EncrypteFunction;
import com.brivitra.line.security.HsmInit;
import com.brivitra.line.util.TxnUtil;

import java.security.Provider;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOUtil;

/**
 * Loads the ESM (software) module's master keys from EPIC_TLE_ESMODULE: each is decrypted under
 * the ESM key and checked against its stored check value.
 */
public class ESMInit {

	public static boolean loadESMkeys(Provider provider, String algorithm) throws Exception {
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = DBPool.getConnection();
			prst = con.prepareStatement("SELECT ETMK,TMKKVC,EMEK,MEKKVC,EFWK,FWKKVC,ELMK,LMKKVC FROM EPIC_TLE_ESMODULE");
			ResultSet rs = prst.executeQuery();
			// Only the first row is read, and an empty table fails the load.
			if (!rs.next())
				return false;
			SecretKey[] keys = new SecretKey[4];
			for (int i = 0; i < 4; i++) {
				// JDBC columns start at 1, so key i reads columns 2i+1 and 2i+2: i=0 gives ETMK
				// and TMKKVC, and i=3 gives ELMK and LMKKVC.
				keys[i] = load(rs.getString(i * 2 + 1), rs.getString(i * 2 + 2), provider, algorithm);
				if (keys[i] == null)
					return false;
			}
			InitConfig.ESM_TMK = keys[0];
			InitConfig.ESM_MEK = keys[1];
			InitConfig.ESM_FWK = keys[2];
			InitConfig.ESM_LMK = keys[3];
			return true;
		} finally {
			// This runs on every return, the early false ones included, so the connection always
			// goes back to the pool.
			if (prst != null)
				prst.close();
			DBPool.releaseConnectionToPool(con);
		}
	}

	/** The clear key, or null when its check value differs. */
	private static SecretKey load(String wrapped, String kvc, Provider provider, String algorithm) throws Exception {
		byte[] clear = EncrypteFunction.decrypt(HsmInit.getESM(), ISOUtil.hex2byte(wrapped), provider, HsmInit.getENCR_MOE_ECB(), null, HsmInit.getTDES_ECB_TRANSFORM());
		SecretKey key = new SecretKeySpec(clear, algorithm);
		if (!Arrays.equals(EncrypteFunction.createKVC(key, provider, HsmInit.getTDES_ECB_TRANSFORM()), ISOUtil.hex2byte(kvc))) {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "ESM key check value differs from " + kvc);
			return null;
		}
		return key;
	}
}
