/*
 * A mutable holder that gathers, in one object, the state one piece of code can hand to another
 * while a message is handled. That state covers a JDBC connection, an API session, listener and
 * channel settings, an ISO message, timing values, transaction fields, key material, TLE_H_ header
 * values and raw byte buffers. Each field is private and has a matching getter and setter (or `is`
 * accessor for booleans), and each setter just assigns its argument. Nothing validates, converts,
 * copies or synchronizes anything, so code that shares one instance must coordinate its own reads
 * and writes.
 */
package com.brivitra.line.util;

import epic.com.core.listener.util.APISession;

import java.sql.Connection;

import javax.crypto.SecretKey;

import org.jpos.iso.ISOMsg;

/**
 * There is no constructor, so every field starts at its Java default until a setter runs: null for
 * objects and arrays, 0 for numbers and false for booleans. Callers have to tell "not yet set"
 * apart from a real zero or false value themselves.
 */
public class SessionManager {
    private String SESSIONID; 
    /**
     * Only a reference is kept here; this class never opens, commits or closes the connection, so
     * whoever supplies it stays responsible for its lifecycle.
     */
    private Connection DB_CONN;
    private APISession APISESSION;
    /**
     * The listener and channel settings objects are stored by reference, so changes made to them
     * elsewhere show through these getters.
     */
    private ListenerInfor LISTINFOR;
    private ChannelInfor CHANLINFOR;
    
    /**
     * Each raw time here has a string form, TIME_STAMP_ and the same name, but the two forms are set
     * separately and nothing here keeps them consistent. An unset long reads 0, so a difference
     * taken before both ends are set is not a duration. For example, with one end at 5000 and the
     * other unset, subtracting gives 5000 or -5000.
     */
    private long TIME_L_REC;
    private long TIME_C_SENT;
    private long TIME_C_REC;
    private long TIME_L_SENT;
    
    private String TIME_STAMP_L_REC;
    private String TIME_STAMP_C_SENT;
    private String TIME_STAMP_C_REC;
    private String TIME_STAMP_L_SENT;
    /**
     * The amount is kept as text and never parsed here, so its padding, scale and format are
     * exactly what the caller stored.
     */
    private String AMOUNT;
    private String RESPONSECODE;
    private String RESPONSEDESC;
    private String ERROR_DESCRIPTION;
    /**
     * The transaction identifiers below are all plain strings with no length or format check, and
     * an empty string is stored as readily as any other value.
     */
    private String TID; 
    private String MID;
    private String MTI;    
    private String PROCESSINGCODE;
    private String NII;
    private String MAPNII;
    private String TRACENO;
    private String MTIBACK;
    private String TXN_DATE;
    private String TXN_TIME;
    private String RRN;
    private String AUTHOCODE;
    private String BIN;
    /**
     * This int is separate from TLE_STATUS further down; no code here keeps the two in step.
     */
    private int NII_TLE_STATUS;
    /**
     * Both keys are null until set, so any cipher or MAC step that reads them before a setter runs
     * gets null back.
     */
    private SecretKey SESSION_KEY;
    private SecretKey SESSION_MAC_KEY;
    /**
     * The two byte arrays are held by reference; a caller that changes an array after handing it
     * over also changes what later getters return.
     */
    private byte SESSION_KEY_DETAIL[];
    private byte DUKPT_SESSION_KEY[];
    /**
     * The counter is only stored here and is never incremented, so it keeps the last value a
     * caller wrote.
     */
    private long DUKPT_COUNTER;
    private String TID_MULTI;
    private byte[] RECEVIEDMAC;
    private String CREATETIME;
    private String ICV; 
    
