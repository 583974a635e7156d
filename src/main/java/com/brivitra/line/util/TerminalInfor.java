/*
 * Holds one terminal row as plain fields with getters and setters and does no checking or other
 * work.
 */
package com.brivitra.line.util;

/**
 * @file : TerminalInfor.java
 * @description : bean class for a terminal row (EPIC_TLE_TERMINAL)
 */
public class TerminalInfor {
	/**
	 * Until a setter runs, the String and byte array fields are null and the numeric fields are 0.
	 * A bean that is only partly filled therefore reads as status 0 and counter 0 instead of
	 * failing.
	 */
	private String TID;
	private String MID;
	private String SERIALNO;
	private int ENCRYPTIONSLEVELS;
	private int STATUS;
	private int BLOCK_BIN_PROFILE;
	private int BLOCK_BIN_VERIFICATION_STATUS;
	/**
	 * The byte array fields hold the caller's array itself. Setters store the reference and
	 * getters return it, so a change made to the array later also changes the bean.
	 */
	private byte[] OLDKVC;
	private long TXNCOUNTOR;
	private String KEYID;
	private byte[] TMKKVC;
	private byte[] MEKKVC;
	private byte[] ETMKSESSIONKEY;
	private byte[] EMKESESSIONKEY;

	public void setTID(String TID) {
		this.TID = TID;
	}

	public void setMID(String MID) {
		this.MID = MID;
	}

	public void setSERIALNO(String SERIALNO) {
		this.SERIALNO = SERIALNO;
	}

	public int getENCRYPTIONSLEVELS() {
		return ENCRYPTIONSLEVELS;
	}

	public void setENCRYPTIONSLEVELS(int ENCRYPTIONSLEVELS) {
		this.ENCRYPTIONSLEVELS = ENCRYPTIONSLEVELS;
	}

	public int getSTATUS() {
		return STATUS;
	}

	public void setSTATUS(int STATUS) {
		this.STATUS = STATUS;
	}

	public int getBLOCK_BIN_PROFILE() {
		return BLOCK_BIN_PROFILE;
	}

	public void setBLOCK_BIN_PROFILE(int BLOCK_BIN_PROFILE) {
		this.BLOCK_BIN_PROFILE = BLOCK_BIN_PROFILE;
	}

	public int getBLOCK_BIN_VERIFICATION_STATUS() {
		return BLOCK_BIN_VERIFICATION_STATUS;
	}

	public void setBLOCK_BIN_VERIFICATION_STATUS(int BLOCK_BIN_VERIFICATION_STATUS) {
		this.BLOCK_BIN_VERIFICATION_STATUS = BLOCK_BIN_VERIFICATION_STATUS;
	}

	public byte[] getOLDKVC() {
		return OLDKVC;
	}

	/**
	 * Any array is kept as passed, null included, and no length is enforced for the check value.
	 */
	public void setOLDKVC(byte[] OLDKVC) {
		this.OLDKVC = OLDKVC;
	}

	public long getTXNCOUNTOR() {
		return TXNCOUNTOR;
	}

	public void setTXNCOUNTOR(long TXNCOUNTOR) {
		this.TXNCOUNTOR = TXNCOUNTOR;
	}

	public String getKEYID() {
		return KEYID;
	}

	public void setKEYID(String KEYID) {
		this.KEYID = KEYID;
	}

	public void setTMKKVC(byte[] TMKKVC) {
		this.TMKKVC = TMKKVC;
	}

	public void setMEKKVC(byte[] MEKKVC) {
		this.MEKKVC = MEKKVC;
	}

	/**
	 * Returns the stored array, not a copy.
	 */
	public byte[] getETMKSESSIONKEY() {
		return ETMKSESSIONKEY;
	}

	public void setETMKSESSIONKEY(byte[] ETMKSESSIONKEY) {
		this.ETMKSESSIONKEY = ETMKSESSIONKEY;
	}

	public byte[] getEMKESESSIONKEY() {
		return EMKESESSIONKEY;
	}

	public void setEMKESESSIONKEY(byte[] EMKESESSIONKEY) {
		this.EMKESESSIONKEY = EMKESESSIONKEY;
	}
}
