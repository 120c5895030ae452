/*
 * Opens an on-disk flow store for bandwidth data under the application data directory and
 * registers it as the bandwidth store service. doStart resolves the store directory and creates it
 * if needed. It builds the store from createFlowStoreConfig with all available format versions, a
 * fixed magic number and an instance name, logs the store's statistics and registers it. doStop
 * closes the store. createFlowStoreConfig is public and static, so the same tuning can be built
 * for any directory without starting the activator.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeBandwidthStoreActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String INSTANCE_NAME = "BandwidthStore";

    /**
     * Public, and passed unchanged to FlowStoreImpl on every start.
     */
    public static final int DATA_MAGIC_NUMBER = 0xba2d8ef2;

    private static final String STORE_DIR_NAME = "snmpstore_bandwidth";
    /**
     * 5 GiB: 5 * 1024 * 1024 * 1024 = 5,368,709,120 bytes; the L suffix keeps the product in long
     * arithmetic, since it is larger than Integer.MAX_VALUE (2,147,483,647).
     */
    private static final long MAX_DATA_FILE_LENGTH = 5L * 1024 * 1024 * 1024;
    /**
     * 16 MiB: 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    private static final long MAX_DATA_SEGMENT_LENGTH = 16L * 1024 * 1024;
    private static final long MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE; // disabled
    /**
     * Five minutes: 5 * 1000 * 60 = 300,000 milliseconds.
     */
    private static final long SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = 5L * 1000 * 60;
    private static final int MAX_CONCURRENT_WRITE_SEGMENTS = 2;
    /**
     * Integer.MAX_VALUE leaves the number of concurrent queries effectively unbounded.
     */
    private static final int MAX_CONCURRENT_QUERIES = Integer.MAX_VALUE;
    private static final int MAX_OPTIONS_RECORD_CACHE_SIZE = 5000;
    /**
     * 100 MiB: 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final long MAX_INDEX_CACHE_SIZE = 100L * 1024 * 1024;
    private static final long MAX_UNIT_EXPORTER_CACHE_SIZE = 1000000L;
    private static final int MAX_ESI_INDEX_CACHE_SIZE = 0;
    private static final boolean SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = true;
    private static final boolean SUPPRESS_DUPLICATE_OPTIONS_RECORDS = true;

    private FlowStore bandwidthStore;

    public NodeBandwidthStoreActivator() {
        super(sids(FILE_LOCATIONS_SID),
              sids(BANDWIDTH_STORE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        File dataDir = fileLocations.getAppDataDir();
        // The store gets its own subdirectory of the app data directory, and ensureDir runs before
        // the store is built, so the constructor is given a directory that exists.
        File storeDir = new File(dataDir, STORE_DIR_NAME);
        FileUtils.ensureDir(storeDir);
        bandwidthStore = new FlowStoreImpl(createFlowStoreConfig(storeDir), FlowStoreVersions.ALL_AVAILABLE, DATA_MAGIC_NUMBER, INSTANCE_NAME);
        // Statistics are logged once, right after the store opens and before other services can
        // reach it through the registry.
        FlowStoreUtils.logFlowStoreStats(bandwidthStore);
        register(bandwidthStore, BANDWIDTH_STORE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the field is cleared, and the log line is reached only if close did
        // not throw.
        bandwidthStore.close();
        bandwidthStore = null;
        LOGGER.info("BandwidthStore stopped, and closed successfully.");
    }

    /**
     * Each setter's return value is assigned back to config. This works whether FlowStoreConfig
     * setters change the object in place or return a new copy; dropping an assignment would lose
     * that setting if they copy.
     */
    public static FlowStoreConfig createFlowStoreConfig(File storeDir) {
        FlowStoreConfig config = new FlowStoreConfig(storeDir);
        config = config.setMaxDataFileLength(MAX_DATA_FILE_LENGTH);
        config = config.setMaxDataSegmentLength(MAX_DATA_SEGMENT_LENGTH);
        config = config.setMaxSegmentIntervalMillis(MAX_SEGMENT_INTERVAL_MILLIS);
        config = config.setSegmentRecoveryLogWriteIntervalMillis(SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS);
        config = config.setMaxConcurrentWriteSegments(MAX_CONCURRENT_WRITE_SEGMENTS);
        config = config.setMaxConcurrentQueries(MAX_CONCURRENT_QUERIES);
        config = config.setMaxOptionsRecordCacheSize(MAX_OPTIONS_RECORD_CACHE_SIZE);
        config = config.setMaxIndexCacheSize(MAX_INDEX_CACHE_SIZE);
        config = config.setMaxUnitExporterCacheSize(MAX_UNIT_EXPORTER_CACHE_SIZE);
        config = config.setMaxEsiIndexCacheSize(MAX_ESI_INDEX_CACHE_SIZE);
        config = config.setSuppressDuplicateTemplateRecords(SUPPRESS_DUPLICATE_TEMPLATE_RECORDS);
        config = config.setSuppressDuplicateOptionsRecords(SUPPRESS_DUPLICATE_OPTIONS_RECORDS);
        return config;
    }
}
