/*
 * Static JDBC helpers that read and update terminal, channel, NII, field-engineer (cardholder),
 * response-code and blocked-BIN rows for one SessionManager session. Lookups copy the first
 * matching row into the session, a TerminalInfor or a new FieldEngineerInfor. Most methods run on
 * the session's own connection s.getDB_CONN() and issue no commit, so committing is left to
 * whoever owns that connection. The two bind-status updates and the processing-time insert instead
 * borrow a pooled connection, commit, and return it in finally. getNIIStatus fills CHANNEL_ID,
 * which getChannel then reads, so the NII lookup has to run first.
 */
package com.brivitra.line.db.process;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.pool.DBPool;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.FieldEngineerInfor;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TerminalInfor;
import com.brivitra.line.util.TxnUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jpos.iso.ISOUtil;

public class TransactionProcess
{

    /**
     * Looks up the NII row for s.getNII(). When a row exists it copies MAP_NII, CHANNELID and
     * TLESTATUS into the session and returns true. When there is no row, the session is left
     * unchanged and false comes back. Only the first row is read, even if several match.
     */
    public static boolean getNIIStatus(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;
        boolean ok = false;

        try
        {
            String sql = "SELECT * FROM EPIC_TLE_NII WHERE NII =?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getNII());
            rest = prst.executeQuery();

            if (rest.next())
            {
                ok = true;
                s.setMAPNII(rest.getString("MAP_NII"));
                s.setCHANNEL_ID(rest.getInt("CHANNELID"));
                s.setNII_TLE_STATUS(rest.getInt("TLESTATUS"));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // The statement is closed before its result set. JDBC closes a statement's ResultSet
            // along with it, and closing an already closed ResultSet has no effect.
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;

        }
        return ok;
    }

    /**
     * Needs CHANNEL_ID already set in the session, normally by getNIIStatus. It marks
     * CHANNEL_FOUND for any row with STATUS 1, even when no ChannelInfor results. It returns the
     * cached ChannelInfor only for channels whose CONNECTEDTYPE equals CONTYPE_U and that appear
     * in InitConfig.UNPERMANENT. Otherwise it returns null and leaves CHANLINFOR untouched.
     */
    public static ChannelInfor getChannel(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;
        ChannelInfor inf = null;

        try
        {
            String sql = "SELECT * FROM EPIC_TLE_CHANNEL WHERE CHANNEL_ID=? AND STATUS=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setInt(1, s.getCHANNEL_ID());
            // Only channels with STATUS 1 are matched, so an inactive channel behaves like a
            // missing one.
            prst.setInt(2, 1);
            rest = prst.executeQuery();

            if (rest.next())
            {

                s.setCHANNEL_FOUND(true);

                if (rest.getInt("CONNECTEDTYPE") == SystemConfg.CONTYPE_U)
                {
                    // The channel id is autoboxed to an Integer key. The isEmpty test only
                    // short-circuits, because containsKey on an empty map is false anyway.
                    if (!InitConfig.UNPERMANENT.isEmpty()&&InitConfig.UNPERMANENT.containsKey(s.getCHANNEL_ID()))
                    {
                        inf = InitConfig.UNPERMANENT.get(s.getCHANNEL_ID());
                        s.setCHANLINFOR(inf);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Unlike the other methods here, errors from closing are swallowed, so a close failure
            // cannot hide the result or the original exception.
            try
            {
                if (prst != null)
                {
                    prst.close();
                }

                if (rest != null)
                {
                    rest.close();
                }
                prst = null;
                rest = null;

            }
            catch (Exception e)
            {
            }
        }
        return inf;
    }

    /**
     * Loads only the key material of the terminal row into tinf, looking it up by s.getTID_MULTI()
     * rather than s.getTID(). It returns false and leaves tinf unchanged when no row exists.
     */
    public static boolean getEncrKeys(SessionManager s, TerminalInfor tinf) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;
        boolean ok = false;

        try
        {
            String sql = "SELECT ETMKSESSIONKEY,EMKESESSIONKEY,TMKKVC,MEKKVC,"
                    + "KEYID,COUNTOR,OLDKVC FROM EPIC_TLE_TERMINAL WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTID_MULTI());
            rest = prst.executeQuery();
            if (rest.next())
            {
                ok = true;
                // Each hex column is trimmed and then decoded to bytes. A NULL column makes trim()
                // throw a NullPointerException, which propagates to the caller.
                tinf.setOLDKVC(ISOUtil.hex2byte(rest.getString("OLDKVC").trim()));//hex
                // COUNTOR is stored as decimal text, because updateTerminalKvc writes it that way.
                // A stored "255" is read back as 255L.
                tinf.setTXNCOUNTOR(Long.parseLong(rest.getString("COUNTOR")));//long
                tinf.setKEYID(rest.getString("KEYID").trim());
                tinf.setTMKKVC(ISOUtil.hex2byte(rest.getString("TMKKVC").trim()));
                tinf.setMEKKVC(ISOUtil.hex2byte(rest.getString("MEKKVC").trim()));
                tinf.setETMKSESSIONKEY(ISOUtil.hex2byte(rest.getString("ETMKSESSIONKEY").trim()));
                tinf.setEMKESESSIONKEY(ISOUtil.hex2byte(rest.getString("EMKESESSIONKEY").trim()));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;
        }
        return ok;
    }

    /**
     * Reads the terminal row for s.getTID() into tinf and returns whether it exists. When
     * multistatus is true, only the identity, status and BIN-profile columns are loaded. The key
     * material can then be read with getEncrKeys, which looks up by TID_MULTI instead.
     */
    public static boolean getTerminalInfor(SessionManager s, boolean multistatus, TerminalInfor tinf) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;

        boolean ok = false;

        try
        {
            String sql = "SELECT TID,MID,SERIAL_NO,TMKKVC,MEKKVC,OLDKVC,KEYID,ENCRYPTIONSTATUS,STATUS,COUNTOR,"
                    + "ETMKSESSIONKEY,EMKESESSIONKEY,BIN_PROFILE_NUM,BINSTATUS"
                    + " FROM EPIC_TLE_TERMINAL WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTID());
            rest = prst.executeQuery();
            if (rest.next())
            {
                ok = true;
                tinf.setTID(rest.getString("TID").trim());
                tinf.setMID(rest.getString("MID"));
                tinf.setSERIALNO(rest.getString("SERIAL_NO"));
                tinf.setENCRYPTIONSLEVELS(rest.getInt("ENCRYPTIONSTATUS"));
                tinf.setSTATUS(rest.getInt("STATUS"));
                tinf.setBLOCK_BIN_PROFILE(rest.getInt("BIN_PROFILE_NUM"));
                tinf.setBLOCK_BIN_VERIFICATION_STATUS(rest.getInt("BINSTATUS"));

                // The key columns are decoded only for single-terminal lookups. With multistatus
                // set, a NULL key column in this row does not cause an error.
                if (!multistatus)
                {

                    tinf.setOLDKVC(ISOUtil.hex2byte(rest.getString("OLDKVC").trim()));
                    tinf.setTXNCOUNTOR(Long.parseLong(rest.getString("COUNTOR")));
                    tinf.setKEYID(rest.getString("KEYID").trim());
                    tinf.setTMKKVC(ISOUtil.hex2byte(rest.getString("TMKKVC").trim()));
                    tinf.setMEKKVC(ISOUtil.hex2byte(rest.getString("MEKKVC").trim()));
                    tinf.setETMKSESSIONKEY(ISOUtil.hex2byte(rest.getString("ETMKSESSIONKEY").trim()));
                    tinf.setEMKESESSIONKEY(ISOUtil.hex2byte(rest.getString("EMKESESSIONKEY").trim()));

                }

            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;
        }
        return ok;
    }

    /**
     * Fetches the cardholder row whose SERIALNO equals the serial number from the TLE header. It
     * returns null when none matches, so callers must check for null before use.
     */
    public static FieldEngineerInfor getFieldEngineerInfor(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;
        FieldEngineerInfor cinf = null;
        try
        {
            String sql = "SELECT * FROM EPIC_TLE_CARDHOLDERS WHERE SERIALNO=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTLE_H_KDL_SERIAL_NO());
            rest = prst.executeQuery();

            if (rest.next())
            {
                cinf = new FieldEngineerInfor();
                cinf.setSERIALNO(rest.getString("SERIALNO").trim());
                cinf.setSELECTEDVICE(rest.getInt("SELECTEDDEVICE"));
                cinf.setKEYISSUEDALGO(rest.getInt("ALGORITHEM"));
                cinf.setMAXTMKDOWNLOD(rest.getInt("MAXTMKDOWNLOD"));
                cinf.setMAXCOUNTOR(rest.getInt("MAXCOUNTOR"));
                // PINBLOCK, EFWK and KVC are hex-decoded to bytes. MODULES, EXPONENT and COUNTOR
                // are kept as trimmed strings, and a NULL in any of these columns throws a
                // NullPointerException.
                cinf.setPINBLOCK(ISOUtil.hex2byte(rest.getString("PINBLOCK").trim()));
                cinf.setMODULES(rest.getString("MODULES").trim());
                cinf.setEXPONENT(rest.getString("EXPONENT").trim());
                cinf.setEFWK(ISOUtil.hex2byte(rest.getString("EFWK").trim()));
                cinf.setKVC(ISOUtil.hex2byte(rest.getString("KVC").trim()));
                cinf.setMAXPINCOUNTOR(rest.getInt("MAXPINCOUNTOR"));
                cinf.setSTATUS(rest.getInt("STATUS"));
                cinf.setPINVERIFICATION(rest.getInt("PINVERFICATION"));
                cinf.setCOUNTOR(rest.getString("COUNTOR").trim());

            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }
            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;

        }
        return cinf;
    }

    /**
     * Overwrites MAXPINCOUNTOR with the given value rather than incrementing it, so the caller
     * computes the new count. A serial with no row updates nothing and raises no error.
     */
    public static void setPinCountorValue(SessionManager s, int value) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_CARDHOLDERS SET MAXPINCOUNTOR=? "
                    + "WHERE SERIALNO=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setInt(1, value);
            prst.setString(2, s.getTLE_H_KDL_SERIAL_NO());
            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Overwrites MAXCOUNTOR for the header serial with the value supplied by the caller. As with
     * the PIN counter, zero matching rows pass silently.
     */
    public static void setTMKCountorValue(SessionManager s, int value) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_CARDHOLDERS SET MAXCOUNTOR=? "
                    + "WHERE SERIALNO=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setInt(1, value);
            prst.setString(2, s.getTLE_H_KDL_SERIAL_NO());
            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Sets the cardholder STATUS to SystemConfg.STATUS_BLOCK for the header serial. There is no
     * matching unblock here.
     */
    public static void updateFieldEngineerStatus(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_CARDHOLDERS SET STATUS=? "
                    + "WHERE SERIALNO=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setInt(1, SystemConfg.STATUS_BLOCK);
            prst.setString(2, s.getTLE_H_KDL_SERIAL_NO());
            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Stores newly issued encrypted session keys, their KVCs and the key id for s.getTID(),
     * exactly as the caller passes them. It resets COUNTOR to "0" and stamps LASTTXNDATE, and
     * leaves OLDKVC unchanged.
     */
    public static void updateTerminalKeys(SessionManager s, String tmk, String mek, String tmk_kvc, String mek_kvc, String keyid) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_TERMINAL SET ETMKSESSIONKEY=?, EMKESESSIONKEY=?, "
                    + "TMKKVC=?, MEKKVC=?, "
                    + " KEYID=?,COUNTOR=?,LASTTXNDATE=?"
                    + "  WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);

            prst.setString(1, tmk);
            prst.setString(2, mek);
            prst.setString(3, tmk_kvc);
            prst.setString(4, mek_kvc);
            prst.setString(5, keyid);
            // A fresh key set restarts the stored transaction counter at zero.
            prst.setString(6, "0");
            prst.setTimestamp(7, TxnUtil.getCurrentTimeStamp());
            prst.setString(8, s.getTID());

            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Records the KVC from the TLE header as OLDKVC, stores the current counter and stamps
     * LASTTXNDATE. The row is matched by TID_MULTI, while updateTerminalKeys matches by TID.
     */
    public static void updateTerminalKvc(SessionManager s, int keytype) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_TERMINAL SET OLDKVC=?, COUNTOR=?,LASTTXNDATE=?"
                    + " WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);

            prst.setString(1, s.getTLE_H_U_KVC());

            //make it real long when store
            if (keytype != SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A && keytype != SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)
            {
                // The header counter is hex text and is stored as decimal text. For example,
                // "00FF" parses to 255 and is saved as "255", which getEncrKeys later reads back
                // with a decimal parse. Non-hex or null input, or more than 63 bits of value,
                // throws NumberFormatException.
                prst.setString(2, Long.parseLong(s.getTLE_H_COUNTOR(), 16) + "");
            }
            else
            {
                // For the two DUKPT key types, the session's DUKPT counter is stored as is,
                // because the header counter is not used for them.
                prst.setString(2, s.getDUKPT_COUNTER() + "");
            }
            prst.setTimestamp(3, TxnUtil.getCurrentTimeStamp());
            prst.setString(4, s.getTID_MULTI());

            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Does the same counter and KVC conversion as updateTerminalKvc, also keyed by TID_MULTI, but
     * leaves LASTTXNDATE untouched.
     */
    public static void updateMultiTerminalKvc(SessionManager s, int keytype) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_TERMINAL SET OLDKVC=?, COUNTOR=? WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);

            prst.setString(1, s.getTLE_H_U_KVC());

            //make it real long when store
            if (keytype != SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A && keytype != SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)
            {
                // Parses the hex header counter and stores it in decimal, for example "1A" becomes
                // "26".
                prst.setString(2, Long.parseLong(s.getTLE_H_COUNTOR(), 16) + "");
            }
            else
            {
                prst.setString(2, s.getDUKPT_COUNTER() + "");
            }

            prst.setString(3, s.getTID_MULTI());

            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Only refreshes LASTTXNDATE, and it matches by s.getTID() rather than TID_MULTI.
     */
    public static void updateMultiTerminal(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_TERMINAL SET LASTTXNDATE=? WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);

            prst.setTimestamp(1, TxnUtil.getCurrentTimeStamp());
            prst.setString(2, s.getTID());

            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Writes the header counter string unchanged into the cardholder COUNTOR. Unlike the terminal
     * counter, it is not converted from hex, so the column holds the header's own text.
     */
    public static void updateKeyDownloadCounter(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_CARDHOLDERS SET COUNTOR=?"
                    + "  WHERE SERIALNO=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTLE_H_COUNTOR());
            prst.setString(2, s.getTLE_H_KDL_SERIAL_NO());
            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Returns NONENCTXNSTATUS for s.getTID(). The result is 0 both when no terminal row exists and
     * when the column is SQL NULL, because getInt maps NULL to 0, so callers cannot tell these
     * cases apart.
     */
    public static int checkLineEncriptionStatusOfTID(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;
        int u = 0;

        try
        {
            String sql = "SELECT NONENCTXNSTATUS FROM EPIC_TLE_TERMINAL WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTID());
            rest = prst.executeQuery();

            if (rest.next())
            {

                u = rest.getInt("NONENCTXNSTATUS");
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;

        }
        return u;
    }

    /**
     * Sets NONENCTXNSTATUS to 2, the same value autoRegisterTerminal inserts for new terminals.
     */
    public static void updateAsTLEActive(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_TERMINAL SET NONENCTXNSTATUS=? WHERE TID=?";
            prst = s.getDB_CONN().prepareStatement(sql);

            prst.setInt(1, 2);
            prst.setString(2, s.getTID());

            prst.executeUpdate();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

    /**
     * Fills RESPONSEDESC from the response-code table. When the code has no row, it builds a
     * fallback text that embeds the code, so a code "05" with no row yields "Undefined error
     * description for  : 05".
     */
    public static void getResponseDesc(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;

        try
        {
            String sql = "SELECT * FROM EPIC_TLE_RESPONSECODE WHERE CODE=?";
            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getRESPONSECODE());
            rest = prst.executeQuery();

            if (rest.next())
            {

                s.setRESPONSEDESC(rest.getString("DESCRIPTION"));

            }
            else
            {
                s.setRESPONSEDESC("Undefined error description for  : " + s.getRESPONSECODE());
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;

        }
    }

    /**
     * Unlike the session-bound updates, this takes its own pooled connection and commits right
     * after the update. The connection goes back to the pool in finally even when the update
     * fails, and no rollback is issued.
     */
    public static void updateChannelBindStatus(int status, int cid, int secondary) throws Exception
    {
        PreparedStatement prst = null;
        Connection con = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_CHANNEL SET BIND_STATUS=?,BIND_SECONDARY_STATUS=? WHERE CHANNEL_ID=?";
            con = DBPool.getConnection();
            prst = con.prepareStatement(sql);

            prst.setInt(1, status);
            prst.setInt(2, secondary);
            prst.setInt(3, cid);

            prst.executeUpdate();
            con.commit();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;
            // Release runs after the statement is closed, so the pooled connection is returned
            // without an open statement.
            DBPool.releaseConnectionToPool(con);

        }

    }

    /**
     * Uses the same borrow, commit and release pattern as updateChannelBindStatus, for a single
     * listener row.
     */
    public static void updateListenerBindStatus(int status, int lid) throws Exception
    {
        PreparedStatement prst = null;
        Connection con = null;

        try
        {
            String sql = "UPDATE  EPIC_TLE_LISTENERS SET BIND_STATUS=? WHERE LISTENER_ID=?";
            con = DBPool.getConnection();
            prst = con.prepareStatement(sql);

            prst.setInt(1, status);
            prst.setInt(2, lid);

            prst.executeUpdate();
            con.commit();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;
            DBPool.releaseConnectionToPool(con);

        }

    }

    /**
     * Inserts one timing row on a pooled connection and commits it. It takes total time as local
     * send minus local receive, and host time as host receive minus host send. The TLE time is
     * total minus host.
     */
    public static void insertTransactionProcessingTime(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        Connection con = null;

        try
        {
            con = DBPool.getConnection();

            String sql = "INSERT INTO EPIC_TLE_PROCESSING_TIME (TOTAL_TIME,HOST_TIME,TLE_TIME,TID,"
                    + "RESPONSE_CODE,BIN,TXNTYPE,TRACE_NO,TLE_STATUS) VALUES (?,?,?,?,?,?,?,?,?)";

            // Worked example: received at 1000, answered at 1250, host sent at 1050 and replied at
            // 1200. That gives total 250, host 150 and TLE 100.
            long total_t = s.getTIME_L_SENT() - s.getTIME_L_REC();
            long host_t = s.getTIME_C_REC() - s.getTIME_C_SENT();

            // TLE time is taken from the unclamped values. If total is 100 and host is 150, TLE is
            // -50 before the clamps below set it to 0.
            long tle_t = total_t - host_t;

            // Negative spans, such as timestamps never set for one side, are stored as 0 rather
            // than as negative numbers.
            if (total_t < 0)
            {
                total_t = 0;
            }
            if (host_t < 0)
            {
                host_t = 0;
            }

            if (tle_t < 0)
            {
                tle_t = 0;
            }

            prst = con.prepareStatement(sql);
            prst.setLong(1, total_t);
            prst.setLong(2, host_t);
            prst.setLong(3, tle_t);
            prst.setString(4, s.getTID());
            prst.setString(5, s.getRESPONSECODE());
            prst.setString(6, s.getBIN());
            prst.setInt(7, s.getTXNTYPE());
            prst.setString(8, s.getTRACENO());
            prst.setInt(9, s.getTLE_STATUS());

            prst.execute();
            con.commit();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;
            DBPool.releaseConnectionToPool(con);

        }

    }

    /**
     * Returns true when the session BIN is listed under profile pfid, and false otherwise. The
     * early return inside try still runs finally, so the statement is closed in both cases.
     */
    public static boolean isBlockedBIN(SessionManager s, int pfid) throws Exception
    {
        PreparedStatement prst = null;
        ResultSet rest = null;

        try
        {
            String sql = "SELECT * FROM EPIC_TLE_BLOCK_BIN WHERE PROFILE_ID=? AND BIN=?";

            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setInt(1, pfid);
            prst.setString(2, s.getBIN());
            rest = prst.executeQuery();

            if (rest.next())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            if (rest != null)
            {
                rest.close();
            }
            prst = null;
            rest = null;

        }

        return false;
    }

    /**
     * Inserts a new terminal for the session TID and MID with fixed defaults: full encryption,
     * active status, NONENCTXNSTATUS 2, BINSTATUS 2 and BIN profile 1. Key columns are left unset,
     * so getEncrKeys on this row would fail until updateTerminalKeys fills them.
     */
    public static void autoRegisterTerminal(SessionManager s) throws Exception
    {
        PreparedStatement prst = null;
        try
        {

            String sql = "INSERT INTO EPIC_TLE_TERMINAL (TID,MID,ENCRYPTIONSTATUS,"
                    + "STATUS,NONENCTXNSTATUS,BINSTATUS,BIN_PROFILE_NUM) VALUES (?,?,?,?,?,?,?)";

            prst = s.getDB_CONN().prepareStatement(sql);
            prst.setString(1, s.getTID());
            prst.setString(2, s.getMID());
            prst.setInt(3, SystemConfg.ENLEVEL_FULL);
            prst.setInt(4, SystemConfg.STATUS_ACTIVE);
            prst.setInt(5, 2);
            prst.setInt(6, 2);
            prst.setInt(7, 1);
            prst.execute();
            // This commits the shared session connection, so any earlier uncommitted changes made
            // on it in the same session are committed here too.
            s.getDB_CONN().commit();

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (prst != null)
            {
                prst.close();
            }

            prst = null;

        }

    }

}
