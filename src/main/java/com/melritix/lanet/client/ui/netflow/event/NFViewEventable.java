/*
 * Extends ViewEvent with getType, so callers can tell event kinds apart by their NFViewEvents
 * value.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

public interface NFViewEventable extends ViewEvent {

  public NFViewEvents getType();

}
