package com.brivitra.line.server.util;

import com.brivitra.line.util.MessageQueue;

/**
 * @description : <b> This class is used to monitor message queue or remove
 *              timeout entries from message queue </b>
 *              <p>
 */
public class MessageQueueMonitor implements Runnable {

	public void run() {

		while (true) {

			try {

				Thread.sleep(5000);

				// clear timeout entries in message queue
				MessageQueue.removeTimeoutEntry();

			} catch (Exception e) {
			}
		}

	}
}
