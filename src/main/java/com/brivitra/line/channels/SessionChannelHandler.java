/*
 * Sends one request per call over a fresh TCP connection to the host in a ChannelInfor and reads
 * the single reply on the same socket before closing it. establish() must store the ChannelInfor
 * before send() is used. send() writes the message, decodes the reply's length header with the
 * same formats and sizes as PermanentChannelHandler, reads the body with READ_TIMEOUT and puts it,
 * minus any TPDU, into the SessionManager's message buffer. Timings, a G1 response code and a
 * host-failure flag are recorded on the session, and the socket is closed on every path.
 */
package com.brivitra.line.channels;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.jpos.iso.ISOUtil;

public class SessionChannelHandler {

    /**
     * Null until establish() is called; send() uses it in its first statement, so a send before
     * establish() fails inside the try and is only logged.
     */
    private ChannelInfor cinfor = null;

    /**
     * Each call opens a new socket with the same VIP binding, keep-alive setting and CONN_TIMEOUT
     * as the permanent channel.
     */
    private Socket connect() throws Exception {
        Socket s = new Socket();

        try {
            if (InitConfig.SER_VIP_STATUS == 1) {
                SocketAddress from = new InetSocketAddress(InitConfig.SER_VIP, 0);
                s.bind(from);
            }
            InetAddress anetAdd = InetAddress.getByName(cinfor.getHOSTIP());
            InetSocketAddress sockAddress = new InetSocketAddress(anetAdd, cinfor.getHOSTPORT());
            if (cinfor.getKEEPALIVE() == 1) {
                s.setKeepAlive(true);
            } else {
                s.setKeepAlive(false);
            }
            s.connect(sockAddress, cinfor.getCONN_TIMEOUT());
        } catch (Exception e) {
            // The caller gets no socket to close when connecting fails.
            s.close();
            throw e;
        }
        return s;
    }

    /**
     * Only stores the channel settings; no connection is made until send().
     */
    public void establish(ChannelInfor c) throws Exception {
        this.cinfor = c;

    }

