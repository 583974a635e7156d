/*
 * Routes a session's message handling by its listener type: permanent listeners reply through the
 * session's PermanentReceiver, unpermanent ones through UnpermanentReceiver's static methods. Any
 * other type value makes both methods do nothing.
 */
package epic.com.core.listener.handelr;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.socket.UnpermanentReceiver;
import epic.com.core.listener.util.APISession;

public class APIMessageProcess {

	public static void sendResponse(APISession privateSession, byte[] data,
			boolean intiByConnector) throws Exception {

		if (privateSession.getLISTENER_TYPE() == APISysConfig.LISTENER_TYPE_PERMANENT) {

			// intiByConnector is not used on this path.
			privateSession.getLISTENER_OB_MHNDLER().sendResponse(
					privateSession, data);

		} else if (privateSession.getLISTENER_TYPE() == APISysConfig.LISTENER_TYPE_UNPERMANENT) {
			UnpermanentReceiver.sendResponse(privateSession, data,
					intiByConnector);
		}
	}
	
	
	

	public static void doInitMessage(APISession privateSession) throws Exception {

		// Only unpermanent sessions need their message pulled from the buffers before handling.
		if (privateSession.getLISTENER_TYPE() == APISysConfig.LISTENER_TYPE_UNPERMANENT) {

			UnpermanentReceiver.extractMessage(privateSession);
		}
	}

}
