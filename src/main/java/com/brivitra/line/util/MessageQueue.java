/*
 * Holds sessions that are waiting for a response in one process-wide list kept in arrival order,
 * so that a reply can be matched back to the session that sent the request. add stamps each
 * session with its enqueue time and appends it. The two retrieve overloads scan from the oldest
 * entry and remove the first session that matches, either by response TPDU bytes or by TID and
 * trace number. removeTimeoutEntry is the sweep that drops entries whose wait has reached the
 * channel read timeout and closes them out as failed transactions. Every public method
 * synchronizes on the class, so a scan and its removal never interleave with another call.
 */
package com.brivitra.line.util;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessageQueue {

    /**
     * Scanning runs from index 0, so when several sessions match, the oldest one is returned
     * first.
     */
    private static List<SessionManager> queue = Collections.synchronizedList(new LinkedList<SessionManager>());

    /**
     * The queue time set here is the starting point that isTimeout and removeTimeoutEntry subtract
     * from the current clock.
     */
    public synchronized static void add(SessionManager sessionManager) throws Exception {
        sessionManager.setRESPONSE_QUEUE_TIME(System.currentTimeMillis());
        // Inserting at index size() appends at the tail, which keeps the list in arrival order.
        queue.add(queue.size(), sessionManager);
        TxnUtil.debug(sessionManager.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, sessionManager.getTHREAD_NO(), "Added session to queue and size : " + queue.size());
    }

    public synchronized static boolean isEmpty() throws Exception {
        if (queue.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Matches on the stored response TPDU through TxnUtil.compareByteArray, removes that entry and
     * returns it, or returns null when no entry matches.
     */
    public synchronized static SessionManager retrieve(byte[] tpdu) throws Exception {
        boolean stat = false;
        SessionManager sessionManager = null;
        for (int i = 0; i < queue.size(); i++) {
            sessionManager = queue.get(i);
            if (TxnUtil.compareByteArray(sessionManager.getCHANNEL_RES_TPDU(), tpdu)) {
                queue.remove(i);
                TxnUtil.debug(sessionManager.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, sessionManager.getTHREAD_NO(), "Removed session from queue and size : " + queue.size());
                stat = true;
                break;
            }
        }
        // Without this reset the variable would still hold the last entry scanned, and a miss
        // would hand back an unrelated session that is still queued.
        if (stat == false) {
            sessionManager = null;
        }
        return sessionManager;
    }

    /**
     * A null tid throws NullPointerException as soon as the queue has an entry; trace is only
     * compared once the TID already matches.
     */
    public synchronized static SessionManager retrieve(String tid, String trace) throws Exception {
        boolean stat = false;
        SessionManager sessionManager = null;
        for (int i = 0; i < queue.size(); i++) {
            sessionManager = queue.get(i);
            if (tid.equals(sessionManager.getTID()) && trace.equals(sessionManager.getTRACENO())) {
                queue.remove(i);
                TxnUtil.debug(sessionManager.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, sessionManager.getTHREAD_NO(), "Removed session from queue and size : " + queue.size());
                stat = true;
                break;
            }
        }
        if (stat == false) {
            sessionManager = null;
        }
        return sessionManager;
    }

    /**
     * Only reports expiry and does not remove the entry. Example: queued at 1000 ms, checked at
     * 4000 ms with a 3000 ms timeout, gives diff 3000, which is not below 3000, so it returns true
     * and records a wait of 3000. Equality counts as expired, the same as the >= test in
     * removeTimeoutEntry.
     */
    public synchronized static boolean isTimeout(SessionManager sessionManager) throws Exception {
        long diffTime = System.currentTimeMillis() - sessionManager.getRESPONSE_QUEUE_TIME();
        if (diffTime < sessionManager.getCHANLINFOR().getREAD_TIMEOUT()) {
            return false;
        } else {
            sessionManager.setWAIT_TIME_QUEUE(diffTime);
            return true;
        }
    }

    /**
     * Drops every expired entry and closes it out as a host failure. An exception on one entry is
     * logged and the scan moves to the next index.
     */
    public synchronized static void removeTimeoutEntry() throws Exception {
        SessionManager sessionManager;
        if (!queue.isEmpty()) {
            for (int i = 0; i < queue.size(); i++) {
                try {
                    sessionManager = queue.get(i);
                    long diffTime = System.currentTimeMillis() - sessionManager.getRESPONSE_QUEUE_TIME();
                    // Uses the same boundary as isTimeout: a wait equal to the read timeout
                    // already expires.
                    if (diffTime >= sessionManager.getCHANLINFOR().getREAD_TIMEOUT()) {
                        sessionManager.setWAIT_TIME_QUEUE(diffTime);
                        String timeoutMessage = "Message queue timeout found >  set value (ms) - " + sessionManager.getCHANLINFOR().getREAD_TIMEOUT() + "  wait value (ms)  - " + sessionManager.getWAIT_TIME_QUEUE();
                        queue.remove(i);
                        // the next entry has shifted into index i
                        i--;
                        TxnUtil.debug(sessionManager.getSESSIONID(), SystemConfg.LOG_TYPE_TIMEOUT, sessionManager.getTHREAD_NO(), "Timeout and removed session from queue and size : " + queue.size());
                        // Both sent and received times are set to now, so the processing times
                        // computed later from the session end at the moment of the timeout.
                        sessionManager.setRESPONSECODE("G1");
                        sessionManager.setTIME_C_REC(System.currentTimeMillis());
                        sessionManager.setTIME_L_SENT(System.currentTimeMillis());
                        sessionManager.setHOST_FAIL(true);
                        //insert txn. processing time
                        TransactionProcess.insertTransactionProcessingTime(sessionManager);
                        LogFileHandler.logWriter(timeoutMessage, sessionManager.getSESSIONID(), 0, SystemConfg.LOG_TYPE_TIMEOUT);
                        TxnUtil.debug(sessionManager.getSESSIONID(), SystemConfg.LOG_TYPE_TIMEOUT, sessionManager.getTHREAD_NO(), timeoutMessage);
                        // Returns the session's pooled connection and clears the field, so the
                        // dropped session no longer holds it.
                        if (sessionManager.getDB_CONN() != null) {
                            DBPool.releaseConnectionToPool(sessionManager.getDB_CONN());
                            sessionManager.setDB_CONN(null);
                        }
                        // The trace number is appended only after the log writes, so it appears in
                        // the alert text alone.
                        timeoutMessage += "  trace value - " + sessionManager.getTRACENO();
                        AlertHandler.insertAlert(sessionManager, timeoutMessage, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN);
                        if (InitConfig.SER_ESM_STATUS == 2) {
                            System.gc();
                        }
                        //send usage log to clients
                        if (sessionManager.getTLE_STATUS() == 1) {
                            LogFileHandler.logWriter(LogTransactionDetails.logTLEheader(sessionManager), sessionManager.getSESSIONID(), 2, SystemConfg.LOG_TYPE_INFOR);
                            LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(sessionManager), sessionManager.getSESSIONID(), 1, SystemConfg.LOG_TYPE_INFOR);
                            MonitorMessageHandler.sendTxn(sessionManager, "ENABLED", true);
                        } else {
                            LogFileHandler.logWriter(LogTransactionDetails.logTxnDetails(sessionManager), sessionManager.getSESSIONID(), 1, SystemConfg.LOG_TYPE_INFOR);
                            MonitorMessageHandler.sendTxn(sessionManager, "DISABLED", true);
                        }
                        sessionManager = null;
                    }
                } catch (Exception e) {
                    // If the failure happens after queue.remove, the entry is already gone; if it
                    // happens before, the entry stays and is retried on the next sweep.
                    LogFileHandler.logingException(e, null);
                }
            }
        }
    }

    public synchronized static int currentSize() {
        return queue.size();
    }
}
