/*
 * Sets up two PacketReceivers on the given ports, one for NetFlow and one for sFlow, and both feed
 * every packet they receive into the same ReceivedPacketProcessor through
 * receivePacketBlockIfFull. The constructor only builds the receivers and logs the ports.
 * startCollector must be called to begin receiving, and stopCollector stops both receivers and
 * waits for them.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.collector.PacketReceiver;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AnalyticsFlowCollectorManager {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Receive buffer sizes in bytes, passed to each receiver: 64 MiB for NetFlow and 4 MiB for
   * sFlow.
   */
  private static final int NETFLOW_RECEIVE_BUFFER_SIZE = 64 * 1024 * 1024;
  private static final int SFLOW_RECEIVE_BUFFER_SIZE = 4 * 1024 * 1024;

  private final PacketReceiver netflowReceiver;
  private final PacketReceiver sflowReceiver;
  private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

  public AnalyticsFlowCollectorManager(ReceivedPacketProcessor packetProcessor, int netflowExportPort, int sflowExportPort) {
    ValidationUtils.checkNull(packetProcessor);

    LOGGER.info(String.format("Listening on port %s for NetFlow data.", netflowExportPort));
    LOGGER.info(String.format("Listening on port %s for sFlow data.", sflowExportPort));

    netflowReceiver = new PacketReceiver("NetFlow", netflowExportPort, NETFLOW_RECEIVE_BUFFER_SIZE, packetProcessor::receivePacketBlockIfFull, null);
    sflowReceiver = new PacketReceiver("sFlow", sflowExportPort, SFLOW_RECEIVE_BUFFER_SIZE, packetProcessor::receivePacketBlockIfFull, null);
  }

  public void startCollector() {
    netflowReceiver.start();
    sflowReceiver.start();
  }

  public void stopCollector() {
    // compareAndSet lets the stop run at most once, so later or concurrent calls return at once.
    if (isShuttingDown.compareAndSet(false, true)) {
      netflowReceiver.stopAndWait();
      sflowReceiver.stopAndWait();
    }
  }
}
