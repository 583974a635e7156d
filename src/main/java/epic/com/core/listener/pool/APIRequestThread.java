package epic.com.core.listener.pool;

import epic.com.core.listener.logs.APILogHandler;
import epic.com.core.listener.util.APISession;
import epic.com.core.listener.util.APIUtil;

/** 
 * This Class used to declare request handle thread class.
 * We declare logic which is going to be executed on thread in this class which is inherited from thread class and implemented run method. 
 * run method of this class calls "handleRequest" method of APIRequestHandler object.
 */
public class APIRequestThread extends Thread {
	private APIRequestQueue queue;
	private boolean running;
	private boolean processing = false;
	private int threadNumber;
	private APIRequestHandler requestHandler;
		
	/** 
	 * 
	 * @return
	 */
	public int getThreadNumber(){
		return threadNumber;
	}
	
	/** 
	 * Thread constructor
	 * @param queue
	 * @param threadNumber
	 * @param requestHandlerClassName
	 */
	public APIRequestThread(APIRequestQueue queue, int threadNumber, String requestHandlerClassName){
		this.queue = queue;		
		this.threadNumber = threadNumber;
		try {
			// Each thread builds its own handler by reflection, so the class needs an accessible
			// no-arg constructor.
			requestHandler = (APIRequestHandler)Class.forName(requestHandlerClassName).newInstance();
		} catch(Exception e) {				
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public boolean isProcessing() {
		return processing;
	}	
	
	public void run() {
		running = true;
		while(running) {
			APISession session=null;
			try 
			{	
				// Blocks until a session is queued.
				session = queue.getNextObject();
				if(running){
					APIUtil.incrExeution();
					// APIRequestQueue.add reads this flag to decide whether the pool must grow.
					processing = true;					
					// The thread number is stored on the session so that later debug lines carry
					// it.
					session.setLISTENER_THREAD_NUMBER(""+threadNumber);
					APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Execution number (start) : "+APIUtil.getExeution());
					APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Thread is started the processing ");      	    	
					requestHandler.handleRequest(session);  
					processing = false;
					APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Thread is finished the processing ");
				}
			} catch (Exception e) 
			{   	    				
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Error.run().APIRequestThread : on processing thread no " + threadNumber + "] "); 
	    		// A handler exception is logged against the session, and the loop carries on with
	    		// the next request.
	    		APILogHandler.writeErrorLogs(e, session);
			} finally { 				
				System.out.flush();
				// This runs after every pass, pairing with incrExeution, and it resets processing
				// so the thread counts as free even after an exception.
				APIUtil.decrExeution();
				processing = false;
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Processing thread returns to the thread pool.. ");
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"Execution number (end) : "+APIUtil.getExeution());
			}
		}
	}
}
