/*
 * Opens the node's raw flow store in a flowstore directory under the application data directory
 * and registers it, keeping its maximum query age tied to the license's database purge age.
 * getFlowStoreConfig turns the fixed limits declared here into a FlowStoreConfig; doStart lays the
 * current license purge age on top, builds the store, and subscribes an inner listener that pushes
 * later purge-age changes into the live store. The listener, doStart and doStop share the
 * flowStore and licenseServices fields. For that reason the listener is added only once the store
 * exists and is removed before the store is closed.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.common.core.service.ApplicationProperties.getIntProperty;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.APPLICATION_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.C3PL_CLASS_CCE_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.C3PL_POLICY_CCE_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.CTS_SRC_GROUP_TAG;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FLOW_SAMPLER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FW_HSL_EXT_EVENT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FW_ZONEPAIR_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PACKAGE_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PFR_REASON_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.ROUTING_VRF_INPUT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.VENDOR2;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElementId;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_LICENSE_SERVICE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.RAW_FLOW_STORE_SID;
import static com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions.ALL_AVAILABLE;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NodeFlowStoreActivator extends AutoBundleActivator {

    private static final String INSTANCE_NAME = "FlowStore";

    public static final int DATA_MAGIC_NUMBER = 0xe562ed04;

    /**
     * Name of the subdirectory that doStart creates under the application data directory to hold
     * the store.
     */
    public static final String STORE_DIR_NAME = "flowstore";

    // 5 GiB.
    private static final long MAX_DATA_FILE_LENGTH = 5 * 1024 * 1024 * 1024L;

    // 256 MiB.
    private static final long MAX_DATA_SEGMENT_LENGTH = 256 * 1024 * 1024L;

    /**
     * Long.MAX_VALUE milliseconds is roughly 292 million years, so in practice no time bound is
     * placed on a segment's interval.
     */
    private static final long MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE;

    // Every 5 minutes.
    private static final long SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = 5 * 60 * 1000;

    // Allows 2 segments to be written concurrently.
    private static final int MAX_CONCURRENT_WRITE_SEGMENTS = 2;

    private static final int MAX_OPTIONS_RECORD_CACHE_SIZE = 5000;

    /**
     * Evaluated in int arithmetic as 104,857,600 (100 MiB) before widening to long; a first factor
     * of 2048 or more would overflow int, whereas MAX_DATA_FILE_LENGTH ends in a long literal and
     * reaches 5,368,709,120 safely.
     */
    private static final long MAX_INDEX_CACHE_SIZE = 100 * 1024 * 1024;

    private static final long MAX_UNIT_EXPORTER_CACHE_SIZE = 1000000L;

    private static final int MAX_ESI_INDEX_CACHE_SIZE = 0;

    private static final boolean SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = true;

    private static final boolean SUPPRESS_DUPLICATE_OPTIONS_RECORDS = true;

    private static final int DEFAULT_MAX_CACHED_SOURCE_PORTS = 50;

    /**
     * Read once, when the class is initialized, from the application property
     * flowstore.max-cached-source-ports, with 50 as the fallback; as a static final field, a later
     * change to the property is not seen by this class.
     */
    private static final int MAX_CACHED_SOURCE_PORTS = getIntProperty("flowstore.max-cached-source-ports",
                    DEFAULT_MAX_CACHED_SOURCE_PORTS);

    // Info elements used as the key when caching options records.
    public static final List<InfoElementId> OPTIONS_RECORD_CACHE_KEY_FIELDS = Arrays.asList(
                    getInfoElementId(NETFLOW_V9, APPLICATION_ID.getId()),
                    getInfoElementId(NETFLOW_V9, INTERFACE_INDEX.getId()),
                    getInfoElementId(NETFLOW_V9, C3PL_CLASS_CCE_ID.getId()),
                    getInfoElementId(NETFLOW_V9, C3PL_POLICY_CCE_ID.getId()),
                    getInfoElementId(NETFLOW_V9, PFR_REASON_ID.getId()),
                    getInfoElementId(NETFLOW_V9, PACKAGE_ID.getId()),
                    getInfoElementId(NETFLOW_V9, FLOW_SAMPLER_ID.getId()),
                    getInfoElementId(NETFLOW_V9, ROUTING_VRF_INPUT.getId()),
                    getInfoElementId(NETFLOW_V9, FW_HSL_EXT_EVENT.getId()),
                    getInfoElementId(NETFLOW_V9, FW_ZONEPAIR_ID.getId()),
                    getInfoElementId(NETFLOW_V9, VENDOR2.getId()),
                    getInfoElementId(NETFLOW_V9, CTS_SRC_GROUP_TAG.getId()),
                    APPLICATION_ID.getId(),
                    INTERFACE_INDEX.getId(),
                    C3PL_CLASS_CCE_ID.getId(),
                    C3PL_POLICY_CCE_ID.getId(),
                    PFR_REASON_ID.getId(),
                    PACKAGE_ID.getId(),
                    FLOW_SAMPLER_ID.getId(),
                    ROUTING_VRF_INPUT.getId(),
                    FW_HSL_EXT_EVENT.getId(),
                    FW_ZONEPAIR_ID.getId(),
                    VENDOR2.getId(),
                    CTS_SRC_GROUP_TAG.getId()
                    );

    /**
     * Created in doStart and read by the license listener and by doStop, so it must be assigned
     * before the listener is subscribed.
     */
    private FlowStore flowStore;

    private NodeLicenseService licenseServices;

    private LicensePropertiesChangeListener licensePropertiesChangeListener;

    public NodeFlowStoreActivator() {
        // Consumes file locations and the node license service, and provides the raw flow store.
        super(sids(FILE_LOCATIONS_SID, NODE_LICENSE_SERVICE_SID), sids(RAW_FLOW_STORE_SID));
    }

    @Override
    public void doStart(BundleContext bundleCtx) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        licenseServices = get(NODE_LICENSE_SERVICE_SID);
        File dataDir = fileLocations.getAppDataDir();
        File storeDir = new File(dataDir, STORE_DIR_NAME);

        // Ensures the store directory exists before FlowStoreImpl is constructed over it.
        FileUtils.ensureDir(storeDir);

        FlowStoreConfig config = getFlowStoreConfig(storeDir);

        // When the license carries a purge age, that age caps queries from the first start;
        // otherwise the config keeps FlowStoreConfig's own query age. The unboxing on the next
        // line depends on this check, because getDatabasePurgeAge yields a Long that can be null,
        // as the listener's null test shows.
        if (licenseServices.getLicenseFeatures().hasDatabasePurgeAge()) {
            long dbPurgeAge = licenseServices.getLicenseFeatures().getDatabasePurgeAge();
            // The setter's result replaces config, the same pattern as in getFlowStoreConfig, so
            // the returned object is the one handed to the store.
            config = config.setMaxQueryAgeMillis(dbPurgeAge);
        }

        this.flowStore = new FlowStoreImpl(config, ALL_AVAILABLE, DATA_MAGIC_NUMBER, INSTANCE_NAME);

        // The listener writes to flowStore, so it is subscribed only after the store has been
        // assigned; subscribing earlier would let a license change reach a null field.
        this.licensePropertiesChangeListener = new LicensePropertiesChangeListenerImpl();
        this.licenseServices.addListener(licensePropertiesChangeListener);

        // Statistics are logged before the store is registered, so they describe the store as just
        // opened.
        FlowStoreUtils.logFlowStoreStats(flowStore);
        register(flowStore, RAW_FLOW_STORE_SID);
    }

    /**
     * Public and static so the same fixed limits can be built without starting the activator; each
     * setter's return value is carried forward into the next call. No license purge age is applied
     * here, because doStart adds that separately.
     */
    public static FlowStoreConfig getFlowStoreConfig(File storeDir) {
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
        config = config.setMaxCachedSourcePorts(MAX_CACHED_SOURCE_PORTS);
        // The key list has 24 entries: each of the twelve options fields appears once through
        // getInfoElementId for NETFLOW_V9 and once as its own getId(), so both forms of each id
        // count as key fields. Arrays.asList makes this public list fixed-size: set works, while
        // add and remove throw UnsupportedOperationException.
        config = config.setOptionsRecordCacheKeyFields(OPTIONS_RECORD_CACHE_KEY_FIELDS);
        config = config.setSuppressDuplicateTemplateRecords(SUPPRESS_DUPLICATE_TEMPLATE_RECORDS);
        config = config.setSuppressDuplicateOptionsRecords(SUPPRESS_DUPLICATE_OPTIONS_RECORDS);
        return config;
    }

    @Override
    public void doStop(BundleContext bundleCtx) throws Exception {
        // Unsubscribes first, so the license service no longer calls back into a store that is
        // about to be closed and then nulled.
        licenseServices.removeListener(licensePropertiesChangeListener);

        flowStore.close();
        flowStore = null;
    }

    /**
     * A non-static inner class, so it reads the enclosing activator's current flowStore field on
     * every callback.
     */
    private class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {

        @Override
        public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures,
                        LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
            // Both values are boxed Longs, and either may be null; the branch below treats null as
            // having no purge age.
            Long oldDatabasePurgeAge = oldLicenseFeatures.getDatabasePurgeAge();
            Long newDatabasePurgeAge = newLicenseFeatures.getDatabasePurgeAge();

            // Objects.equals treats two nulls as equal, so the store is only touched on a real
            // change. For example, old 2,592,000,000 ms with new null gives the store
            // Long.MAX_VALUE, while old null with new 604,800,000 gives it 604,800,000.
            if (!Objects.equals(oldDatabasePurgeAge, newDatabasePurgeAge)) {
                if (newDatabasePurgeAge != null) {
                    flowStore.setMaxQueryAgeMillis(newDatabasePurgeAge);
                } else {
                    // With no purge age in the new license, the maximum query age is raised to
                    // Long.MAX_VALUE, which imposes no practical limit.
                    flowStore.setMaxQueryAgeMillis(Long.MAX_VALUE);
                }
            }
        }
    }

}
