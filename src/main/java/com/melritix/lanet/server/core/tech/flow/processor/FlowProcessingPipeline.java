/*
 * Declares the operations of a flow processing pipeline: matching add and remove calls for
 * raw-packet and last-receive-time listeners, batch input through processNoDrop, queue reporting
 * as QueueInfo entries, injection of the node distribution service, and close.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.concurrent.pipeline.QueueInfo;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.List;

/**
 * Processes the entire pipeline of flow records.
 */
public interface FlowProcessingPipeline {

  void addRawFlowPacketListener(RawFlowPacketListener listener);

  void removeRawFlowPacketListener(RawFlowPacketListener listener);

  void addLastFlowReceiveTimeListener(LastFlowReceiveTimeListener listener);

  void removeLastFlowReceiveTimeListener(LastFlowReceiveTimeListener listener);

  void processNoDrop(List<RawFlowPacket> rawFlowPacketList);

  List<QueueInfo> getQueueInfos();

  void setServerNodeDistributionService(ServerNodeDistributionService serverNodeDistributionService);

  void close();
}
