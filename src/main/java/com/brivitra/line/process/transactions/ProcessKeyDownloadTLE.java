/*
 * Handles a terminal master key download request carried in an ISO 8583 message. It validates the
 * request, generates a new TMK and MEK, and rewrites the same message object as the response.
 * getTMKrequest first reads the MAC, the TLE header in field 62, the TID, MID, trace number and
 * PIN block into the session and the instance fields, then loads the field officer and terminal
 * records. A single-pass loop applies the checks in a fixed precedence and records a message and
 * response code at the first failure. On code "00" the keys are wrapped, encoded into field 62,
 * MAC'd and stored; otherwise only the error response fields are set, with each crypto call routed
 * to ESMMasterKeys or HsmMasterKey by InitConfig.SER_ESM_STATUS.
 */
package com.brivitra.line.process.transactions;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.security.EncodeFunction;
import com.brivitra.line.security.EncrypteFunction;
import com.brivitra.line.security.HsmInit;
import com.brivitra.line.security.HsmMasterKey;
import com.brivitra.line.security.esm.ESMMasterKeys;
import com.brivitra.line.util.FieldEngineerInfor;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TerminalInfor;
import com.brivitra.line.util.TxnUtil;

import java.security.Key;
import java.util.Date;

import javax.crypto.SecretKey;

import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * The fields carry request state from the parsing step through the validation loop to the response
 * step, so one instance serves one getTMKrequest call at a time.
 */
public class ProcessKeyDownloadTLE {

    /**
     * Guard for the validation block; it is cleared as soon as the body starts, so the body runs
     * at most once and each break works as an early exit.
     */
    private boolean runng = true;
    /**
     * Holds the 40-character TLE header taken from request field 62; on success the key data is
     * appended to it and the result is sent back in field 62.
     */
    private String field62 = null;   //.....output
    /**
     * Hex-decoded PIN block from field 52, or null if that field is absent; it is compared only
     * for smart cards that use online PIN verification.
     */
    private byte[] pinblock = null;    //.....Input
    /**
     * Reason text for the outcome; on failure it becomes the session's error description, and on
     * success it is the alert text.
     */
    private String msg = null;
    /**
     * True when the request has no field 62, which leads to response code D3.
     */
    private boolean status62 = false;
    /**
     * True only when the trimmed field 62 held at least 40 characters; false leads to D2.
     */
    private boolean lengthstatus62 = false;
    /**
     * True when the request carried a MAC in field 64; false leads to F6.
     */
    private boolean maccheker = false;

