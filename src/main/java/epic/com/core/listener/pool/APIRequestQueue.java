/*
 * Queues incoming sessions first-in first-out and hands them to a pool of APIRequestThread workers
 * that block in getNextObject. The constructor starts minThreads workers. add appends a session
 * and, when every worker is processing, starts one more worker up to maxThreads, then wakes the
 * waiting workers.
 */
package epic.com.core.listener.pool;

import epic.com.core.listener.util.APISession;
import epic.com.core.listener.util.APIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class APIRequestQueue {
	/**
	 * Static, so every instance and getCoreQueueSize share one list.
	 */
	private static LinkedList<APISession> queue = new LinkedList<APISession>();
	private int maxQueueLength;
	private int minThreads;
	private int maxThreads;
	private int currentThreads = 0;
	private String requestHandlerClassName;
	private List<APIRequestThread> threadPool = new ArrayList<APIRequestThread>();
	private boolean running = true;
	
	// return data size of this session queue---
	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	public synchronized static int getCoreQueueSize() throws Exception 
	{  
		return queue.size();
	}
		
	
	/** 
	 * 
	 * @param requestHandlerClassName
	 * @param maxQueueLength
	 * @param minThreads
	 * @param maxThreads
	 */
	public APIRequestQueue(String requestHandlerClassName, int maxQueueLength, int minThreads, int maxThreads)
	{
		this.requestHandlerClassName =  requestHandlerClassName;
		this.maxQueueLength = maxQueueLength;
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;
		// With minThreads 2, workers 0 and 1 start here, and the first worker added later is
		// numbered 2, leaving currentThreads at 3.
		currentThreads = this.minThreads;
		for(int i = 0; i < this.minThreads; i++)
		{
			APIRequestThread thread = new APIRequestThread(this, i, requestHandlerClassName);
			thread.start();
			threadPool.add(thread);
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public String getRequestHandlerClassName() {
		return requestHandlerClassName;
	}
	
	/**
	 * 
	 * @param session
	 */
	public synchronized void add(APISession session)
	{
		// A full list drops the session, and only the debug line records it.
		if(queue.size() >= maxQueueLength) 
			{
			APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),session.getLISTENER_THREAD_NUMBER(),"The core message queue is now full [ Max size = "+maxQueueLength+"]");
			return;
			}
		
		queue.addLast(session);
				
		boolean availableThread = false;		
		for (Iterator<APIRequestThread> iterator = threadPool.iterator(); iterator.hasNext();) 
		{
			APIRequestThread rt = iterator.next();
			if (!rt.isProcessing())
			{
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),null,"Found an available thread from the pool");
				availableThread = true;
				break;
			} else {	
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),rt.getThreadNumber()+"","Thread is now busy in pool..");
			}
		}
	
		if(!availableThread)
		{
			// Returning skips notifyAll, but the session stays queued, and the next worker to call
			// getNextObject takes it without waiting.
			if (currentThreads >= maxThreads)
			{
				APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),null,"Can\u2019t grow the thread pool  , guess it has to wait for a while.. ");
				// Cannot grow the pool, guess it has to wait for a while 
				// before it finds any available slot in the thread pool.. 
				return;
			}
			APIRequestThread thread = new APIRequestThread(this, currentThreads++, requestHandlerClassName);
			thread.start();
			threadPool.add(thread);
			APIUtil.APIDebug(session.getLISTENER_SESSION_ID(),thread.getThreadNumber()+"","Created a new thread in pool to satisfy the incoming request");
		}
		notifyAll();		
	}
		
	/**
	 * 
	 * @return
	 */
	public synchronized APISession getNextObject() 
	{
		// Rechecks after each wake-up because notifyAll wakes every waiter and only one takes each
		// session; interrupts are ignored.
		while(queue.isEmpty()) 
		{
			try 
			{
				// Null is returned only once running is false and the list is empty.
				if(running)wait();
				else return null;
			}
			catch(InterruptedException ie) { }
		}
		return queue.removeFirst();
	}
}
