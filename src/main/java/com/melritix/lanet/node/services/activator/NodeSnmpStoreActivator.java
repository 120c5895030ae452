/*
 * Creates the raw SNMP flow store on disk and keeps its maximum query age in line with the
 * license. doStart makes sure the snmpstore directory exists under the app data directory and
 * builds a FlowStoreConfig from this class's constants. If the license has a database purge age,
 * that age overrides the config's query age. It then opens a FlowStoreImpl, subscribes a license
 * listener that later updates the same store's query age, and registers the store under
 * RAW_SNMP_STORE_SID. doStop reverses this: it unsubscribes the listener before closing the store.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeSnmpStoreActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String INSTANCE_NAME = "SnmpStore";

    /**
     * Passed unchanged to FlowStoreImpl together with the config, the store versions and the
     * instance name; the value itself is not interpreted here.
     */
    public static final int DATA_MAGIC_NUMBER = 0x7182CE62;
    public static final String STORE_DIR_NAME = "snmpstore";

    /**
     * 5 × 1024³ = 5,368,709,120 bytes, which is 320 times the 16,777,216-byte segment cap on the
     * next line.
     */
    private static final long MAX_DATA_FILE_LENGTH = 5L * 1024 * 1024 * 1024;
    private static final long MAX_DATA_SEGMENT_LENGTH = 16L * 1024 * 1024;
    private static final long MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE; // No limit
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = 5L * 60 * 1000;
    private static final int MAX_CONCURRENT_WRITE_SEGMENTS = 2;
    private static final int MAX_OPTIONS_RECORD_CACHE_SIZE = 5 * 1000;
    /**
     * 100 × 1024² = 104,857,600.
     */
    private static final long MAX_INDEX_CACHE_SIZE = 100L * 1024 * 1024;
    /**
     * 1000 × 1000 is evaluated in int arithmetic (1,000,000, well inside int range) and then
     * widened to long.
     */
    private static final long MAX_UNIT_EXPORTER_CACHE_SIZE = 1000 * 1000;
    private static final int MAX_ESI_INDEX_CACHE_SIZE = 0;
    private static final boolean SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = true;
    private static final boolean SUPPRESS_DUPLICATE_OPTIONS_RECORDS = true;

    /**
     * Read by the license listener on whatever thread delivers license changes. The listener
     * dereferences it with no null check, so it must stay non-null while the listener is
     * subscribed.
     */
    private FlowStore snmpStore;
    private NodeLicenseService nodeLicenseService;
    private LicensePropertiesChangeListener licensePropertiesChangeListener;

    public NodeSnmpStoreActivator() {
        super(sids(NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.NODE_LICENSE_SERVICE_SID),
                sids(NodeServicesSids.RAW_SNMP_STORE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        nodeLicenseService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);

        File dataDir = fileLocations.getAppDataDir();
        File storeDir = new File(dataDir, NodeSnmpStoreActivator.STORE_DIR_NAME);
        FileUtils.ensureDir(storeDir);

        FlowStoreConfig config = createFlowStoreConfig(storeDir);
        // Without a purge age in the license, the config keeps whatever query age FlowStoreConfig
        // starts with. Either way, the getter is called twice rather than cached.
        if (nodeLicenseService.getLicenseFeatures().hasDatabasePurgeAge()) {
            long dbPurgeAge = nodeLicenseService.getLicenseFeatures().getDatabasePurgeAge();
            // The result of the setter is kept as the new config, as every setter call in
            // createFlowStoreConfig also does.
            config = config.setMaxQueryAgeMillis(dbPurgeAge);
        }

        snmpStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, DATA_MAGIC_NUMBER, INSTANCE_NAME);

        licensePropertiesChangeListener = new LicensePropertiesChangeListenerImpl();
        // Subscribed only after snmpStore is assigned, so any callback finds a store to update.
        nodeLicenseService.addListener(licensePropertiesChangeListener);

        FlowStoreUtils.logFlowStoreStats(snmpStore);

        register(snmpStore, NodeServicesSids.RAW_SNMP_STORE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The listener is removed before the store is closed and nulled. Otherwise a license
        // change arriving during shutdown would call setMaxQueryAgeMillis on a closed store or a
        // null field.
        nodeLicenseService.removeListener(licensePropertiesChangeListener);

        snmpStore.close();
        snmpStore = null;

        LOGGER.info(INSTANCE_NAME + " stopped, and closed successfully.");
    }

    /**
     * Static and driven only by storeDir and this class's constants, so it can be called without
     * an activator instance. Each setter's return value replaces config before the next call.
     */
    public static FlowStoreConfig createFlowStoreConfig(File storeDir) {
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

    /**
     * Listen to changes in license.
     */
    private class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {

        @Override
        public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures,
                                             LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
            // Both ages are boxed Longs and may be null when the license carries no purge age.
            Long oldDatabasePurgeAge = oldLicenseFeatures.getDatabasePurgeAge();
            Long newDatabasePurgeAge = newLicenseFeatures.getDatabasePurgeAge();
            // Objects.equals treats two nulls as equal, so the store is touched only on a real
            // change. For example, 2,592,000,000 to 2,592,000,000 does nothing, while
            // 2,592,000,000 to null triggers the else branch.
            if (!Objects.equals(oldDatabasePurgeAge, newDatabasePurgeAge)) {
                if (newDatabasePurgeAge != null) {
                    snmpStore.setMaxQueryAgeMillis(newDatabasePurgeAge);
                } else {
                    // When the license drops its purge age, the query age is set to Long.MAX_VALUE
                    // rather than left at the old limit.
                    snmpStore.setMaxQueryAgeMillis(Long.MAX_VALUE);
                }
            }
        }
    }
}
