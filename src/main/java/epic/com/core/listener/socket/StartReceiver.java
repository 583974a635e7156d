/*
 * Starts a listener on a new thread according to its configured type: a PermanentReceiverHandler
 * or an UnpermanentReceiver. Any other type is only logged, and errors from the handler's
 * constructor propagate to the caller.
 */
package epic.com.core.listener.socket;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.util.APIUtil;

public class StartReceiver {
	
	public static void startListener(APIListenerCfg l) throws Exception{
		// listener type 1 = permanent, 2 = unpermanent
		if (l.getLISTENER_TYPE() == APISysConfig.LISTENER_TYPE_PERMANENT) {
			new Thread(new PermanentReceiverHandler(l)).start();
		} else if (l.getLISTENER_TYPE() == APISysConfig.LISTENER_TYPE_UNPERMANENT) {
			new Thread(new UnpermanentReceiver(l)).start();
		} else{
			APIUtil.APIDebug(null, null, "Error in starting listener : Invalid listener type is found");
		}
	}

}
