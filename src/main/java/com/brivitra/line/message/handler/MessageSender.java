/*
 * Sends a session's ISO 8583 message to its outbound channel and, for per-session connections,
 * loads the reply back into the same session. sendMessageToChannel uses the shared permanent
 * handler or opens a new SessionChannelHandler, and passes either one the frame built by
 * getChannelMessage. That frame is an optional TPDU chosen from the listener and channel settings,
 * plus the packed message, behind a length header in the channel's format.
 */
package com.brivitra.line.message.handler;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.channels.SessionChannelHandler;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.ListenerInfor;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

public class MessageSender {
	
	/**
	 * In the per-session branch the reply is expected in the session's message buffer once send
	 * returns; the permanent branch does not read a reply here.
	 */
	public static void sendMessageToChannel(SessionManager session, PermanentChannelHandler permanentHandler) throws  Exception {
		// connected type 1: reuse the permanent channel
		if(session.getCHANLINFOR().getCONNECTEDTYPE()==SystemConfg.CONTYPE_P) {
			permanentHandler.send(session, getChannelMessage(session));
		}
		else {
			SessionChannelHandler sessionHandler;
			sessionHandler = new SessionChannelHandler();
			sessionHandler.establish(session.getCHANLINFOR());
			sessionHandler.send(session, getChannelMessage(session));
			sessionHandler = null;
			if(session.getMESSAGE_BUFFER()!=null) {
				// The reply is unpacked with the channel's packager into the session's own ISOMsg,
				// cleared first so that none of the request's fields stay in it.
				ISOMsg isoMsg = session.getISO_MESSAGE();
				for(int i=isoMsg.getMaxField();i>=0;i--)
					isoMsg.unset(i);
				isoMsg.setPackager(session.getCHANLINFOR().getISOPCK());
				isoMsg.unpack(session.getMESSAGE_BUFFER());
				session.setISO_MESSAGE(isoMsg);
			}
			else {
				TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), "Found empty response message buffer from channel");
			}
			
		}
	}
	
	/**
	 * The session's ISO message is changed in place: it gets the channel packager and, in the
	 * route-back forward case, field 24.
	 */
	private static byte[] getChannelMessage(SessionManager session) throws Exception {
		ChannelInfor channelInfo = session.getCHANLINFOR();
		ListenerInfor listenerInfo = session.getLISTINFOR();
		ISOMsg isoMsg = session.getISO_MESSAGE();
		isoMsg.setPackager(channelInfo.getISOPCK());
		byte[] buffer = null;
		byte[] tpdu = null;
		// A listener TPDU makes the channel TPDU come from the request's TPDU, remapped to the
		// mapped NII for route-back forward; otherwise a default TPDU is built from the NII.
		if(listenerInfo.getTPDU_STATUS()==1) {
			if(channelInfo.getTPDU_STATUS()==1) {
				if(channelInfo.getFORWADMETHOD()!=SystemConfg.ROUT_BACK_FORWAD) {
					tpdu = TxnUtil.getChannelTPDU(session.getLISTENER_REQ_TPDU());
				}
				else {
					byte[] mappedTpdu = TxnUtil.getMapNIITPDU(session.getMAPNII() , session.getLISTENER_REQ_TPDU());
					tpdu = TxnUtil.getChannelTPDU(mappedTpdu);
					isoMsg.set(24,session.getMAPNII());
				}
			}
		}
		else {
			if(channelInfo.getTPDU_STATUS()==1) {
				if(channelInfo.getFORWADMETHOD()!=SystemConfg.ROUT_BACK_FORWAD) {
					tpdu = TxnUtil.getDefualtTPDU(session.getNII());
				}
				else {
					tpdu = TxnUtil.getDefualtTPDU(session.getMAPNII());
					isoMsg.set(24,session.getMAPNII());
				}
			}
		}
		if(tpdu!=null) {
			session.setCHANNEL_REQ_TPDU(tpdu);
			// The response TPDU is derived from the request TPDU, and both are kept on the
			// session; the TPDU bytes count in the length header.
			session.setCHANNEL_RES_TPDU(TxnUtil.getExchangTPDU(tpdu));
			buffer = ISOUtil.concat(tpdu, isoMsg.pack());
		}
		else {
			buffer = isoMsg.pack();
		}
		String messageLength = null;
		// Hex headers pad the base-16 length to 4, 8 or 16 digits, which hex2byte turns into 2, 4
		// or 8 bytes: 300 bytes gives 012c, sent as 01 2C.
		if(channelInfo.getHEADERFORMAT()==SystemConfg.HEADER_HEX) {
			if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_2BTES) {
				messageLength = ISOUtil.zeropad(Integer.toHexString(buffer.length),4);
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_4BTES) {
				messageLength = ISOUtil.zeropad(Integer.toHexString(buffer.length),8);
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_8BTES) {
				messageLength = ISOUtil.zeropad(Integer.toHexString(buffer.length),16);
			}
			else {
				TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), "Unsupported message size ");
			}
		}
		else if(channelInfo.getHEADERFORMAT()==SystemConfg.HEADER_DESI) {
			// Decimal headers pad the base-10 length instead, so 300 becomes 0300 and is sent as
			// bytes 03 00.
			if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_2BTES) {
				messageLength = ISOUtil.zeropad(Integer.toString(buffer.length),4);
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_4BTES) {
				messageLength = ISOUtil.zeropad(Integer.toString(buffer.length),8);
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_8BTES) {
				messageLength = ISOUtil.zeropad(Integer.toString(buffer.length),16);
			}
			else {
				TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), "Unsupported message size ");
			}
		}
		else if(channelInfo.getHEADERFORMAT()==SystemConfg.HEADER_ASCII) {
			// hexString followed by hex2byte gives back the digit characters, so 300 is sent as
			// the four ASCII bytes '0','3','0','0'.
			if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_2BTES) {
				messageLength = ISOUtil.hexString(ISOUtil.zeropad(Integer.toString(buffer.length),4).getBytes());
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_4BTES) {
				messageLength = ISOUtil.hexString(ISOUtil.zeropad(Integer.toString(buffer.length),8).getBytes());
			}
			else if(channelInfo.getHEADERSIZE()==SystemConfg.HEADER_SZIE_8BTES) {
				messageLength = ISOUtil.hexString(ISOUtil.zeropad(Integer.toString(buffer.length),16).getBytes());
			}
			else {
				TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), "Unsupported message size ");
			}
		}
		else {
			TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), "Unsupported message format ");
		}
		// The header counts the TPDU and the message but not itself.
		return ISOUtil.concat(ISOUtil.hex2byte(messageLength), buffer);
	}

}
