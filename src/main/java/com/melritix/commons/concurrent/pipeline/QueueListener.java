/*
 * Callback that receives a QueueEvent and is registered through QueueBuilder.addQueueListener.
 */
package com.melritix.commons.concurrent.pipeline;

public interface QueueListener {
	public void queueEvent(QueueEvent queueevent);
}
