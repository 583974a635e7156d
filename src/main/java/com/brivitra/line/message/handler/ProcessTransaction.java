/*
 * Handles each message handed over by the listener API. A terminal request from an external
 * listener, or a host reply arriving on a channel, is turned into a SessionManager. Requests are
 * checked for service initialization and NII registration, then routed to TLE key download, TLE
 * processing or non-TLE processing. Requests not forwarded on a channel are answered at once.
 * Channel replies are matched to their queued session by TPDU or by fields 41 and 11, then
 * answered on that session's original listener API session. Each call commits or rolls back its
 * own pooled connection, and alert messages are only logged and stored.
 */
package com.brivitra.line.message.handler;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.process.transactions.ProcessKeyDownloadTLE;
import com.brivitra.line.process.transactions.ProcessNonTLE;
import com.brivitra.line.process.transactions.ProcessTLE;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.ListenerInfor;
import com.brivitra.line.util.LogTransactionDetails;
import com.brivitra.line.util.MessageQueue;
import com.brivitra.line.util.MonitorMessageHandler;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.handelr.APIMessageProcess;
import epic.com.core.listener.pool.APIRequestHandler;
import epic.com.core.listener.util.APISession;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * Holds no fields: all per-message state lives in the SessionManager that handleRequest builds or
 * retrieves on each call, so the same instance can serve every listener and channel thread.
 */
public class ProcessTransaction implements APIRequestHandler {
   

