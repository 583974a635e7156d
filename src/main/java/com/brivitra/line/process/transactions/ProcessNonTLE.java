/*
 * Handles an ISO 8583 request that arrives without terminal line encryption. It copies the
 * terminal, merchant, amount, trace, RRN and auth-code fields into the session, then checks that
 * the request and the terminal allow clear transactions. It then picks a permanent channel handler
 * and forwards the message. On success it returns null for channels of connected type CONTYPE_P,
 * or otherwise the channel reply with field 39 filled in. When a check fails, it turns the request
 * into a response with field 39 set to 96 and a generated RRN and auth code. Check failures are
 * carried in the session's response code and the msg field.
 */
package com.brivitra.line.process.transactions;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.message.handler.MessageSender;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.util.Date;

import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;

public class ProcessNonTLE {

	/**
	 * Gates the checks in requestProcessNonTLE and is cleared on the first call, so a later call
	 * on the same instance skips them and its outcome depends only on the response code already in
	 * the session.
	 */
	private boolean runner = true;
	/**
	 * Error text of the failed check; on the failure path it is logged and stored as the session's
	 * error description.
	 */
	private String msg = null;
	private boolean msgchek = false;
	/**
	 * Shared by all instances and only touched under the class lock; its parity picks which
	 * handler of a load-balanced pair is tried first.
	 */
	private static int counter = 0;

