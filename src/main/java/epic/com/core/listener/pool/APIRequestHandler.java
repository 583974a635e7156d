package epic.com.core.listener.pool;

import epic.com.core.listener.util.APISession;

/**
 * This interface use to declare method that go to be executed in APIRequestThread.
 *
 */

public interface APIRequestHandler 
{ 
	/**
	 * 
	 * @param session
	 * @throws Exception
	 */
    public void handleRequest(APISession session) throws Exception;
}
