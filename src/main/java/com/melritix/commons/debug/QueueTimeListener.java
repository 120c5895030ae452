/*
 * Callback interface that receives QueueTimeEvent instances through queueTimeEvent.
 */
package com.melritix.commons.debug;

import java.util.EventListener;

public interface QueueTimeListener extends EventListener {

  public void queueTimeEvent(QueueTimeEvent event);
}
