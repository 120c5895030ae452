/*
 * Opens the node's long-term flow store in its own data directory, publishes it, and keeps its
 * query age in step with the license. doStart creates the directory under the app data dir and
 * derives a FlowStoreConfig from NodeFlowStoreActivator's settings with a larger segment length.
 * If the license has a purge age, the config also gets a max query age. doStart then opens and
 * registers the store and subscribes a listener to license changes. The listener and doStop both
 * work on the longTermStore field, which holds the open store between start and stop.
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
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.Objects;

public final class NodeLongTermFlowStoreActivator extends AutoBundleActivator {

    /**
     * Name of the subdirectory created under the application data directory.
     */
    public static final String STORE_DIR_NAME = "longtermstore-fivemin";
    /**
     * Equals 134,217,728, and the L suffix makes the last multiplication a long.
     */
    private static final long MAX_DATA_SEGMENT_LENGTH = 128 * 1024 * 1024L;

    private NodeLicenseService nodeLicenseService;

    private LicensePropertiesChangeListener licensePropertiesChangeListener;
    private FlowStore longTermStore;

    public NodeLongTermFlowStoreActivator() {
        super(
                sids(NodeServicesSids.FILE_LOCATIONS_SID, NodeServicesSids.NODE_LICENSE_SERVICE_SID),
                sids(NodeServicesSids.RAW_LONG_TERM_FLOW_STORE_SID));
    }

    /**
     * Compares against the enum constant's name, so only the exact string "LONGTERM_FLOW_STORE"
     * matches, and null gives false.
     */
    public static boolean isLongTermStore(String flowStoreInstanceName) {
        return FlowStoreName.LONGTERM_FLOW_STORE.name().equals(flowStoreInstanceName);
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        nodeLicenseService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);

        File dataDir = fileLocations.getAppDataDir();
        File storeDir = new File(dataDir, STORE_DIR_NAME);
        // The directory must exist before the config is derived from it and the store opens it.
        FileUtils.ensureDir(storeDir);

        FlowStoreConfig flowStoreConfig = NodeFlowStoreActivator.getFlowStoreConfig(storeDir)
                .setMaxDataSegmentLength(MAX_DATA_SEGMENT_LENGTH);

        // set Query Age if any...
        if (nodeLicenseService.getLicenseFeatures().hasDatabasePurgeAge()) {
            // Reached only when the license has a purge age, which then becomes the store's max
            // query age; otherwise the value from the base config stays.
            final long dbPurgeAge = nodeLicenseService.getLicenseFeatures().getDatabasePurgeAge();
            flowStoreConfig = flowStoreConfig.setMaxQueryAgeMillis(dbPurgeAge);
        }

        longTermStore = new FlowStoreImpl(flowStoreConfig, FlowStoreVersions.ALL_AVAILABLE, -446501628, FlowStoreName.LONGTERM_FLOW_STORE.name());

        register(longTermStore, NodeServicesSids.RAW_LONG_TERM_FLOW_STORE_SID);

        // The listener is added after the store is assigned, so a license change never finds
        // longTermStore null during start.
        licensePropertiesChangeListener = new LicensePropertiesChangeListenerImpl();
        nodeLicenseService.addListener(licensePropertiesChangeListener);

        FlowStoreUtils.logFlowStoreStats(longTermStore);
    }

    @Override
    public void doStop(BundleContext context) {
        // The listener is removed first so that a license change cannot reach the store after it
        // is closed and nulled.
        nodeLicenseService.removeListener(licensePropertiesChangeListener);

        longTermStore.close();
        longTermStore = null;
    }

    /**
     * An inner class that reads the enclosing longTermStore field on every call.
     */
    private class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {
        @Override
        public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
            final Long oldDatabasePurgeAge = oldLicenseFeatures.getDatabasePurgeAge();
            final Long newDatabasePurgeAge = newLicenseFeatures.getDatabasePurgeAge();

            // if purge age has been modified (added, removed or changed)...
            if (!Objects.equals(oldDatabasePurgeAge, newDatabasePurgeAge)) {
                // Objects.equals treats two nulls as equal, so the store is touched only when the
                // age was added, removed or changed. For example, old 86400000 and new null sets
                // Long.MAX_VALUE, which removes the age limit.
                if (newDatabasePurgeAge != null) {
                    longTermStore.setMaxQueryAgeMillis(newDatabasePurgeAge);
                } else {
                    longTermStore.setMaxQueryAgeMillis(Long.MAX_VALUE);
                }
            }
        }
    }
}
