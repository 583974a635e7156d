/*
 * Appends error stack traces and debug init messages to per-day ".DMP" files, stamping each entry
 * with a millisecond timestamp. Both writers are static synchronized, so writes from every request
 * thread are serialized on the class lock. Each write opens the file in append mode, writes one
 * entry and a line break, then closes it. Write failures go to APIUtil.APIDebug instead of being
 * thrown.
 */
package epic.com.core.listener.logs;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.util.APISession;
import epic.com.core.listener.util.APIUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class used to define all LOG functionality
 */
@SuppressWarnings("resource")
public class APILogHandler {
	
	
	/**
     * This method is use to write Error LOGs to file.
     * @param aThrowable
     * @param session
     */
    public synchronized static void writeErrorLogs(Throwable aThrowable,APISession session) {
    	BufferedWriter bw = null;
		
    	try
    	{
    		// Without a session there is no log directory, so the trace goes to standard output
    		// instead.
    		if(session!=null)
    		{
				 String filePath = session.getLISTENER_LOGFILE_PATH();						
				 // The name joins the day stamp, the session prefix and a fixed suffix, so entries
				 // land in one file per prefix per day, and a new file starts when the date
				 // changes.
				 String fileName = getFileName() + "_" + session.getLISTENER_LOGFILE_PREFIX() + "_CORE_ERROR_.DMP";
		         filePath = filePath + APISysConfig.OS_FILE_SP + fileName;
				
		         String msg = getStackTrace(aThrowable);
		         
		         // Falls back to APIUtil.getSessionID() when the session has no ID, so every entry
		         // header carries some SID.
		         if(session.getLISTENER_SESSION_ID()!=null){
		        	msg =  "ERROR." + getTime()+ " SID [ " +session.getLISTENER_SESSION_ID()+" ]:" + msg; 
		         }else{
		        	 msg =  "ERROR." + getTime()+ " SID [ " +APIUtil.getSessionID()+"]:" + msg;
		         } 
		         // The true flag opens the file for appending, keeping earlier entries of the same
		         // day.
		         bw = new BufferedWriter(new FileWriter(filePath,true));
			     bw.write(msg);
			     bw.newLine();
			     bw.flush();	
			    
    		}else{ System.out.println(getStackTrace(aThrowable));}
    		 
    	} catch(Exception e) {
			APIUtil.APIDebug(null,null,"Error.writeErrorLogs().APILogHandler " + e.getMessage());
		} finally {
			// Closing in finally releases the file handle even when the write fails; errors from
			// close are ignored.
			if (bw != null) {
				try { bw.close(); } catch (IOException e) { }
			}
			bw = null;
		}
    }
    
    
    
    /**
     * 
     * This method is use to write log.
     * 
     * @param path
     * @param prf
     * @param msg
     */
    public synchronized static void writeInit(String path,String prf,String msg) {
		BufferedWriter bw = null;
		
    	try
    	{
    		
			// Init messages are written only while APISysConfig.DEBUG_IS_ON is set; otherwise the
			// call does nothing.
			if(APISysConfig.DEBUG_IS_ON){	    	 				 
				String filePath = path;
				
				String fileName = getFileName()+ "_" + prf + "_CORE_INIT.DMP" ;
				filePath = filePath + APISysConfig.OS_FILE_SP + fileName;
		         
				 msg =  "INIT." + getTime() +"." + msg;
		         bw = new BufferedWriter(new FileWriter(filePath,true));
			     bw.write(msg);
			     bw.newLine();
			     bw.flush();	
    		}
    		 
    	} catch(Exception e) {
			APIUtil.APIDebug(null,null,"Error.writeInit().APILogHandler " + e.getMessage());
		} finally {
			if (bw != null) {
				try { bw.close(); } catch (IOException e) { }
			}
			bw = null;
		}
    }
    
	
    
	
	/**
	 * Returns String of yyyyMMdd format.
	 * @return
	 * @throws Exception
	 */
	private static String getFileName() throws Exception {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads,
		// since that class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}
	
	/**
	 * Returns String of yyyy-MM-dd:HH:mm:ss:SSS format.
	 * @return
	 */
	private static String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss:SSS");
		return sdf.format(new Date());
	}
	
	
    
	/**
	 * Returns StackTrace of Exception
	 * @param aThrowable
	 * @return
	 * @throws Exception
	 */
	private static String getStackTrace(Throwable aThrowable) throws Exception {
		Writer result = null;
		PrintWriter printWriter = null;
		String stackTrace = "";
		try {
			result = new StringWriter();
			printWriter = new PrintWriter(result);
			// A null throwable raises NullPointerException here, which is rethrown; writeErrorLogs
			// then catches it and reports it through APIDebug.
			aThrowable.printStackTrace(printWriter);
			stackTrace = result.toString();
			result.close();
			printWriter.close();			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(result != null) result.close();
				if(printWriter != null) printWriter.close();
				result = null;
				printWriter = null;
			} catch (IOException e) {
			}
		}
		return stackTrace;
	}
	
	
	

}
