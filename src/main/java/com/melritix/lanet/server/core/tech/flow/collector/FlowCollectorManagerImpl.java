/*
 * Owns two packet receivers, one for NetFlow and one for sFlow, on ports read from server
 * settings, and starts or stops them together. Both receivers hand each packet to the same
 * processor's blocking receive method and share one advisory forwarder. The running flag is
 * guarded by the synchronized start and stop methods, so repeated calls have no further effect.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;
import com.melritix.lanet.server.core.tech.netflow.collector.FlowCollectorManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowCollectorManagerImpl implements FlowCollectorManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is 536,870,912 bytes, still below the int limit of 2,147,483,647. sFlow uses a much
     * smaller buffer of 4,194,304 bytes.
     */
    private static final int NETFLOW_RECEIVE_BUFFER_SIZE = 512 * 1024 * 1024; // 512 MiB
    private static final int SFLOW_RECEIVE_BUFFER_SIZE = 4 * 1024 * 1024; // 4 MiB

    private final PacketReceiver netflowReceiver;
    private final PacketReceiver sflowReceiver;

    /**
     * This flag is read and written only inside the synchronized methods.
     */
    private boolean running;

    public FlowCollectorManagerImpl(ReceivedPacketProcessor packetProcessor,
                                    AdvisoryForwarder advisoryForwarder,
                                    ServerSettings serverSettings) {
        ValidationUtils.checkNull(packetProcessor);
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkNull(serverSettings);

        int netflowExportPort = serverSettings.getNetflowPort();
        int sflowExportPort = serverSettings.getSflowPort();

        // These messages are logged at construction, before startCollector actually starts the
        // receivers.
        LOGGER.info(String.format("Listening on port %s for NetFlow data.", netflowExportPort));
        LOGGER.info(String.format("Listening on port %s for sFlow data.", sflowExportPort));

        this.netflowReceiver = new PacketReceiver("NetFlow",
                netflowExportPort,
                NETFLOW_RECEIVE_BUFFER_SIZE,
                packetProcessor::receivePacketBlockIfFull,
                advisoryForwarder);
        this.sflowReceiver = new PacketReceiver("sFlow",
                sflowExportPort,
                SFLOW_RECEIVE_BUFFER_SIZE,
                packetProcessor::receivePacketBlockIfFull,
                advisoryForwarder);
    }

    public synchronized void startCollector() {
        if (!running) {
            netflowReceiver.start();
            sflowReceiver.start();
            running = true;
        }
    }

    public synchronized void stopCollector() {
        if (running) {
            // Stops the NetFlow receiver and waits for it before stopping sFlow, so shutdown runs
            // one receiver after the other.
            netflowReceiver.stopAndWait();
            sflowReceiver.stopAndWait();
            running = false;
        }
    }

}
