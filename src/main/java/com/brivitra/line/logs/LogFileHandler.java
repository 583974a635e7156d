/*
 * Appends log records to daily text files, one per log type, under the server root's logs folder,
 * and turns exceptions into stack-trace text for the same path. logWriter checks the level, picks
 * a file suffix and header word from the type, stamps the message and appends it. logingException
 * sends a stack trace through logWriter as an error record.
 */
package com.brivitra.line.logs;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.TxnUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileHandler {
	
	/**
	 * Writes only when logLevel is at or below InitConfig.SER_LOG_LEVEL; the static synchronized
	 * lock stops concurrent appends from interleaving in one file.
	 */
	public synchronized static void logWriter(String msg,String sessionId,int logLevel, int logType) {
		String path = InitConfig.SER_ROOT_PATH + "logs/";
		BufferedWriter bw = null;
		FileWriter fw = null;
		String line=null;
		try {
			if(logLevel<=InitConfig.SER_LOG_LEVEL) {
				if(logType==SystemConfg.LOG_TYPE_INIT) {
					line = "\nINIT.\n";
					// The name joins the day stamp and a type suffix, such as yyyyMMdd_INIT.TXT,
					// so each type starts a new file every day.
					path += getLogFileName()+"_INIT.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_INFOR) {
					line = "\nINFOR.\n";
					path += getLogFileName()+"_INFOR.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_ALERT) {
					line = "\nALERT.\n";
					path += getLogFileName()+"_ALERT.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_TIMEOUT) {
					line = "\nTIMEOUT.\n";
					path += getLogFileName()+"_TIMEOUT.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_RAWDATA) {
					line = "\nHEX.\n";
					path += getLogFileName()+"_RAWDATA.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_OPERATION) {
					line = "\nOPERATION.\n";
					path += getLogFileName()+"_OPERATION.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_FAIL) {
					line = "\nFAIL.\n";
					path += getLogFileName()+"_FAIL.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_SECURITY) {
					line = "\nSECURITY.\n";
					path += getLogFileName()+"_SECURITY.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_ERROR) {
					line = "\nERROR.\n";
					path += getLogFileName()+"_ERROR.TXT";
				}
				else if(logType==SystemConfg.LOG_TYPE_DB) {
					line = "\nDATABASE.\n";
					path += getLogFileName()+"_DATABASE.TXT";
				}
				else {
					TxnUtil.debug(sessionId, SystemConfg.LOG_TYPE_ALERT, null, "Undefined log type..");
				}
				// A record is the header word on its own line, then the timestamp, the session ID
				// when given, and the message, joined by colons.
				if(sessionId!=null) {
					msg = line+TxnUtil.getTimestamp()+":ID:"+sessionId+":"+msg;
				}
				else {
					msg = line+TxnUtil.getTimestamp()+":"+msg;
				}
				// Append mode keeps the day's earlier records, and the finally block closes the
				// writers even when the write fails.
				fw = new FileWriter(path, true);
				bw = new BufferedWriter(fw);
				bw.write(msg);
				bw.newLine();
				bw.flush();
			}
		} catch(Exception ioe) {
			TxnUtil.debug(sessionId, SystemConfg.LOG_TYPE_ERROR, null, "Error found during logging infomation to file..");
			ioe.printStackTrace();
		}finally {
			try {
				if(bw!=null) {
					bw.close();
				}
				if(fw!=null) {
					fw.close();
				}
			}catch(IOException ioe) {}
		}
	}
	
	/**
	 * Level 0 passes the check for any configured level of zero or more, and logWriter re-enters
	 * the class lock already held here.
	 */
	public synchronized static void logingException(Throwable  e, String sessionId) {
		logWriter(getStackTrace(e),sessionId,0,SystemConfg.LOG_TYPE_ERROR);
	}
	
	private static String getLogFileName() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}
	
	/**
	 * The text stays empty if printing the trace fails before it is taken.
	 */
	private static String getStackTrace(Throwable  e) {
		String re = "";
		Writer result = null;
		PrintWriter printWriter = null;
		try {
			result = new StringWriter();
		    printWriter = new PrintWriter(result);
		    e.printStackTrace(printWriter);
		    re = result.toString();
		    result.close();
		    printWriter.close();
		} catch(Exception esv) {
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_ERROR, null, "Error found in method getStackTrace()");
			esv.printStackTrace();
		}finally {
			try {
				if(result!=null) {
					result.close();
				}
				if(printWriter!=null) {
					printWriter.close();
				}
			}catch(IOException ioe) {}
		}
		return re;
	}
}
