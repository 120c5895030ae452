/*
 * Opens the user event flow store in a usereventstore directory under the application data
 * directory and registers it. createFlowStoreConfig sets size, interval, cache and
 * duplicate-suppression limits from the constants below. Because it is public and static, that
 * config can be built without a running activator. doStop closes the store and logs the stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserEventStoreActivator extends AutoBundleActivator {

    /**
     * Used only for the message written after the store is closed.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passed to the store as its instance name and used in the stop log line.
     */
    public static final String INSTANCE_NAME = "UserEventStore";
    /**
     * Passed to FlowStoreImpl as the data magic number.
     */
    public static final int DATA_MAGIC_NUMBER = 0x82A95B18;
    /**
     * The store directory is created under the application data directory with this name.
     */
    public static final String STORE_DIR_NAME = "usereventstore";

    /** The maximum data file length */
    private static final long MAX_DATA_FILE_LENGTH = 5 * 1024 * 1024 * 1024L;
    /** The maximum data segment length */
    private static final long MAX_DATA_SEGMENT_LENGTH = 16 * 1024 * 1024L;
    /** The maximum segment interval */
    private static final long MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE;
    /** The interval between writing segment recovery logs */
    private static final long SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = 5 * 60 * 1000L;
    /** The maximum number of write segments open at the same time. */
    private static final int MAX_CONCURRENT_WRITE_SEGMENTS = 2;
    /** The maximum options record cache size */
    private static final int MAX_OPTIONS_RECORD_CACHE_SIZE = 5000;
    /** The maximum index cache size */
    private static final long MAX_INDEX_CACHE_SIZE = 100 * 1024 * 1024L;
    /** The maximum unit exporter cache size */
    private static final long MAX_UNIT_EXPORTER_CACHE_SIZE = 1000000L;
    /** The maximum ESI index cache size */
    private static final int MAX_ESI_INDEX_CACHE_SIZE = 0;
    /** Suppress duplicate template records */
    private static final boolean SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = true;
    /** Suppress duplicate options records */
    private static final boolean SUPPRESS_DUPLICATE_OPTIONS_RECORDS = true;

    /**
     * Set in doStart and closed and cleared in doStop.
     */
    private FlowStore userEventStore;

    public UserEventStoreActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID
                ),
                sids(
                        ServerServicesSids.USER_EVENT_STORE_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        // Reads file locations through NodeServicesSids, while the constructor lists the
        // ServerServicesSids id.
        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        final File dataDir = fileLocations.getAppDataDir();
        final File storeDir = new File(dataDir, STORE_DIR_NAME);
        // The directory is ensured before the config is built, so the store is given a path that
        // already exists.
        FileUtils.ensureDir(storeDir);

        final FlowStoreConfig config = createFlowStoreConfig(storeDir);
        // FlowStoreVersions.ALL_AVAILABLE, the magic number and the instance name go to the store
        // alongside the config.
        userEventStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, DATA_MAGIC_NUMBER, INSTANCE_NAME);
        register(userEventStore, ServerServicesSids.USER_EVENT_STORE_SID);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        // The store is closed before the reference is dropped and the success message is logged;
        // if close throws, neither of the next two lines runs.
        userEventStore.close();
        userEventStore = null;
        LOGGER.info(INSTANCE_NAME + " stopped successfully.");
    }

    /**
     * Creates a configuration for the User Event Store.
     *
     * @param storeDir The data directory
     * @return The configuration
     */
    public static FlowStoreConfig createFlowStoreConfig(final File storeDir) {
        ValidationUtils.checkNull(storeDir);
        // Each setter's return value is kept and used for the next call, so all eleven settings
        // add up in the config that is returned.
        FlowStoreConfig config = new FlowStoreConfig(storeDir);
        config = config.setMaxDataFileLength(MAX_DATA_FILE_LENGTH);
        config = config.setMaxDataSegmentLength(MAX_DATA_SEGMENT_LENGTH);
        config = config.setMaxSegmentIntervalMillis(MAX_SEGMENT_INTERVAL_MILLIS);
        config = config.setSegmentRecoveryLogWriteIntervalMillis(SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS);
        config = config.setMaxConcurrentWriteSegments(MAX_CONCURRENT_WRITE_SEGMENTS);
        config = config.setMaxOptionsRecordCacheSize(MAX_OPTIONS_RECORD_CACHE_SIZE);
        config = config.setMaxIndexCacheSize(MAX_INDEX_CACHE_SIZE);
        config = config.setMaxUnitExporterCacheSize(MAX_UNIT_EXPORTER_CACHE_SIZE);
        config = config.setMaxEsiIndexCacheSize(MAX_ESI_INDEX_CACHE_SIZE);
        config = config.setSuppressDuplicateTemplateRecords(SUPPRESS_DUPLICATE_TEMPLATE_RECORDS);
        config = config.setSuppressDuplicateOptionsRecords(SUPPRESS_DUPLICATE_OPTIONS_RECORDS);
        return config;
    }
}
