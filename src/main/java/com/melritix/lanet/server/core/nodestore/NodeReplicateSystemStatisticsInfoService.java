/*
 * Extends the system statistics service with node-level operations. It registers and removes node
 * stats listeners, fires node stats and database size figures, and records round-trip times and
 * queued message counts for the node-to-server and server-to-node links.
 */
package com.melritix.lanet.server.core.nodestore;

import scala.concurrent.duration.FiniteDuration;

public interface NodeReplicateSystemStatisticsInfoService extends SystemStatisticsInfoService{
  void addNodeListener(NodeSystemStatisticsInfoListener listener);

  public void removeNodeListener(NodeSystemStatisticsInfoListener listener);

  public void fireNodeStats();

  public void updateNodeToServerConnectionStats(FiniteDuration rtt, Integer enqueuedMessages);

  public void updateServerToNodeConnectionStats(FiniteDuration rtt, Long sentBytes, Integer enqueuedMessages);

  public void updateNodeSpecification();

  public void fireDatabasesSizeAndGrowthRateStats();
}
