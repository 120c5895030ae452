/*
 * Builds the server's configuration store at startup and publishes it as a service. doStart takes
 * the application data directory and the XML-mode flag from two required services, passes them to
 * initPropNodeStore, and registers the store it returns; doStop closes that store.
 * initPropNodeStore first swaps in a pending exported binary configuration file if one exists,
 * then opens the store with the machine key. Every opening failure sets a server error status with
 * a matching message before the exception is rethrown.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.config.InvalidPropNodeStoreFileException;
import com.melritix.lanet.server.config.UnknownMachineKeyException;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.machinekey.MachineKeyUnavailableException;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.io.File;

public class ServerConfActivator extends AutoBundleActivator {

    /**
     * Name of the binary configuration file in the data directory; with a data directory of /data
     * it resolves to /data/server.conf.
     */
    public static final String FILENAME = "server.conf";

    public static final String XML_FILENAME = "server.conf.xml";

    public static final String EXPORT_XML_FILE = "exportedConfig.xml";

    /**
     * If this file is found in the application data directory at startup, it replaces the file <code>FILENAME</code>.
     */
    public static final String EXPORT_BINARY_FILE = "exported.server.conf";

    private AppPropNodeStore propNodeStore;

    public ServerConfActivator() {
        // The first list names the two services doStart reads with get; the second names the one
        // it publishes with register.
        super(sids(ServerServicesSids.FILE_LOCATIONS_SID, ServerServicesSids.SERVER_SETTINGS_SID), sids(ServerServicesSids.APP_PROP_NODE_STORE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
        propNodeStore = initPropNodeStore(fileLocations.getAppDataDir(), serverSettings.isXmlConfigMode());
        register(propNodeStore, ServerServicesSids.APP_PROP_NODE_STORE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        propNodeStore.close();
        propNodeStore = null;
    }

    private static AppPropNodeStore initPropNodeStore(final File dataDir, final boolean xmlConfigMode) throws Exception {

        final File configFile = getConfigFile(dataDir);
        File xmlFile = null;
        // The XML file is given to the store only in XML config mode; otherwise xmlFile stays
        // null.
        if (xmlConfigMode) {
            xmlFile = new File(dataDir, XML_FILENAME);
        }
        final File importFile = new File(dataDir, EXPORT_BINARY_FILE);
        if (importFile.exists()) {
            // Both flags start true, so a file that does not exist counts as removed and does not
            // block the import.
            boolean hasDeletedConfigFile = true;
            boolean hasDeletedXmlFile = true;

            if (configFile.exists()) {
                hasDeletedConfigFile = configFile.delete();
                // This deletion sits inside the config-file branch, so the XML file is removed
                // only when the binary file also existed.
                if (xmlConfigMode && xmlFile.exists()) {
                    hasDeletedXmlFile = xmlFile.delete();
                }
            }
            if (!hasDeletedConfigFile || !hasDeletedXmlFile) {
                throw new IllegalAccessException("Failed to import new configuration because deleting old files failed. hasDeletedConfig=" + hasDeletedConfigFile + ", hasDeletedXmlFile=" + hasDeletedXmlFile);
            }

            // The target was deleted above so the path is free, since File.renameTo behaviour with
            // an existing destination depends on the platform. After a successful rename the
            // export file is gone, so it is imported only once.
            boolean hasRenamedImportFile = importFile.renameTo(configFile);
            if (!hasRenamedImportFile) {
                throw new IllegalAccessException("Failed to import new configuration because renaming import file failed.");
            }
        }

        try {
            // Each handler below records a status message and rethrows the same exception, so
            // startup still fails.
            final MachineKey machineKey = MachineKey.getInstance();
            File backupDir = new File(dataDir, "backup");
            return new AppPropNodeStore(machineKey, configFile, xmlFile, backupDir);
        } catch (final MachineKeyUnavailableException e) {
            ServerStatusService.setErrorStatus("Failed to access the machine key.");
            throw e;
        } catch (final UnknownMachineKeyException e) {
            ServerStatusService.setErrorStatus(String.format("The \"%s\" file was encrypted with a different machine key.", configFile));
            throw e;
        } catch (final InvalidPropNodeStoreFileException e) {
            ServerStatusService.setErrorStatus(String.format("The \"%s\" file is corrupted.", configFile));
            throw e;
        } catch (final Exception e) {
            final String causeMessage = e.getMessage();
            final String message;
            if (causeMessage == null || causeMessage.trim().isEmpty()) {
                message = String.format("General failure reading the \"%s\" file.", configFile);
            } else {
                message = String.format("General failure reading the \"%s\" file (%s).", configFile, causeMessage);
            }
            ServerStatusService.setErrorStatus(message);
            throw e;
        }
    }

    private static File getConfigFile(final File dataDir) {
        // Called first in initPropNodeStore, so a null directory fails here, before any file is
        // touched.
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        return new File(dataDir, FILENAME);
    }

}
