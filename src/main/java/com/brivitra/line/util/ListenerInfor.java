/*
 * Holds the settings for one inbound listener: its name and port, connection type, read timeout,
 * keep-alive flag, header size and format, TPDU status, an id, the ISO definition file name, and
 * two jPOS GenericValidatingPackager slots. Each field is private with a plain getter and setter
 * that store and return values unchanged, with ints at 0 and references null until set.
 */
package com.brivitra.line.util;

import org.jpos.iso.packager.GenericValidatingPackager;

/**
 * @file : ListenerInfor.java
 * @description : bean class for ListenerInfor object
 */
public class ListenerInfor {
	private String NAME;
	private int PORT;
	private int CONNECTIONTYPE;
	private int READTIMEOUT;
	private int KEEPALIVE;
	private int HEADERSIZE;
	private int STATUS;
	private int HEADERFORMAT;
	private String ISOFILENAME;
	private int TPDU_STATUS;
	private int LID;
	/**
	 * Two separate packager slots, ISOPCK_0 and ISOPCK_F; this class never links them to each
	 * other or to ISOFILENAME, so callers choose which one to use and must set each one they need.
	 */
	private GenericValidatingPackager ISOPCK_0;
	private GenericValidatingPackager ISOPCK_F;
	
	
	public GenericValidatingPackager getISOPCK_F() {
		return ISOPCK_F;
	}


	public void setISOPCK_F(GenericValidatingPackager iSOPCK_F) {
		ISOPCK_F = iSOPCK_F;
	}


	public int getLID() {
		return LID;
	}


	public void setLID(int lID) {
		LID = lID;
	}


	public int getTPDU_STATUS() {
		return TPDU_STATUS;
	}


	public void setTPDU_STATUS(int tPDU_STATUS) {
		TPDU_STATUS = tPDU_STATUS;
	}


	public GenericValidatingPackager getISOPCK_0() {
		return ISOPCK_0;
	}


	public void setISOPCK_0(GenericValidatingPackager iSOPCK_0) {
		ISOPCK_0 = iSOPCK_0;
	}


	public String getNAME() {
		return NAME;
	}

	public void setNAME(String nAME) {
		NAME = nAME;
	}

	public int getPORT() {
		return PORT;
	}

	public void setPORT(int pORT) {
		PORT = pORT;
	}

	public int getCONNECTIONTYPE() {
		return CONNECTIONTYPE;
	}

	public void setCONNECTIONTYPE(int cONNECTIONTYPE) {
		CONNECTIONTYPE = cONNECTIONTYPE;
	}

	public int getREADTIMEOUT() {
		return READTIMEOUT;
	}

	public void setREADTIMEOUT(int rEADTIMEOUT) {
		READTIMEOUT = rEADTIMEOUT;
	}

	public int getKEEPALIVE() {
		return KEEPALIVE;
	}

	public void setKEEPALIVE(int kEEPALIVE) {
		KEEPALIVE = kEEPALIVE;
	}

	public int getHEADERSIZE() {
		return HEADERSIZE;
	}

	public void setHEADERSIZE(int hEADERSIZE) {
		HEADERSIZE = hEADERSIZE;
	}

	public int getSTATUS() {
		return STATUS;
	}

	public void setSTATUS(int sTATUS) {
		STATUS = sTATUS;
	}

	public int getHEADERFORMAT() {
		return HEADERFORMAT;
	}

	public void setHEADERFORMAT(int hEADERFORMAT) {
		HEADERFORMAT = hEADERFORMAT;
	}

	public String getISOFILENAME() {
		return ISOFILENAME;
	}

	public void setISOFILENAME(String iSOFILENAME) {
		ISOFILENAME = iSOFILENAME;
	}

}
