/*
 * Bit-set helpers for the DUKPT future-key derivation. They build the 21-bit counter from the KSN
 * counter hex, hold the single-bit shift register that terminalFuturKey walks upward from index 0,
 * and turn counter bits back into the six-hex-digit counter field that is appended to the KSN
 * serial part. getCounterValue reuses the same bit layout to give the counter as a number.
 */
package com.brivitra.line.security.esm.dukpt;

import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.SessionManager;
import com.brivitra.line.util.TxnUtil;

import java.util.BitSet;

import org.jpos.iso.ISOUtil;

public class DUKPTHelpMethod {

	public static void printBitset(BitSet bit, String msg, SessionManager session) throws Exception {
		StringBuffer bf = new StringBuffer();
		// Only indexes below length() are printed, so clear bits above the highest set bit are
		// left out, and an empty set prints nothing.
		for (int i = 0; i < bit.length(); i++) {
			if (bit.get(i)) {
				bf.append("1");
			} else {
				bf.append("0");
			}
		}
		TxnUtil.debug(session.getSESSIONID(), SystemConfg.LOG_TYPE_SECURITY, session.getTHREAD_NO(), msg + ", length is " + bit.length() + " [ "
				+ bf.toString() + " ]");
	}
	
	public static BitSet getMostSetBitSet(int index) throws Exception {

		BitSet bitset = new BitSet();
		bitset.set(index, true);

		return bitset;
	}
	
	public static BitSet initSR21BitSet() throws Exception {
		BitSet bitset = new BitSet();
		// Only index 0 is set, so the register starts at the first counter bit.
		bitset.set(0, true);

		return bitset;
	}
	
	public static BitSet shiftOneBitRightOfSR(BitSet bitset) throws Exception {
		// Moves the lowest set bit up one index in place and returns the same set, e.g. {3}
		// becomes {4}; an empty set comes back unchanged.
		for (int i = 0; i < 22; i++) {
			if (bitset.get(i)) {
				bitset.set(i, false);
				bitset.set(i + 1, true);
				break;
			}
		}
		return bitset;
	}
	
	public static BitSet getCounter21Bits(String TC) throws Exception {		// counter bits 4 to 24 of the given hex value
		BitSet bitset = new BitSet();
		ISOUtil.byte2BitSet(bitset, ISOUtil.hex2byte(TC), 0);
		
		// Keeps indexes 4 through 24, which is 21 bits, re-based to indexes 0 to 20.
		bitset = bitset.get(4, 25);

		return bitset;
	}
	
	public static String getTChexValue(BitSet tcbit) throws Exception {

		BitSet temp = new BitSet();
		temp.set(0, false);
		temp.set(1, true);
		temp.set(2, true);
		temp.set(3, true);

		// Counter bit i lands at index i + 4, after the three flag bits set at indexes 1 to 3.
		for (int i = 0; i < tcbit.length(); i++) {
			if (tcbit.get(i)) {
				temp.set(i + 4, true);
			} else {
				temp.set(i + 4, false);
			}
		}

		return ISOUtil.hexString(ISOUtil.bitSet2byte(temp)).substring(0, 6);
	}
	
	public static BitSet getRightMostSetBitset(BitSet bitset) throws Exception {

		boolean done = true;
		BitSet srbitset = new BitSet();

		// Scanning runs down from 20, so only the highest set index survives, e.g. {2, 5} gives
		// {5}.
		for (int i = 20; i >= 0; i--) {
			if (bitset.get(i)) {
				if (done) {
					srbitset.set(i, true);
					done = false;
				} else {
					srbitset.set(i, false);
				}
			} else {
				srbitset.set(i, false);
			}
		}
		return srbitset;
	}
	
	/**
	 * Same layout as getTChexValue but with the top three bits cleared, so "E00005" gives 5. The
	 * result is also stored in the session.
	 */
	public static Long getCounterValue(SessionManager session) throws Exception {
		BitSet temp = new BitSet();
		BitSet tcbit = DUKPTHelpMethod.getCounter21Bits(session.getTLE_H_COUNTOR());
		temp.set(0, false);
		temp.set(1, false);
		temp.set(2, false);
		temp.set(3, false);

		for (int i = 0; i < tcbit.length(); i++) {
			if (tcbit.get(i)) {
				temp.set(i + 4, true);
			} else {
				temp.set(i + 4, false);
			}
		}
		// The six hex digits are parsed as base 16 and stored in the session, then read back as
		// the return value.
		session.setDUKPT_COUNTER(Long.parseLong(ISOUtil.hexString(ISOUtil.bitSet2byte(temp)).substring(0, 6), 16));
		return session.getDUKPT_COUNTER();
	}
	
}