    /**
     * The TLE_H_ fields hold header values as strings; five of them also have an int _CODE field
     * beside them, and each pair is set through separate setters, so a string and its code can
     * disagree.
     */
    private String TLE_H_HEADER;
    private String TLE_H_APPID;
    private String TLE_H_KEYID;
    private String TLE_H_VERSION;
    private String TLE_H_EN_ALGO;
    /**
     * Like the other _CODE ints, this reads 0 until it is set, and that looks the same as an
     * explicit 0.
     */
    private int TLE_H_EN_ALGO_CODE;
    private String TLE_H_UNIQ_KEY_TYPE;
    private String TLE_H_MAC_ALGO;
    private int TLE_H_MAC_ALGO_CODE;
    private String TLE_H_COUNTOR;
    private String TLE_H_DELIMETER;
    private String TLE_H_EN_MODE;
    private int TLE_H_EN_MODE_CODE;
    private String TLE_H_SERIALNO_SIZE;
    private String TLE_H_KDL_TID;
    private String TLE_H_KDL_SERIAL_NO;
    private String TLE_H_U_KVC;
    private String TLE_H_KEY_SIZE;
    private int TLE_H_KEY_SIZE_CODE;
    private String TLE_H_PIN_VERY_MODE;
    private int TLE_H_PIN_VERY_MODE_CODE;
    private String TLE_H_KSN;
    /**
     * The buffer and MESSAGE_LENGTH are set independently. Nothing here checks that the
     * length matches the buffer's actual size, and the buffer may be null while the length is
     * non-zero.
     */
    private byte MESSAGE_BUFFER[];    
    
    /**
     * The TPDU and header arrays come in listener and channel request/response forms, each set on
     * its own; nothing here derives one from another.
     */
    private byte LISTENER_RES_TPDU[];
    private byte LISTENER_REQ_TPDU[];
    private int MESSAGE_LENGTH;
    private byte MESSAGE_HD[];
    private byte MESSAGE_TLE_HD[];
    private byte CHANNEL_RES_TPDU[];
    private byte CHANNEL_REQ_TPDU[];
    
    /**
     * This uses the fully qualified name but is the same type as the imported ISOMsg in the
     * ISO_MESSAGE accessors.
     */
    private org.jpos.iso.ISOMsg ISO_MESSAGE;
    /**
     * The channel ID is an int while the listener ID is a String, so code that compares or logs
     * the two together has to convert between types.
     */
    private int CHANNEL_ID;
    private String LISTNER_ID;
    
    /**
     * This is an int with no constants defined here, so the meaning of each value is set by the
     * code that writes it.
     */
    private int MESSAGE_FROM;
    private String CLIENT_IP;
    
    private String TXNNAME;
    private int TXNTYPE;
    private int TLE_STATUS;    
    /**
     * Both queue values are raw longs with no unit fixed here, and they start at 0 like the timing
     * fields.
     */
    private long RESPONSE_QUEUE_TIME;
    private long WAIT_TIME_QUEUE;
    
    private String THREAD_NO;
    
    /**
     * These four flags read false on a fresh instance, so a check made before the owning step sets
     * them sees false rather than an error.
     */
    private boolean CHANNEL_SEND_STATUS;
    private boolean MULTI_TID_STATUS;
    private boolean HOST_FAIL;
    private boolean CHANNEL_FOUND;
    
    private String MO_DEVICE_TYPE;
    private String MO_ALGO;

    /**
     * Returns false until setCHANNEL_FOUND(true) has been called, which is also the result when no
     * lookup has run yet.
     */
    public boolean isCHANNEL_FOUND() {
        return CHANNEL_FOUND;
    }

    public void setCHANNEL_FOUND(boolean CHANNEL_FOUND) {
        this.CHANNEL_FOUND = CHANNEL_FOUND;
    }

    public String getERROR_DESCRIPTION() {
        return ERROR_DESCRIPTION;
    }

    public void setERROR_DESCRIPTION(String ERROR_DESCRIPTION) {
        this.ERROR_DESCRIPTION = ERROR_DESCRIPTION;
    }

    /**
     * The failure flag is only what was last stored; nothing here sets it from a response code or
     * a caught exception.
     */
    public boolean isHOST_FAIL() {
        return HOST_FAIL;
    }

    public void setHOST_FAIL(boolean HOST_FAIL) {
        this.HOST_FAIL = HOST_FAIL;
    }

    
    /**
     * The four raw-time setters can be called in any order and accept any long, so nothing keeps
     * the later event's time at or above the earlier one's.
     */
    public void setTIME_L_REC(long TIME_L_REC) {
        this.TIME_L_REC = TIME_L_REC;
    }

    public void setTIME_C_SENT(long TIME_C_SENT) {
        this.TIME_C_SENT = TIME_C_SENT;
    }

    public void setTIME_C_REC(long TIME_C_REC) {
        this.TIME_C_REC = TIME_C_REC;
    }

