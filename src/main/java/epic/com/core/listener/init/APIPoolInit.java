/*
 * Sets up the process-wide request queue and thread pool from the static values in APISysConfig.
 * initPool must run before listeners start.
 */
package epic.com.core.listener.init;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.pool.APIRequestQueue;
import epic.com.core.listener.util.APIUtil;

/**
 * Initialization class for SOCKET Listener liberary.
 * 
 */
public class APIPoolInit {

	/**
	 * Stays null until initPool runs; each call replaces it.
	 */
	public static APIRequestQueue REQUEST_Q=null;

	// No parameter : the system will use the configuration 
	public static void initPool() throws Exception {
		
		// Overwrites the default "/" with the running JVM's separator.
		APISysConfig.OS_FILE_SP=System.getProperty("file.separator");
		String osNam=System.getProperty("os.name").toUpperCase();
		 
		// Only the debug message differs between the branches.
		if ("WINDOWS".equals(osNam))
		{
			APIUtil.APIDebug(null,null,"Initializating in Windows");
			
		}else{
			APIUtil.APIDebug(null,null,"Initializating in Linux or Other OS..  ");   
			}
		
		APIUtil.APIDebug(null,null,"Thread pool initialization is in progress ");
		// Reads the APISysConfig pool fields at call time, so they must be set before this call;
		// arguments are handler class name, queue size, minimum and maximum threads.
		REQUEST_Q=new APIRequestQueue(APISysConfig.PROCESSING_CLASS,APISysConfig.POOL_MAX_QUEUE_SIZE,APISysConfig.POOL_MIN_THREAD_POOL,APISysConfig.POOL_MAX_THREAD_POOL);
		APIUtil.APIDebug(null,null,"Thread pool initialization is completed ");
	}
	
	
	
	
	

}
