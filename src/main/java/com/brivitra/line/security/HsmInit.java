/*
 * Opens the HSM key store for the configured slot, checks that the required key aliases exist, and
 * caches the keys in static fields that the rest of the program reads through the getters. The key
 * getters return null until init has stored keys or a setter has been called. Which aliases are
 * checked depends on InitConfig.SER_VERSION: version 4 uses separate TMK, MEK, FWK and ESM
 * aliases, while any other version takes the three BDK keys from one BDK alias and ESM from the
 * LMK alias. Both loadFromESM and the ESM branch of init replace the shared provider with a Bouncy
 * Castle one.
 */
package com.brivitra.line.security;

import au.com.syvatix.crypto.WrappingKeyStore;
import au.com.syvatix.crypto.provider.slot0.SYVATIXProvider;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.security.esm.ESMInit;
import com.brivitra.line.security.esm.ESMKeysLoad;
import com.brivitra.line.util.TxnUtil;

import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * All state is static, so one successful init configures the whole process and a later call
 * overwrites it.
 */
public class HsmInit {

	/**
	 * Starts as the HSM provider chosen in init, but is replaced by a BouncyCastleProvider when
	 * ESM keys are loaded, so getPROVIDER may then return a provider other than the one that owns
	 * KEYSTORE.
	 */
	private static Provider PROVIDER = null;
	private static KeyStore KEYSTORE = null;
	
	private static SecretKey BDK_TMK = null;//TMK				
	private static SecretKey BDK_MEK = null;//MEK
	private static SecretKey BDK_FWK = null;//FWK
	private static SecretKey LMK  = null;//LMK	
	private static SecretKey ESM =  null;//ESMK
	
	/**
	 * Set only by the non-version-4 path of init or by setZMK; the version 4 path leaves it
	 * unchanged.
	 */
	private static SecretKey ZMK = null; 
	
	/**
	 * Opened on the same provider name as KEYSTORE; HsmMasterKey wraps and unwraps session keys
	 * through it.
	 */
	private static WrappingKeyStore  WRAPKEYSTORE=null;
	
	//algorithems with modes
	private static String TDES_ECB_TRANSFORM="DESede/ECB/NoPadding";
	/**
	 * These transformations use NoPadding, so callers must pass data whose length is a multiple of
	 * the block size: 8 bytes for DESede, 16 for AES.
	 */
	private static String TDES_CBC_TRANSFORM="DESede/CBC/NoPadding";
	private static String AES_ECB_TRANSFORM="AES/ECB/NoPadding";
	private static String AES_CBC_TRANSFORM="AES/CBC/NoPadding";
	
	private static String TDES_ALGORITHEM="DESede";
	private static String AES_ALGORITHEM="AES";
	private static byte[] IZV=new byte[16];
	
