/*
 * Carries one field-engineer record: identity and bank details, a serial number, a key-issue
 * algorithm code and download limits, counters, status, PIN-verification setting, and binary key
 * material in PINBLOCK, EFWK and KVC, plus string values in MODULES and EXPONENT. Each field is
 * private with a plain getter and setter that store and return values unchanged. Dates are held as
 * strings and never parsed here, ints start at 0 and references at null until set.
 */
package com.brivitra.line.util;

public class FieldEngineerInfor {
	private int SID;
	private String SERIALNO;
	private String OFFICERNAME;
	private String BANKNAME;
	private String LOCATION;
	private int SELECTEDVICE;
	private int KEYISSUEDALGO;
	private String REGDATE;
	private int MAXTMKDOWNLOD;
	private int MAXCOUNTOR;
	/**
	 * Byte-array fields (PINBLOCK, EFWK, KVC) are kept by reference: the setters keep the caller's
	 * array and the getters hand back that same array, so writing into a returned array changes
	 * this object's data.
	 */
	private byte[] PINBLOCK;
	private String MODULES;
	private String EXPONENT;
	private byte[] EFWK;
	private byte[] KVC;
	private int MAXPINCOUNTOR;
	private String LASTUPDATEDATE;
	/**
	 * STATUS and PINVERIFICATION are stored as raw ints with no check on their range.
	 */
	private int STATUS;
	private int PINVERIFICATION;
	/**
	 * COUNTOR is a String while MAXCOUNTOR and MAXPINCOUNTOR are ints, so comparing a counter with
	 * its limit needs a conversion by the caller.
	 */
	private String COUNTOR;
	
	
	public String getCOUNTOR() {
		return COUNTOR;
	}


	public void setCOUNTOR(String countor) {
		COUNTOR = countor;
	}


	public int getPINVERIFICATION() {
		return PINVERIFICATION;
	}


	public void setPINVERIFICATION(int pinverification) {
		PINVERIFICATION = pinverification;
	}


	public int getSID() {
		return SID;
	}


	public void setSID(int sid) {
		SID = sid;
	}


	public String getSERIALNO() {
		return SERIALNO;
	}


	public void setSERIALNO(String serialno) {
		SERIALNO = serialno;
	}


	public String getOFFICERNAME() {
		return OFFICERNAME;
	}


	public void setOFFICERNAME(String officername) {
		OFFICERNAME = officername;
	}


	public String getBANKNAME() {
		return BANKNAME;
	}


	public void setBANKNAME(String bankname) {
		BANKNAME = bankname;
	}


	public String getLOCATION() {
		return LOCATION;
	}


	public void setLOCATION(String location) {
		LOCATION = location;
	}


	public int getSELECTEDVICE() {
		return SELECTEDVICE;
	}


	public void setSELECTEDVICE(int selectedvice) {
		SELECTEDVICE = selectedvice;
	}


	public int getKEYISSUEDALGO() {
		return KEYISSUEDALGO;
	}


	public void setKEYISSUEDALGO(int keyissuedalgo) {
		KEYISSUEDALGO = keyissuedalgo;
	}


	public String getREGDATE() {
		return REGDATE;
	}


	public void setREGDATE(String regdate) {
		REGDATE = regdate;
	}


	public int getMAXTMKDOWNLOD() {
		return MAXTMKDOWNLOD;
	}


	public void setMAXTMKDOWNLOD(int maxtmkdownlod) {
		MAXTMKDOWNLOD = maxtmkdownlod;
	}


	public int getMAXCOUNTOR() {
		return MAXCOUNTOR;
	}


	public void setMAXCOUNTOR(int maxcountor) {
		MAXCOUNTOR = maxcountor;
	}


	public byte[] getPINBLOCK() {
		return PINBLOCK;
	}


	public void setPINBLOCK(byte[] pinblock) {
		PINBLOCK = pinblock;
	}


	public String getMODULES() {
		return MODULES;
	}


	public void setMODULES(String modules) {
		MODULES = modules;
	}


	public String getEXPONENT() {
		return EXPONENT;
	}

	
	public void setEXPONENT(String exponent) {
		EXPONENT = exponent;
	}


	public byte[] getEFWK() {
		return EFWK;
	}


	public void setEFWK(byte[] efwk) {
		EFWK = efwk;
	}


	public byte[] getKVC() {
		return KVC;
	}


	public void setKVC(byte[] kvc) {
		KVC = kvc;
	}


	public int getMAXPINCOUNTOR() {
		return MAXPINCOUNTOR;
	}


	public void setMAXPINCOUNTOR(int maxpincountor) {
		MAXPINCOUNTOR = maxpincountor;
	}


	public String getLASTUPDATEDATE() {
		return LASTUPDATEDATE;
	}


	public void setLASTUPDATEDATE(String lastupdatedate) {
		LASTUPDATEDATE = lastupdatedate;
	}


	public int getSTATUS() {
		return STATUS;
	}


	public void setSTATUS(int status) {
		STATUS = status;
	}
	


	

	

}
