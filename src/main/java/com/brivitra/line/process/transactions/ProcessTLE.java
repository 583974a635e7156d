/*
 * Turns a terminal request held in a session into a cleared ISO 8583 message, forwards it to a
 * host channel, and turns the host reply back into a terminal response. requestProcessTLE takes
 * the MAC from field 64 and a 74-character header from field 57. It checks that header against the
 * terminal record, derives the session and MAC keys, decrypts the rest of field 57 into ordinary
 * fields, verifies the MAC and picks a channel handler before calling sendMassage. When the reply
 * is synchronous, or a MAC or field-2/35 check fails, responseProcessTLE moves the selected fields
 * back into an encrypted field 57 and adds a MAC. Per-request state sits in instance fields, while
 * the static load-balancing counter is shared by every instance under the class lock.
 */
package com.brivitra.line.process.transactions;

import com.brivitra.line.channels.PermanentChannelHandler;
import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.db.process.TransactionProcess;
import com.brivitra.line.logs.LogFileHandler;
import com.brivitra.line.message.handler.MessageSender;
import com.brivitra.line.security.EncodeFunction;
import com.brivitra.line.security.EncrypteFunction;
import com.brivitra.line.security.HsmInit;
import com.brivitra.line.security.HsmMasterKey;
import com.brivitra.line.security.esm.ESMMasterKeys;
import com.brivitra.line.security.esm.dukpt.DUKPTFutureKey;
import com.brivitra.line.security.esm.dukpt.DUKPTHelpMethod;
import com.brivitra.line.util.ChannelInfor;
import com.brivitra.line.util.ResponseFieldStatus;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TerminalInfor;
import com.brivitra.line.util.TxnUtil;

import java.util.BitSet;
import java.util.Date;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * Keeps one request's header, key and status flags in instance fields, so requestProcessTLE is
 * written for a single pass over one session per instance; the three static methods work only on
 * their arguments.
 */
public class ProcessTLE {

	/**
	 * Gates the labelled validation block; it is set to false as soon as that block is entered.
	 */
	private boolean running = true;
	/**
	 * Becomes true when field 2 or 35 arrives inside the encrypted field 57; for fully encrypted
	 * 0200 requests this is required before forwarding.
	 */
	private boolean fullencryptionstatus = false;
	/**
	 * Passed to responseProcessTLE so that an error response keeps its own field 39 in clear
	 * instead of replacing it from the message.
	 */
	private boolean processError = false;
	/**
	 * Records whether the request carried field 64, which terminals at full or MAC level must
	 * send.
	 */
	private boolean macInclude = false;
	/**
	 * Holds the first 74 characters of field 57; the default all-zero value only appears in the
	 * log when no usable header arrived.
	 */
	private String tleHeader = null;
	private String encrypted57 = null;
	private String field57 = null;
	private String msg = null;
	/**
	 * True when field 57 is absent from the request, which validation reports as D3.
	 */
	private boolean f57status = false;
	/**
	 * True only when field 57 had at least 74 characters and the header's application id was
	 * accepted; otherwise validation reports D2.
	 */
	private boolean f57lengthstatus = false;
	/**
	 * Key check value computed from the derived session key, compared with the header's KVC before
	 * field 57 is decrypted.
	 */
	private byte[] u_kvc;
	/**
	 * Numeric form of the header's unique key type, chosen between the plain per-transaction
	 * scheme and the two DUKPT variants.
	 */
	private int keytype;
	/**
	 * Set when the header's KDL terminal id differs from the request TID, so keys and terminal
	 * data are looked up under the header's id.
	 */
	private boolean MULTI_TID_STATUS = false;
	
	// alternates requests between primary and secondary handler when load balancing
	private static int channelCounter = 0;

