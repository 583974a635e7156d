/*
 * Keeps one long-lived TCP connection to the host in a ChannelInfor and runs as its own thread to
 * read length-prefixed frames from it. run() loops forever: while isConnect is false it waits
 * three seconds and calls disconnect() then connect(); while it is true it reads a header, decodes
 * the body length, reads the body and adds it to APIPoolInit.REQUEST_Q as an APISession. Any
 * exception while reading drops the connection, and the loop reconnects on a later pass. Other
 * threads write requests through send(), which shares the socket but locks on the output stream,
 * while reading locks on the input stream.
 */
package com.brivitra.line.channels;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.AlertHandler;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.MessageQueue;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import epic.com.core.listener.init.APIPoolInit;
import epic.com.core.listener.util.APISession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.jpos.iso.ISOUtil;

/**
 * The constructor does not connect; isConnect starts false, so the first pass of run() waits three
 * seconds before the first connect().
 */
public class PermanentChannelHandler extends Thread {

    private DataInputStream IN = null;
    private DataOutputStream OUT = null;
    private Socket s = null;

    /**
     * Cleared at the start of connect() and disconnect() and set only at the end of a successful
     * connect(); send() and run() check it before using the streams.
     */
    private boolean isConnect = false;
    private ChannelInfor cinfor = null;
    /**
     * Only stored and returned by the accessors below; nothing else in this class reads it.
     */
    private PermanentChannelHandler secondaryHandler = null;
    /**
     * True until the first successful connect(), so the first connection is logged and alerted as
     * established and every later one as re-established.
     */
    private boolean startFlag = true;

    public PermanentChannelHandler getSecondaryHandler() throws Exception {
        return this.secondaryHandler;
    }

    public void setSecondaryHandler(PermanentChannelHandler handler) throws Exception {
        this.secondaryHandler = handler;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public ChannelInfor getChannelInfor() throws Exception {
        return cinfor;
    }

    public PermanentChannelHandler(ChannelInfor c) throws Exception {
        this.cinfor = c;
    }

    private void connect() throws Exception {
        // Cleared first, so if anything below throws the handler stays disconnected and run()
        // retries.
        isConnect = false;
        s = new Socket();

        // With the VIP enabled the local end is bound to that address with port 0, which lets the
        // system pick a free local port.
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
        // Blocks until connected or until CONN_TIMEOUT milliseconds pass, where 0 waits without
        // limit; a timeout or refusal throws out of connect() with isConnect still false.
        s.connect(sockAddress, cinfor.getCONN_TIMEOUT());
        IN = new DataInputStream(s.getInputStream());
        OUT = new DataOutputStream(s.getOutputStream());
        String msg = null;
        if (startFlag) {
            startFlag = false;
            msg = "The channel [" + cinfor.getHOSTNAME() + "] is successfully establised with host " + cinfor.getHOSTIP();
            LogFileHandler.logWriter(msg, null, 1, SystemConfg.LOG_TYPE_INIT);
            TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, msg);
            AlertHandler.insertAlert(null, "The chhannel has connected [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + ", " + cinfor.getHOSTPORT() + "]", SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_SYS);

        } else {
            msg = "The channel [" + cinfor.getHOSTNAME() + "] is successfully re-establised with host " + cinfor.getHOSTIP();
            LogFileHandler.logWriter(msg, null, 1, SystemConfg.LOG_TYPE_INIT);
            TxnUtil.debug(null, SystemConfg.LOG_TYPE_INIT, null, msg);
            AlertHandler.insertAlert(null, "The channel has re-connected [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + ", " + cinfor.getHOSTPORT() + "]", SystemConfg.RISK_LEVEL_CONCERN, SystemConfg.ALERT_TYPE_SYS);

        }

        // Set last, after both streams exist and the connection has been logged and alerted.
        isConnect = true;

    }

    private void disconnect() throws Exception {
        // Cleared before closing so later send() calls report a dropped link instead of writing;
        // each field is nulled after closing, so a second call, or a call before any connect(),
        // closes nothing.
        isConnect = false;
        if (s != null) {
            s.close();
            s = null;
        }
        if (IN != null) {
            IN.close();
            IN = null;
        }
        if (OUT != null) {
            OUT.close();
            OUT = null;
        }

    }

