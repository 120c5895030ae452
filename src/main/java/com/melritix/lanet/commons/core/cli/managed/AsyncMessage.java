package com.melritix.lanet.commons.core.cli.managed;

public interface AsyncMessage extends Message {
	
	/**
	 * Adds the listener as one that will be notified of asynchronous message events.
	 */
	public void addMessageListener(AsyncMessageEventListener listener);

	/**
	 * Removes the listener from being notified of asynchronous message events.
	 */
	public void removeMessageListener(AsyncMessageEventListener listener);

}