	/**
	 * Short labels kept apart from the JCE names above: AES_ALGO_MODE equals AES_ALGORITHEM, but
	 * TDES_ALGO_MODE is "TDES", not "DESede".
	 */
	private static String AES_ALGO_MODE = "AES";
	private static String TDES_ALGO_MODE = "TDES";
	private static String ENCR_MOE_ECB = "ECB";
	private static String ENCR_MOE_CBC = "CBC";
	
	
	/**
	 * Returns false when any required alias is missing, and in that case no key field is changed.
	 * When SER_ESM_STATUS is 1, the return value becomes the ESM load result instead. On version 4
	 * the ZMKk and BDKk arguments are not read; on other versions TMKk, MKEk, FWKk and ESMk are
	 * not read.
	 */
	public static boolean init(String password, String TMKk,String MKEk, String FWKk,String LMKs,String ESMk, String ZMKk,String BDKk) throws Exception {
		
        boolean ok = true;       
        // Slots 0 to 10 each map to their own provider class; any other value only logs, and
        // PROVIDER keeps whatever value it already had.
        if(InitConfig.SER_HSM_SLOT==0)
        	PROVIDER=new SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==1)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot1.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==2)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot2.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==3)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot3.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==4)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot4.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==5)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot5.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==6)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot6.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==7)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot7.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==8)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot8.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==9)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot9.SYVATIXProvider();
        else if(InitConfig.SER_HSM_SLOT==10)
        	PROVIDER=new au.com.syvatix.crypto.provider.slot10.SYVATIXProvider();
        else    		
        	TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error undefined slot number...");
        
        // Security.addProvider does nothing if a provider with the same name is already installed,
        // so repeated init calls do not stack providers.
        Security.addProvider(PROVIDER);
        
        // Both key stores are looked up by provider name, so the provider must already be
        // registered by the line above.
        KEYSTORE = KeyStore.getInstance("CRYPTOKI", PROVIDER.getName());
        // A null input stream is passed, so only the password is supplied to open the store; each
        // key is later read with a null key password.
        KEYSTORE.load(null, password.toCharArray());
        
        //init wrapping keystore.
        WRAPKEYSTORE=WrappingKeyStore.getInstance("CRYPTOKI", PROVIDER.getName());

    	 if(InitConfig.SER_VERSION == 4) {
    		   
    		   // Every alias is checked before the outcome is decided, so each missing key gets
    		   // its own log line instead of stopping at the first one.
    		   if(!KEYSTORE.containsAlias(LMKs)){
               	TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found LMK in the HSM...");
                ok=false;
               }
               
       		if(!KEYSTORE.containsAlias(TMKk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found BDK_TMK in the HSM...");
       			ok=false;
       		}
       		if(!KEYSTORE.containsAlias(MKEk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found BDK_MEK in the HSM...");
       			ok=false;
       		}
       		if(!KEYSTORE.containsAlias(FWKk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found BDK_FWK in the HSM...");
       			ok=false;
       		}
       		if(!KEYSTORE.containsAlias(ESMk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null, "Hsm init error no found ESMK in the HSM...");
       			ok=false;
       		}		
       		// Keys are read only when all aliases exist, so a partial set is never stored.
       		if(ok){
       			   			
       			BDK_TMK = (SecretKey) KEYSTORE.getKey(TMKk, null);
       			BDK_MEK = (SecretKey) KEYSTORE.getKey(MKEk, null);
       			BDK_FWK = (SecretKey) KEYSTORE.getKey(FWKk, null);
       			LMK  =  (SecretKey) KEYSTORE.getKey(LMKs, null);
       			ESM  =  (SecretKey) KEYSTORE.getKey(ESMk, null);

				// Runs after the key fields are assigned; its result is only logged and does not
				// change ok.
				boolean loadstatus  =  ESMKeysLoad.loadMasterKeysUsingWrapp();
				TxnUtil.debug(null,SystemConfg.LOG_TYPE_INFOR, null,"Loding HSM key status "+loadstatus);

				if(InitConfig.SER_ESM_STATUS == 1) {
					// From here on PROVIDER is the Bouncy Castle provider, which ESMInit receives
					// along with the DESede name; KEYSTORE and WRAPKEYSTORE stay bound to the HSM
					// provider.
					PROVIDER=new BouncyCastleProvider();
					Security.addProvider(HsmInit.getPROVIDER());
					ok = ESMInit.loadESMkeys(HsmInit.getPROVIDER(),HsmInit.getTDES_ALGORITHEM());
					if(!ok)	TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"ESM module has not been initialzed ....");
					else 	TxnUtil.debug(null,SystemConfg.LOG_TYPE_INIT, null,"ESM module has successfully loaded ....");
				}

       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_INIT, null,"HSM configuration loading is successfully done.");
       			
       		}else{
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"HSM  init() is getting error ");
       		}
    	 }else {
    		   
    		   if(!KEYSTORE.containsAlias(LMKs)){
               	TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found LMK in the HSM...");
                ok=false;
               }
               
       		if(!KEYSTORE.containsAlias(BDKk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"Hsm init error no found BDK in the HSM...");
       			ok=false;
       		}
       		if(!KEYSTORE.containsAlias(ZMKk)){
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null, "Hsm init error no found ZMK in the HSM...");
       			ok=false;
       		}		
       		if(ok){
       			   			
       			// All three BDK fields get the same key here, and ESM is read from the LMK alias,
       			// because this path has no separate aliases for them.
       			BDK_TMK = (SecretKey) KEYSTORE.getKey(BDKk, null);
       			BDK_MEK = (SecretKey) KEYSTORE.getKey(BDKk, null);
       			BDK_FWK = (SecretKey) KEYSTORE.getKey(BDKk, null);
       			LMK  =  (SecretKey) KEYSTORE.getKey(LMKs, null);
       			ESM  =  (SecretKey) KEYSTORE.getKey(LMKs, null);
       			ZMK  =  (SecretKey) KEYSTORE.getKey(ZMKk, null);

				boolean loadstatus  =  ESMKeysLoad.loadMasterKeysUsingWrapp();
				TxnUtil.debug(null,SystemConfg.LOG_TYPE_INFOR, null,"Loding HSM key status "+loadstatus);

				if(InitConfig.SER_ESM_STATUS == 1) {
					PROVIDER=new BouncyCastleProvider();
					Security.addProvider(HsmInit.getPROVIDER());
					ok = ESMInit.loadESMkeys(HsmInit.getPROVIDER(),HsmInit.getTDES_ALGORITHEM());
					if(!ok)	TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"ESM module has not been initialzed ....");
					else 	TxnUtil.debug(null,SystemConfg.LOG_TYPE_INIT, null,"ESM module has successfully loaded ....");
				}

				TxnUtil.debug(null,SystemConfg.LOG_TYPE_INIT, null,"HSM configuration loading is successfully done.");
       			
       		}else{
       			TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"HSM  init() is getting error ");
       		}
    	 }

		// Example: on version 4 with all five aliases present and SER_ESM_STATUS 0, this returns
		// true; if only the ESMK alias is missing, it returns false and every key field keeps its
		// previous value.
		return ok;
	}
	/**
	 * Does the same ESM loading as the SER_ESM_STATUS branch of init without touching the HSM;
	 * failure is only logged, never thrown or returned.
	 */
	public static void loadFromESM() throws Exception{
		PROVIDER=new BouncyCastleProvider();
        Security.addProvider(HsmInit.getPROVIDER());
		 boolean ok = ESMInit.loadESMkeys(HsmInit.getPROVIDER(),HsmInit.getTDES_ALGORITHEM());
         if(!ok)
        	 TxnUtil.debug(null,SystemConfg.LOG_TYPE_FAIL, null,"ESM module has not been initialzed ....");
         else
        	 TxnUtil.debug(null,SystemConfg.LOG_TYPE_INIT, null,"ESM module has successfully loaded ....");
        
	}
	/**
	 * Probes the HSM with an alias lookup and ignores the answer. True means the call completed,
	 * even if no "LMK" alias exists, and false means it threw. Before init, KEYSTORE is null, so
	 * the NullPointerException is caught and false is returned.
	 */
	public static boolean checkHsmStatus(){
		   
		try{
			KEYSTORE.containsAlias("LMK");
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public static SecretKey getZMK() {
		return ZMK;
	}
	public static void setZMK(SecretKey zMK) {
		ZMK = zMK;
	}
	public static SecretKey getBDK_TMK() {
		return BDK_TMK;
	}
	public static void setBDK_TMK(SecretKey bDKTMK) {
		BDK_TMK = bDKTMK;
	}
	public static SecretKey getBDK_MEK() {
		return BDK_MEK;
	}
	public static void setBDK_MEK(SecretKey bDKMEK) {
		BDK_MEK = bDKMEK;
	}
	public static SecretKey getBDK_FWK() {
		return BDK_FWK;
	}
	public static void setBDK_FWK(SecretKey bDKFWK) {
		BDK_FWK = bDKFWK;
	}
	public static Provider getPROVIDER() {
		return PROVIDER;
	}
	public static KeyStore getKEYSTORE() {
		return KEYSTORE;
	}
	public static WrappingKeyStore getWRAPKEYSTORE() {
		return WRAPKEYSTORE;
	}
	public static SecretKey getESM() {
		return ESM;
	}
	
	
	/**
	 * Declared as Key even though the field is a SecretKey.
	 */
	public static Key getLMK() {
		return LMK;
	}
	public static String getTDES_ECB_TRANSFORM() {
		return TDES_ECB_TRANSFORM;
	}
	public static String getTDES_CBC_TRANSFORM() {
		return TDES_CBC_TRANSFORM;
	}
	public static String getAES_ECB_TRANSFORM() {
		return AES_ECB_TRANSFORM;
	}
	public static String getAES_CBC_TRANSFORM() {
		return AES_CBC_TRANSFORM;
	}
	public static String getTDES_ALGORITHEM() {
		return TDES_ALGORITHEM;
	}
	public static String getAES_ALGORITHEM() {
		return AES_ALGORITHEM;
	}
	public static String getAES_ALGO_MODE() {
		return AES_ALGO_MODE;
	}
	public static String getTDES_ALGO_MODE() {
		return TDES_ALGO_MODE;
	}
	public static String getENCR_MOE_ECB() {
		return ENCR_MOE_ECB;
	}
	public static String getENCR_MOE_CBC() {
		return ENCR_MOE_CBC;
	}
	public static byte[] getIZV() {
		return IZV;
	}	
	/**
	 * Replaces the shared provider but does not register it with Security.
	 */
	public static void setPROVIDER(Provider pROVIDER) {
		PROVIDER = pROVIDER;
	}
	
	
}
