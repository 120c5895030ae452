/*
 * Opens the node's raw alert store, a FlowStoreImpl in the alertstore2 directory under the app
 * data directory, and registers it. All settings are fixed constants except the maximum query age.
 * That age follows the license's database purge age: it is applied once at start when present,
 * then updated by a license listener while the store runs. doStop removes that listener before
 * closing the store, so a license change can't reach a closed store.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionDesc;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.Objects;

public class NodeAlertStoreActivator extends AutoBundleActivator {

    /**
     * Public, so other code can refer to the same directory name.
     */
    public static final String STORE_DIR_NAME = "alertstore2";
    /**
     * Passed to the FlowStoreImpl constructor together with VERSION and INSTANCE_NAME.
     */
    private static final int DATA_MAGIC_NUMBER = 490409459;
    private static final FlowStoreVersionDesc VERSION = FlowStoreVersions.ALL_AVAILABLE;
    private static final String INSTANCE_NAME = "AlertStore";
    /**
     * 5 × 1024 × 1024 × 1024 = 5,368,709,120 bytes, i.e. 5 GiB per data file; the L suffixes keep
     * the product in long arithmetic.
     */
    private static final long MAX_DATA_FILE_LENGTH = 5L * 1024L * 1024L * 1024L;
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, i.e. 16 MiB per data segment.
     */
    private static final long MAX_DATA_SEGMENT_LENGTH = 16L * 1024L * 1024L;
    /**
     * Long.MAX_VALUE sets no practical time limit on a segment.
     */
    private static final long MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE;
    /**
     * 5 × 60 × 1000 = 300,000 ms, i.e. five minutes.
     */
    private static final long SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = 5L * 60L * 1000L;
    private static final int MAX_CONCURRENT_WRITE_SEGMENTS = 2;
    private static final int MAX_OPTIONS_RECORD_CACHE_SIZE = 5000;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, i.e. 100 MiB.
     */
    private static final long MAX_INDEX_CACHE_SIZE = 100L * 1024L * 1024L;
    private static final long MAX_UNIT_EXPORTER_CACHE_SIZE = 1000000;
    /**
     * Zero is passed unchanged to setMaxEsiIndexCacheSize.
     */
    private static final int MAX_ESI_INDEX_CACHE_SIZE = 0;
    private static final boolean SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = true;
    private static final boolean SUPPRESS_DUPLICATE_OPTIONS_RECORDS = true;

    /**
     * Kept so doStop can remove the same listener object that doStart added.
     */
    private NodeLicenseService nodeLicenseService;
    private LicensePropertiesChangeListenerImpl licensePropertiesChangeListener;
    private FlowStoreImpl alertStore;

    public NodeAlertStoreActivator() {
        super(sids(NodeServicesSids.FILE_LOCATIONS_SID, NodeServicesSids.NODE_LICENSE_SERVICE_SID),
              sids(NodeServicesSids.RAW_ALERT_STORE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        nodeLicenseService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);

        // ensure directory exists
        final File dataDir = fileLocations.getAppDataDir();
        final File storeDir = new File(dataDir, STORE_DIR_NAME);
        // The directory must exist before the config and store are built on it.
        FileUtils.ensureDir(storeDir);

        final FlowStoreConfig config = createFlowStoreConfig(storeDir);

        // honor DB purge if specified
        FlowStoreConfig config2 = config;

        // If the license has no purge age, the store keeps the query age that
        // createFlowStoreConfig leaves in place.
        if (nodeLicenseService.getLicenseFeatures().hasDatabasePurgeAge()) {
            final long dbPurgeAge = nodeLicenseService.getLicenseFeatures().getDatabasePurgeAge();
            config2 = config2.setMaxQueryAgeMillis(dbPurgeAge);
        }

        alertStore = new FlowStoreImpl(config2, VERSION, DATA_MAGIC_NUMBER, INSTANCE_NAME);

        // The listener is added only after alertStore is assigned, because its callback writes to
        // that field.
        licensePropertiesChangeListener = new LicensePropertiesChangeListenerImpl();
        nodeLicenseService.addListener(licensePropertiesChangeListener);

        // Stats are logged before registration, when the store has just been opened.
        FlowStoreUtils.logFlowStoreStats(alertStore);

        register(alertStore, NodeServicesSids.RAW_ALERT_STORE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Removed first, so a license change during shutdown can't call setMaxQueryAgeMillis on a
        // closed or null store.
        nodeLicenseService.removeListener(licensePropertiesChangeListener);

        alertStore.close();
        alertStore = null;
    }

    /**
     * Every setter's result is reassigned; dropping an assignment would silently drop that
     * setting.
     */
    private static FlowStoreConfig createFlowStoreConfig(final File storeDir) {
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
     * A non-static inner class, so it reads the enclosing activator's current alertStore field.
     */
    private class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {

        @Override
        public void licensePropertiesChanged(final LicenseFeatures oldLicenseFeatures,
                                             final LicenseFeatures newLicenseFeatures,
                                             final LicenseMiscProperties oldLicenseMiscProperties,
                                             final LicenseMiscProperties newLicenseMiscProperties) {

            // Boxed Long values; null means the license carries no purge age.
            final Long oldDatabasePurgeAge = oldLicenseFeatures.getDatabasePurgeAge();
            final Long newDatabasePurgeAge = newLicenseFeatures.getDatabasePurgeAge();

            // Objects.equals treats two nulls as equal, so nothing happens when neither license
            // has a purge age. Example: old 30 days, new null leads to the else branch, which sets
            // Long.MAX_VALUE and lifts the limit.
            if (! Objects.equals(oldDatabasePurgeAge, newDatabasePurgeAge)) {
                if (newDatabasePurgeAge != null) {
                    alertStore.setMaxQueryAgeMillis(newDatabasePurgeAge);
                }
                else {
                    // With no purge age in the new license, Long.MAX_VALUE removes the query age
                    // limit.
                    alertStore.setMaxQueryAgeMillis(Long.MAX_VALUE);
                }
            }
        }
    }
}
