/*
 * Loads the node's persisted settings from an XML file in the application data directory and
 * publishes them as the PropNodeStore service. On start it fetches FileLocations, builds the store
 * and registers it, and stop closes that same instance. If the file cannot be read, the file is
 * deleted and the store is built again, so a damaged file costs the saved settings rather than
 * blocking startup.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNodeConfActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String XML_FILENAME = "analytics-node.conf.xml";

    private static final String ROOT_NODE_NAME = "config";

    private PropNodeStore propNodeStore;

    /**
     * The first array lists the service doStart fetches with get, and the second lists the one it
     * registers.
     */
    public AnalyticsNodeConfActivator() {
        super(sids(new Sid[]{AnalyticsNodeServicesSids.FILE_LOCATIONS_SID}),
                sids(new Sid[]{AnalyticsNodeServicesSids.PROP_NODE_STORE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(AnalyticsNodeServicesSids.FILE_LOCATIONS_SID);
        this.propNodeStore = initPropNodeStore(fileLocations.getAppDataDir());
        register(this.propNodeStore, AnalyticsNodeServicesSids.PROP_NODE_STORE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes the store registered by doStart. The field is then cleared so this activator
        // holds no reference to a closed store.
        this.propNodeStore.close();
        this.propNodeStore = null;
    }

    private static PropNodeStore initPropNodeStore(File dataDir) throws Exception {
        ValidationUtils.checkNull(dataDir);
        // The settings file sits directly in the data directory, next to other files kept there.
        File file = new File(dataDir, XML_FILENAME);

        try {
            return new XmlFilePropNodeStore(file, ROOT_NODE_NAME, false, false);
        } catch (Exception e) {
            LOGGER.error(String.format("failure reading %s (possible corruption?); will delete and start fresh, persisted settings will be lost", file), e);
            // If deletion fails, the method stops with an IOException instead of retrying on the
            // same file.
            if (!file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            // This second attempt is not guarded, so if it also throws, the exception propagates
            // out of doStart.
            return new XmlFilePropNodeStore(file, ROOT_NODE_NAME, false, false);
        }
    }
}
