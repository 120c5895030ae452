/*
 * Opens the node configuration store from node.conf in the app data directory, adding
 * node.conf.xml when the server settings select XML config mode, and registers it.
 * initPropNodeStore builds the store with the machine key. If that fails, it logs a warning,
 * deletes whichever of the two files exist and builds the store again, so files that cannot be
 * read are re-created instead of stopping startup. doStop closes the store.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.machinekey.MachineKey;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeConfActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String FILENAME = "node.conf";

    public static final String XML_FILENAME = "node.conf.xml";

    private AppPropNodeStore propNodeStore;

    public NodeConfActivator() {
        super(
                sids(FILE_LOCATIONS_SID, SERVER_SETTINGS_SID),
                sids(NODE_CONF_PROP_NODE_STORE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        ServerSettings serverSettings = get(SERVER_SETTINGS_SID);

        // Only this flag decides whether the XML file takes part; the directory also decides where
        // both files live.
        propNodeStore = initPropNodeStore(fileLocations.getAppDataDir(), serverSettings.isXmlConfigMode());
        register(propNodeStore, NODE_CONF_PROP_NODE_STORE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        propNodeStore.close();
        propNodeStore = null;
    }

    private static AppPropNodeStore initPropNodeStore(File dataDir, boolean xmlConfigMode) throws Exception {
        File configFile = getConfigFile(dataDir);

        // Stays null unless XML mode is on, and the delete step below checks for null before
        // touching it.
        File xmlFile = null;
        if (xmlConfigMode) {
            xmlFile = new File(dataDir, XML_FILENAME);
        }

        // The same machine key instance is used for the first attempt and for the retry.
        MachineKey machineKey = MachineKey.getInstance();
        try {
            return new AppPropNodeStore(machineKey, configFile, xmlFile);
        } catch (Exception e) {
            // possible to have lost machine key or some corruption
            LOGGER.warn("failed to load " + FILENAME + " or " + XML_FILENAME + " (possible lost machine key or corruption?); files will be re-created", e);
            // A missing file is skipped, while a file that cannot be deleted ends startup with an
            // IOException instead of a retry on the old contents.
            if (configFile.exists()) {
                if (!configFile.delete()) {
                    throw new IOException(String.format("failed to delete %s (possible permission issue?)", configFile));
                }
            }
            if (null != xmlFile && xmlFile.exists()) {
                if (!xmlFile.delete()) {
                    throw new IOException(String.format("failed to delete %s (possible permission issue?)", xmlFile));
                }
            }

            // The retry is not inside a try, so a second failure propagates out of doStart.
            return new AppPropNodeStore(machineKey, configFile, xmlFile);
        }
    }

    private static File getConfigFile(File dataDir) {
        // A null data directory is rejected here, before any file is built or the machine key is
        // fetched.
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        return new File(dataDir, FILENAME);
    }
}