	/**
	 * Validates and decrypts the request, then forwards it; returns null when the channel delivers
	 * its reply later, otherwise the same ISO message rewritten as a response or an error reply.
	 */
	public ISOMsg requestProcessTLE(SessionManager s) throws Exception {

		try {
			ISOMsg iso = s.getISO_MESSAGE();
			PermanentChannelHandler pch = null;
			// These flags and the header are reset on each call, because validation and
			// responseProcessTLE read them.
			fullencryptionstatus = false;
			processError = false;
			tleHeader = "00000000000000000000000000000000000000000000000000000000000000000000000000";
			
			// Field 64 is stored in the session and removed so that the MAC recomputed later over
			// iso.pack() covers the message without its own MAC.
			if(iso.hasField(64)){
				s.setRECEVIEDMAC((byte[])iso.getValue(64));
				iso.unset(64);
				macInclude = true;
			}else{
				macInclude = false;
			}
			
			if (iso.hasField(41))
				s.setTID(iso.getValue(41).toString().trim());
			if (iso.hasField(42))
				s.setMID(iso.getValue(42).toString().trim());
			// Field 57 begins with a fixed 74-character header, and everything after it is
			// ciphertext used only in full-encryption mode.
			if (iso.hasField(57)) {
				f57status = false;
				field57 = iso.getValue(57).toString().trim();
				if (field57.length() >= 74) {
					f57lengthstatus = true;
					tleHeader = field57.substring(0, 74);
					// setTLEHeaderInfor splits the header into the session's TLE_H_* values
					// (application id, key type, KSN, KVC, counter, modes and so on) that the
					// checks below read.
					TxnUtil.setTLEHeaderInfor(s, tleHeader, 2);
					if(s.getTID() == null){
						// With no field 41, the TID comes from KSN characters 6 to 13 with leading
						// zeros removed; for example "00001234" gives "1234".
						s.setTID(ISOUtil.unPadLeft(s.getTLE_H_KSN().substring(6, 14), '0'));
						TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Found KSN TID "+s.getTID());
					}
				} else {
					f57lengthstatus = false;
					tleHeader = "00000000000000000000000000000000000000000000000000000000000000000000000000";
				}
				// Field 57 is removed so that neither the MAC check nor the forwarded message
				// includes the encrypted block.
				iso.unset(57);
			} else {
				f57status = true;
			}
			LogFileHandler.logWriter("Incoming tle-header " + tleHeader, s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
			TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Processing AID " + s.getTLE_H_APPID());
			// Only application ids 0021 and 0002 are processed; any other id clears
			// f57lengthstatus, so validation stops with D2.
			if ("0021".equals(s.getTLE_H_APPID()) || "0002".equals(s.getTLE_H_APPID())) {
				// When the header's KDL TID matches the request TID the single-terminal path is
				// used; otherwise the multi-terminal path looks up keys under the KDL TID.
				if (s.getTID().equals(s.getTLE_H_KDL_TID())) {
					TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "By disabling m->c/m");
				} else {
					TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "By enabling m->c/m");
					MULTI_TID_STATUS = true;
					s.setMULTI_TID_STATUS(true);
					s.setTID_MULTI(s.getTLE_H_KDL_TID());
				}
			} else {
				TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), "Invalid AID in request header");
				f57lengthstatus = false;
			}
			boolean isFoundTerminal = false;
			boolean terminalstatus = false;
			TerminalInfor tinf = new TerminalInfor();
			// In multi-terminal mode the encryption keys must be found first, and the terminal
			// lookup runs only when they were; in single mode TID_MULTI simply repeats the TID.
			if (MULTI_TID_STATUS) {
				terminalstatus = TransactionProcess.getEncrKeys(s, tinf);
				TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "M/C enabled with TID [ " + s.getTID_MULTI());
			} else {
				s.setTID_MULTI(s.getTID());
				terminalstatus = true;
			}
			if (terminalstatus) {
				isFoundTerminal = TransactionProcess.getTerminalInfor(s, MULTI_TID_STATUS, tinf);
			}
			// The transaction type is set before validation so that any error response and log
			// entry carries it.
			TxnUtil.setTxnTypeIdAndName(s);
			// validation stops at the first failing check
			validation:
			if (running) {
				// The flag is cleared on entry, so the block runs once per instance, and every
				// "break validation" leaves it with msg and a response code already set.
				running = false;
				if (f57status) {
					msg = "Not found tle header information from request";
					s.setRESPONSECODE("D3");
				} else if (!f57lengthstatus) {
					msg = "Invalid tle header length";
					s.setRESPONSECODE("D2");
				} else {
					// The header key type must be a decimal number; a NumberFormatException
					// propagates out of this method.
					keytype = Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE());
					// A terminal configured for full or MAC level must send field 64, whatever
					// mode the header requests.
					if (((tinf.getENCRYPTIONSLEVELS() == SystemConfg.ENLEVEL_FULL) || (tinf.getENCRYPTIONSLEVELS() == SystemConfg.ENLEVEL_MAC)) && !macInclude) {
						msg = "There is no MAC value in request";
						s.setRESPONSECODE("F6");
					} else if (!isFoundTerminal) {
						msg = "Terminal not registered in the system";
						s.setRESPONSECODE("C2");
					} else if (s.getTLE_H_EN_ALGO_CODE() != SystemConfg.ALGO_3DES) {
						msg = "Requested encription algorithm is not enabled";
						s.setRESPONSECODE("D5");
					} else if ((keytype == SystemConfg.U_KEY_TYPE_PER_TXN) || (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) || (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)) {
						if ((keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) || (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)) {
							TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_SECURITY, s.getTHREAD_NO(), "Requested key mode is DUKPT key shcema");
							// For DUKPT the first six KSN characters must equal this fixed prefix,
							// otherwise F8 is returned before any key work.
							if (!"749802".equals(s.getTLE_H_KSN().substring(0, 6))) {
								msg = "Invalid BDK  ";
								s.setRESPONSECODE("F8");
								break validation;
							}
						}
						// The header's encryption mode must be full, MAC-only or plain; anything
						// else ends with D6.
						if ((s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_MAC) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_PLAINT)) {
							if (s.getTLE_H_MAC_ALGO_CODE() != SystemConfg.ALGO_SHA1X919) {
								msg = "Requested mac encription algorithm is not enabled";
								s.setRESPONSECODE("D7");
							} else if (tinf.getSTATUS() != SystemConfg.STATUS_ACTIVE) {
								msg = "Inactive terminal in the system";
								s.setRESPONSECODE("C3");
							} else {
								// At the full replay level the terminal's stored counter must be
								// strictly lower than the incoming one; for example, a stored 26
								// with header counter "001A" (hex 26) is rejected with C4, while
								// "001B" passes.
								if (InitConfig.SER_REPLAY_AT_LEVEL == SystemConfg.REPLAY_FULL) {
									if ((keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) || (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)) {
										// DUKPT requests take their counter from the KSN through
										// DUKPTHelpMethod rather than from the header counter
										// field.
										if (tinf.getTXNCOUNTOR() >= DUKPTHelpMethod.getCounterValue(s)) {
											msg = "Finding the duplicate request which is coming from out   ";
											s.setRESPONSECODE("C4");
											break validation;
										}
									} else if (tinf.getTXNCOUNTOR() >= Long.parseLong(s.getTLE_H_COUNTOR(), 16)) {
										msg = "Finding the duplicate request which is coming from out   ";
										s.setRESPONSECODE("C4");
										break validation;
									}
								} else if (InitConfig.SER_REPLAY_AT_LEVEL == SystemConfg.REPLAY_MED) {
									if (s.getTLE_H_EN_MODE_CODE() != SystemConfg.ENLEVEL_PLAINT) {
										if (EncrypteFunction.compareKVC(tinf.getOLDKVC(), ISOUtil.hex2byte(s.getTLE_H_U_KVC()))) {
											msg = "Finding the duplicate request which is coming from out   ";
											s.setRESPONSECODE("C4");
											break validation;
										}
									}
								}
								if ((keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A) || (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B)) {
									// The DUKPT counter is read from KSN characters 14 onward;
									// more than 13 set bits among its 21 bits gives F9.
									BitSet bitset = DUKPTHelpMethod.getCounter21Bits(s.getTLE_H_KSN().substring(14));
									if (bitset.cardinality() > 13) {
										msg = "Invalid KSN ";
										s.setRESPONSECODE("F9");
										break validation;
									}
								} else {
									// For non-DUKPT keys the header's key id must match the
									// terminal's, unless the request is plain, where no key is
									// used.
									if (!(s.getTLE_H_KEYID().equals(tinf.getKEYID()))) {
										if (s.getTLE_H_EN_MODE_CODE() != SystemConfg.ENLEVEL_PLAINT) {
											msg = "Invalid HSM accessing due to incorrect keyId   ";
											s.setRESPONSECODE("D1");
											break validation;
										}
									}
								}

								// A terminal at the "all" level accepts any header mode; otherwise
								// the modes must match, and the error code follows the terminal's
								// level: C5 for full, C6 for MAC, C7 for anything else.
								if (tinf.getENCRYPTIONSLEVELS() == SystemConfg.ENLEVEL_ALL) {
									TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "Terminal has enabled all encryption level ");
								} else if (s.getTLE_H_EN_MODE_CODE() != tinf.getENCRYPTIONSLEVELS()) {
									if (tinf.getENCRYPTIONSLEVELS() == SystemConfg.ENLEVEL_FULL) {
										msg = "Request encryption mode is  fully (Include MAC) but found mode is  " + s.getTLE_H_EN_MODE();
										s.setRESPONSECODE("C5");
										break validation;
									} else if (tinf.getENCRYPTIONSLEVELS() == SystemConfg.ENLEVEL_MAC) {
										msg = "Request encryption mode is onle MAC but found mode is  " + s.getTLE_H_EN_MODE();
										s.setRESPONSECODE("C6");
										break validation;
									} else {
										msg = "Request encryption mode is just clear  but found mode is  " + s.getTLE_H_EN_MODE();
										s.setRESPONSECODE("C7");
										break validation;
									}
								}
								// Keys are derived only for encrypted or MAC modes;
								// setUniKeyDetails fills SESSION_KEY_DETAIL, which
								// generateSessionUniqKey uses for the non-DUKPT key.
								if (s.getTLE_H_EN_MODE_CODE() != SystemConfg.ENLEVEL_PLAINT) {
									EncrypteFunction.setUniKeyDetails(s);
									LogFileHandler.logWriter("Session key componet " + ISOUtil.hexString(s.getSESSION_KEY_DETAIL()), s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
									// ESM status 1 takes the TMK and MEK from ESMMasterKeys;
									// otherwise HsmMasterKey supplies them, although the DUKPT
									// session key is built from ESMMasterKeys.getTMK in both
									// branches.
									if (InitConfig.SER_ESM_STATUS == 1) {
										if (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A || keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B) {
											s.setSESSION_KEY(DUKPTFutureKey.terminalFuturKey(s.getTLE_H_KSN(), ESMMasterKeys.getTMK(tinf.getETMKSESSIONKEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()).getEncoded(), HsmInit.getPROVIDER(), s));
										} else {
											s.setSESSION_KEY(EncrypteFunction.generateSessionUniqKey((SecretKey) ESMMasterKeys.getTMK(tinf.getETMKSESSIONKEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()), s.getSESSION_KEY_DETAIL(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM(), HsmInit.getTDES_CBC_TRANSFORM(), HsmInit.getENCR_MOE_CBC()));
										}
										s.setSESSION_MAC_KEY((SecretKey) ESMMasterKeys.getMEK(tinf.getEMKESESSIONKEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()));
										// The session key's KVC is kept in u_kvc for the decrypt
										// check below and for the log.
										u_kvc = EncrypteFunction.createKVC(s.getSESSION_KEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM());
									} else {
										if (keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_A || keytype == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B) {
											s.setSESSION_KEY(DUKPTFutureKey.terminalFuturKey(s.getTLE_H_KSN(), ESMMasterKeys.getTMK(tinf.getETMKSESSIONKEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM()).getEncoded(), HsmInit.getPROVIDER(), s));
										} else {
											s.setSESSION_KEY(EncrypteFunction.generateSessionUniqKey((SecretKey) HsmMasterKey.getTMK(tinf.getETMKSESSIONKEY(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()), s.getSESSION_KEY_DETAIL(), HsmInit.getPROVIDER(), HsmInit.getTDES_ALGORITHEM(), HsmInit.getTDES_CBC_TRANSFORM(), HsmInit.getENCR_MOE_CBC()));
										}
										s.setSESSION_MAC_KEY((SecretKey) HsmMasterKey.getMEK(tinf.getEMKESESSIONKEY(), HsmInit.getTDES_ECB_TRANSFORM(), HsmInit.getTDES_ALGORITHEM()));
										u_kvc = EncrypteFunction.createKVC(s.getSESSION_KEY(), HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM());
									}
									LogFileHandler.logWriter("Key check value of session key on TLE " + ISOUtil.hexString(u_kvc), s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
								}
								// Only full mode carries encrypted fields; the ciphertext after
								// the header is Base64-decoded and decrypted in CBC mode with the
								// configured IV.
								if (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) {
									encrypted57 = field57.substring(74);
									// Decryption runs only when the derived key's KVC matches the
									// header's KVC; a mismatch ends with C8.
									if (EncrypteFunction.compareKVC(u_kvc, ISOUtil.hex2byte(s.getTLE_H_U_KVC()))) {
										byte[] decrypteValueOf57 = EncrypteFunction.decrypt(s.getSESSION_KEY(), Base64.decode(encrypted57), HsmInit.getPROVIDER(), HsmInit.getENCR_MOE_CBC(), InitConfig.SER_IV, HsmInit.getTDES_CBC_TRANSFORM());
										String clearValueOf57 = ISOUtil.hexString(decrypteValueOf57);
										LogFileHandler.logWriter("Field 57 [clear] length : " + clearValueOf57.length(), s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
										// The last hex digit of the clear text gives the number of
										// padding bytes to drop; a clear value ending
										// "...3100000003" ends in 3, so its last six hex
										// characters are removed, leaving "...3100".
										int zero = Integer.parseInt(clearValueOf57.substring(clearValueOf57.length() - 1, clearValueOf57.length()));
										clearValueOf57 = clearValueOf57.substring(0, clearValueOf57.length() - (zero * 2));
										StringBuffer buf = new StringBuffer();
										buf.append("\nFound encrypted fields from request\n");
										// Application 0002 starts with a six-character ICV,
										// followed by records of a 3-digit field number, a 1-digit
										// encoding flag, a 3-digit length and the data;
										// "0040012000000001000" gives field 4, flag 0, length 12
										// and data "000000001000".
										if ("0002".equals(s.getTLE_H_APPID())) {
											s.setICV(clearValueOf57.substring(0, 6));
											clearValueOf57 = clearValueOf57.substring(6);
											int c = 0;
											// A record needs at least its 7-character prefix; the
											// counter is checked before it is incremented, so at
											// most 129 records are read before the loop stops.
											while (clearValueOf57.length() >= 7) {
												if(c > 128){
													buf.append("Field reach max (128) \n");
													break;
												}
												c++;
												int fNo = Integer.parseInt(clearValueOf57.substring(0, 3));
												int emode = Integer.parseInt(clearValueOf57.substring(3, 4));
												int lengt = Integer.parseInt(clearValueOf57.substring(4, 7));
												String fdata = clearValueOf57.substring(7, (7 + lengt));
												// Flag 1 marks data in the get250 encoding, which is
												// decoded before use.
												if (emode == 1) {
													fdata = EncodeFunction.get250Decode(fdata);
												}
												// Every field except 61 is trimmed, so leading and
												// trailing spaces in field 61 reach the host
												// unchanged.
												if (fNo != 61) {
													fdata = fdata.trim();
												}
												// Field 2 or 35 sets fullencryptionstatus; with flag
												// 0, a track-2 "D" separator becomes "=" before the
												// field is stored.
												if (fNo == 35) {
													fullencryptionstatus = true;
													if (emode == 0) {
														if (fdata.contains("D"))
															fdata = fdata.replace("D", "=");
													}
													buf.append("Element 35 " + TxnUtil.getFormatTrackData(fdata) + "\n");
													iso.set(35, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 2) {
													fullencryptionstatus = true;
													buf.append("Element 2 " + TxnUtil.getFormatCardNumber(fdata) + "\n");
													iso.set(2, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 48) {
													buf.append("Element 48 " + fdata + "\n");
													iso.set(48, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 4) {
													buf.append("Element 4 " + fdata + "\n");
													s.setAMOUNT(fdata);
													iso.set(4, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 14) {
													// Fields 14, 45 and 52 are logged as "xxxx", and
													// track data and card numbers go through formatting
													// helpers, so the clear values do not appear in the
													// security log.
													buf.append("Element 14 xxxx" + "\n");
													iso.set(14, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 45) {
													buf.append("Element 45 xxxx" + "\n");
													iso.set(45, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 11) {
													buf.append("Element 11 " + fdata + "\n");
													iso.set(11, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 55) {
													buf.append("Element 55 " + fdata + "\n");
													// Fields 55 and 52 arrive as hex text and are stored
													// as bytes.
													iso.set(55, ISOUtil.hex2byte(fdata));
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 3) {
													buf.append("Element 3 " + fdata + "\n");
													iso.set(3, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 62) {
													buf.append("Element 62 " + fdata + "\n");
													iso.set(62, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 37) {
													buf.append("Element 37 " + fdata + "\n");
													iso.set(37, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 38) {
													buf.append("Element 38 " + fdata + "\n");
													iso.set(38, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 47) {
													buf.append("Element 47 " + fdata + "\n");
													iso.set(47, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 54) {
													buf.append("Element 54 " + fdata + "\n");
													iso.set(54, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 12) {
													buf.append("Element 12 " + fdata + "\n");
													iso.set(12, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 13) {
													buf.append("Element 13 " + fdata + "\n");
													iso.set(13, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 42) {
													buf.append("Element 42 " + fdata + "\n");
													iso.set(42, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 52) {
													buf.append("Element 52 xxxx" + "\n");
													iso.set(52, ISOUtil.hex2byte(fdata));
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 3) {
													buf.append("Element 3 " + fdata + "\n");
													iso.set(3, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 61) {
													buf.append("Element 61 " + fdata + "\n");
													iso.set(61, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 63) {
													buf.append("Element 63 " + fdata + "\n");
													iso.set(63, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 60) {
													buf.append("Element 60 " + fdata + "\n");
													iso.set(60, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 22) {
													buf.append("Element 22 " + fdata + "\n");
													iso.set(22, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 23) {
													buf.append("Element 23 " + fdata + "\n");
													iso.set(23, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 25) {
													buf.append("Element 25 " + fdata + "\n");
													iso.set(25, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 39) {
													buf.append("Element 39 " + fdata + "\n");
													iso.set(39, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 24) {
													buf.append("Element 24 " + fdata + "\n");
													iso.set(24, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 41) {
													buf.append("Element 41 " + fdata + "\n");
													iso.set(41, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else if (fNo == 49) {
													buf.append("Element 49 " + fdata + "\n");
													iso.set(49, fdata);
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												} else {
													clearValueOf57 = clearValueOf57.substring(7 + lengt);
												}
											}
										} else {
											// Other applications use a 12-character ICV followed
											// by fields split at the header's delimiter;
											// replaceAll treats that delimiter as a regular
											// expression before it becomes "@" for the tokenizer.
											s.setICV(clearValueOf57.substring(0, 12));
											clearValueOf57 = clearValueOf57.substring(12);
											clearValueOf57 = clearValueOf57.replaceAll(s.getTLE_H_DELIMETER(), "@");
											StringTokenizer token = new StringTokenizer(clearValueOf57, "@");
											while (token.hasMoreTokens()) {
												String field = token.nextToken();
												// Each token is get250-decoded as a whole, and its
												// first two characters give the field number; tokens
												// with unlisted numbers are dropped.
												String indexv = EncodeFunction.get250Decode(field);
												String fieldNumber = indexv.substring(0, 2);
												int fNo = Integer.parseInt(fieldNumber);
												String fdata = null;
												if (fNo == 61) {
													fdata = indexv.substring(2);
												} else {
													fdata = indexv.substring(2).trim();
												}
												if (fNo == 35) {
													fullencryptionstatus = true;
													buf.append("Element 35 " + TxnUtil.getFormatTrackData(fdata) + "\n");
													iso.set(35, fdata);
												} else if (fNo == 2) {
													fullencryptionstatus = true;
													buf.append("Element 2 " + TxnUtil.getFormatCardNumber(fdata) + "\n");
													iso.set(2, fdata);
												} else if (fNo == 48) {
													buf.append("Element 48 " + fdata + "\n");
													iso.set(48, fdata);
												} else if (fNo == 4) {
													buf.append("Element 4 " + fdata + "\n");
													s.setAMOUNT(fdata);
													iso.set(4, fdata);
												} else if (fNo == 14) {
													buf.append("Element 14 xxxx" + "\n");
													iso.set(14, fdata);
												} else if (fNo == 45) {
													buf.append("Element 45 xxxx" + "\n");
													iso.set(45, fdata);
												} else if (fNo == 11) {
													buf.append("Element 11 " + fdata + "\n");
													iso.set(11, fdata);
												} else if (fNo == 55) {
													buf.append("Element 55 " + fdata + "\n");
													iso.set(55, ISOUtil.hex2byte(fdata));
												} else if (fNo == 3) {
													buf.append("Element 3 " + fdata + "\n");
													iso.set(3, fdata);
												} else if (fNo == 62) {
													buf.append("Element 62 " + fdata + "\n");
													iso.set(62, fdata);
												} else if (fNo == 37) {
													buf.append("Element 37 " + fdata + "\n");
													iso.set(37, fdata);
												} else if (fNo == 38) {
													buf.append("Element 38 " + fdata + "\n");
													iso.set(38, fdata);
												} else if (fNo == 47) {
													buf.append("Element 47 " + fdata + "\n");
													iso.set(47, fdata);
												} else if (fNo == 54) {
													buf.append("Element 54 " + fdata + "\n");
													iso.set(54, fdata);
												} else if (fNo == 12) {
													buf.append("Element 12 " + fdata + "\n");
													iso.set(12, fdata);
												} else if (fNo == 13) {
													buf.append("Element 13 " + fdata + "\n");
													iso.set(13, fdata);
												} else if (fNo == 42) {
													buf.append("Element 42 " + fdata + "\n");
													iso.set(42, fdata);
												} else if (fNo == 52) {
													buf.append("Element 52 xxxx" + "\n");
													iso.set(52, ISOUtil.hex2byte(fdata));
												} else if (fNo == 3) {
													buf.append("Element 3 " + fdata + "\n");
													iso.set(3, fdata);
												} else if (fNo == 61) {
													buf.append("Element 61 " + fdata + "\n");
													iso.set(61, fdata);
												} else if (fNo == 63) {
													buf.append("Element 63 " + fdata + "\n");
													iso.set(63, fdata);
												} else if (fNo == 60) {
													buf.append("Element 60 " + fdata + "\n");
													iso.set(60, fdata);
												} else if (fNo == 22) {
													buf.append("Element 22 " + fdata + "\n");
													iso.set(22, fdata);
												} else if (fNo == 23) {
													buf.append("Element 23 " + fdata + "\n");
													iso.set(23, fdata);
												} else if (fNo == 25) {
													buf.append("Element 25 " + fdata + "\n");
													iso.set(25, fdata);
												} else if (fNo == 39) {
													buf.append("Element 39 " + fdata + "\n");
													iso.set(39, fdata);
												} else if (fNo == 24) {
													buf.append("Element 24 " + fdata + "\n");
													iso.set(24, fdata);
												} else if (fNo == 41) {
													buf.append("Element 41 " + fdata + "\n");
													iso.set(41, fdata);
												} else if (fNo == 49) {
													buf.append("Element 49 " + fdata + "\n");
													iso.set(49, fdata);
												}
											}
										}
										// The decrypted summary goes to the security log, with
										// sensitive elements already masked above.
										LogFileHandler.logWriter(buf.toString(), s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
										buf = null;
									} else {
										msg = "Incorrect key check value for session TPK  ";
										s.setRESPONSECODE("C8");
										break validation;
									}
								}
								
								// The BIN is taken from track 2 when present, otherwise from field
								// 2, and only after decryption so that encrypted card data counts
								// too.
								if(iso.hasField(35)){
									s.setBIN(TxnUtil.getCardBIN(iso.getValue(35).toString()));
								}
								else if(iso.hasField(2)){
									s.setBIN(TxnUtil.getCardBIN(iso.getValue(2).toString()));
								}
								// Trace number and MID are read again because the decrypted block
								// may have replaced fields 11 and 42.
								if(iso.hasField(11))
									s.setTRACENO(iso.getValue(11).toString().trim());
								if(iso.hasField(42))
									s.setMID(iso.getValue(42).toString().trim());
								// The blocked-BIN check runs only when a BIN was found and the
								// terminal has BIN verification set to 1; a hit uses the same C4
								// code as a replay.
								if((s.getBIN() != null) && (tinf.getBLOCK_BIN_VERIFICATION_STATUS()==1)){
									if(TransactionProcess.isBlockedBIN(s,tinf.getBLOCK_BIN_PROFILE())){
										msg = "Found blocked BIN for terminal ";
										s.setRESPONSECODE("C4");
										break validation;
									}
								}
								
								// A null result with no channel found gives C1; a null result with
								// a channel found selects a permanent handler below; a non-null
								// result leaves pch null and chooses no handler here.
								ChannelInfor inf = TransactionProcess.getChannel(s);
								if (inf == null && !s.isCHANNEL_FOUND()) {
									msg = "Not registered channel ";
									s.setRESPONSECODE("C1");
									break validation;
								} else if (inf == null) {
									PermanentChannelHandler b_pch = null;
									// InitConfig.PERMANENT maps channel ids to permanent handlers;
									// an empty map gives C1 and a missing id gives E2.
									if(!InitConfig.PERMANENT.isEmpty()){
										if(InitConfig.PERMANENT.containsKey(s.getCHANNEL_ID())){
											pch = InitConfig.PERMANENT.get(s.getCHANNEL_ID());
											if(pch.getChannelInfor().getLOAD_BALANCE_STATUS() == 1){
												// In standby mode the primary is used while it is
												// connected, otherwise the secondary; both
												// disconnected gives E2.
												if(pch.getChannelInfor().getLOADBALANCE_METHOD() == SystemConfg.LOAD_BALANCE_STANDBY){
													if(!pch.isConnect()){
														b_pch = pch.getSecondaryHandler();
														if(!b_pch.isConnect()){
															msg = "Channel (primary and secondary) may be dropped ";
															s.setRESPONSECODE("E2");
														}
														else{
															s.setCHANLINFOR(b_pch.getChannelInfor());
															pch = b_pch;
														}
													}
													else{
														s.setCHANLINFOR(pch.getChannelInfor());
													}
												}
												else{
													// For alternating balance, turn comes from the
													// shared counter under the class lock and wraps to 0
													// once it reaches 9999; a counter at 9999 is reset,
													// giving turn 0 and leaving the counter at 1.
													int turn;
													synchronized(ProcessTLE.class){
														if(channelCounter >= 9999)
															channelCounter = 0;
														turn = channelCounter++;
													}
													// Even turns prefer the primary and fall back to the
													// secondary; odd turns prefer the secondary and fall
													// back to the primary; either way, both disconnected
													// gives E2.
													if((turn % 2)==0){
														if(!pch.isConnect()){
															b_pch = pch.getSecondaryHandler();
															if(!b_pch.isConnect()){
																msg = "Channel (primary and secondary) may be dropped ";
																s.setRESPONSECODE("E2");
															}
															else{
																s.setCHANLINFOR(b_pch.getChannelInfor());
																pch = b_pch;
															}
														}else{
															s.setCHANLINFOR(pch.getChannelInfor());
														}
													}else{
														b_pch = pch.getSecondaryHandler();
														if(!b_pch.isConnect()){
															if(!pch.isConnect()){
																msg = "Channel (primary and secondary) may be dropped ";
																s.setRESPONSECODE("E2");
															}else{
																s.setCHANLINFOR(pch.getChannelInfor());
															}
														}else{
															s.setCHANLINFOR(b_pch.getChannelInfor());
															pch = b_pch;
														}
													}
												}
											}
											else{
												// Without load balancing the channel information is
												// recorded even when disconnected, and the response
												// code becomes E2.
												s.setCHANLINFOR(pch.getChannelInfor());
												if(!pch.isConnect()){
													msg = "Channel may be dropped ";
													s.setRESPONSECODE("E2");
												}
											}
										}
										else{
											msg = "Unknown channel ID";
											s.setRESPONSECODE("E2");
										}
									}
									else{
										msg = "Channel has not configured yet";
										s.setRESPONSECODE("C1");
									}
								}
							}
						} else {
							msg = "Found invalid value for encryption level ";
							s.setRESPONSECODE("D6");
						}
					} else {
						msg = "Requested key type is not enabled";
						s.setRESPONSECODE("F7");
					}
				}
			}

			// The request continues only while the response code is still "00", meaning no check
			// above replaced it; E2 channel failures therefore also stop here.
			if ("00".equals(s.getRESPONSECODE())) {
				if ((s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_MAC)) {
					boolean vfmac0 = false;
					boolean vfmacf = false;
					// The MAC is computed over the message as now packed, with fields 57 and 64
					// removed and decrypted fields inserted; if it fails, the message is repacked
					// with the listener's alternative packager and checked again.
					byte[] mac0 = EncrypteFunction.CreateMAC(iso.pack(), s.getSESSION_MAC_KEY(), "Incoming_0_padding ",s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM());
					if (EncrypteFunction.compareMAC(mac0, s.getRECEVIEDMAC(),s)){
						vfmac0 = true;
						TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "MAC verification status of padding-0 (2 or 35) is passed ");
					}else {
						// setPackager stays on this ISO message, so after a padding-f match the
						// forwarded and response messages are also packed with it.
						iso.setPackager(s.getLISTINFOR().getISOPCK_F());
						byte[] macf = EncrypteFunction.CreateMAC(iso.pack(), s.getSESSION_MAC_KEY(), "Incoming_f_padding ",s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM());
						if (EncrypteFunction.compareMAC(macf, s.getRECEVIEDMAC(),s)){
							vfmacf = true;
							TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_INFOR, s.getTHREAD_NO(), "MAC verification status of padding-f (2 or 35) is passed ");
						}
					}
					// When neither MAC matches, the error reply is built here and processing
					// continues to responseProcessTLE with processError set, so that reply still
					// gets its header and MAC.
					if(!vfmac0 && !vfmacf) {
						msg = "Mac validation is failling  ";
						s.setRESPONSECODE("E1");
						processError = true;
						setErrorISOMsg(s, iso, msg);
					} else if (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) {
						// In full mode only 0200 requests must have had field 2 or 35 encrypted;
						// every other MTI is treated as satisfied.
						if(!"0200".equals(s.getMTI()))
							fullencryptionstatus = true;
						if (fullencryptionstatus) {
							// A true result means the channel will deliver the reply later, so
							// null is returned and no response is built now.
							if (sendMassage(s, iso, pch)) {
								return null;
							}
						}
						else{
							msg = "Field  2 or 35 at least is required to be enabled encryption )  ";
							s.setRESPONSECODE("E4");
							processError = true;
							setErrorISOMsg(s, iso, msg);
						}
					} else {
						if (sendMassage(s, iso, pch)) {
							return null;
						}
					}
				} else {
					if (sendMassage(s, iso, pch)) {
						return null;
					}
				}
				// Reached after a synchronous host reply or after an E1 or E4 error; in both cases
				// the message is turned into the protected terminal response.
				responseProcessTLE(s, iso,processError);
			} else {
				// Validation failures get only the error fields, with no MAC or field 57 added.
				setErrorISOMsg(s, iso, msg);
			}
			return iso;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the terminal response: computes the MAC over the message with its fields still in
	 * clear, moves selected fields into an encrypted field 57 in full mode, sets 57 and 64 for the
	 * mode in use and updates the terminal's key check values.
	 */
	public static ISOMsg responseProcessTLE(SessionManager s, ISOMsg isomsg, boolean perror) throws Exception {
		byte[] nacMac = new byte[8];
		StringBuffer buf = new StringBuffer();
		if ((s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_MAC)) {
			// The MAC is taken before any field is moved into field 57, so it covers the clear
			// response fields; nacMac is set into field 64 only in the same two modes.
			nacMac = EncrypteFunction.CreateMAC(isomsg.pack(), s.getSESSION_MAC_KEY(), "Outgoing ",s, HsmInit.getPROVIDER(), HsmInit.getTDES_CBC_TRANSFORM());
		}
		// Fields are taken in a fixed order, each only when present and enabled in
		// ResponseFieldStatus, then removed from the clear message; for application 0002
		// getAID0002output formats them, otherwise the two-digit field number and value are
		// get250-encoded and followed by the delimiter.
		if (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) {
			buf.append("\nFields to be encrypted in response\n");
			StringBuffer responseFields = new StringBuffer();
			boolean status = false;
			if ((isomsg.hasField(2)) && (ResponseFieldStatus.isF2())) {
				buf.append("Element 2 " + TxnUtil.getFormatCardNumber(isomsg.getValue(2).toString()) + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(2).toString(), 2));
				} else {
					responseFields.append(EncodeFunction.get250Encode("02" + isomsg.getValue(2).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(2);
				status = true;
			}

			if ((isomsg.hasField(3)) && (ResponseFieldStatus.isF3())) {
				buf.append("Element 3 " + isomsg.getValue(3).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(3).toString(), 3));
				} else {
					responseFields.append(EncodeFunction.get250Encode("03" + isomsg.getValue(3).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(3);
				status = true;
			}

			if ((isomsg.hasField(4)) && (ResponseFieldStatus.isF4())) {
				buf.append("Element 4 " + isomsg.getValue(4).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(4).toString(), 4));
				} else {
					// For example, field 4 "000000001000" is encoded from "04000000001000" and
					// then followed by the header delimiter.
					responseFields.append(EncodeFunction.get250Encode("04" + isomsg.getValue(4).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(4);
				status = true;
			}

			if ((isomsg.hasField(11)) && (ResponseFieldStatus.isF11())) {
				buf.append("Element 11 " + isomsg.getValue(11).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(11).toString(), 11));
				} else {
					responseFields.append(EncodeFunction.get250Encode("11" + isomsg.getValue(11).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(11);
				status = true;
			}

			if ((isomsg.hasField(12)) && (ResponseFieldStatus.isF12())) {
				buf.append("Element 12 " + isomsg.getValue(12).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(12).toString(), 12));
				} else {
					responseFields.append(EncodeFunction.get250Encode("12" + isomsg.getValue(12).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(12);
				status = true;
			}

			if ((isomsg.hasField(13)) && (ResponseFieldStatus.isF13())) {
				buf.append("Element 13 " + isomsg.getValue(13).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(13).toString(), 13));
				} else {
					responseFields.append(EncodeFunction.get250Encode("13" + isomsg.getValue(13).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(13);
				status = true;
			}

			if ((isomsg.hasField(14)) && (ResponseFieldStatus.isF14())) {
				buf.append("Element 14 " + isomsg.getValue(14).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(14).toString(), 14));
				} else {
					responseFields.append(EncodeFunction.get250Encode("14" + isomsg.getValue(14).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(14);
				status = true;
			}

			if ((isomsg.hasField(22)) && (ResponseFieldStatus.isF22())) {
				buf.append("Element 22 " + isomsg.getValue(22).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(22).toString(), 22));
				} else {
					responseFields.append(EncodeFunction.get250Encode("22" + isomsg.getValue(22).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(22);
				status = true;
			}

			if ((isomsg.hasField(23)) && (ResponseFieldStatus.isF23())) {
				buf.append("Element 23 " + isomsg.getValue(23).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(23).toString(), 23));
				} else {
					responseFields.append(EncodeFunction.get250Encode("23" + isomsg.getValue(23).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(23);
				status = true;
			}

			if ((isomsg.hasField(24)) && (ResponseFieldStatus.isF24())) {
				buf.append("Element 24 " + isomsg.getValue(24).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(24).toString(), 24));
				} else {
					responseFields.append(EncodeFunction.get250Encode("24" + isomsg.getValue(24).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(24);
				status = true;
			}

			if ((isomsg.hasField(25)) && (ResponseFieldStatus.isF25())) {
				buf.append("Element 25 " + isomsg.getValue(25).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(25).toString(), 25));
				} else {
					responseFields.append(EncodeFunction.get250Encode("25" + isomsg.getValue(25).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(25);
				status = true;
			}

			if ((isomsg.hasField(35)) && (ResponseFieldStatus.isF35())) {
				buf.append("Element 35 " + TxnUtil.getFormatTrackData(isomsg.getValue(35).toString()) + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(35).toString(), 35));
				} else {
					responseFields.append(EncodeFunction.get250Encode("35" + isomsg.getValue(35).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(35);
				status = true;
			}

			if ((isomsg.hasField(37)) && (ResponseFieldStatus.isF37())) {
				buf.append("Element 37 " + isomsg.getValue(37).toString() + "\n");
				// The RRN and authorisation code are copied to the session before their fields are
				// moved into the encrypted block.
				s.setRRN(isomsg.getValue(37).toString());
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(37).toString(), 37));
				} else {
					responseFields.append(EncodeFunction.get250Encode("37" + isomsg.getValue(37).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(37);
				status = true;
			}

			if ((isomsg.hasField(38)) && (ResponseFieldStatus.isF38())) {
				buf.append("Element 38 " + isomsg.getValue(38).toString() + "\n");
				s.setAUTHOCODE(isomsg.getValue(38).toString());
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(38).toString(), 38));
				} else {
					responseFields.append(EncodeFunction.get250Encode("38" + isomsg.getValue(38).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(38);
				status = true;
			}

			// Field 39 is moved only when there was no processing error, so an error reply keeps
			// its code in clear and the session code is not overwritten.
			if ((isomsg.hasField(39)) && (ResponseFieldStatus.isF39()) && !perror) {
				buf.append("Element 39 " + isomsg.getValue(39).toString() + "\n");
				s.setRESPONSECODE(isomsg.getValue(39).toString());
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(39).toString(), 39));
				} else {
					responseFields.append(EncodeFunction.get250Encode("39" + isomsg.getValue(39).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(39);
				status = true;
			}

			if ((isomsg.hasField(42)) && (ResponseFieldStatus.isF42())) {
				buf.append("Element 42 " + isomsg.getValue(42).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(42).toString(), 42));
				} else {
					responseFields.append(EncodeFunction.get250Encode("42" + isomsg.getValue(42).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(42);
				status = true;
			}

			if ((isomsg.hasField(41)) && (ResponseFieldStatus.isF41())) {
				buf.append("Element 41 " + isomsg.getValue(41).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(41).toString(), 41));
				} else {
					responseFields.append(EncodeFunction.get250Encode("41" + isomsg.getValue(41).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(41);
				status = true;
			}

			if ((isomsg.hasField(45)) && (ResponseFieldStatus.isF45())) {
				buf.append("Element 45 xxxx" + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(45).toString(), 45));
				} else {
					responseFields.append(EncodeFunction.get250Encode("45" + isomsg.getValue(45).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(45);
				status = true;
			}

			if ((isomsg.hasField(47)) && (ResponseFieldStatus.isF47())) {
				buf.append("Element 47 " + isomsg.getValue(47).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(47).toString(), 47));
				} else {
					responseFields.append(EncodeFunction.get250Encode("47" + isomsg.getValue(47).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(47);
				status = true;
			}

			if ((isomsg.hasField(48)) && (ResponseFieldStatus.isF48())) {
				buf.append("Element 48 " + isomsg.getValue(48).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(48).toString(), 48));
				} else {
					responseFields.append(EncodeFunction.get250Encode("48" + isomsg.getValue(48).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(48);
				status = true;
			}

			if ((isomsg.hasField(52)) && (ResponseFieldStatus.isF52())) {
				// Fields 52 and 55 hold bytes and are converted to hex text before encoding.
				String f52 = "52" + ISOUtil.hexString((byte[])isomsg.getValue(52));
				buf.append("Element 52 " + isomsg.getValue(52).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(f52, 52));
				} else {
					responseFields.append(EncodeFunction.get250Encode(f52, true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(52);
				status = true;
			}

			if ((isomsg.hasField(54)) && (ResponseFieldStatus.isF54())) {
				buf.append("Element 54 " + isomsg.getValue(54).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(54).toString(), 54));
				} else {
					responseFields.append(EncodeFunction.get250Encode("54" + isomsg.getValue(54).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(54);
				status = true;
			}

			if ((isomsg.hasField(55)) && (ResponseFieldStatus.isF55())) {
				String f55 = "55" + ISOUtil.hexString((byte[])isomsg.getValue(55));
				buf.append("Element 55 " + ISOUtil.hexString((byte[]) isomsg.getValue(55)) + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					f55 = ISOUtil.hexString((byte[])isomsg.getValue(55));
					responseFields.append(TxnUtil.getAID0002output(f55, 55));
				} else {
					responseFields.append(EncodeFunction.get250Encode(f55, true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(55);
				status = true;
			}

			if ((isomsg.hasField(60)) && (ResponseFieldStatus.isF60())) {
				buf.append("Element 60 " + isomsg.getValue(60).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(60).toString(), 60));
				} else {
					responseFields.append(EncodeFunction.get250Encode("60" + isomsg.getValue(60).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(60);
				status = true;
			}

			if ((isomsg.hasField(61)) && (ResponseFieldStatus.isF61())) {
				buf.append("Element 61 " + isomsg.getValue(61).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(61).toString(), 61));
				} else {
					responseFields.append(EncodeFunction.get250Encode("61" + isomsg.getValue(61).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(61);
				status = true;
			}

			if ((isomsg.hasField(62)) && (ResponseFieldStatus.isF62())) {
				buf.append("Element 62 " + isomsg.getValue(62).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(62).toString(), 62));
				} else {
					responseFields.append(EncodeFunction.get250Encode("62" + isomsg.getValue(62).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(62);
				status = true;
			}

			if ((isomsg.hasField(63)) && (ResponseFieldStatus.isF63())) {
				buf.append("Element 63 " + isomsg.getValue(63).toString() + "\n");
				if ("0002".equals(s.getTLE_H_APPID())) {
					responseFields.append(TxnUtil.getAID0002output(isomsg.getValue(63).toString(), 63));
				} else {
					responseFields.append(EncodeFunction.get250Encode("63" + isomsg.getValue(63).toString(), true) + s.getTLE_H_DELIMETER());
				}
				isomsg.unset(63);
				status = true;
			}

			String forNac57 = responseFields.toString();
			SecretKey responseKey = s.getSESSION_KEY();
			// The DUKPT B type encrypts the response under a separate response key, and its KVC in
			// hex replaces the header text from position 68 onward.
			if (Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE()) == SystemConfg.U_KEY_TYPE_PER_TXN_DUKPT_B) {
				responseKey = DUKPTFutureKey.getResponseKey(s);
				String res_kvc = ISOUtil.hexString(EncrypteFunction.createKVC(responseKey, HsmInit.getPROVIDER(), HsmInit.getTDES_ECB_TRANSFORM()));
				s.setTLE_H_HEADER(s.getTLE_H_HEADER().substring(0, 68) + res_kvc);
			}
			// status is true when at least one field was moved; with none, the block holds only
			// the ICV.
			if (status) {
				if ("0002".equals(s.getTLE_H_APPID())) {
					forNac57 = s.getICV() + forNac57;
					// For 0002 an odd-length hex string gets a trailing "0" so that it fills whole
					// bytes.
					if ((forNac57.length() % 2) == 1) {
						forNac57 = forNac57 + "0";
					}
				} else {
					// the trailing delimiter goes where the fields are then whole bytes
					if ((forNac57.length() % 2) == 1)
						forNac57 = forNac57.substring(0, forNac57.length() - 1);
					// The ICV is encoded without a trailing delimiter and placed in front of the
					// fields.
					forNac57 = EncodeFunction.get250Encode(s.getICV(), false) + forNac57;
				}
			} else {
				if ("0002".equals(s.getTLE_H_APPID())) {
					forNac57 = s.getICV();
				} else {
					forNac57 = EncodeFunction.get250Encode(s.getICV(), false);
				}
			}
			// The text is turned into a byte block by getfield578block, encrypted under the
			// response key with the configured IV, Base64-encoded and put after the header in
			// field 57.
			byte[] clearResponseData = EncodeFunction.getfield578block(forNac57);
			buf.append("Original field 57 in response length - " + clearResponseData.length + "\n");
			byte[] endata = EncrypteFunction.encrypt(responseKey, clearResponseData, HsmInit.getPROVIDER(), HsmInit.getENCR_MOE_CBC(), InitConfig.SER_IV, HsmInit.getTDES_CBC_TRANSFORM());
			buf.append("Encrypted field 57 in response  - " + ISOUtil.hexString(endata) + "\n");
			forNac57 = new String(Base64.encode(endata));
			forNac57 = s.getTLE_H_HEADER() + forNac57;
			buf.append("Encoded field 57 in response - " + forNac57 + "\n");
			isomsg.set(57, forNac57);
			LogFileHandler.logWriter(buf.toString(), s.getSESSIONID(), 2, SystemConfg.LOG_TYPE_SECURITY);
			buf = null;
		} else{
			// Outside full mode the RRN and authorisation code stay in clear fields and are only
			// copied to the session.
			if(isomsg.hasField(37))
				s.setRRN(isomsg.getValue(37).toString());
			if(isomsg.hasField(38))
				s.setAUTHOCODE(isomsg.getValue(38).toString());
		}

		if ((s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_FULL) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_MAC)) {
			isomsg.set(64, nacMac);
		}

		// MAC-only and plain responses carry just the header in field 57, with no encrypted part.
		if ((s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_MAC) || (s.getTLE_H_EN_MODE_CODE() == SystemConfg.ENLEVEL_PLAINT)) {
			isomsg.set(57, s.getTLE_H_HEADER());
		}
		// Key check records are updated only when a key was used; in multi-terminal mode both the
		// multi-terminal record and its KVC are updated.
		if (s.getTLE_H_EN_MODE_CODE() != SystemConfg.ENLEVEL_PLAINT) {
			if(s.isMULTI_TID_STATUS()){
				TransactionProcess.updateMultiTerminal(s);
				TransactionProcess.updateMultiTerminalKvc(s, Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE()));
			}else{
				TransactionProcess.updateTerminalKvc(s, Integer.parseInt(s.getTLE_H_UNIQ_KEY_TYPE()));
			}
		}	
		return isomsg;
	}

	/**
	 * Turns the message into an error reply: response MTI, the session's response code in field
	 * 39, the MAC, field 57 and fields 35, 45, 55 and 52 removed, and a generated RRN and
	 * authorisation code recorded in both message and session.
	 */
	public static void setErrorISOMsg(SessionManager s, ISOMsg iso, String msg) throws Exception {
		iso.set(0, TxnUtil.getResponseMTI(s.getMTI()));
		iso.set(39, s.getRESPONSECODE());
		if (iso.hasField(64)) {
			iso.unset(64);
		}
		if (iso.hasField(57)) {
			iso.unset(57);
		}
		if (iso.hasField(35)) {
			iso.unset(35);
		}
		if (iso.hasField(45)) {
			iso.unset(45);
		}
		if (iso.hasField(55)) {
			iso.unset(55);
		}
		if (iso.hasField(52)) {
			iso.unset(52);
		}
		// The RRN is the current date-time text with "02" appended, and the authorisation code is
		// the current time from ISODate.
		String rrn = TxnUtil.getDateTime()+"02";
		String authcode = ISODate.getTime(new Date());
		iso.set(37, rrn);
		iso.set(38, authcode);
		s.setRRN(rrn);
		s.setAUTHOCODE(authcode);
		s.setERROR_DESCRIPTION(msg);
		TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(), msg);
		LogFileHandler.logWriter(msg, s.getSESSIONID(), 1, SystemConfg.LOG_TYPE_FAIL);
	}

	/**
	 * Sends the message on the given handler, which is null when TransactionProcess.getChannel
	 * returned channel information; returns true when the reply will arrive later, false when the
	 * session already holds the reply.
	 */
	public static boolean sendMassage(SessionManager s, ISOMsg iso, PermanentChannelHandler pch) throws Exception {
		TxnUtil.printPacket(iso, "ISO message fields to channel \n", s.getLISTNER_ID());
		MessageSender.sendMessageToChannel(s, pch);
		// A CONTYPE_P channel marks the send as done and returns at once, so the caller returns
		// null and builds no response.
		if (s.getCHANLINFOR().getCONNECTEDTYPE() == SystemConfg.CONTYPE_P) {
			s.setCHANNEL_SEND_STATUS(true);
			return true;
		}
		// The session's current ISO message is read as the host reply; only this local reference
		// changes, and the caller keeps its own.
		iso = s.getISO_MESSAGE();
		// Channels using back-forward routing get field 24 set to the session's NII.
		if(s.getCHANLINFOR().getFORWADMETHOD()==SystemConfg.ROUT_BACK_FORWAD)
			iso.set(24, s.getNII());
		if(iso.hasField(39))
			s.setRESPONSECODE(iso.getValue(39).toString());
		else{
			TxnUtil.debug(s.getSESSIONID(), SystemConfg.LOG_TYPE_FAIL, s.getTHREAD_NO(),"Field 39 is not found  in channel response");
			// A reply without field 39 is given "96", so the session always ends with a response
			// code.
			iso.set(39, "96");
			s.setRESPONSECODE(iso.getValue(39).toString());
		}
		if (iso.hasField(37))
			s.setRRN(iso.getValue(37).toString());
		if (iso.hasField(38))
			s.setAUTHOCODE(iso.getValue(38).toString());
		// Any code other than "00" sets HOST_FAIL to false.
		if (!"00".equals(s.getRESPONSECODE()))
			s.setHOST_FAIL(false);
		return false;
	}
}
