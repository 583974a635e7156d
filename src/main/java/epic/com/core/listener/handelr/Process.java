package epic.com.core.listener.handelr;

import epic.com.core.listener.pool.APIRequestHandler;
import epic.com.core.listener.util.APISession;

public class Process implements APIRequestHandler{

	@Override
	public void handleRequest(APISession privateSession) throws Exception {
	
		      APIMessageProcess.doInitMessage(privateSession);	//if unpermenant must do this to extract the required message from buffers.
		      
		      // The listener's private object, an APISession, or null when the listener has none.
		      APISession ps=	((APISession)privateSession.getLISTENER_OB_PRIVATE());
		      
		      if(ps!=null)
		    	  System.out.println(">>>>>>>>>>>>>>>... 4 "+ps.getLISTENER_LOGFILE_PREFIX());
		      
		      // The received buffer is echoed back unchanged.
		      APIMessageProcess.sendResponse(privateSession, privateSession.getLISTENER_MESSAGE_BUFFER(),true);
	}

}