    /**
     * Returns the session's own request message, rewritten as the response; the session's response
     * code decides whether keys are issued or an error reply is built.
     */
    public ISOMsg getTMKrequest(SessionManager s) throws Exception {

        ISOMsg m = s.getISO_MESSAGE();

        //<editor-fold defaultstate="collapsed" desc="Incoming Hearder Values">
        //.... get incomming mac 
        maccheker = false;
        // The received MAC is saved and field 64 is removed before any pack() call, so the later
        // incoming MAC check, and the response MAC, cover the message without its own MAC field.
        if (m.hasField(64)) {
            s.setRECEVIEDMAC((byte[]) m.getValue(64));
            m.unset(64);
            maccheker = true;
        }

        //....get incoming Field 62
        field62 = "0000000000000000000000000000000000000000";
        if (m.hasField(62)) {
            status62 = false;
            field62 = m.getValue(62).toString().trim();
            // Only the first 40 characters are kept as the header; for example, a 52-character
            // field keeps characters 0 to 39 and drops the remaining 12.
            if (field62.length() >= 40) {
                field62 = field62.substring(0, 40);
                lengthstatus62 = true;
            } else {
                /*IF LENGHT IS LESS THAN 40 ('0' FILL ALL THE FIELDS)*/
                field62 = "0000000000000000000000000000000000000000";
                // The zero header still goes to header parsing below, but this flag makes the loop
                // reject the request with D2 before the algorithm or key checks are reached.
                lengthstatus62 = false;
            }
        } else {
            // With no field 62, the default zero header is parsed and the loop rejects the request
            // with D3.
            status62 = true;
        }

        //.... Get Header Info
        TxnUtil.setTLEHeaderInfor(s, field62, 1);

        //.... process default field data
        s.setTXN_DATE(TxnUtil.getDate());
        s.setTXN_TIME(TxnUtil.getTime());
        // TID and MID are set only when their fields are present, and before the database lookups
        // below, which receive the session.
        if (m.hasField(41)) {
            s.setTID(m.getValue(41).toString().trim());
        }
        if (m.hasField(42)) {
            s.setMID(m.getValue(42).toString().trim());
        }

        //<editor-fold defaultstate="collapsed" desc="MTI Process">
        TxnUtil.setTxnTypeIdAndName(s);

        //</editor-fold>
        //.... get  smart card master key (MO) information detailes from DB
        FieldEngineerInfor cinf = TransactionProcess.getFieldEngineerInfor(s);

        //.... get  ATM terminal information detailes from DB
        TerminalInfor tinf = new TerminalInfor();
        // tinf is passed in to be filled; the boolean result, not tinf, tells whether a terminal
        // record was found.
        boolean isTerrminalFound = TransactionProcess.getTerminalInfor(s, true, tinf);

        //.... Auto register ATM terminal 
        if (InitConfig.SER_AUTO_REGISTER_STATUS == 1 && !isTerrminalFound) {
            // With auto-registration on (value 1), an unknown terminal is registered and looked up
            // again; if the second lookup still finds nothing, the loop answers C2.
            TransactionProcess.autoRegisterTerminal(s);
            isTerrminalFound = TransactionProcess.getTerminalInfor(s, true, tinf);
        }

        //.... process others values
        if (m.hasField(11)) {
            s.setTRACENO(m.getValue(11).toString().trim());
        }
        if (m.hasField(52)) {
            // Field 52 arrives as hex text; for example, "1A2B" becomes the bytes 0x1A and 0x2B.
            pinblock = ISOUtil.hex2byte(m.getString(52).trim());
        }
        //</editor-fold>

        /*THIS LOOP IS USED ACROSS ALL THE TRUE PRECEDENCE OF ERROR MESSAGES. FROM THE FIRST PRECEDENCE ERROR MESSAGE TO THE LAST AND ALSO IF THERE 
         WILL BE MANY PRECEDENCE ERROR MESSAGES THEN IT WILL SHOW FIRST ERROR MESSAGES FROM THE ERROR MSGs LIST*/
        while (runng) {

            // Cleared first so the body cannot repeat; every path either breaks or reaches the end
            // of the body.
            runng = false;

            // Precedence is header present, header length, MAC present, encryption algorithm, MAC
            // algorithm, key size, key type, officer and terminal state, PIN mode, PIN value, then
            // MAC value.
            if (status62) {
                msg = "Not found tle header information from request";
                s.setRESPONSECODE("D3");
                break;
            }

            if (!lengthstatus62) {
                /*IF LENGHT IS LESS THAN 40 ('0' FILL ALL THE FIELDS)*/
                msg = "Invalid length for tle header  ";
                s.setRESPONSECODE("D2");
                break;
            }

            if (!maccheker) {
                msg = "There is no MAC value in request";
                s.setRESPONSECODE("F6");
                break;
            }

            // Only 3DES encryption, the SHA1X919 MAC and double-length keys are accepted, with
            // codes D5, D7 and E5 for each mismatch.
            if (s.getTLE_H_EN_ALGO_CODE() != SystemConfg.ALGO_3DES) {
                msg = "Requested encription algorithm is not enabled";
                s.setRESPONSECODE("D5");
                break;
            }

            if (s.getTLE_H_MAC_ALGO_CODE() != SystemConfg.ALGO_SHA1X919) {
                msg = "Requested mac encription algorithm is not enabled";
                s.setRESPONSECODE("D7");
                break;
            }

            if (s.getTLE_H_KEY_SIZE_CODE() != SystemConfg.KEY_DOUBLE) {
                msg = "Requested key size is not enabled";
                s.setRESPONSECODE("E5");
                break;
            }

            // The unique key type is header text; non-numeric text makes parseInt throw, which
            // leaves the method through its throws clause. Only the three listed types pass.
            int keyType = Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE());
            if (keyType != SystemConfg.U_KEY_TYPE_PER_TERMINAL && keyType != SystemConfg.U_KEY_TYPE_PER_TXN && keyType != SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) {
                msg = "Requested key type is not enabled";
                s.setRESPONSECODE("F7");
                break;
            }

            // In this chain only the first matching condition sets the code; the branches have no
            // break, but the loop still ends because runng is already false.
            if (cinf == null) {
                msg = "Field officer not found by the system";
                s.setRESPONSECODE("E6");
            } else if (!isTerrminalFound) {
                msg = "Terminal is not found by the system";
                s.setRESPONSECODE("C2");
            } else if (cinf.getSTATUS() == SystemConfg.STATUS_BLOCK) {
                msg = "Blocked smart card or key injection terminal";
                s.setRESPONSECODE("F4");
            } else if (cinf.getSTATUS() != SystemConfg.STATUS_ACTIVE) {
                msg = "Inactive smart card or key injection terminal";
                s.setRESPONSECODE("E7");
            } else if (tinf.getSTATUS() != SystemConfg.STATUS_ACTIVE) {
                msg = "Inactive terminal ";
                s.setRESPONSECODE("C3");
            } else if (Integer.parseInt(cinf.getCOUNTOR()) >= Integer.parseInt(s.getTLE_H_COUNTOR())) {//.... duplicate request counter
                msg = "Finding the duplicate request which is coming from out   ";
                s.setRESPONSECODE("C4");
            } else if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_SMART && cinf.getMAXPINCOUNTOR() >= InitConfig.SER_MAX_PINCOUNTOR) {//...pin tries exceed in smart cards
                msg = "Due to PIN tries exceeding, the card has blocked by the system";
                TransactionProcess.updateFieldEngineerStatus(s);
                s.setRESPONSECODE("E8");
            } else if (cinf.getMAXCOUNTOR() >= cinf.getMAXTMKDOWNLOD()) {//.... Exceed the TMK download limit
                msg = "Not allowe for downloading more TMKs (Exceed the TMK download limit )";
                s.setRESPONSECODE("E9");
            } else {

                // For smart cards, the PIN mode in the header must match the officer's configured
                // mode (F1); other devices may not request online mode (F2).
                if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_SMART) {
                    if (cinf.getPINVERIFICATION() == SystemConfg.PIN_VERY_MODE_OFFLINE && s.getTLE_H_PIN_VERY_MODE_CODE() != SystemConfg.PIN_VERY_MODE_OFFLINE) {
                        msg = "Requesting off-line PIN verification but found on-line mode";
                        s.setRESPONSECODE("F1");
                        break;
                    } else if (cinf.getPINVERIFICATION() == SystemConfg.PIN_VERY_MODE_ONLIE && s.getTLE_H_PIN_VERY_MODE_CODE() != SystemConfg.PIN_VERY_MODE_ONLIE) {
                        msg = "Requesting on-line PIN verification but found off-line mode";
                        s.setRESPONSECODE("F1");
                        break;
                    }
                } else {
                    if (s.getTLE_H_PIN_VERY_MODE_CODE() == SystemConfg.PIN_VERY_MODE_ONLIE) {
                        msg = "Requesting off-line PIN verification but found on-line mode";
                        s.setRESPONSECODE("F2");
                        break;
                    }
                }

