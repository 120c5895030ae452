/*
 * Holds the current flow collector buffer overflow statistics and packet queue status behind
 * paired getters and setters, and adds the calls of the service interface it extends.
 * fireInitialState takes no arguments, so whatever state it reports must come from what the
 * implementation already holds.
 */
package com.melritix.lanet.remote.netflow.listener;

import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.server.core.tech.netflow.collector.PacketQueueStatus;

public interface FlowCollectorBufferStatusManager extends FlowCollectorBufferStatusManagerService {

  FlowCollectorBufferOverflowStats getNetFlowsStatus();

  void setNetFlowStatus(FlowCollectorBufferOverflowStats newStatus);

  /**
   * Having no parameters, this re-announces state the manager already holds rather than any new
   * status.
   */
  void fireInitialState();

  PacketQueueStatus getPacketQueueStatus();

  void setPacketQueueStatus(PacketQueueStatus newStatus);
}
