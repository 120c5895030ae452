/*
 * Callback through which Layer2QosPollingManager reports device poll start, stop and error events.
 */
package com.melritix.lanet.server.core.qos.layer2;

public interface Layer2QosPollingManagerListener {
  void devicePollStateEvent(DevicePollStateEvent event);
}