                // The stored PIN block is compared with the field 52 block. A mismatch raises the
                // stored try count by one and a match resets it to 0, which feeds the E8 check on
                // later requests.
                if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_SMART && cinf.getPINVERIFICATION() == SystemConfg.PIN_VERY_MODE_ONLIE) {
                    if (!TxnUtil.compareByteArray(cinf.getPINBLOCK(), pinblock)) {
                        msg = "Incorrect user PIN";
                        TransactionProcess.setPinCountorValue(s, cinf.getMAXPINCOUNTOR() + 1);
                        s.setRESPONSECODE("C9");
                        break;
                    } else {
                        TransactionProcess.setPinCountorValue(s, 0);
                    }
                }

                // The incoming MAC is recomputed over the packed request with the FWK obtained
                // from the officer's EFWK and compared with the saved MAC; a mismatch gives E1 and
                // skips the counter update below.
                if (InitConfig.SER_ESM_STATUS == 1) {
                    if (SystemConfg.ALGO_3DES == s.getTLE_H_EN_ALGO_CODE() && !EncrypteFunction.compareMAC(EncrypteFunction.CreateMAC(m.pack(), (SecretKey) ESMMasterKeys.getFWK(cinf.getEFWK(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()), "Incoming ", s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM()), s.getRECEVIEDMAC(), s)) {
                        msg = "Mac failing is taking place   ";
                        s.setRESPONSECODE("E1");
                        break;
                    }
                } else {

                    if (SystemConfg.ALGO_3DES == s.getTLE_H_EN_ALGO_CODE() && !EncrypteFunction.compareMAC(EncrypteFunction.CreateMAC(m.pack(), (SecretKey) HsmMasterKey.getFWK(cinf.getEFWK(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()), "Incoming ", s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM()), s.getRECEVIEDMAC(), s)) {
                        msg = "Mac failing is taking place   ";
                        s.setRESPONSECODE("E1");
                        break;
                    }
                }

                //.... set TMK download counter value
                TransactionProcess.setTMKCountorValue(s, cinf.getMAXCOUNTOR() + 1);
            }
        }

        //<editor-fold defaultstate="collapsed" desc="Response MSG">
        if ("00".equals(s.getRESPONSECODE())) {

            // This branch runs only when the session's response code is "00", which means none of
            // the checks replaced it with an error code.
            TransactionProcess.getResponseDesc(s);

            //.... process out going msg values
            m.set(0, TxnUtil.getResponseMTI(s.getMTI()));
            // Fields 12 and 13 echo the session time and date recorded when the request was read.
            m.set(12, s.getTXN_TIME());
            m.set(13, s.getTXN_DATE());

            //.... Generate TMK and MEK
            Key gen_tmk = null;
            // Two separate keys are generated, the TMK and the MEK, with the algorithm chosen from
            // the header's encryption code.
            Key gen_mke = null;
            if (s.getTLE_H_EN_ALGO_CODE() == SystemConfg.ALGO_3DES) {
                gen_tmk = HsmMasterKey.genrateSessionKey(HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM());
                gen_mke = HsmMasterKey.genrateSessionKey(HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM());
            } else {
                gen_tmk = HsmMasterKey.genrateSessionKey(HsmInit.getPROVIDER(), HsmInit.getAES_ALGORITHEM());
                gen_mke = HsmMasterKey.genrateSessionKey(HsmInit.getPROVIDER(), HsmInit.getAES_ALGORITHEM());
            }

            //.... gen tmk & mek encode session key 
            byte[] new_etmk;
            byte[] new_emek;
            // These encoded copies, not the forms sent to the terminal, are what
            // updateTerminalKeys stores in hex.
            if (InitConfig.SER_ESM_STATUS == 1) {
                new_etmk = ESMMasterKeys.geteTMKsessionKey(gen_tmk, HsmInit.getPROVIDER());
                new_emek = ESMMasterKeys.geteMKEsessionKey(gen_mke, HsmInit.getPROVIDER());
            } else {
                new_etmk = HsmMasterKey.geteTMKsessionKey(gen_tmk, HsmInit.getTDES_ECB_TRANSFORM());
                new_emek = HsmMasterKey.geteMKEsessionKey(gen_mke, HsmInit.getTDES_ECB_TRANSFORM());
            }

            //.... gen tmk & mek (en with fwk) key
            byte[] tmk_en_fwk;
            byte[] mke_en_fwk;
            // Smart cards issued with RSA get the keys RSA-encrypted for the card; every other
            // device gets them wrapped under the FWK from the officer's EFWK.
            if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_SMART && cinf.getKEYISSUEDALGO() == SystemConfg.ALGO_RSA) {//... smart card request  

                s.setMO_ALGO("RSA (512)");
                s.setMO_DEVICE_TYPE("SMART CARD");

                //.... creating a temparary sesion key to rsa enc
                Key gen_temp_wrap = HsmMasterKey.genrateSessionKey(HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM());

                // Each key is wrapped under a temporary 3DES key and then decrypted with that same
                // key, which yields the plain key bytes that the RSA step needs as input.
                if (InitConfig.SER_ESM_STATUS == 1) {
                    tmk_en_fwk = ESMMasterKeys.getWrapKey(gen_tmk, gen_temp_wrap, HsmInit.getPROVIDER());
                    mke_en_fwk = ESMMasterKeys.getWrapKey(gen_mke, gen_temp_wrap, HsmInit.getPROVIDER());
                } else {
                    tmk_en_fwk = HsmMasterKey.getWrapKey(gen_tmk, gen_temp_wrap, HsmInit.getTDES_ECB_TRANSFORM());
                    mke_en_fwk = HsmMasterKey.getWrapKey(gen_mke, gen_temp_wrap, HsmInit.getTDES_ECB_TRANSFORM());
                }

                //.... getting decryption
                tmk_en_fwk = EncrypteFunction.decrypt((SecretKey) gen_temp_wrap, tmk_en_fwk, HsmInit.getPROVIDER(), HsmInit.getENCR_MOE_ECB(), InitConfig.SER_IV, HsmInit.getTDES_ECB_TRANSFORM());
                mke_en_fwk = EncrypteFunction.decrypt((SecretKey) gen_temp_wrap, mke_en_fwk, HsmInit.getPROVIDER(), HsmInit.getENCR_MOE_ECB(), InitConfig.SER_IV, HsmInit.getTDES_ECB_TRANSFORM());

                //.... going rsa encryption
                tmk_en_fwk = EncrypteFunction.getRSAenKeys(tmk_en_fwk, s, cinf, InitConfig.RSA_KEY_PROVIDER, "RSA/NONE/PKCS1Padding");
                mke_en_fwk = EncrypteFunction.getRSAenKeys(mke_en_fwk, s, cinf, InitConfig.RSA_KEY_PROVIDER, "RSA/NONE/PKCS1Padding");

            } else {//... other MO reguest

                // Device type and algorithm labels go into the session; a device that is neither a
                // smart card nor a key injection device gets no label here.
                if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_SMART) {
                    s.setMO_DEVICE_TYPE("SMART CARD");
                    s.setMO_ALGO("TRIPLE-DES");
                } else if (cinf.getSELECTEDVICE() == SystemConfg.SELECT_KEYINJECT) {
                    s.setMO_DEVICE_TYPE("INJECTING");
                    s.setMO_ALGO("TRIPLE-DES");
                }
                if (InitConfig.SER_ESM_STATUS == 1) {
                    tmk_en_fwk = ESMMasterKeys.getWrapKey(gen_tmk, ESMMasterKeys.getFWK(cinf.getEFWK(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()), HsmInit.getPROVIDER());
                    mke_en_fwk = ESMMasterKeys.getWrapKey(gen_mke, ESMMasterKeys.getFWK(cinf.getEFWK(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()), HsmInit.getPROVIDER());
                } else {
                    tmk_en_fwk = HsmMasterKey.getWrapKey(gen_tmk, HsmMasterKey.getFWK(cinf.getEFWK(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()), HsmInit.getTDES_ECB_TRANSFORM());
                    mke_en_fwk = HsmMasterKey.getWrapKey(gen_mke, HsmMasterKey.getFWK(cinf.getEFWK(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()), HsmInit.getTDES_ECB_TRANSFORM());
                }
            }

            //.... kvc
            byte[] tmk_kvc = EncrypteFunction.createKVC((SecretKey) gen_tmk, HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM());
            byte[] mke_kvc = EncrypteFunction.createKVC((SecretKey) gen_mke, HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM());

            LogFileHandler.logWriter("Key check value of TMK : " + ISOUtil.hexString(tmk_kvc) , s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
            LogFileHandler.logWriter("Key check value of MEK : " + ISOUtil.hexString(mke_kvc) , s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);

            //.... Generate Key ID for TMK
            String keyid = "000000";
            // For the DUKPT-A key type the ID is the fixed prefix followed by six zeros. Otherwise
            // it is jPOS's ten-digit MMddHHmmss stamp plus "01". Either way it is 12 characters.
            if (Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE()) == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) {//.... card details
                keyid = new StringBuilder("749802").append(keyid).toString();
            } else {//.... date and time
                keyid = new StringBuilder().append(ISODate.getDateTime(new Date())).append("01").toString();
            }

            //.... encode TMK, MAK, TMK key ID with base-250
            String encodeKTM = EncodeFunction.get250Encode(ISOUtil.hexString(tmk_en_fwk), true);
            String encodeMAK = EncodeFunction.get250Encode(ISOUtil.hexString(mke_en_fwk), true);
            String encodeKID = EncodeFunction.get250Encode(keyid, true);
            String kvcTMK = EncodeFunction.get250Encode(ISOUtil.hexString(tmk_kvc), true);
            String kvcMKE = EncodeFunction.get250Encode(ISOUtil.hexString(mke_kvc), true);

            //....................create final slice for field62............... 
            field62 = new StringBuilder().append(field62).append(s.getTLE_H_DELIMETER()).append(encodeKID).
                    append(s.getTLE_H_DELIMETER()).append(encodeKTM).
                    append(s.getTLE_H_DELIMETER()).append(kvcTMK).
                    append(s.getTLE_H_DELIMETER()).append(encodeMAK).
                    append(s.getTLE_H_DELIMETER()).append(kvcMKE).toString();
            // Response field 62 is the 40-character request header followed by five parts, each
            // led by the header's delimiter: key ID, TMK cryptogram, TMK check value, MEK
            // cryptogram, MEK check value.
            m.set(62, field62);

            //....................copy of ISO resp msg.......................
            m.set(39, s.getRESPONSECODE());
            // The RRN is TxnUtil's date-time text plus "01", and the auth code is jPOS's six-digit
            // HHmmss time; both are also kept in the session.
            String rrn = new StringBuilder().append(TxnUtil.getDateTime()).append("01").toString();
            String authcode = ISODate.getTime(new Date());
            m.set(37, rrn);
            m.set(38, authcode);
            s.setRRN(rrn);
            s.setAUTHOCODE(authcode);

            //<editor-fold defaultstate="collapsed" desc="MAC CAL FOR RESPONSE">
            if (InitConfig.SER_ESM_STATUS == 1) {
                // The incoming MAC field was unset, so pack() here covers every response field
                // except the MAC, which is added afterward using the same FWK as the incoming
                // check.
                byte[] mac = EncrypteFunction.CreateMAC(m.pack(), (SecretKey) ESMMasterKeys.getFWK(cinf.getEFWK(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()), "Outgoing ", s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM());
                m.set(64, mac);
            } else {
                byte[] mac = EncrypteFunction.CreateMAC(m.pack(), (SecretKey) HsmMasterKey.getFWK(cinf.getEFWK(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()), "Outgoing ", s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM());
                m.set(64, mac);
            }

            //</editor-fold>
            //.... update secret keys to DB
            TransactionProcess.updateTerminalKeys(s, ISOUtil.hexString(new_etmk), ISOUtil.hexString(new_emek), ISOUtil.hexString(tmk_kvc), ISOUtil.hexString(mke_kvc), keyid);

            //.... update key download counter
            TransactionProcess.updateKeyDownloadCounter(s);

            // After the keys and counter are stored, updateAsTLEActive and an alert at concern
            // risk level record the success, with msg as the alert text.
            msg = "TMK (IK) and MEK has successfully downloaded from remote location";
            TransactionProcess.updateAsTLEActive(s);
            AlertHandler.insertAlert(s, msg, SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_TXN);

        } else {//.... Response code is not 00 then its a failure condition

            // The failure reply sets the same MTI, time, date, RRN and auth code fields as
            // success, plus the error code in field 39, but it carries no new key data and no MAC.
            TransactionProcess.getResponseDesc(s);

            //.... ISO MSG BULDER 
            m.set(0, TxnUtil.getResponseMTI(s.getMTI()));
            m.set(12, s.getTXN_TIME());
            m.set(13, s.getTXN_DATE());

            //.... rrn and auth code
            String rrn = new StringBuilder().append(TxnUtil.getDateTime()).append("01").toString();
            String authcode = ISODate.getTime(new Date());
            m.set(37, rrn);
            m.set(38, authcode);
            s.setRRN(rrn);
            s.setAUTHOCODE(authcode);

            m.set(39, s.getRESPONSECODE());
            // The reason text from the first failed check becomes the session's error description.
            s.setERROR_DESCRIPTION(msg);

        }
        //</editor-fold>
        return m;
    }
}