    public void setTIME_L_SENT(long TIME_L_SENT) {
        this.TIME_L_SENT = TIME_L_SENT;
    }  
    
    
    /**
     * Each raw-time getter returns 0 until its setter has run.
     */
    public long getTIME_L_REC() {
        return TIME_L_REC;
    }

    public long getTIME_C_SENT() {
        return TIME_C_SENT;
    }

    public long getTIME_C_REC() {
        return TIME_C_REC;
    }

    public long getTIME_L_SENT() {
        return TIME_L_SENT;
    }

    public boolean isMULTI_TID_STATUS() {
        return MULTI_TID_STATUS;
    }

    public void setMULTI_TID_STATUS(boolean MULTI_TID_STATUS) {
        this.MULTI_TID_STATUS = MULTI_TID_STATUS;
    }

    public String getTLE_H_HEADER() {
        return TLE_H_HEADER;
    }

    public void setTLE_H_HEADER(String TLE_H_HEADER) {
        this.TLE_H_HEADER = TLE_H_HEADER;
    }

    /**
     * Returns the stored array itself, so writing into the result changes the key bytes this
     * object holds.
     */
    public byte[] getDUKPT_SESSION_KEY() {
        return DUKPT_SESSION_KEY;
    }

    /**
     * Keeps the caller's array without copying it; later changes the caller makes to that array
     * show up here.
     */
    public void setDUKPT_SESSION_KEY(byte[] DUKPT_SESSION_KEY) {
        this.DUKPT_SESSION_KEY = DUKPT_SESSION_KEY;
    }

    public boolean isCHANNEL_SEND_STATUS() {
        return CHANNEL_SEND_STATUS;
    }

    public void setCHANNEL_SEND_STATUS(boolean CHANNEL_SEND_STATUS) {
        this.CHANNEL_SEND_STATUS = CHANNEL_SEND_STATUS;
    }

    

    public int getNII_TLE_STATUS() {
        return NII_TLE_STATUS;
    }

    public void setNII_TLE_STATUS(int NII_TLE_STATUS) {
        this.NII_TLE_STATUS = NII_TLE_STATUS;
    }
    
    

    public ListenerInfor getLISTINFOR() {
        return LISTINFOR;
    }

    public void setLISTINFOR(ListenerInfor LISTINFOR) {
        this.LISTINFOR = LISTINFOR;
    }

    public ChannelInfor getCHANLINFOR() {
        return CHANLINFOR;
    }

    public void setCHANLINFOR(ChannelInfor CHANLINFOR) {
        this.CHANLINFOR = CHANLINFOR;
    }

    
    /**
     * Returns the held ISOMsg object itself, so setting fields on the result changes this object's
     * message too.
     */
    public ISOMsg getISO_MESSAGE() {
        return ISO_MESSAGE;
    }

    /**
     * Replaces the reference; the previous message object is dropped from this holder but is not
     * otherwise changed.
     */
    public void setISO_MESSAGE(ISOMsg ISO_MESSAGE) {
        this.ISO_MESSAGE = ISO_MESSAGE;
    }

    public APISession getAPISESSION() {
        return APISESSION;
    }

    public void setAPISESSION(APISession APISESSION) {
        this.APISESSION = APISESSION;
    }

    public String getMO_DEVICE_TYPE() {
        return MO_DEVICE_TYPE;
    }

    public void setMO_DEVICE_TYPE(String MO_DEVICE_TYPE) {
        this.MO_DEVICE_TYPE = MO_DEVICE_TYPE;
    }

    public String getMO_ALGO() {
        return MO_ALGO;
    }

    public void setMO_ALGO(String MO_ALGO) {
        this.MO_ALGO = MO_ALGO;
    }

    
    public String getICV() {
        return ICV;
    }

    public void setICV(String ICV) {
        this.ICV = ICV;
    }

    public String getTHREAD_NO() {
        return THREAD_NO;
    }

    public void setTHREAD_NO(String THREAD_NO) {
        this.THREAD_NO = THREAD_NO;
    }

    public String getSESSIONID() {
        return SESSIONID;
    }

    public void setSESSIONID(String SESSIONID) {
        this.SESSIONID = SESSIONID;
    }

    /**
     * Gives back the same Connection object that was stored, or null if none was set.
     */
    public Connection getDB_CONN() {
        return DB_CONN;
    }

