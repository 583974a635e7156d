/*
 * Builds log text from a SessionManager that already holds the state of one transaction.
 * alertPrint gives a one-line summary for alerts, logTxnDetails a boxed table of request, response
 * and timing fields, and logTLEheader a narrower boxed table of the TLE header fields. The methods
 * are static, share no state and only read from the session, so they may be called in any order
 * and as often as needed. Each one returns a String without writing it anywhere.
 */
package com.brivitra.line.util;

public class LogTransactionDetails {

	/**
	 * Example: with TLE_STATUS 1 and remark "timeout", the result starts "TLE : E | TID : "
	 * followed by the terminal id, then MTI, RC and DESC separated by " | ", and ends " - REMARK
	 * : timeout" with two spaces before the colon. s must not be null, since its first getter call
	 * would then throw NullPointerException.
	 */
	public static String alertPrint(SessionManager s, String m)
			throws Exception {
		String tleStatus="D";
		// Only the value 1 gives "E"; 0 or any other value leaves "D".
		if(s.getTLE_STATUS()==1)
			tleStatus="E";
		
		return "TLE : "+tleStatus+" | TID : "+s.getTID()+" | MTI : "+s.getMTI()+
				" | RC : "+s.getRESPONSECODE()+" | DESC : "+s.getRESPONSEDESC()+" - REMARK  : "+m;
	}

	/**
	 * Each row is a 30-character label cell followed by the session value passed through
	 * TxnUtil.padCharToLeft with width 75 and a space, with a separator row between rows. Rows
	 * come in fixed order: identifiers, amount and codes, then the four time stamps, two computed
	 * durations, date, time and client address.
	 */
	public static String logTxnDetails(SessionManager s) throws Exception {
		StringBuffer bufer = new StringBuffer();
		String tleStatus="Disabled";
		// Same test as in alertPrint, spelled out as "Enabled" or "Disabled".
		if(s.getTLE_STATUS()==1)
			tleStatus="Enabled";

		bufer.append("\n __________________________________________________________________________________________________________\n");
		bufer.append("|                               TRANSACTION DETAIL                                                         |\n");
		bufer.append("|__________________________________________________________________________________________________________|\n");
		// Every value row uses width 75; changing the width on one row alone would put its closing
		// bar out of line with the rest of the table.
		bufer.append("|Transaction name              |"
				+ TxnUtil.padCharToLeft(s.getTXNNAME(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|TLE status                    |"
				+ TxnUtil.padCharToLeft(tleStatus, 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|TID                           |"
				+ TxnUtil.padCharToLeft(s.getTID(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|MID                           |"
				+ TxnUtil.padCharToLeft(s.getMID(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|MTI                           |"
				+ TxnUtil.padCharToLeft(s.getMTI(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Processing code               |"
				+ TxnUtil.padCharToLeft(s.getPROCESSINGCODE(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Trace number                  |"
				+ TxnUtil.padCharToLeft(s.getTRACENO(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|ICV                           |"
				+ TxnUtil.padCharToLeft(s.getICV(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|NII                           |"
				+ TxnUtil.padCharToLeft(s.getNII(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Amount                        |"
				+ TxnUtil.padCharToLeft(s.getAMOUNT(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Response code                 |"
				+ TxnUtil.padCharToLeft(s.getRESPONSECODE(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|RRN                           |"
				+ TxnUtil.padCharToLeft(s.getRRN(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Auth code                     |"
				+ TxnUtil.padCharToLeft(s.getAUTHOCODE(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Response description          |"
				+ TxnUtil.padCharToLeft(s.getRESPONSEDESC(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		// Going by the labels, the four stamps trace one round trip: L_REC when the request
		// arrives, C_SENT when it is forwarded, C_REC when the response comes back and L_SENT when
		// it is returned.
		bufer.append("|Receive dataTime(Req)         |"
				+ TxnUtil.padCharToLeft(s.getTIME_STAMP_L_REC(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Sent dataTime(Req)            |"
				+ TxnUtil.padCharToLeft(s.getTIME_STAMP_C_SENT(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Receive dataTime(Res)         |"
				+ TxnUtil.padCharToLeft(s.getTIME_STAMP_C_REC(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Sent dataTime(Res)            |"
				+ TxnUtil.padCharToLeft(s.getTIME_STAMP_L_SENT(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		
		// Total time is the span from request receipt to response send. Example: TIME_L_REC 1000
		// and TIME_L_SENT 1250 give "250 (ms)". The subtraction does no unit conversion, so the
		// label is right only if both stamps are already in milliseconds.
		bufer.append("|Total processing time         |"
				+ TxnUtil.padCharToLeft((s.getTIME_L_SENT() - s.getTIME_L_REC())+" (ms)", 75, ' ')+ "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		
		
		// Host time covers only the part between forwarding and getting the reply, so in a round
		// trip stamped in order it is at most the total. Example: TIME_C_SENT 1050 and TIME_C_REC
		// 1200 give "150 (ms)".
		bufer.append("|Host processing time          |"
				+ TxnUtil.padCharToLeft((s.getTIME_C_REC() - s.getTIME_C_SENT())+" (ms)", 75, ' ')+ "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Transaction date              |"
				+ TxnUtil.padCharToLeft(s.getTXN_DATE(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		bufer.append("|Transaction time              |"
				+ TxnUtil.padCharToLeft(s.getTXN_TIME(), 75, ' ') + "|\n");
		bufer.append("|------------------------------|---------------------------------------------------------------------------|\n");
		// The row labelled Listener shows the client IP held in the session.
		bufer.append("|Listener                      |"
				+ TxnUtil.padCharToLeft(s.getCLIENT_IP(), 75, ' ') + "|\n");
		bufer.append("|______________________________|___________________________________________________________________________|\n");
		
		tleStatus=null;
		
		return bufer.toString();
	}
	
	/**
	 * Same layout as logTxnDetails but with a 32-character label cell and a value width of 20; no
	 * decoding of the header values is done here. s must not be null, or the first getter call
	 * throws NullPointerException.
	 */
	public static String logTLEheader(SessionManager s) throws Exception {
		StringBuffer bufer = new StringBuffer();
		
		bufer.append("\n _____________________________________________________\n");
		bufer.append("|               EPIC-TLE HEADER                       |\n");
		bufer.append("|_____________________________________________________|\n");
		
		// The type row shows the transaction name, the same value as the first row of
		// logTxnDetails, not a separate header field.
		bufer.append("|TLE-H type                      |"
				+ TxnUtil.padCharToLeft(s.getTXNNAME(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H AppID                     |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_APPID(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H KeyID                     |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_KEYID(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Version No                |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_VERSION(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Encryption algorithem     |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_EN_ALGO(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H working key type          |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_UNIQ_KEY_TYPE(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Mac encryption algorithem |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_MAC_ALGO(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Countor value             |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_COUNTOR(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Delimeter                 |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_DELIMETER(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H encryption mode           |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_EN_MODE(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Serial number size        |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_SERIALNO_SIZE(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H Serial number             |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_KDL_SERIAL_NO(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H key check value           |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_U_KVC(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H PIN verification method   |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_PIN_VERY_MODE(), 20, ' ') + "|\n");
		bufer.append("|--------------------------------|--------------------|\n");
		
		bufer.append("|TLE-H key size                  |"
				+ TxnUtil.padCharToLeft(s.getTLE_H_KEY_SIZE(), 20, ' ') + "|\n");
		// The last row is closed with an underscore line instead of a dash separator, as in
		// logTxnDetails.
		bufer.append("|________________________________|____________________|\n");
		
		return bufer.toString();
	}


	
	
}
