/*
 * Holds the settings for one outbound host channel: primary host address and port, a secondary
 * address and port with load-balance flags, connect and read timeouts, header size and format, and
 * a jPOS GenericValidatingPackager with its ISO file name. Every field is private and reached only
 * through a plain getter and setter, which store and return values as given with no checks or
 * conversion. clone() makes a shallow field-by-field copy, so a copy can get its own settings
 * changed while still sharing the original's String and packager objects.
 */
package com.brivitra.line.util;

import org.jpos.iso.packager.GenericValidatingPackager;

public class ChannelInfor implements Cloneable {
	/**
	 * Int fields default to 0 and reference fields to null until their setter is called; the int
	 * codes (types, statuses, methods, formats) are stored as given, with no range check here.
	 */
	private String NIIGROUPNAME;
	private String HOSTIP;
	private int HOSTPORT;
	private String HOSTNAME;
	private int CONNECTEDTYPE;
	private int READ_TIMEOUT;
	private int CONN_TIMEOUT;
	private int STATUS;
	private int FORWADMETHOD;
	private int KEEPALIVE;
	private int HEADERSIZE;
	private int HEADERFORMAT;
	/**
	 * Packager held for this channel; a clone points to this same instance rather than a new one,
	 * so any change made inside it is seen through both objects.
	 */
	private GenericValidatingPackager ISOPCK;
	private int CHANNEL_ID;
	private int TPDU_STATUS;
	private String ISOFILENAME;
	private int LOAD_BALANCE_STATUS;
	private String SECONDARY_IP;
	private int SECONDARY_PORT;
	private int LOADBALANCE_METHOD;

	
	/**
	 * Relies on Object.clone, which succeeds here because the class implements Cloneable; it
	 * copies int values and reference fields as they are, so changing a primitive on the copy
	 * leaves the original alone while the packager object stays shared.
	 */
	@Override 
	public Object clone() throws CloneNotSupportedException 
    { 
        return super.clone(); 
    } 
	
	
	public int getLOADBALANCE_METHOD() {
		return LOADBALANCE_METHOD;
	}


	public void setLOADBALANCE_METHOD(int lOADBALANCE_METHOD) {
		LOADBALANCE_METHOD = lOADBALANCE_METHOD;
	}


	public String getISOFILENAME() {
		return ISOFILENAME;
	}


	public void setISOFILENAME(String iSOFILENAME) {
		ISOFILENAME = iSOFILENAME;
	}


	public int getLOAD_BALANCE_STATUS() {
		return LOAD_BALANCE_STATUS;
	}


	public void setLOAD_BALANCE_STATUS(int lOAD_BALANCE_STATUS) {
		LOAD_BALANCE_STATUS = lOAD_BALANCE_STATUS;
	}


	public String getSECONDARY_IP() {
		return SECONDARY_IP;
	}

	
	public void setSECONDARY_IP(String sECONDARY_IP) {
		SECONDARY_IP = sECONDARY_IP;
	}


	public int getSECONDARY_PORT() {
		return SECONDARY_PORT;
	}


	public void setSECONDARY_PORT(int sECONDARY_PORT) {
		SECONDARY_PORT = sECONDARY_PORT;
	}


	public int getTPDU_STATUS() {
		return TPDU_STATUS;
	}


	public void setTPDU_STATUS(int tPDU_STATUS) {
		TPDU_STATUS = tPDU_STATUS;
	}


	public int getCHANNEL_ID() {
		return CHANNEL_ID;
	}


	public void setCHANNEL_ID(int cHANNEL_ID) {
		CHANNEL_ID = cHANNEL_ID;
	}


	public GenericValidatingPackager getISOPCK() {
		return ISOPCK;
	}


	public void setISOPCK(GenericValidatingPackager iSOPCK) {
		ISOPCK = iSOPCK;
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


	public int getHEADERFORMAT() {
		return HEADERFORMAT;
	}


	public void setHEADERFORMAT(int hEADERFORMAT) {
		HEADERFORMAT = hEADERFORMAT;
	}


	public int getREAD_TIMEOUT() {
		return READ_TIMEOUT;
	}


	public void setREAD_TIMEOUT(int rEAD_TIMEOUT) {
		READ_TIMEOUT = rEAD_TIMEOUT;
	}


	public int getCONN_TIMEOUT() {
		return CONN_TIMEOUT;
	}


	public void setCONN_TIMEOUT(int cONN_TIMEOUT) {
		CONN_TIMEOUT = cONN_TIMEOUT;
	}


	public int getFORWADMETHOD() {
		return FORWADMETHOD;
	}


	public void setFORWADMETHOD(int forwadmethod) {
		FORWADMETHOD = forwadmethod;
	}


	public String getNIIGROUPNAME() {
		return NIIGROUPNAME;
	}


	public void setNIIGROUPNAME(String niigroupname) {
		NIIGROUPNAME = niigroupname;
	}


	public String getHOSTIP() {
		return HOSTIP;
	}


	public void setHOSTIP(String hostip) {
		HOSTIP = hostip;
	}


	public int getHOSTPORT() {
		return HOSTPORT;
	}


	public void setHOSTPORT(int hostport) {
		HOSTPORT = hostport;
	}


	public String getHOSTNAME() {
		return HOSTNAME;
	}


	public void setHOSTNAME(String hostname) {
		HOSTNAME = hostname;
	}


	public int getCONNECTEDTYPE() {
		return CONNECTEDTYPE;
	}


	public void setCONNECTEDTYPE(int connectedtype) {
		CONNECTEDTYPE = connectedtype;
	}


	public int getSTATUS() {
		return STATUS;
	}


	public void setSTATUS(int status) {
		STATUS = status;
	}
	

	
}