	public ISOMsg requestProcessNonTLE(SessionManager session) throws Exception {
		ISOMsg isoMessage = session.getISO_MESSAGE();
		PermanentChannelHandler pch = null;

		// a non-encrypted request must not carry field 57 or field 64
		if (isoMessage.hasField(57) || isoMessage.hasField(64)) {
			msgchek = true;
		}

		if (isoMessage.hasField(41)) {
			session.setTID((isoMessage.getValue(41)).toString().trim());
		}

		if (isoMessage.hasField(42)) {
			session.setMID((isoMessage.getValue(42)).toString().trim());
		}

		// The MTI is read with no hasField check; it is used later to build the response MTI on
		// failure.
		session.setMTI((isoMessage.getValue(0)).toString().trim());

		if (isoMessage.hasField(4)) {
			session.setAMOUNT((isoMessage.getValue(4)).toString().trim());
		}

		if (isoMessage.hasField(11)) {
			session.setTRACENO((isoMessage.getValue(11)).toString().trim());
		}

		if (isoMessage.hasField(37)) {
			session.setRRN((isoMessage.getValue(37)).toString());
		}

		if (isoMessage.hasField(38)) {
			session.setAUTHOCODE((isoMessage.getValue(38)).toString());
		}

		TxnUtil.setTxnTypeIdAndName(session);

		// checking of required fields
		if (runner) {
			runner = false;

			if (msgchek) {
				msg = "Inavlid request found ";
				session.setRESPONSECODE("E4");

			} else {

				// Status 2 rejects the terminal with C4; 1 and every other value continue,
				// differing only in the alert that is logged.
				int status = TransactionProcess.checkLineEncriptionStatusOfTID(session);

				if (status == 2) {
					msg = "This TID has not enabled for doing non-encryption transactions";
					session.setRESPONSECODE("C4");

				} else {

					if (status == 1) {
						TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_ALERT, session.getTHREAD_NO(),
								"This terminal has enabled for non-encryption transactions even if TLE activated TID");
					} else {
						TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_ALERT, session.getTHREAD_NO(), " This TID has not enabled the TLE");
					}

					// The BIN comes from track 2 data in field 35 when present, otherwise from the
					// PAN in field 2; with neither, no BIN is set.
					if (isoMessage.hasField(35)) {
						session.setBIN(TxnUtil.getCardBIN(isoMessage.getValue(35).toString()));
					} else if (isoMessage.hasField(2)) {
						session.setBIN(TxnUtil.getCardBIN(isoMessage.getValue(2).toString()));
					}

					// A null result with CHANNEL_FOUND false fails with C1, and a null result with
					// CHANNEL_FOUND true leads to the handler selection below. A non-null result
					// skips selection, so pch stays null.
					ChannelInfor inf = TransactionProcess.getChannel(session);

					if (inf == null && !session.isCHANNEL_FOUND()) {
						msg = "Not registered channel ";
						session.setRESPONSECODE("C1");

					} else if (inf == null) {

						// load balancing and failover between primary and secondary handlers
						PermanentChannelHandler b_pch = null;

						if (!InitConfig.PERMANENT.isEmpty()) {
							if (InitConfig.PERMANENT.containsKey(session.getCHANNEL_ID())) {
								pch = InitConfig.PERMANENT.get(session.getCHANNEL_ID());
								if (pch.getChannelInfor().getLOAD_BALANCE_STATUS() == 1) {
									// In standby mode the primary is used while connected and the
									// secondary only when the primary is down; E2 results when
									// both are down.
									if (pch.getChannelInfor().getLOADBALANCE_METHOD() == SystemConfg.LOAD_BALANCE_STANDBY) {
										if (!pch.isConnect()) {
											b_pch = pch.getSecondaryHandler();
											if (!b_pch.isConnect()) {
												msg = "Channel (primary and secondary) may be dropped ";
												session.setRESPONSECODE("E2");
											} else {
												session.setCHANLINFOR(b_pch.getChannelInfor());
												pch = b_pch;
											}
										} else {
											session.setCHANLINFOR(pch.getChannelInfor());
										}

									} else {
										// In round-robin mode the counter is read and advanced
										// under the class lock so that concurrent requests
										// alternate. It resets to 0 once it reaches 9999, so a
										// call that finds 9999 gets turn 0.
										int turn;
										synchronized (ProcessNonTLE.class) {
											if (counter >= 9999) {
												counter = 0;
											}
											turn = counter++;
										}

										// Even turns prefer the primary and fall back to the
										// secondary; odd turns prefer the secondary and fall back
										// to the primary.
										if ((turn % 2) == 0) {
											if (!pch.isConnect()) {
												b_pch = pch.getSecondaryHandler();
												if (!b_pch.isConnect()) {
													msg = "Channel (primary and secondary) may be dropped ";
													session.setRESPONSECODE("E2");
												} else {
													session.setCHANLINFOR(b_pch.getChannelInfor());
													pch = b_pch;
												}
											} else {
												session.setCHANLINFOR(pch.getChannelInfor());
											}

										} else {
											b_pch = pch.getSecondaryHandler();
											if (!b_pch.isConnect()) {
												if (!pch.isConnect()) {
													msg = "Channel (primary and secondary) may be dropped ";
													session.setRESPONSECODE("E2");
												} else {
													session.setCHANLINFOR(pch.getChannelInfor());
												}

											} else {
												session.setCHANLINFOR(b_pch.getChannelInfor());
												pch = b_pch;
											}
										}
									}

								} else {
									// Without load balancing, the channel info is stored even when
									// the handler is disconnected, and the request then fails with
									// E2.
									session.setCHANLINFOR(pch.getChannelInfor());

									if (!pch.isConnect()) {
										msg = "Channel may be dropped ";
										session.setRESPONSECODE("E2");
									}
								}

							} else {
								msg = "Unknown channel ID";
								session.setRESPONSECODE("E2");
							}
						} else {
							msg = "Channel has not configured yet";
							session.setRESPONSECODE("C1");
						}
					}
				}
			}
		}

		// if no error so far then send to the channel
		if ("00".equals(session.getRESPONSECODE())) {

			// Reached only while the response code is still "00"; pch is the handler chosen above,
			// and its channel info is already in the session.
			MessageSender.sendMessageToChannel(session, pch);
			
			// connected type 1: no response message is returned here
			if (session.getCHANLINFOR().getCONNECTEDTYPE() == SystemConfg.CONTYPE_P) {

				// For CONTYPE_P channels the send is only recorded and null is returned, so the
				// caller gets no response message here.
				session.setCHANNEL_SEND_STATUS(true);
				return null;
			} else {

				// The message is re-read from the session after sending, and the reply fields
				// below are taken from it.
				isoMessage = session.getISO_MESSAGE();
				// forward method 2: put the NII back into field 24
				if (session.getCHANLINFOR().getFORWADMETHOD() == SystemConfg.ROUT_BACK_FORWAD)
					isoMessage.set(24, session.getNII());

				// A reply without field 39 is given 96, so the session always ends with a response
				// code.
				if (isoMessage.hasField(39)) {
					session.setRESPONSECODE((isoMessage.getValue(39)).toString());
				} else {

					TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(),
							"Field 39 is not found  in channel response");
					isoMessage.set(39, "96");
					session.setRESPONSECODE((isoMessage.getValue(39)).toString());
				}

				if (isoMessage.hasField(37)) {
					session.setRRN((isoMessage.getValue(37)).toString());
				}

				if (isoMessage.hasField(38)) {
					session.setAUTHOCODE((isoMessage.getValue(38)).toString());
				}

				// A reply code other than 00 from the channel clears HOST_FAIL.
				if (!"00".equals(session.getRESPONSECODE()))
					session.setHOST_FAIL(false);

			}

		} else {
			// On the failure path the request becomes a response: the MTI is turned into its
			// response MTI, and field 39 is forced to 96 whatever code the failed check set in the
			// session.
			TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), msg);
			TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, session.getTHREAD_NO(), msg);
			LogFileHandler.logWriter(msg, session.getSESSIONID(), 1, SystemConfg.LOG_TYPE_FAIL);
			TransactionProcess.getResponseDesc(session);

			isoMessage.set(0, TxnUtil.getResponseMTI(session.getMTI()));
			isoMessage.set(39, "96");

			// The RRN is the formatted date-time with "02" appended, and the auth code is the
			// current time as HHmmss from ISODate.getTime.
			String rrn = TxnUtil.getDateTime() + "02";
			String authcode = ISODate.getTime(new Date());

			isoMessage.set(37, rrn);
			isoMessage.set(38, authcode);
			session.setRRN(rrn);
			session.setAUTHOCODE(authcode);
			session.setERROR_DESCRIPTION(msg);

		}

		return isoMessage;
	}

}
