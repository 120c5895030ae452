/*
 * Callback contract for replicating historical device state between nodes: one method receives a
 * node's full state snapshot and the other one incremental change event, each tagged with its
 * source node.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

public interface NodeReplicateHistoricalDeviceInfoListener {

  /**
   * Fired by {@link com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService#fireState()}.
   */
  void stateFired(NodeId source, HistoricalDeviceInfoStateDto state);

  void stateChanged(NodeId source, HistoricalDeviceInfoStateChangedEvent historicalDeviceInfoStateChangedEvent);

}
