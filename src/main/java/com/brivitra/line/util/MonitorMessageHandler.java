/*
 * Builds plain-text records that describe a transaction and pushes them to MonitorChannel. sendTxn
 * joins its fields with '@': the two ASCII tables and the type and response code from
 * getMonitorInfor, then two elapsed times taken from session timestamps, the TLE status and the
 * TID. The request table always comes from monitorTxn, and the mode flag chooses the second table:
 * the RRN and auth-code table when true, the serial-number, PIN and device table when false. Both
 * send methods swallow every exception, so a monitor failure never reaches a caller such as
 * MessageQueue's timeout sweep.
 */
package com.brivitra.line.util;

import com.brivitra.line.channels.MonitorChannel;
import com.brivitra.line.config.SystemConfg;

public class MonitorMessageHandler {

    /**
     * Equals the 25 dashes in each table's value column, so padding values to this width keeps the
     * right border aligned.
     */
    private static final int VALUE_WIDTH = 25;

    public static void sendTxn(SessionManager sessionManager, String msg, boolean mode) {
        try {
            // The first elapsed field is TIME_L_SENT minus TIME_L_REC, and the second is
            // TIME_C_REC minus TIME_C_SENT. Example: L_REC 1000 and L_SENT 1250 give 250.
            String record = "TXN    @" + getMonitorInfor(sessionManager, msg, mode)
                    + "@" + (sessionManager.getTIME_L_SENT() - sessionManager.getTIME_L_REC())
                    + "@" + (sessionManager.getTIME_C_REC() - sessionManager.getTIME_C_SENT())
                    + "@" + sessionManager.getTLE_STATUS()
                    + "@" + sessionManager.getTID();
            MonitorChannel.send(record);
        } catch (Exception e) {
        }
    }

    public static void sendErrors() {
        try {
            // "ERROR  " and "TXN    " are both seven characters, so every record starts with a
            // fixed-width tag before the first '@'.
            MonitorChannel.send("ERROR  @" + TxnUtil.getCurrentTimeStamp());
        } catch (Exception e) {
        }
    }

    /**
     * Returns four '@'-separated fields: the request table, the selected response table, the
     * transaction type and the response code.
     */
    public static String getMonitorInfor(SessionManager sessionManager, String msg, boolean mode) throws Exception {
        if (mode) {
            return  monitorTxn(sessionManager, msg) + "@"
                    +monitorResponse_txn(sessionManager) + "@"
                    + sessionManager.getTXNTYPE() + "@"
                    + sessionManager.getRESPONSECODE();
        } else {
            return monitorTxn(sessionManager, msg) + "@"
                    + monitorResponse_key(sessionManager) + "@"
                    + sessionManager.getTXNTYPE() + "@"
                    + sessionManager.getRESPONSECODE();
        }
    }

    /**
     * The label column is 14 characters wide. The closing row has no trailing newline, so the
     * following '@' sits directly after the table.
     */
    private static String monitorTxn(SessionManager sessionManager, String msg) throws Exception {
        StringBuffer bufer = new StringBuffer();
        bufer.append("  ________________________________________\n");
        bufer.append(" |            REQUEST DETAILS             |\n");
        bufer.append(" |________________________________________|\n");

        // When called from the timeout sweep, msg is ENABLED or DISABLED, following the session's
        // TLE status.
        bufer.append(" |TLE status    |" + TxnUtil.padCharToLeft(msg, VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");

        bufer.append(" |TID           |" + TxnUtil.padCharToLeft(sessionManager.getTID(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");
        bufer.append(" |Name          |" + TxnUtil.padCharToLeft(sessionManager.getTXNNAME(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");
        bufer.append(" |Trace No      |" + TxnUtil.padCharToLeft(sessionManager.getTRACENO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");
        bufer.append(" |Amount        |" + TxnUtil.padCharToLeft(sessionManager.getAMOUNT(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");
        bufer.append(" |NII           |" + TxnUtil.padCharToLeft(sessionManager.getNII(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");

        bufer.append(" |Encryption    |" + TxnUtil.padCharToLeft(sessionManager.getTLE_H_EN_MODE(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");

        bufer.append(" |Algorithem    |" + TxnUtil.padCharToLeft(sessionManager.getTLE_H_EN_ALGO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");

        bufer.append(" |Mac algorithem|" + TxnUtil.padCharToLeft(sessionManager.getTLE_H_MAC_ALGO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |--------------|-------------------------|\n");

        bufer.append(" |Incoming IP   |" + TxnUtil.padCharToLeft(sessionManager.getCLIENT_IP(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append(" |______________|_________________________|");


        return bufer.toString();
    }

    /**
     * The label column here is 12 characters, so this table is narrower than the request table.
     */
    private static String monitorResponse_txn(SessionManager sessionManager) throws Exception {
        StringBuffer bufer = new StringBuffer();
        bufer.append(" ______________________________________\n");
        bufer.append("|             RESPONSE DETAILS         |\n");
        bufer.append("|______________________________________|\n");
        bufer.append("|Channel     |" + TxnUtil.padCharToLeft(sessionManager.getCLIENT_IP(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Trace No    |" + TxnUtil.padCharToLeft(sessionManager.getTRACENO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Response    |" + TxnUtil.padCharToLeft(sessionManager.getRESPONSECODE(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|RRN         |" + TxnUtil.padCharToLeft(sessionManager.getRRN(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|App code    |" + TxnUtil.padCharToLeft(sessionManager.getAUTHOCODE(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        // The same difference that sendTxn sends as its first elapsed field, with a unit suffix;
        // 250 becomes "250 (ms)", padded to 25 characters.
        bufer.append("|Process time|" + TxnUtil.padCharToLeft((sessionManager.getTIME_L_SENT() - sessionManager.getTIME_L_REC()) + " (ms)", VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|____________|_________________________|");

        return bufer.toString();
    }

    private static String monitorResponse_key(SessionManager sessionManager) throws Exception {

        StringBuffer bufer = new StringBuffer();
        String pin = "";
        // Only an exact match with the online constant shows ONLINE-PIN; any other code is
        // labelled OFFLINE-PIN.
        if (sessionManager.getTLE_H_PIN_VERY_MODE_CODE() == SystemConfg.PIN_VERY_MODE_ONLIE) {
            pin = "ONLINE-PIN";
        } else {
            pin = "OFFLINE-PIN";
        }
        bufer.append(" ______________________________________\n");
        bufer.append("|             RESPONSE DETAILS         |\n");
        bufer.append("|______________________________________|\n");
        bufer.append("|Serial No   |" + TxnUtil.padCharToLeft(sessionManager.getTLE_H_KDL_SERIAL_NO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Algorithem  |" + TxnUtil.padCharToLeft(sessionManager.getMO_ALGO(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|PIN         |" + TxnUtil.padCharToLeft(pin, VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Resonse     |" + TxnUtil.padCharToLeft(sessionManager.getRESPONSECODE(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Device      |" + TxnUtil.padCharToLeft(sessionManager.getMO_DEVICE_TYPE(), VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|------------|-------------------------|\n");
        bufer.append("|Process time|" + TxnUtil.padCharToLeft((sessionManager.getTIME_L_SENT() - sessionManager.getTIME_L_REC()) + " (ms)", VALUE_WIDTH, ' ') + "|\n");
        bufer.append("|____________|_________________________|");
        return bufer.toString();
    }
}