    /**
     * Writes one already-framed message on the shared socket and returns true only when write and
     * flush both complete; a dropped link or any exception is logged against the session and gives
     * false. No header is added here, and the method does not wait for a reply; anything the host
     * sends back is read by run().
     */
    public boolean send(SessionManager s, byte[] message) {
        boolean rc = false;
        try {
            if (isConnect == true) {
                // Locking on OUT keeps concurrent senders from interleaving the bytes of two
                // messages, and does not block run(), which locks on IN.
                synchronized (OUT) {
                    String msg = "Sent message to [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] : " + ISOUtil.hexString(message);
                    LogFileHandler.logWriter(msg, s.getSESSIONID(), 1, SystemConfg.LOG_TYPE_RAWDATA);
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_RAWDATA, s.getTHREAD_NO(), msg);
                    // add to message Queue
                    MessageQueue.add(s);
                    // Send times are stamped just before the write; if the write or flush throws,
                    // this method does not take the session back off MessageQueue and returns
                    // false.
                    s.setTIME_C_SENT(System.currentTimeMillis());
                    s.setTIME_STAMP_C_SENT(TxnUtil.getTimestamp());
                    OUT.write(message);
                    OUT.flush();
                    TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Writing message to channel socket is done");
                    rc = true;

                }
            } else {
                String msg = "Message sending is faild (dropped link) [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "]";
                LogFileHandler.logWriter(msg, s.getSESSIONID(), 1, SystemConfg.LOG_TYPE_FAIL);
                TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), msg);
            }
        } catch (Exception e) {
            LogFileHandler.logingException(e, s.getSESSIONID());
            TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_ERROR, s.getTHREAD_NO(), "Message sending is failed ");
        }
        return rc;
    }

    @Override
    public void run() {

        while (true) {
            try {
                while (true) {
                    if (isConnect == true) {
                        // Holding the IN lock for the whole frame keeps one frame's header and
                        // body together.
                        synchronized (IN) {
                            int HD_LEN = 0;
                            byte[] HD = null;
                            byte[] BUFF = null;
                            // No timeout while waiting for the next header, so an idle link waits
                            // here indefinitely; the body read below switches to READ_TIMEOUT.
                            s.setSoTimeout(0);

                            // header format: 1 = binary length, 3 = BCD length, 2 = ASCII digits
                            if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_HEX) {
                                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                                    HD = new byte[2];
                                    IN.readFully(HD, 0, HD.length);
                                    // Binary format reads the header bytes as one big-endian
                                    // number, e.g. bytes 0x01 0x2C give "012C" and 300; an 8-byte
                                    // header above Integer.MAX_VALUE throws NumberFormatException,
                                    // which drops the connection through the outer catch.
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
                                    TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "Unsupported message size ");
                                }
                            } else if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_DESI) {
                                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                                    HD = new byte[2];
                                    IN.readFully(HD, 0, HD.length);
                                    // BCD format reads the hex digits as decimal, e.g. bytes 0x03
                                    // 0x00 give "0300" and 300; a nibble above 9 throws
                                    // NumberFormatException and drops the connection.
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
                                    TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "Unsupported message size ");
                                }
                            } else if (cinfor.getHEADERFORMAT() == SystemConfg.HEADER_ASCII) {
                                if (cinfor.getHEADERSIZE() == SystemConfg.HEADER_SZIE_2BTES) {
                                    // ASCII format reads twice as many bytes as the configured
                                    // size, one digit per byte, e.g. the four characters "0300"
                                    // give 300.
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
                                    TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "Unsupported message size ");
                                }
                            } else {
                                TxnUtil.debug(null, SystemConfg.LOG_TYPE_FAIL, null, "Unsupported message format ");
                            }

                            TxnUtil.debug(null, SystemConfg.LOG_TYPE_INFOR, null, "Received message from  [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "] lenght : " + HD_LEN + " header : " + ISOUtil.hexString(HD));

                            // Only bodies of 1 to 59999 bytes are read; a longer body is skipped
                            // and the frame discarded, keeping the connection. On a body timeout
                            // or error the rest of the frame may still come, so the error goes to
                            // the outer catch, which drops the connection.
                            if (HD_LEN > 0 && HD_LEN < 60000) {
                                try {
                                    BUFF = new byte[HD_LEN];
                                    s.setSoTimeout(cinfor.getREAD_TIMEOUT());
                                    IN.readFully(BUFF, 0, BUFF.length);
                                } catch (Exception k) {
                                    TxnUtil.debug(null, SystemConfg.LOG_TYPE_TIMEOUT, null, "Message read timeout [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "]");
                                    throw k;
                                }
                            } else if (HD_LEN >= 60000) {
                                // skipNBytes throws EOFException if the stream ends before the
                                // whole body is skipped, and the outer catch treats that as a
                                // drop; setting HD_LEN to 0 keeps the frame out of the request
                                // queue.
                                s.setSoTimeout(cinfor.getREAD_TIMEOUT());
                                IN.skipNBytes(HD_LEN);
                                HD_LEN = 0;
                            }

                            // HD_LEN is zero here after an oversized frame, a zero or negative
                            // length, or an unsupported header setting; none of these enqueue
                            // anything.
                            if (HD_LEN > 0) {

                                // The body goes to the processing pool with this channel's
                                // ChannelInfor attached, the body length as header size, and the
                                // arrival time both as a timestamp and in milliseconds.
                                APISession api = new APISession();
                                api.setLISTENER_OB_PRIVATE(this.cinfor);
                                api.setLISTENER_MESSAGE_BUFFER(BUFF);
                                api.setLISTENER_HEADER_SIZE(HD_LEN);
                                api.setLISTENER_ACCEPTED_DATE_TIME(TxnUtil.getTimestamp());
                                api.setLISTENER_TIME_REC_IN_MS(System.currentTimeMillis());

                                APIPoolInit.REQUEST_Q.add(api);
                            }

                        }
                    } else {
                        // Not connected: wait three seconds, close whatever is left, then try
                        // again; a failed connect() is swallowed and leaves isConnect false, so
                        // the next pass retries after another three seconds.
                        Thread.sleep(3 * 1000);
                        try {
                            disconnect();
                            connect();
                        } catch (Exception m) {
                        }
                    }
                }
            } catch (Exception e) {
                try {

                    // Every read failure, including a body timeout, lands here; after
                    // disconnecting, logging and raising a critical alert, the outer loop starts
                    // over and the else branch above reconnects. Errors while reporting are
                    // ignored so the thread keeps looping.
                    disconnect();

                    LogFileHandler.logingException(e, null);
                    TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null, "Channel has dropped [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "]");
                    LogFileHandler.logWriter("Channel has dropped [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "]", null, 1, SystemConfg.LOG_TYPE_INIT);

                    AlertHandler.insertAlert(null, "Channel has dropped [" + cinfor.getHOSTNAME() + " , " + cinfor.getHOSTIP() + "]", SystemConfg.RISK_LEVEL_CRITICAL, SystemConfg.ALERT_TYPE_SYS);
                } catch (Exception sk) {
                }

            }

        }

    }
}
