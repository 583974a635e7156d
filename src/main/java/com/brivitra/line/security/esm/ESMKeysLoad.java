package com.brivitra.line.security.esm;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.db.process.LoadInitConfigurations;
import com.brivitra.line.security.EncrypteFunction;
import com.brivitra.line.security.HsmInit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOUtil;

/**
 * Takes the master keys out of the HSM, each wrapped under the ESM key, for the ESM (software)
 * module: keeps their clear values in InitConfig.ESM_* and stores the wrapped values with their
 * check values in EPIC_TLE_ESMODULE.
 */
public class ESMKeysLoad {

	public static boolean loadMasterKeysUsingWrapp() throws Exception {
		String[] tmk = export(HsmInit.getBDK_TMK());
		String[] mek = export(HsmInit.getBDK_MEK());
		String[] fwk = export(HsmInit.getBDK_FWK());
		String[] lmk = export((SecretKey) HsmInit.getLMK());
		String[] zmk = HsmInit.getZMK() == null ? new String[] { "", "" } : export(HsmInit.getZMK());
		InitConfig.ESM_TMK = clear(tmk[0]);
		InitConfig.ESM_MEK = clear(mek[0]);
		InitConfig.ESM_FWK = clear(fwk[0]);
		InitConfig.ESM_LMK = clear(lmk[0]);
		LoadInitConfigurations.loadMkeys(lmk[0], mek[0], fwk[0], tmk[0], lmk[1], mek[1], fwk[1], tmk[1], zmk[0], zmk[1]);
		return true;
	}

	/** The key wrapped under the ESM key, and its check value, in hex. */
	private static String[] export(SecretKey key) throws Exception {
		byte[] wrapped = HsmInit.getWRAPKEYSTORE().wrapKey(HsmInit.getESM(), HsmInit.getTDES_ECB_TRANSFORM(), key);
		return new String[] { ISOUtil.hexString(wrapped), ISOUtil.hexString(EncrypteFunction.createKVC(key, HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM())) };
	}

	private static SecretKey clear(String wrapped) throws Exception {
		return new SecretKeySpec(EncrypteFunction.decrypt(HsmInit.getESM(), ISOUtil.hex2byte(wrapped), HsmInit.getPROVIDER(), HsmInit.getENCR_MOE_ECB(), null,
				HsmInit.getTDES_ECB_TRANSFORM()), HsmInit.getTDES_ALGORITHEM());
	}
}
