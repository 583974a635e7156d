/*
 * Holds the settings of one socket listener as plain fields with getters and setters. clone copies
 * it field by field through Object.clone, so a clone shares the PermanentReceiver and the private
 * object with the original rather than copying them.
 */
package epic.com.core.listener.init;

import epic.com.core.listener.socket.PermanentReceiver;

/**
 * This object will hold all configuration related to the Listener
 * 
 */
public class APIListenerCfg implements Cloneable{
	
	
	private String LISTENER_LOGFILE_PATH;
	private String LISTENER_NAME;
	private String LISTENER_LOGFILE_PREFIX;
	private  int LISTENER_PORT;
	private int LISTENER_READ_TIMEOUT;
	private int LISTENER_BACKLOG_SZIE;     
	private String LISTENER_UID;                                            
	/**
	 * Test sets this from APISysConfig.LISTENER_TYPE_PERMANENT or LISTENER_TYPE_UNPERMANENT;
	 * APIMessageProcess chooses the reply path by the same values on the session.
	 */
	private int LISTENER_TYPE;  
	private String LISTENER_ID; 
	private String LISTENER_CLIENT_IP;       
	/**
	 * Test stores the code APISysConfig.LISTENER_HEADER_SIZE_2_BYTE (value 1) here, a code and not
	 * a byte count.
	 */
	private int LISTENER_HEADER_SIZE;  
	/**
	 * Compared with APISysConfig.MESSAGE_FROM_LISTENER or MESSAGE_FROM_CHANNEL values.
	 */
	private int 						LISTENER_MESSAGE_FROM;  
	private PermanentReceiver			LISTENER_OB_MHNDLER;
	/**
	 * Opaque per-listener object; Test stores an APISession here, and Process casts it back to
	 * APISession, so another type there would raise ClassCastException.
	 */
	private Object 						LISTENER_OB_PRIVATE;
	/**
	 * Test sets APISysConfig.LISTENER_HEADER_FMT_HEX (1) or LISTENER_HEADER_FMT_ASCII (2).
	 */
	private int LISTENER_HEADER_FORMAT;  //(A,H)
	

	/**
	 * Works without throwing because the class implements Cloneable; the copy is shallow.
	 */
	public  Object clone() throws CloneNotSupportedException{
		     return super.clone();
	}

	

	
	public Object getLISTENER_OB_PRIVATE() {
		return LISTENER_OB_PRIVATE;
	}

	public void setLISTENER_OB_PRIVATE(Object lISTENER_OB_PRIVATE) {
		LISTENER_OB_PRIVATE = lISTENER_OB_PRIVATE;
	}

	public PermanentReceiver getLISTENER_OB_MHNDLER() {
		return LISTENER_OB_MHNDLER;
	}

	public void setLISTENER_OB_MHNDLER(PermanentReceiver lISTENER_OB_MHNDLER) {
		LISTENER_OB_MHNDLER = lISTENER_OB_MHNDLER;
	}

	public int getLISTENER_HEADER_SIZE() {
		return LISTENER_HEADER_SIZE;
	}

	public void setLISTENER_HEADER_SIZE(int lISTENER_HEADER_SIZE) {
		LISTENER_HEADER_SIZE = lISTENER_HEADER_SIZE;
	}

	public int getLISTENER_HEADER_FORMAT() {
		return LISTENER_HEADER_FORMAT;
	}

	public void setLISTENER_HEADER_FORMAT(int lISTENER_HEADER_FORMAT) {
		LISTENER_HEADER_FORMAT = lISTENER_HEADER_FORMAT;
	}

	public String getLISTENER_ID() {
		return LISTENER_ID;
	}

	public void setLISTENER_ID(String lISTENER_ID) {
		LISTENER_ID = lISTENER_ID;
	}

	public String getLISTENER_CLIENT_IP() {
		return LISTENER_CLIENT_IP;
	}

	public void setLISTENER_CLIENT_IP(String lISTENER_CLIENT_IP) {
		LISTENER_CLIENT_IP = lISTENER_CLIENT_IP;
	}

	public int getLISTENER_TYPE() {
		return LISTENER_TYPE;
	}

	public void setLISTENER_TYPE(int lISTENER_TYPE) {
		LISTENER_TYPE = lISTENER_TYPE;
	}

	public String getLISTENER_UID() {
		return LISTENER_UID;
	}

	public void setLISTENER_UID(String lISTENER_UID) {
		LISTENER_UID = lISTENER_UID;
	}

	public String getLISTENER_LOGFILE_PATH() {
		return LISTENER_LOGFILE_PATH;
	}

	public void setLISTENER_LOGFILE_PATH(String lISTENER_LOGFILE_PATH) {
		LISTENER_LOGFILE_PATH = lISTENER_LOGFILE_PATH;
	}

	public String getLISTENER_NAME() {
		return LISTENER_NAME;
	}

	public void setLISTENER_NAME(String lISTENER_NAME) {
		LISTENER_NAME = lISTENER_NAME;
	}

	public String getLISTENER_LOGFILE_PREFIX() {
		return LISTENER_LOGFILE_PREFIX;
	}

	public void setLISTENER_LOGFILE_PREFIX(String lISTENER_LOGFILE_PREFIX) {
		LISTENER_LOGFILE_PREFIX = lISTENER_LOGFILE_PREFIX;
	}

	public int getLISTENER_PORT() {
		return LISTENER_PORT;
	}

	public void setLISTENER_PORT(int lISTENER_PORT) {
		LISTENER_PORT = lISTENER_PORT;
	}

	public int getLISTENER_READ_TIMEOUT() {
		return LISTENER_READ_TIMEOUT;
	}

	public void setLISTENER_READ_TIMEOUT(int lISTENER_READ_TIMEOUT) {
		LISTENER_READ_TIMEOUT = lISTENER_READ_TIMEOUT;
	}

	public int getLISTENER_BACKLOG_SZIE() {
		return LISTENER_BACKLOG_SZIE;
	}

	public void setLISTENER_BACKLOG_SZIE(int lISTENER_BACKLOG_SZIE) {
		LISTENER_BACKLOG_SZIE = lISTENER_BACKLOG_SZIE;
	}

	public int getLISTENER_MESSAGE_FROM() {
		return LISTENER_MESSAGE_FROM;
	}

	public void setLISTENER_MESSAGE_FROM(int lISTENER_MESSAGE_FROM) {
		LISTENER_MESSAGE_FROM = lISTENER_MESSAGE_FROM;
	}
	




}
