/*
 * Demo entry point that fills in APISysConfig, builds the request pool, then starts two listeners:
 * a permanent one on port 4001 with hex headers and an unpermanent one on port 4002 with ASCII
 * headers. Each listener carries its own APISession as a private object.
 */
package epic.com.core.listener.init;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.socket.StartReceiver;
import epic.com.core.listener.util.APISession;

public class Test {

	public static void main(String[] args) {
		
		try
	        {
			 //for the system configuration
			 APISysConfig.DEBUG_IS_ON=true;
			 // These assignments must come before initPool, which reads them to build the queue.
			 APISysConfig.DEBUG_PRIFIX="CORE";
			 // Names the handler class; here it is Process, which logs and echoes each message
			 // buffer.
			 APISysConfig.PROCESSING_CLASS="epic.com.core.listener.handelr.Process";
			
			
			 APISysConfig.POOL_MAX_QUEUE_SIZE=50000;
			 APISysConfig.POOL_MAX_THREAD_POOL=500;
			 APISysConfig.POOL_MIN_THREAD_POOL=10;
			 
			 //initialize the thread pool
	    	 APIPoolInit.initPool();
	    	 
	    	 // setup listaner configuration
			 APIListenerCfg L1=new APIListenerCfg();
			 
			 // Backlog of 2 pending connections and a read timeout of 5000.
			 L1.setLISTENER_BACKLOG_SZIE(2);
			 L1.setLISTENER_LOGFILE_PATH("/opt/logs/");
			 L1.setLISTENER_LOGFILE_PREFIX("EPIC");
			 L1.setLISTENER_NAME("TEST-EPIC");
			 L1.setLISTENER_PORT(4001);
			 L1.setLISTENER_READ_TIMEOUT(5000);
			 L1.setLISTENER_UID("L001");
			 L1.setLISTENER_TYPE(APISysConfig.LISTENER_TYPE_PERMANENT);
			 L1.setLISTENER_HEADER_FORMAT(APISysConfig.LISTENER_HEADER_FMT_HEX);
			 L1.setLISTENER_HEADER_SIZE(APISysConfig.LISTENER_HEADER_SIZE_2_BYTE);
			 // Process prints the prefix of the listener's private session for each request.
			 APISession ses=new APISession();
			 ses.setLISTENER_LOGFILE_PREFIX("KKKKKKKK");
			 L1.setLISTENER_OB_PRIVATE(ses);
			 
			 APIListenerCfg L2=new APIListenerCfg();
			 
			 L2.setLISTENER_BACKLOG_SZIE(2);
			 L2.setLISTENER_LOGFILE_PATH("/opt/logs1/");
			 L2.setLISTENER_LOGFILE_PREFIX("QA");
			 L2.setLISTENER_NAME("TEST-QA");
			 L2.setLISTENER_PORT(4002);
			 L2.setLISTENER_READ_TIMEOUT(5000);
			 L2.setLISTENER_UID("L002");
			 // Unpermanent type makes Process pull the message from buffers before replying.
			 L2.setLISTENER_TYPE(APISysConfig.LISTENER_TYPE_UNPERMANENT);
			 L2.setLISTENER_HEADER_FORMAT(APISysConfig.LISTENER_HEADER_FMT_ASCII);
			 L2.setLISTENER_HEADER_SIZE(APISysConfig.LISTENER_HEADER_SIZE_2_BYTE);
			 APISession ses2=new APISession();
			 // A distinct prefix makes output from this listener distinguishable from the first.
			 ses2.setLISTENER_LOGFILE_PREFIX("QQQQQQQQ");
			 L2.setLISTENER_OB_PRIVATE(ses2);
			 
			 //start listener
			 StartReceiver.startListener(L1);
			 
			 
			 //start listener  
			 StartReceiver.startListener(L2);
			
			
			
	        }catch(Exception e)
	        {
	        	// Any failure in pool setup or listener start is printed here and main returns.
	        	e.printStackTrace();
	        }
		

	}

}
