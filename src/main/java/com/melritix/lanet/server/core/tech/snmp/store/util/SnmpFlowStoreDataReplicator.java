/*
 * Copies SNMP packets read from one flow store into a new store, repeating them across a longer
 * time range. Both stores sit under the given data directory, the source in "snmpstore" and the
 * target in the named folder, and both are opened with the same config factory and magic number.
 * Every packet in the sampling window is loaded into memory and their time span is measured. The
 * set is then inserted again and again, each copy shifted past the previous one, until the insert
 * window is covered. Both stores are closed at the end, the new one first.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replicate data from a flow store to another.
 */
public class SnmpFlowStoreDataReplicator {

    /**
     * Passed unchanged to both store constructors; SnmpFlowStoreGenerator uses the same value.
     */
    private static final int NODE_DATA_MAGIC_NUMBER = 1904397922;
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Runs one replication with sampling and insert windows that are both 3,600,000 ms long and
     * start at the same instant; any exception is logged and ends the process with status -1.
     */
    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();
        SnmpFlowStoreDataReplicator replicator = new SnmpFlowStoreDataReplicator();

        try {
            replicator.createNewFlowStore("D:\\dev5\\ExampleApp\\data\\nodes\\Local\\data", "asf_snmpstore_2",
                    1450216800000L, 1450220400000L,
                    1450216800000L, 1450220400000L);

        } catch (Exception e) {
            LOGGER.error("", e);
            System.exit(-1);
        }

        System.exit(0);
    }


    /**
     * Times are epoch milliseconds; the sampling window selects source packets and the insert
     * window bounds the start of each repeated copy. Both directories are created if absent.
     */
    public void createNewFlowStore(String directoryLocation, String outputStoreFolderName,
                                   long samplingStartTime, long samplingEndTime,
                                   long insertStartTime, long insertEndTime) throws Exception {
        File dataDir = new File(directoryLocation);
        File storeDir = new File(dataDir, "snmpstore");
        File asfStoreDir = new File(dataDir, outputStoreFolderName);

        FileUtils.ensureDir(storeDir);
        FileUtils.ensureDir(asfStoreDir);

        FlowStoreConfig config = NodeSnmpStoreActivator.createFlowStoreConfig(storeDir);

        FlowStore rawSnmpStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, NODE_DATA_MAGIC_NUMBER, "snmpStoreOriginal");

        FlowStoreConfig config2 = NodeSnmpStoreActivator.createFlowStoreConfig(asfStoreDir);

        FlowStore newSnmpStore = new FlowStoreImpl(config2, FlowStoreVersions.ALL_AVAILABLE, NODE_DATA_MAGIC_NUMBER, "newSnmpStore");
        try {



        FlowStoreQueryParams queryParams;

        /*** Start: Data sampling ***/

        List<RawFlowPacket> rawFlowPackets = new ArrayList<>();

         queryParams = new FlowStoreQueryParams()
                .setStartTime(samplingStartTime)
                .setEndTime(samplingEndTime);

        long startReadTimeMillis = System.currentTimeMillis();

        // Closed in the finally below even if reading fails, before any packet is written.
        final ResourceIterator<RawFlowPacket> queryRawPackets = rawSnmpStore.queryRawPackets(queryParams);

        try {
            while (queryRawPackets.hasNext()) {
                final RawFlowPacket rawFlowPacket = queryRawPackets.next();
                rawFlowPackets.add(rawFlowPacket);
            }

        } finally {
            queryRawPackets.close();
        }

        long endReadTimeMillis = System.currentTimeMillis();

        LOGGER.info("Reading time (ms):" + (endReadTimeMillis - startReadTimeMillis));
        LOGGER.info("Packets read:" + rawFlowPackets.size());

        Comparator<RawFlowPacket> timeSorter = new RawFlowPacketComparator();
        Collections.sort(rawFlowPackets, timeSorter);

        // The list is already sorted, so these are its first and last packets; they give the span
        // that each repeated copy covers.
        final Optional<RawFlowPacket> minTime = rawFlowPackets.stream().min(timeSorter);
        final Optional<RawFlowPacket> maxTime = rawFlowPackets.stream().max(timeSorter);

        /*** End: Data sampling ***/

        long minTimeMillis = minTime.get().getTimeMillis();
        long maxTimeMillis = maxTime.get().getTimeMillis();

        long milliDifference = maxTimeMillis - minTimeMillis;
        long packetCount = 0;

        long startWriteTimeMillis = System.currentTimeMillis();

        // Each copy shifts by the span plus one millisecond, so copies never overlap. Example:
        // packets at 1000, 1500 and 2000 ms give a span of 1000 and a step of 1001; an insert
        // window from 0 to 2500 yields offsets 0, 1001 and 2002, and 3003 ends the loop. The last
        // copy may run past insertEndTime.
        for(long timeOffset = 0; insertStartTime + timeOffset <= insertEndTime; timeOffset += milliDifference + 1) {

            List < RawFlowPacket > packetsToInsert = new ArrayList<>();

            for (RawFlowPacket rawFlowPacket : rawFlowPackets) {
                // Time relative to the earliest sampled packet, so the first copy starts exactly
                // at insertStartTime.
                long taredTime = rawFlowPacket.getTimeMillis() - minTimeMillis;
                long timeMillis = insertStartTime + taredTime + timeOffset;

                packetsToInsert.add(new RawFlowPacket(rawFlowPacket.getBandPath(), timeMillis, rawFlowPacket.getFlowMessage()));
            }

            newSnmpStore.insertPackets(packetsToInsert);
            packetCount += packetsToInsert.size();
            // Offsets are whole multiples of the step, so this division gives the 1-based copy
            // number.
            LOGGER.info("Iteration: " + (timeOffset / (milliDifference + 1) + 1) + ", Current packet time: " + (insertStartTime + timeOffset));

        }

        long endWriteTimeMillis = System.currentTimeMillis();

        LOGGER.info("Overall insertion time (ms): " + (endWriteTimeMillis - startWriteTimeMillis));
        LOGGER.info("Overall packet count: " +packetCount);

        } finally {
            // Reached whether or not anything above threw.
            try {
                newSnmpStore.close();
            } finally {
                rawSnmpStore.close();
            }
        }

    }

    /**
     * Orders packets by timestamp ascending; equal times compare as equal.
     */
    private class RawFlowPacketComparator implements Comparator<RawFlowPacket> {

        @Override
        public int compare(RawFlowPacket o1, RawFlowPacket o2) {
            return Long.compare(o1.getTimeMillis(), o2.getTimeMillis());
        }
    }
}