    /**
     * Overwrites the reference; nothing here closes the connection that was held before.
     */
    public void setDB_CONN(Connection DB_CONN) {
        this.DB_CONN = DB_CONN;
    }

    public String getAMOUNT() {
        return AMOUNT;
    }

    public void setAMOUNT(String AMOUNT) {
        this.AMOUNT = AMOUNT;
    }

    

    public String getRESPONSECODE() {
        return RESPONSECODE;
    }

    public void setRESPONSECODE(String RESPONSECODE) {
        this.RESPONSECODE = RESPONSECODE;
    }

    
    /**
     * The string timestamps come back exactly as stored and are never formatted from the matching
     * raw long times.
     */
    public String getTIME_STAMP_L_REC() {
        return TIME_STAMP_L_REC;
    }

    public void setTIME_STAMP_L_REC(String TIME_STAMP_L_REC) {
        this.TIME_STAMP_L_REC = TIME_STAMP_L_REC;
    }

    public String getTIME_STAMP_C_SENT() {
        return TIME_STAMP_C_SENT;
    }

    public void setTIME_STAMP_C_SENT(String TIME_STAMP_C_SENT) {
        this.TIME_STAMP_C_SENT = TIME_STAMP_C_SENT;
    }

    public String getTIME_STAMP_C_REC() {
        return TIME_STAMP_C_REC;
    }

    public void setTIME_STAMP_C_REC(String TIME_STAMP_C_REC) {
        this.TIME_STAMP_C_REC = TIME_STAMP_C_REC;
    }

    public String getTIME_STAMP_L_SENT() {
        return TIME_STAMP_L_SENT;
    }

    public void setTIME_STAMP_L_SENT(String TIME_STAMP_L_SENT) {
        this.TIME_STAMP_L_SENT = TIME_STAMP_L_SENT;
    }

    
    public String getRESPONSEDESC() {
        return RESPONSEDESC;
    }

    public void setRESPONSEDESC(String RESPONSEDESC) {
        this.RESPONSEDESC = RESPONSEDESC;
    }

