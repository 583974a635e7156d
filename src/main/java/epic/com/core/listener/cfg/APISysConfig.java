package epic.com.core.listener.cfg;

/**
 * This Class used to Maintain all configuration related to the engine .
 */
public class APISysConfig {

public static final String API_VERSION="V1.01";

/**
 *  This configuration use to configure thread pool .
 * 
 */

public static int POOL_MAX_THREAD_POOL =500;
/**
 * APIPoolInit.initPool reads the pool sizes and PROCESSING_CLASS once, when it builds REQUEST_Q.
 * Changing them later does not affect that queue.
 */
public static int POOL_MIN_THREAD_POOL=10;

public static int POOL_MAX_QUEUE_SIZE=50000;

/**
 *   This configuration used for debug.
 */
public static boolean DEBUG_IS_ON=true;
public static String PROCESSING_CLASS="epic.com.core.listener.handelr.Process";

public static String DEBUG_PRIFIX="CORE";



/**
 * initPool replaces this default with the platform "file.separator".
 */
public static String OS_FILE_SP="/";



public static int DEBUG_SID_LENGTH=32;
/**
 * Listener type constants.
 */
public final static int LISTENER_TYPE_PERMANENT		=1;
/**
 * APIMessageProcess checks sessions against these two values. A session with any other type gets
 * no response.
 */
public final static int LISTENER_TYPE_UNPERMANENT 	=2;


/**
 * Header size constants.
 */
public final static int LISTENER_HEADER_SIZE_2_BYTE =1;
public final static int LISTENER_HEADER_SIZE_4_BYTE =2;

/**
 * Message from constants
 */
public final static int MESSAGE_FROM_LISTENER 		=1;
public final static int MESSAGE_FROM_CHANNEL		=2;


/**
 * Message type constants
 */
public final static int MESSAGE_TYPE_ALERT 			=1;




/**
 * Message header format
 */

public final static int LISTENER_HEADER_FMT_ASCII=2;
public final static int LISTENER_HEADER_FMT_HEX=1;



/**
 * Alert level
 */
public final static int ALERT_WARNING=1;
public final static int ALERT_CRITICAL=2;

}
