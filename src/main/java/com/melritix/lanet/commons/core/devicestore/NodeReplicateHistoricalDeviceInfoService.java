/*
 * Historical device service that also exposes its whole state, can fire that state to registered
 * replication listeners, and lets those listeners be added or removed.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

public interface NodeReplicateHistoricalDeviceInfoService extends HistoricalDeviceInfoService {

  void fireState();

  public HistoricalDeviceInfoStateDto getState();

  void addNodeReplicateListener(NodeReplicateHistoricalDeviceInfoListener nodeReplicateHistoricalDeviceInfoListener);

  void removeNodeReplicateListener(NodeReplicateHistoricalDeviceInfoListener nodeReplicateHistoricalDeviceInfoListener);

}
