/*
 * Fills a new SNMP flow store with synthetic packets from a list of builders. The store lives in a
 * "snmpstore" folder under the given path. Each builder's template packets are inserted first, one
 * builder at a time, and then a fixed number of polling iterations each collect the next packets
 * from every builder and insert them as one batch. A single list is shared by all builders and
 * cleared after each insert. Two timers separate the time spent building packets from the time
 * spent inserting, and progress is logged at debug level every 100 iterations.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.monitor.Timer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManagerImpl;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create a FlowStore of SNMP data in a given directory.
 */
public class SnmpFlowStoreGenerator {

    private static final int NODE_DATA_MAGIC_NUMBER = 1904397922;
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * The iteration count comes from the time range and the period; otherwise startTimeMillis and
     * endTimeMillis appear only in log output, so packet timestamps are left to the builders.
     */
    public static void generateFlowStore(String absoluteFilePath, List<SnmpPacketBuilder> packetBuilders,
                                         long startTimeMillis, long endTimeMillis,
                                         long pollingPeriodMillis) throws IOException, FlowStoreException, InvalidDataException {

        File storeDir = new File(absoluteFilePath, "snmpstore");

        // Make sure the directory exists
        FileUtils.ensureDir(storeDir);

        FlowStoreConfig config = NodeSnmpStoreActivator.createFlowStoreConfig(storeDir);

        FlowStore rawSnmpStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, NODE_DATA_MAGIC_NUMBER, "generatedSnmpStore");
        try {

        TemplateIdManager templateIdManager = new TemplateIdManagerImpl();
        // The instance is not kept; any effect comes from its constructor, which receives the
        // store and a new template manager.
        new SnmpStoreSchemaVersionManagerImpl(rawSnmpStore, templateIdManager);

        List<RawFlowPacket> packets = new ArrayList<>();

        // Create templates for all bandPaths
        for (SnmpPacketBuilder snmpBandPathPacketBuilder: packetBuilders) {
            // Every builder's templates are inserted before the first data packet of any builder.
            snmpBandPathPacketBuilder.createTemplatePackets(packets);
            rawSnmpStore.insertPackets(packets);

            // Reuse the list instead of reallocating it.
            packets.clear();
        }

        long iterations = determineIterations(startTimeMillis, endTimeMillis, pollingPeriodMillis);
        Timer creationTimer = new Timer();
        Timer insertionTimer = new Timer();

        LOGGER.debug(() -> "Creating SNMP store from " + Instant.ofEpochMilli(startTimeMillis) + " to " + Instant.ofEpochMilli(endTimeMillis) + " with polling period " + pollingPeriodMillis / 1000 + " s.");
        LOGGER.debug("Total 'polling' iterations: {}", iterations);

        long beforeInsertMillis = System.currentTimeMillis();
        long totalPacketCount = 0;

        for (long iterationIndex = 0; iterationIndex < iterations; ++iterationIndex) {

            // Skips index 0 and reports every 100th iteration. Example: at i = 200 after 4000 ms,
            // the rate is 200 * 1000 / 4000 = 50 i/s; with 1000 iterations in total, 800 remain,
            // which gives 16 s, printed as "0:16".
            if (iterationIndex != 0 && iterationIndex % 100 == 0) {
                long now = System.currentTimeMillis();
                long elapsedMillis = now - beforeInsertMillis;

                long rateSeconds = iterationIndex * 1000 / elapsedMillis;
                long iterationsRemaining = iterations - iterationIndex;

                // A rate of zero, which occurs while fewer than one iteration per second has
                // completed, reports zero seconds remaining instead of dividing by zero.
                long timeRemainingSeconds = rateSeconds > 0 ? iterationsRemaining / rateSeconds : 0;
                long minutes = timeRemainingSeconds / 60;
                long seconds = timeRemainingSeconds % 60;
                String timeRemainingString = String.format("%d:%02d", minutes, seconds);
                String durationRemaining = "Expected duration remaining: " + timeRemainingString;

                if (iterationIndex == 100) {
                    LOGGER.debug("Expected time of completion: {}", () -> new Date(Instant.now().plusSeconds(timeRemainingSeconds).toEpochMilli()));
                }

                // The logging lambda needs effectively final copies of these loop variables.
                long totalPacketCountFinal = totalPacketCount;
                long iterationIndexFinal = iterationIndex;
                LOGGER.debug(() -> durationRemaining + ", i = " + iterationIndexFinal + " at " + (elapsedMillis / 1000) + " s; packets = " + totalPacketCountFinal + ", pps = " + (totalPacketCountFinal * 1000 / elapsedMillis) + " pps, Rate: " + rateSeconds + " i/s");
            }

            creationTimer.start();
            for (SnmpPacketBuilder snmpBandPathPacketBuilder: packetBuilders) {
                // Builders append into the shared list in list order, so one insert call carries a
                // whole iteration.
                snmpBandPathPacketBuilder.createNextPackets(packets);
            }
            creationTimer.stop();

            insertionTimer.start();
            rawSnmpStore.insertPackets(packets);
            insertionTimer.stop();

            totalPacketCount += packets.size();
            // Reuse the list instead of reallocating it.
            packets.clear();
        }

        long afterInsertMillis = System.currentTimeMillis();
        long totalPacketCountFinal = totalPacketCount;
        LOGGER.debug(() -> String.format("Total time: %,d ms, packet count: %,d", afterInsertMillis - beforeInsertMillis, totalPacketCountFinal));
        LOGGER.debug(() -> String.format("Creation time: %,.1f ms, Insertion time: %,.1f ms", creationTimer.getTotalTimeNanos() / 1e6, insertionTimer.getTotalTimeNanos() / 1e6));

        } finally {
            rawSnmpStore.close();
        }
    }


    /**
     * Rounds up so a partial final period still gets an iteration. Example: a span of 3,650,000 ms
     * with a period of 300,000 ms gives 12.17, rounded up to 13, while a span of 3,600,000 gives
     * exactly 12. A zero or negative span gives no iterations.
     */
    private static long determineIterations(long startTimeMillis, long endTimeMillis, long pollingPeriodMillis) {
        Double iterationDouble = Math.ceil((endTimeMillis - startTimeMillis) / (double) pollingPeriodMillis);

        return iterationDouble.longValue();
    }

}
