/*
 * Callback that receives each AsyncMessageEvent raised by an AsyncMessage.
 */
package com.melritix.lanet.commons.core.cli.managed;

public interface AsyncMessageEventListener {
	
	public void asyncMessageEvent(AsyncMessageEvent event);

}