    public String getTID() {
        return TID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public String getMID() {
        return MID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public String getMTI() {
        return MTI;
    }

    public void setMTI(String MTI) {
        this.MTI = MTI;
    }

    public String getPROCESSINGCODE() {
        return PROCESSINGCODE;
    }

    public void setPROCESSINGCODE(String PROCESSINGCODE) {
        this.PROCESSINGCODE = PROCESSINGCODE;
    }

    public String getNII() {
        return NII;
    }

    public void setNII(String NII) {
        this.NII = NII;
    }

    public String getMAPNII() {
        return MAPNII;
    }

    public void setMAPNII(String MAPNII) {
        this.MAPNII = MAPNII;
    }

    public String getTRACENO() {
        return TRACENO;
    }

    public void setTRACENO(String TRACENO) {
        this.TRACENO = TRACENO;
    }

    public String getMTIBACK() {
        return MTIBACK;
    }

    public void setMTIBACK(String MTIBACK) {
        this.MTIBACK = MTIBACK;
    }

    public String getTXN_DATE() {
        return TXN_DATE;
    }

    public void setTXN_DATE(String TXN_DATE) {
        this.TXN_DATE = TXN_DATE;
    }

    public String getTXN_TIME(){
        return TXN_TIME;
    }

    public void setTXN_TIME(String TXN_TIME) {
        this.TXN_TIME = TXN_TIME;
    }

    public String getRRN() {
        return RRN;
    }

    public void setRRN(String RRN) {
        this.RRN = RRN;
    }

    public String getAUTHOCODE() {
        return AUTHOCODE;
    }

    public void setAUTHOCODE(String AUTHOCODE) {
        this.AUTHOCODE = AUTHOCODE;
    }

    public String getBIN() {
        return BIN;
    }

    public void setBIN(String BIN) {
        this.BIN = BIN;
    }
    
        /**
         * Returns null until setSESSION_KEY has run.
         */
        public SecretKey getSESSION_KEY() {
        return SESSION_KEY;
    }

    public void setSESSION_KEY(SecretKey SESSION_KEY) {
        this.SESSION_KEY = SESSION_KEY;
    }
    
    public SecretKey getSESSION_MAC_KEY() {
        return SESSION_MAC_KEY;
    }

    public void setSESSION_MAC_KEY(SecretKey SESSION_MAC_KEY) {
        this.SESSION_MAC_KEY = SESSION_MAC_KEY;
    }
    
    /**
     * Returns the stored array by reference, like the other byte-array getters.
     */
    public byte[] getSESSION_KEY_DETAIL() {
        return SESSION_KEY_DETAIL;
    }

    public void setSESSION_KEY_DETAIL(byte[] SESSION_KEY_DETAIL) {
        this.SESSION_KEY_DETAIL = SESSION_KEY_DETAIL;
    }

    /**
     * Returns 0 if the counter was never set, the same as a stored 0.
     */
    public long getDUKPT_COUNTER() {
        return DUKPT_COUNTER;
    }

    public void setDUKPT_COUNTER(long DUKPT_COUNTER) {
        this.DUKPT_COUNTER = DUKPT_COUNTER;
    }

    public String getTID_MULTI() {
        return TID_MULTI;
    }

    public void setTID_MULTI(String TID_MULTI) {
        this.TID_MULTI = TID_MULTI;
    }

    /**
     * Returns the array as stored; nothing here compares it with a computed MAC.
     */
    public byte[] getRECEVIEDMAC() {
        return RECEVIEDMAC;
    }

    public void setRECEVIEDMAC(byte[] RECEVIEDMAC) {
        this.RECEVIEDMAC = RECEVIEDMAC;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
    

    public String getTLE_H_APPID() {
        return TLE_H_APPID;
    }

    public void setTLE_H_APPID(String TLE_H_APPID) {
        this.TLE_H_APPID = TLE_H_APPID;
    }

    public String getTLE_H_KEYID() {
        return TLE_H_KEYID;
    }

    public void setTLE_H_KEYID(String TLE_H_KEYID) {
        this.TLE_H_KEYID = TLE_H_KEYID;
    }

    public String getTLE_H_VERSION() {
        return TLE_H_VERSION;
    }

    public void setTLE_H_VERSION(String TLE_H_VERSION) {
        this.TLE_H_VERSION = TLE_H_VERSION;
    }

    public String getTLE_H_EN_ALGO() {
        return TLE_H_EN_ALGO;
    }

    public void setTLE_H_EN_ALGO(String TLE_H_EN_ALGO) {
        this.TLE_H_EN_ALGO = TLE_H_EN_ALGO;
    }

    public int getTLE_H_EN_ALGO_CODE() {
        return TLE_H_EN_ALGO_CODE;
    }

    public void setTLE_H_EN_ALGO_CODE(int TLE_H_EN_ALGO_CODE) {
        this.TLE_H_EN_ALGO_CODE = TLE_H_EN_ALGO_CODE;
    }

    public String getTLE_H_UNIQ_KEY_TYPE() {
        return TLE_H_UNIQ_KEY_TYPE;
    }

    public void setTLE_H_UNIQ_KEY_TYPE(String TLE_H_UNIQ_KEY_TYPE) {
        this.TLE_H_UNIQ_KEY_TYPE = TLE_H_UNIQ_KEY_TYPE;
    }

    public String getTLE_H_MAC_ALGO() {
        return TLE_H_MAC_ALGO;
    }

    public void setTLE_H_MAC_ALGO(String TLE_H_MAC_ALGO) {
        this.TLE_H_MAC_ALGO = TLE_H_MAC_ALGO;
    }

    public int getTLE_H_MAC_ALGO_CODE() {
        return TLE_H_MAC_ALGO_CODE;
    }

    public void setTLE_H_MAC_ALGO_CODE(int TLE_H_MAC_ALGO_CODE) {
        this.TLE_H_MAC_ALGO_CODE = TLE_H_MAC_ALGO_CODE;
    }

    public String getTLE_H_COUNTOR() {
        return TLE_H_COUNTOR;
    }

    public void setTLE_H_COUNTOR(String TLE_H_COUNTOR) {
        this.TLE_H_COUNTOR = TLE_H_COUNTOR;
    }

    public String getTLE_H_DELIMETER() {
        return TLE_H_DELIMETER;
    }

    public void setTLE_H_DELIMETER(String TLE_H_DELIMETER) {
        this.TLE_H_DELIMETER = TLE_H_DELIMETER;
    }

    public String getTLE_H_EN_MODE() {
        return TLE_H_EN_MODE;
    }

    public void setTLE_H_EN_MODE(String TLE_H_EN_MODE) {
        this.TLE_H_EN_MODE = TLE_H_EN_MODE;
    }

    public int getTLE_H_EN_MODE_CODE() {
        return TLE_H_EN_MODE_CODE;
    }

    public void setTLE_H_EN_MODE_CODE(int TLE_H_EN_MODE_CODE) {
        this.TLE_H_EN_MODE_CODE = TLE_H_EN_MODE_CODE;
    }

    public String getTLE_H_SERIALNO_SIZE() {
        return TLE_H_SERIALNO_SIZE;
    }

    public void setTLE_H_SERIALNO_SIZE(String TLE_H_SERIALNO_SIZE) {
        this.TLE_H_SERIALNO_SIZE = TLE_H_SERIALNO_SIZE;
    }

    public String getTLE_H_KDL_TID() {
        return TLE_H_KDL_TID;
    }

    public void setTLE_H_KDL_TID(String TLE_H_KDL_TID) {
        this.TLE_H_KDL_TID = TLE_H_KDL_TID;
    }

    public String getTLE_H_KDL_SERIAL_NO() {
        return TLE_H_KDL_SERIAL_NO;
    }

    public void setTLE_H_KDL_SERIAL_NO(String TLE_H_KDL_SERIAL_NO) {
        this.TLE_H_KDL_SERIAL_NO = TLE_H_KDL_SERIAL_NO;
    }

    public String getTLE_H_U_KVC() {
        return TLE_H_U_KVC;
    }

    public void setTLE_H_U_KVC(String TLE_H_U_KVC) {
        this.TLE_H_U_KVC = TLE_H_U_KVC;
    }

    public String getTLE_H_KEY_SIZE() {
        return TLE_H_KEY_SIZE;
    }

    public void setTLE_H_KEY_SIZE(String TLE_H_KEY_SIZE) {
        this.TLE_H_KEY_SIZE = TLE_H_KEY_SIZE;
    }

    public int getTLE_H_KEY_SIZE_CODE() {
        return TLE_H_KEY_SIZE_CODE;
    }

    public void setTLE_H_KEY_SIZE_CODE(int TLE_H_KEY_SIZE_CODE) {
        this.TLE_H_KEY_SIZE_CODE = TLE_H_KEY_SIZE_CODE;
    }

    public String getTLE_H_PIN_VERY_MODE() {
        return TLE_H_PIN_VERY_MODE;
    }

    public void setTLE_H_PIN_VERY_MODE(String TLE_H_PIN_VERY_MODE) {
        this.TLE_H_PIN_VERY_MODE = TLE_H_PIN_VERY_MODE;
    }
    
        /**
         * Reads 0 until set, like the other _CODE values, whatever the matching string holds.
         */
        public int getTLE_H_PIN_VERY_MODE_CODE() {
        return TLE_H_PIN_VERY_MODE_CODE;
    }

    public void setTLE_H_PIN_VERY_MODE_CODE(int TLE_H_PIN_VERY_MODE_CODE) {
        this.TLE_H_PIN_VERY_MODE_CODE = TLE_H_PIN_VERY_MODE_CODE;
    }

    public String getTLE_H_KSN() {
        return TLE_H_KSN;
    }

    public void setTLE_H_KSN(String TLE_H_KSN) {
        this.TLE_H_KSN = TLE_H_KSN;
    }

    public byte[] getLISTENER_RES_TPDU() {
        return LISTENER_RES_TPDU;
    }

    public void setLISTENER_RES_TPDU(byte[] LISTENER_RES_TPDU) {
        this.LISTENER_RES_TPDU = LISTENER_RES_TPDU;
    }

    public byte[] getLISTENER_REQ_TPDU() {
        return LISTENER_REQ_TPDU;
    }

    public void setLISTENER_REQ_TPDU(byte[] LISTENER_REQ_TPDU) {
        this.LISTENER_REQ_TPDU = LISTENER_REQ_TPDU;
    }

    

    /**
     * Returns the stored int as it stands; it is never computed from MESSAGE_BUFFER's length.
     */
    public int getMESSAGE_LENGTH() {
        return MESSAGE_LENGTH;
    }

    public void setMESSAGE_LENGTH(int MESSAGE_LENGTH) {
        this.MESSAGE_LENGTH = MESSAGE_LENGTH;
    }

    public byte[] getMESSAGE_HD() {
        return MESSAGE_HD;
    }

    public void setMESSAGE_HD(byte[] MESSAGE_HD) {
        this.MESSAGE_HD = MESSAGE_HD;
    }

    public byte[] getMESSAGE_TLE_HD() {
        return MESSAGE_TLE_HD;
    }

    public void setMESSAGE_TLE_HD(byte[] MESSAGE_TLE_HD) {
        this.MESSAGE_TLE_HD = MESSAGE_TLE_HD;
    }

    /**
     * Reads 0 until set, so a channel ID of 0 cannot be told apart from an unset one.
     */
    public int getCHANNEL_ID() {
        return CHANNEL_ID;
    }

    public void setCHANNEL_ID(int CHANNEL_ID) {
        this.CHANNEL_ID = CHANNEL_ID;
    }

    public String getLISTNER_ID() {
        return LISTNER_ID;
    }

    public void setLISTNER_ID(String LISTNER_ID) {
        this.LISTNER_ID = LISTNER_ID;
    }

    /**
     * Returns the int last stored, or 0 for a fresh instance.
     */
    public int getMESSAGE_FROM() {
        return MESSAGE_FROM;
    }

    public void setMESSAGE_FROM(int MESSAGE_FROM) {
        this.MESSAGE_FROM = MESSAGE_FROM;
    }

    public byte[] getCHANNEL_RES_TPDU() {
        return CHANNEL_RES_TPDU;
    }

    public void setCHANNEL_RES_TPDU(byte[] CHANNEL_RES_TPDU) {
        this.CHANNEL_RES_TPDU = CHANNEL_RES_TPDU;
    }

    public byte[] getCHANNEL_REQ_TPDU() {
        return CHANNEL_REQ_TPDU;
    }

    public void setCHANNEL_REQ_TPDU(byte[] CHANNEL_REQ_TPDU) {
        this.CHANNEL_REQ_TPDU = CHANNEL_REQ_TPDU;
    }

    public String getCLIENT_IP() {
        return CLIENT_IP;
    }

    public void setCLIENT_IP(String CLIENT_IP) {
        this.CLIENT_IP = CLIENT_IP;
    }

    
    public String getTXNNAME() {
        return TXNNAME;
    }

    public void setTXNNAME(String TXNNAME) {
        this.TXNNAME = TXNNAME;
    }

    /**
     * The transaction type is an int with no mapping here to TXNNAME; each is set on its own.
     */
    public int getTXNTYPE() {
        return TXNTYPE;
    }

    public void setTXNTYPE(int TXNTYPE) {
        this.TXNTYPE = TXNTYPE;
    }
    
    

    /**
     * Independent of NII_TLE_STATUS; reading one says nothing about the other.
     */
    public int getTLE_STATUS() {
        return TLE_STATUS;
    }

    public void setTLE_STATUS(int TLE_STATUS) {
        this.TLE_STATUS = TLE_STATUS;
    }

    public long getRESPONSE_QUEUE_TIME() {
        return RESPONSE_QUEUE_TIME;
    }

    public void setRESPONSE_QUEUE_TIME(long RESPONSE_QUEUE_TIME) {
        this.RESPONSE_QUEUE_TIME = RESPONSE_QUEUE_TIME;
    }
    
    
    public long getWAIT_TIME_QUEUE() {
        return WAIT_TIME_QUEUE;
    }

    public void setWAIT_TIME_QUEUE(long WAIT_TIME_QUEUE) {
        this.WAIT_TIME_QUEUE = WAIT_TIME_QUEUE;
    }

    /**
     * Returns the array reference itself, or null if no buffer was stored.
     */
    public byte[] getMESSAGE_BUFFER() {
        return MESSAGE_BUFFER;
    }

    /**
     * Stores the caller's array without copying it or updating MESSAGE_LENGTH; callers that need
     * both must call setMESSAGE_LENGTH too.
     */
    public void setMESSAGE_BUFFER(byte[] MESSAGE_BUFFER) {
        this.MESSAGE_BUFFER = MESSAGE_BUFFER;
    }
}