    @Override
    public void handleRequest(APISession api) throws Exception {

        // Every message type other than alert carries a transaction and takes this branch; alerts
        // have no session and go to the else branch at the end.
        if(api.getLISTENER_MESSAGE_TYPE()!=APISysConfig.MESSAGE_TYPE_ALERT){
            APIMessageProcess.doInitMessage(api);
            SessionManager s=null;
            // This thread's own connection: a permanent channel's reply is handled on another
            // thread with the same session, which then holds a connection of its own.
            java.sql.Connection con=null;
            // Set only by the catch block; the finally block reads it to choose between rollback
            // and commit.
            boolean isError=false;
            try{
                // Returns a new session for a listener request, the queued session for a channel
                // reply, or null when a channel reply matches nothing in the queue.
                s=getSession(api);  //getting session object..
                if(s!=null){
                    con=DBPool.getConnection();
                    // The lock guards DB_CONN because another thread holding the same session may
                    // read or clear it at the same time.
                    synchronized(s){
                        s.setDB_CONN(con); //connect to database..
                    }
                    DBPool.checkPoolStatus(s);
                    TxnUtil.debug(s.getSESSIONID(),SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(),"Processing on found session... ");
                    if(s.getMESSAGE_FROM()==SystemConfg.MESSAGE_FROM_LISTENER){ //LISTENER SIDE
                        TxnUtil.debug(s.getSESSIONID(),SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(),"Processing listener session... ");
                        // Starts as success so the later checks raise an alert only when
                        // processing changed the code.
                        s.setRESPONSECODE("00");
                        // While initialization is still running, the request is answered with F3
                        // in the else branch instead of being processed.
                        if(InitConfig.SER_INT_STATUS){
                            // An unregistered NII leaves this block and ends in the E3 branch
                            // below.
                            if(TransactionProcess.getNIIStatus(s)){ // check nii register status..
                                if(s.getNII_TLE_STATUS()==1){   // check nii tle status
                                    s.setTLE_STATUS(1);   //set tle status as enable.
                                    // MTI 0800 with processing code 010000 is treated as a key
                                    // download: the reply is generated here and no channel is
                                    // involved.
                                    if("0800".equals(s.getMTI()) && "010000".equals(s.getPROCESSINGCODE())){
                                        ProcessKeyDownloadTLE ptmk=new ProcessKeyDownloadTLE();
                                        // The generated message replaces the terminal's request in
                                        // the session, so getListenerResponse packs it as the
                                        // reply.
                                        ISOMsg m =ptmk.getTMKrequest(s);
                                        s.setISO_MESSAGE(m);
                                        ptmk=null;
                                        // after generate key request message..
                                         s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                                         s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                                         APIMessageProcess.sendResponse(api, getListenerResponse(s), false);
                                         if(!"00".equals(s.getRESPONSECODE()))
                                            AlertHandler.insertAlert(s, s.getERROR_DESCRIPTION(), SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN);

                                         TransactionProcess.insertTransactionProcessingTime(s);
                                         LogFileHandler.logWriter(LogTransactionDetails.logTLEheader(s), s.getSESSIONID(), 2,SystemConfg.LOG_TYPE_INFOR);
                                         LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(s), s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                                         MonitorMessageHandler.sendTxn(s, "ENABLED", false); //send message to monitor..

                                        return ;
                                    }
                                    // Every other message from a TLE-enabled NII goes through
                                    // ProcessTLE, which may forward it on a channel.
                                    ProcessTLE ptle=new ProcessTLE();
                                    ptle.requestProcessTLE(s);
                                    ptle=null;
                                    // When the request went out on a channel, nothing is sent
                                    // here; the host reply arrives later as a channel message and
                                    // is answered in the channel branch below.
                                    if(!s.isCHANNEL_SEND_STATUS()){
                                        s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                                        s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                                        APIMessageProcess.sendResponse(api, getListenerResponse(s), false);
                                        if(!"00".equals(s.getRESPONSECODE()))
                                            AlertHandler.insertAlert(s, s.getERROR_DESCRIPTION(), SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN); //insert alert

                                         TransactionProcess.insertTransactionProcessingTime(s); //insert / updating transaction data
                                        LogFileHandler.logWriter(LogTransactionDetails.logTLEheader(s), s.getSESSIONID(), 2,SystemConfg.LOG_TYPE_INFOR);
                                        LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(s), s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                                        MonitorMessageHandler.sendTxn(s, "ENABLED", true); //send message to monitor
                                    }

                                    return ;
                                }
                                // TLE status 2 marks the session as non-TLE, which the channel
                                // branch and the logging use to pick the DISABLED path.
                                s.setTLE_STATUS(2);
                                ProcessNonTLE pNonTle =new ProcessNonTLE();
                                ISOMsg m =pNonTle.requestProcessNonTLE(s);
                                // null once the request is on a permanent channel, whose reply thread sets the message
                                if(m!=null)
                                    s.setISO_MESSAGE(m);
                                pNonTle=null;
                                // As in the TLE path, an immediate reply is built only when the
                                // request was not handed to a channel.
                                if(!s.isCHANNEL_SEND_STATUS()){
                                    s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                                    s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                                    APIMessageProcess.sendResponse(api, getListenerResponse(s), false);
                                    if(!"00".equals(s.getRESPONSECODE()))
                                        AlertHandler.insertAlert(s, s.getERROR_DESCRIPTION(), SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN); //insert alert
                                    TransactionProcess.insertTransactionProcessingTime(s); //insert / updating transaction data
                                    LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(s), s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                                    MonitorMessageHandler.sendTxn(s, "DISABLED", true); //send message to monitor..
                                }
                                return ;
                            }
                            // NII not registered: the session is recorded with code E3 and an
                            // alert; this branch calls no sendResponse to the listener.
                            s.setTXNTYPE(SystemConfg.TXN_UNKNOWN);
                            s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                            s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                            String msg="NII has not registered  :: "+s.getNII();
                            s.setRESPONSECODE("E3");
                            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), msg);
                            LogFileHandler.logWriter(msg, s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_FAIL);
                            AlertHandler.insertAlert(s, msg, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN);
                            TransactionProcess.insertTransactionProcessingTime(s); //insert / updating transaction data           
                            MonitorMessageHandler.sendTxn(s, "UNKNOWN", true); //send message to monitor..
                        }else{
                            // Service still initializing: the session is recorded with code F3 and
                            // an alert, and no sendResponse is called here either.
                            s.setTXNTYPE(SystemConfg.TXN_UNKNOWN);
                            s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                            s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                            String msg="Initializing is yet processing....... ";
                            s.setRESPONSECODE("F3");
                            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), msg);
                            LogFileHandler.logWriter(msg, s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_FAIL);
                            AlertHandler.insertAlert(s, msg, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN);
                            TransactionProcess.insertTransactionProcessingTime(s); //insert / updating transaction data
                            MonitorMessageHandler.sendTxn(s, "UNKNOWN", true); //send message to monitor..
                        }
                        
                        
                    }else{
                        // Channel branch: the session came from the message queue and its ISO
                        // message is now the host's reply.
                        TxnUtil.debug(s.getSESSIONID(),SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(),"Processing channel session...... ");
                        //response from channel ..
                            s.setTIME_L_SENT(System.currentTimeMillis());  //set message send time..
                            s.setTIME_STAMP_L_SENT(TxnUtil.getTimestamp());  //set message send time..
                            // Must run before getListenerResponse, because it sets the response
                            // code from field 39 (or forces 96) and applies TLE response handling.
                            setListenerResponse(s);
                            // The reply goes to the API session stored when the request arrived,
                            // not to the channel's api.
                            APIMessageProcess.sendResponse(s.getAPISESSION(), getListenerResponse(s),false);
                            // A failed host reply is stored at concern level, lower than the
                            // critical level used for failures on the listener side.
                            if(!"00".equals(s.getRESPONSECODE())){
                                s.setHOST_FAIL(false);
                                AlertHandler.insertAlert(s, s.getERROR_DESCRIPTION(), SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_TXN); //insert alert
                            }

                        TransactionProcess.insertTransactionProcessingTime(s);
                        // NII TLE status 1 adds the TLE header to the log and tags the monitor
                        // message ENABLED; any other value tags it DISABLED.
                        if(s.getNII_TLE_STATUS()==1){
                            MonitorMessageHandler.sendTxn(s, "ENABLED", true); //send message to monitor
                            LogFileHandler.logWriter(LogTransactionDetails.logTLEheader(s), s.getSESSIONID(), 2,SystemConfg.LOG_TYPE_INFOR);
                            LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(s), s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                        }else{
                            MonitorMessageHandler.sendTxn(s, "DISABLED", true); //send message to monitor..
                            LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(s), s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                        }
                        
                        
                    }
                    
                }else{
                    // Reached when a channel reply matched no queued session; con stays null, so
                    // the finally block does nothing.
                    TxnUtil.debug(api.getLISTENER_SESSION_ID(),SystemConfg.LOG_TYPE_FAIL, api.getLISTENER_THREAD_NUMBER(),"Found empty session object.. ");
                }
            }catch(Exception er){
                // Marks the call so the finally block rolls back instead of committing.
                isError=true;
                // The session may be null when parsing failed inside getSession, so the listener
                // session ID is logged instead.
                if(s!=null){
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_ERROR, s.getTHREAD_NO(),"Found error in message handler ");
                    LogFileHandler.logingException(er, s.getSESSIONID());
                }else{
                    TxnUtil.debug(api.getLISTENER_SESSION_ID(), SystemConfg.LOG_TYPE_ERROR, api.getLISTENER_THREAD_NUMBER(),"Found error in message handler ");
                    LogFileHandler.logingException(er, api.getLISTENER_SESSION_ID());
                }
                MonitorMessageHandler.sendErrors();
            }finally{
                // Runs only if a connection was taken. Work is committed unless an exception
                // reached the catch, which rolls it back. The connection is then cleared from the
                // session so it is not used again, and returned to the pool.
                if(s!=null && con!=null){
                    // Commit or rollback happens before the connection leaves the session, so the
                    // work is finished on the same connection that did it.
                    if(isError)
                        con.rollback();
                    else
                        con.commit();

                    // Cleared first, so a reply thread that gets this connection from the pool
                    // keeps it.
                    synchronized(s){
                        // The comparison leaves DB_CONN alone if another thread has already set
                        // its own connection on this session.
                        if(s.getDB_CONN()==con)
                            s.setDB_CONN(null);
                    }
                    // Returned to the pool only after the session stops referring to it.
                    DBPool.releaseConnectionToPool(con);
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_DB, s.getTHREAD_NO(),"Database connection is closed..");
                    LogFileHandler.logWriter("Database connection is closed..", s.getSESSIONID(), 1,SystemConfg.LOG_TYPE_INFOR);
                }
               
            }
            // Every non-alert message ends here, whether or not a session was found.
            return ;
            
        }else{ 
            // Alert branch: no session exists, so null session and thread IDs are passed to the
            // logging calls.
            TxnUtil.debug(null, SystemConfg.LOG_TYPE_ALERT, null, api.getLISTENER_ALERT());
            // The listener ID is appended to the alert text, for example listener 7 gives
            // "<alert>[LID-7]".
            String alert=api.getLISTENER_ALERT()+"[LID-"+api.getLISTENER_ID()+"]";
            LogFileHandler.logWriter(alert, null, 1,SystemConfg.LOG_TYPE_INIT);
            LogFileHandler.logWriter(alert, null,1, SystemConfg.LOG_TYPE_ALERT);
            // Alert level 2 is stored at risk level 3; every other level is stored at risk level 1.
            if(api.getLISTENER_ALERT_LEVEL()==2)
                AlertHandler.insertAlert(null, alert, SystemConfg.RISK_LEVEL_CRITICAL,SystemConfg.ALERT_TYPE_SYS);
            else
                AlertHandler.insertAlert(null, alert, SystemConfg.RISK_LEVEL_CONCERN,SystemConfg.ALERT_TYPE_SYS);
            
            
        }
        
    }
    
   /**
    * Packs the session's current ISO message with the listener's packager and returns the bytes to
    * send; when the listener uses a TPDU, the 5-byte response TPDU is put before the packed body.
    */
   private byte[] getListenerResponse(SessionManager s)throws Exception{
       ListenerInfor linfor=s.getLISTINFOR();
       byte[] buff=null;
       ISOMsg m=s.getISO_MESSAGE();     
       // The packager is set on every call because the message may have been unpacked with a
       // channel packager, as in the channel branch.
       m.setPackager(linfor.getISOPCK_0());
       if(linfor.getTPDU_STATUS()==1){
            // For example, a 40-byte packed body with TPDU enabled gives a 45-byte buffer,
            // starting with the swapped TPDU that doExtractListenerMessage stored.
            buff=ISOUtil.concat(s.getLISTENER_RES_TPDU(), m.pack());
        }else{
            buff=m.pack();
        }
        TxnUtil.printPacket(m, "ISO message fields to listener \n", s.getLISTNER_ID());
        String msg="Sent message to listener : "+ISOUtil.hexString(buff);
        TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_RAWDATA, s.getTHREAD_NO(),msg);
        LogFileHandler.logWriter(msg, s.getSESSIONID(), 2,SystemConfg.LOG_TYPE_RAWDATA);
        return buff;
   }
    /**
     * Listener requests always get a fresh session. Channel replies look up the session that was
     * queued when the request was forwarded, and get null when the lookup fails.
     */
    private SessionManager getSession(APISession api)throws Exception{
        if(api.getLISTENER_MESSAGE_FROM()==APISysConfig.MESSAGE_FROM_LISTENER){//Request from external listener
            ListenerInfor linf=(ListenerInfor)api.getLISTENER_OB_PRIVATE();
            SessionManager s=new SessionManager();
            s.setTIME_L_REC(api.getLISTENER_TIME_REC_IN_MS());  //set listener time received..
            s.setTIME_STAMP_L_REC(api.getLISTENER_ACCEPTED_DATE_TIME());  //set listener time received..
            s.setMESSAGE_FROM(api.getLISTENER_MESSAGE_FROM());
            s.setCLIENT_IP(api.getLISTENER_CLIENT_IP());
            s.setLISTNER_ID(api.getLISTENER_ID());
            s.setAPISESSION(api);
            s.setTHREAD_NO(api.getLISTENER_THREAD_NUMBER());
            s.setLISTINFOR(linf);   //set listener information ..
            s.setSESSIONID(api.getLISTENER_SESSION_ID());
            doExtractListenerMessage(api, linf, s); //set listener request field..
            // This second assignment replaces the API's value with the SystemConfg constant that
            // handleRequest compares against.
            s.setMESSAGE_FROM(SystemConfg.MESSAGE_FROM_LISTENER);
            return s ;
            
        }else{//Received from Channel
           
            ChannelInfor cinf=(ChannelInfor)api.getLISTENER_OB_PRIVATE();
            // Output buffer that doExtractChannelMessage fills with the reply's first five bytes
            // when the channel uses a TPDU.
            byte[] t_tpdu=new byte[5];
            ISOMsg m=doExtractChannelMessage(api, t_tpdu,cinf); //set channel response field ..
            SessionManager s=null;
            // A channel with a TPDU is matched by those five bytes. Without one, the match uses
            // terminal ID (41) and trace number (11), for example "T0000001" with "000123".
            if(cinf.getTPDU_STATUS()==1){
                s=MessageQueue.retrieve(t_tpdu);
            }else if(m.hasField(11) && m.hasField(41)){
                s=MessageQueue.retrieve(m.getValue(41).toString(),m.getValue(11).toString());
            }else{
                TxnUtil.debug(api.getLISTENER_SESSION_ID(),SystemConfg.LOG_TYPE_FAIL, api.getLISTENER_THREAD_NUMBER(), "Missing field 11 and 41.");
            }
            if(s!=null){
                s.setTIME_C_REC(api.getLISTENER_TIME_REC_IN_MS());  //set channel time received
                s.setTIME_STAMP_C_REC(api.getLISTENER_ACCEPTED_DATE_TIME());  //set channel time received
                // The host reply replaces the forwarded request in the session;
                // setListenerResponse and getListenerResponse then work on it.
                s.setISO_MESSAGE(m);
                s.setMESSAGE_FROM(SystemConfg.MESSAGE_FROM_CHANNEL);
                TxnUtil.debug(api.getLISTENER_SESSION_ID(),SystemConfg.LOG_TYPE_INFOR, api.getLISTENER_THREAD_NUMBER(),"Found session from message queue ");
            }else{
                TxnUtil.debug(api.getLISTENER_SESSION_ID(), SystemConfg.LOG_TYPE_FAIL, api.getLISTENER_THREAD_NUMBER(),"Found empty session from message queue.");
            }
            
            return s; 
                        
        }
    }
    
    /**
     * Unpacks a listener request with the listener's packager and copies MTI (field 0), processing
     * code (3) and NII into the session, storing the unpacked message as the session's ISO
     * message.
     */
    private void doExtractListenerMessage(APISession api,ListenerInfor linf,SessionManager sm)throws Exception{
        ISOMsg m=new ISOMsg();
        String msg="Received message from listener : "+ISOUtil.hexString(api.getLISTENER_MESSAGE_BUFFER());
        TxnUtil.debug(api.getLISTENER_SESSION_ID(),SystemConfg.LOG_TYPE_RAWDATA, api.getLISTENER_THREAD_NUMBER(),msg);
        LogFileHandler.logWriter(msg, api.getLISTENER_SESSION_ID(), 2,SystemConfg.LOG_TYPE_RAWDATA);
        m.setPackager(linf.getISOPCK_0());
        if(linf.getTPDU_STATUS()==1){
            // checkMessageLength requires 5 <= len <= buffer length, so the split below cannot
            // index out of range. For example, len 60 gives 5 TPDU bytes and a 55-byte body.
            int len=api.getLISTENER_BUFFER_LENGTH();
            byte[] in_buff=api.getLISTENER_MESSAGE_BUFFER();
            checkMessageLength(in_buff, len);
            byte[] tmp_tpdu=new byte[5];
            byte[] tmp_buff=new byte[len-5];
            // Bytes from the fourth position onward are taken only up to len; anything past len in
            // the buffer is ignored.
            for(int i=0;i<len;i++){
                if(i<5){
                    tmp_tpdu[i]=in_buff[i];
                }else{
                    tmp_buff[i-5]=in_buff[i];
                }                
            }
            m.unpack(tmp_buff);
            TxnUtil.printPacket(m, "ISO message fields from listener\n",  api.getLISTENER_SESSION_ID());
            if(m.hasField(0))
                sm.setMTI(m.getValue(0).toString());
            if(m.hasField(3))
                sm.setPROCESSINGCODE(m.getValue(3).toString());
            // Field 24 takes priority; without it, the NII is taken from the TPDU.
            if(m.hasField(24))
                sm.setNII(m.getValue(24).toString());
            else
                sm.setNII(TxnUtil.getNIIOfTPDU(tmp_tpdu));
            sm.setISO_MESSAGE(m);
            sm.setLISTENER_REQ_TPDU(tmp_tpdu);
            // Keeps the request TPDU and derives the TPDU to put in front of the reply from it.
            sm.setLISTENER_RES_TPDU(TxnUtil.getExchangTPDU(tmp_tpdu));
            
            
        }else{
            // Without a TPDU the whole buffer is unpacked, and when field 24 is absent the NII is
            // left unset.
            m.unpack(api.getLISTENER_MESSAGE_BUFFER());
            TxnUtil.printPacket(m, "ISO message fields from listener\n",  api.getLISTENER_SESSION_ID());
            if(m.hasField(0))
                sm.setMTI(m.getValue(0).toString());
            if(m.hasField(3))
                sm.setPROCESSINGCODE(m.getValue(3).toString());
            if(m.hasField(24))
                sm.setNII(m.getValue(24).toString());
            
            sm.setISO_MESSAGE(m);
        }
        
        
        
    }
    
    /**
     * Unpacks a channel reply with the channel's packager. When the channel uses a TPDU, the first
     * five bytes are copied into the caller's t_tpdu array and the rest is unpacked. Otherwise the
     * whole buffer is unpacked and t_tpdu is left as zeros.
     */
    private ISOMsg doExtractChannelMessage(APISession api,byte[] t_tpdu,ChannelInfor cinf)throws Exception{  
         ISOMsg m=new ISOMsg();
         String msg="Received message from channel : "+ISOUtil.hexString(api.getLISTENER_MESSAGE_BUFFER());
         TxnUtil.debug(api.getLISTENER_SESSION_ID(),SystemConfg.LOG_TYPE_RAWDATA, api.getLISTENER_THREAD_NUMBER(),msg);
         LogFileHandler.logWriter(msg, api.getLISTENER_SESSION_ID(), 2,SystemConfg.LOG_TYPE_RAWDATA);
         m.setPackager(cinf.getISOPCK());
         if(cinf.getTPDU_STATUS()==1){
             // The length taken here is the API's header size, not the buffer length used on the
             // listener side.
             int len=api.getLISTENER_HEADER_SIZE();
             byte[] in_buff=api.getLISTENER_MESSAGE_BUFFER();
             checkMessageLength(in_buff, len);
             byte[] tmp_buff=new byte[len-5];
             for(int i=0;i<len;i++){
                 if(i<5){
                     t_tpdu[i]=in_buff[i];
                 }else{
                     tmp_buff[i-5]=in_buff[i]; 
                 }               
             }
             m.unpack(tmp_buff);    
             TxnUtil.printPacket(m, "ISO message fields from channel\n", api.getLISTENER_SESSION_ID());
             return m;
             
         }else{
             m.unpack(api.getLISTENER_MESSAGE_BUFFER());
             TxnUtil.printPacket(m, "ISO message fields from channel\n", api.getLISTENER_SESSION_ID());
             return m;
         }
         
    }

    /**
     * Rejects a null buffer, a length below the 5-byte TPDU, or a length beyond the buffer. For
     * example, len 4 throws, while len 5 passes and leaves an empty body to unpack.
     */
    private void checkMessageLength(byte[] buff,int len)throws ISOException{
        if(buff==null || len<5 || len>buff.length){
            throw new ISOException("Invalid message length : "+len);
        }
    }

    /**
     * Takes the response code from the host reply and looks up its description. It then either
     * applies TLE response processing or copies RRN and authorization code into the session.
     */
    private void setListenerResponse(SessionManager s)throws Exception{
        ISOMsg isomsg=s.getISO_MESSAGE();
        if(isomsg.hasField(39)){
            s.setRESPONSECODE(isomsg.getValue(39).toString());
            TransactionProcess.getResponseDesc(s);
        }else{
            // A reply without field 39 gets 96 written into the message itself, so the listener
            // receives 96 and the failure path raises an alert.
            isomsg.set(39,"96");
            s.setRESPONSECODE(isomsg.getValue(39).toString());
            TransactionProcess.getResponseDesc(s);
            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(),"Field 39 is not found  in channel response");
        }
        // TLE sessions hand the reply to ProcessTLE.responseProcessTLE; non-TLE sessions copy the
        // retrieval reference number (37) and authorization code (38) when present.
        if (s.getTLE_STATUS()==1){
            isomsg=ProcessTLE.responseProcessTLE(s, isomsg,false);
        }else{
            if(isomsg.hasField(37))
                s.setRRN(isomsg.getValue(37).toString());
            if(isomsg.hasField(38))
                s.setAUTHOCODE(isomsg.getValue(38).toString());
        }

    }
    
}