    /**
     * Returns nothing: the caller learns the outcome from the session, whose message buffer is set
     * only when a body of 1 to 59999 bytes is read. Connect failures, header errors and other
     * exceptions are logged and leave the buffer as it was.
     */
    public void send(SessionManager s, byte[] message) {
        Socket sk = null;
        DataInputStream IN = null;
        DataOutputStream OUT = null;
        try {
            String msg = "Sent message to [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] : " + ISOUtil.hexString(message);
            LogFileHandler.logWriter(msg, s.getSESSIONID(), 1, SystemConfg.LOG_TYPE_RAWDATA);
            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_RAWDATA, s.getTHREAD_NO(), msg);
            sk = connect();
            // READ_TIMEOUT covers the header read as well as the body; a timeout on the header is
            // not the body-timeout case below but reaches the outer catch, which only logs it.
            sk.setSoTimeout(cinfor.getREAD_TIMEOUT());
            IN = new DataInputStream(sk.getInputStream());
            OUT = new DataOutputStream(sk.getOutputStream());

            s.setTIME_C_SENT(System.currentTimeMillis());
            s.setTIME_STAMP_C_SENT(TxnUtil.getTimestamp());
            OUT.write(message);
            OUT.flush();
            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Writing message to channel socket is done");

            sk.setSoTimeout(cinfor.getREAD_TIMEOUT());

            int HD_LEN = 0;
            byte[] HD = null;
            byte[] BUFF = null;
            // header format: 1 = binary length, 3 = BCD length, 2 = ASCII digits
            if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_HEX) {
                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                    HD = new byte[2];
                    IN.readFully(HD, 0, HD.length);
                    // Same decoding as the permanent channel, e.g. bytes 0x01 0x2C give 300 in
                    // binary format, bytes 0x03 0x00 give 300 in BCD, and ASCII reads two bytes
                    // per configured byte.
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD), 16);
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_4BTES) {
                    HD = new byte[4];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD), 16);
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_8BTES) {
                    HD = new byte[8];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD), 16);
                } else {
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Unsupported message size ");
                }
            } else if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_DESI) {
                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                    HD = new byte[2];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD));
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_4BTES) {
                    HD = new byte[4];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD));
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_8BTES) {
                    HD = new byte[8];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(ISOUtil.hexString(HD));
                } else {
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Unsupported message size ");
                }
            } else if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_ASCII) {
                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                    HD = new byte[4];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(new String(HD));
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_4BTES) {
                    HD = new byte[8];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(new String(HD));
                } else if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_8BTES) {
                    HD = new byte[16];
                    IN.readFully(HD, 0, HD.length);
                    HD_LEN = Integer.parseInt(new String(HD));
                } else {
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Unsupported message size ");
                }
            } else {
                TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Unsupported message foramt ");
            }

            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Received message from  [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] lenght : " + HD_LEN + " header : " + ISOUtil.hexString(HD));
            // Receive time is stamped once the header is in, before the body; a body timeout below
            // overwrites it.
            s.setTIME_C_REC(System.currentTimeMillis());
            s.setTIME_STAMP_C_REC(TxnUtil.getTimestamp());

            if (HD_LEN > 0 && HD_LEN < 60000) {
                try {
                    BUFF = new byte[HD_LEN];
                    sk.setSoTimeout(cinfor.getREAD_TIMEOUT());
                    IN.readFully(BUFF, 0, BUFF.length);
                } catch (SocketTimeoutException kt) {
                    // Only a body timeout marks the session as a host failure with response code
                    // G1, raises a critical transaction alert and records the processing time;
                    // HD_LEN is zeroed so no buffer is set.
                    s.setRESPONSECODE("G1");
                    s.setTIME_C_REC(System.currentTimeMillis());
                    s.setTIME_L_SENT(System.currentTimeMillis());
                    s.setHOST_FAIL(true);
                    msg = "Message read timeout [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] trace no " + s.getTRACENO() + " Terminal " + s.getTID();
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_TIMEOUT, s.getTHREAD_NO(), msg);
                    LogFileHandler.logWriter(msg, s.getSESSIONID(), 0, SystemConfg.LOG_TYPE_TIMEOUT);
                    AlertHandler.insertAlert(s, msg, SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_TXN);
                    TransactionProcess.insertTransactionProcessingTime(s);
                    HD_LEN = 0;
                } catch (Exception k) {
                    // Other body-read errors also zero HD_LEN but set no response code or failure
                    // flag.
                    HD_LEN = 0;
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_ERROR, s.getTHREAD_NO(), "Message read error [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] ");
                    LogFileHandler.logingException(k, s.getSESSIONID());
                }
            }

            // A length of 60000 or more is never read, so such a reply falls to the else branch
            // like a zero or failed one; nothing is skipped because the socket is closed
            // afterwards.
            if (HD_LEN > 0 && HD_LEN < 60000) {
                msg = "Received message from [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] : " + ISOUtil.hexString(BUFF);
                LogFileHandler.logWriter(msg, s.getSESSIONID(), 1, SystemConfg.LOG_TYPE_RAWDATA);
                TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_RAWDATA, s.getTHREAD_NO(), msg);
                // TPDU_STATUS 1 needs at least 5 body bytes; a shorter body makes the array size
                // negative and the exception goes to the outer catch. For a 30-byte body the first
                // 5 bytes are copied aside and the remaining 25 become the message buffer.
                if (cinfor.getTPDU_STATUS() == 1) {
                    // strip the 5-byte TPDU from the front of the response
                    byte[] tmp_tpdu = new byte[5];
                    byte[] tmp_buff = new byte[BUFF.length - 5];
                    for (int i = 0; i < BUFF.length; i++) {
                        if (i < 5) {
                            tmp_tpdu[i] = BUFF[i];
                        } else {
                            tmp_buff[i - 5] = BUFF[i];
                        }
                    }
                    s.setMESSAGE_BUFFER(tmp_buff);
                } else {
                    s.setMESSAGE_BUFFER(BUFF);
                }

            } else {
                TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Incorrect message length found ");
            }

        } catch (Exception e) {
            LogFileHandler.logingException(e, s.getSESSIONID());
            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_ERROR, s.getTHREAD_NO(), "Message sending is failed ");
        } finally {
            try {
                // Closing in finally means no call leaves a socket open, even when connect()
                // returned one and a later step threw; close errors are ignored.
                if (sk != null) {
                    sk.close();
                }
                sk = null;
                if (IN != null) {
                    IN.close();
                }
                IN = null;
                if (OUT != null) {
                    OUT.close();
                }
                OUT = null;
            } catch (Exception lk) {
            }
        }
    }
}
