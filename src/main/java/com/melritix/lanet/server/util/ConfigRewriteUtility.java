/*
 * Rewrites an LFG archive offline. The input is unzipped to a directory, its exportedConfig.xml is
 * opened as a property-node store rooted at "config", and a set of config services is built on
 * that store and handed to the caller's processor. After the processor works through those
 * services, the extracted directory and the store contents are exported as a new archive beside
 * the input, named with "_modified_" and a timestamp. The services share the single store
 * instance, so their edits land in what is exported. The flow runs once per call to create() and
 * then ends the JVM.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.services.LargeFileUtils;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.ServerGroupServiceImpl;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.monitormodel.HierarchyMonitorModelImpl;
import com.melritix.lanet.server.node.NodeManagerImpl;
import com.melritix.lanet.server.viptela.mockServer.ReadOnlyNodeManagerImpl;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To use this, simply instantiate and pass in the LFG to modify along with a callback consumer to do processing.
 * {@link #create()} will perform creation of the object.
 */
public class ConfigRewriteUtility {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built once for all instances; it answers with fixed default license features and legacy misc
     * properties, so config services see only these default license values.
     */
    private static final LicensePropertiesService LICENSE_PROPERTIES_SERVICE = createDefaultLicenseService();

    private final File inputFile;
    private final Consumer<Services> processor;

    /**
     * Both arguments must be non-null; nothing is read until create() is called.
     */
    public ConfigRewriteUtility(File inputFile, Consumer<Services> processor) {
        ValidationUtils.checkNull(inputFile);
        ValidationUtils.checkNull(processor);

        this.inputFile = inputFile;
        this.processor = processor;
    }

    /**
     * Steps run strictly in order: the processor must see fully built services, and export must
     * follow the processor so its edits are included. The method ends with System.exit(0), so it
     * never returns normally, and an exception from any step propagates before the exit.
     */
    public void create() throws Exception {
        LOGGER.info("Reading {}...", inputFile);

        File extractedDir = ConfigSummaryUtils.unzipLfgToDirectory(inputFile, null);
        XmlFilePropNodeStore xmlFilePropNodeStore = openPropNodeStore(extractedDir);

        LOGGER.info("Finished opening LFG");
        LOGGER.info("Loading services...");

        Services services = loadServices(extractedDir, xmlFilePropNodeStore);

        LOGGER.info("Finished loading services");
        LOGGER.info("Processing config...");

        // Any exception thrown by the processor stops the run here, so no new file is written.
        processor.accept(services);

        LOGGER.info("Finished user additions");

        File newLfgFile = createNewFile(inputFile);

        LOGGER.info("Writing new file {}...", newLfgFile);

        createNewConfig(extractedDir, xmlFilePropNodeStore, newLfgFile);

        LOGGER.info("Finished writing new LFG file");

        // Closed only after export, which reads from this store.
        xmlFilePropNodeStore.close();
        System.exit(0);
    }

    /**
     * Construction order follows dependencies: the node config is read from the store first, the
     * config manager needs that node manager and the shared license service, the monitor model
     * needs alerts and the config manager, and the group service needs all three. The sites
     * manager is loaded before the entity-property replicator, which is built over
     * EntityProperties.xml in the extracted directory.
     */
    private Services loadServices(File extractedDir, XmlFilePropNodeStore xmlFilePropNodeStore) throws Exception {
        ValidationUtils.checkNull(extractedDir);
        ValidationUtils.checkNull(xmlFilePropNodeStore);

        NodeManagerImpl.Config nodeConfig = xmlFilePropNodeStore.perform(NodeManagerImpl::readConfig);
        NodeManager nodeManager = new ReadOnlyNodeManagerImpl(nodeConfig);

        AlertsManager alertsManager = new AlertsManagerImpl(xmlFilePropNodeStore);

        SdfConfigManagerImpl sdfConfigManager = new SdfConfigManagerImpl(xmlFilePropNodeStore,
                LICENSE_PROPERTIES_SERVICE, nodeManager, new SnmpCredentialsStoreManagerImpl(xmlFilePropNodeStore));

        HierarchyMonitorModel monitorModel = new HierarchyMonitorModelImpl(alertsManager, sdfConfigManager);

        ServerGroupService groupService = new ServerGroupServiceImpl(xmlFilePropNodeStore, sdfConfigManager,
                monitorModel);

        FileLocations fileLocation = new FileLocationsImpl(extractedDir);

        SitesManager sitesManager = new SitesManagerImpl(fileLocation);
        // Loaded here so sites are available to the replicator built below.
        sitesManager.load();

        File udepFile = new File(extractedDir, "EntityProperties.xml");

        ReplicateUserDefinedEntityPropertiesImpl userDefinedEntityPropertiesImpl = new ReplicateUserDefinedEntityPropertiesImpl(
                sdfConfigManager, groupService, sitesManager, udepFile);

        return new Services(xmlFilePropNodeStore, sdfConfigManager, sitesManager, userDefinedEntityPropertiesImpl,
                groupService, nodeManager);
    }

    /**
     * Opens the store over exportedConfig.xml from the extracted directory; this is the one store
     * that every member of Services shares and that export later reads.
     */
    private static XmlFilePropNodeStore openPropNodeStore(File directory) throws PropNodeStoreException {
        ValidationUtils.checkNull(directory);

        File xmlFile = new File(directory, "exportedConfig.xml");

        return new XmlFilePropNodeStore(xmlFile, "config", false, true);
    }

    /**
     * Rewrites the config.
     *
     * @param directory The directory containing the enclosed data of an LFG.
     * @param propNodeStore The store containing the data of an LFG.
     * @param newLfgFile The file to dump the data into.
     * @throws Exception Thrown if some error occurs while trying to snapshot the config data.
     */
    private static void createNewConfig(File directory, PropNodeStore propNodeStore, File newLfgFile) throws Exception {
        ValidationUtils.checkNull(directory);
        ValidationUtils.checkNull(newLfgFile);

        // The store's root is wrapped in a PropNodeImpl inside perform, and that node plus the
        // extracted directory become the content of the new archive at the absolute path.
        PropNode rootNode = propNodeStore.perform(PropNodeImpl::new);
        SystemConfigUtils.exportConfig(newLfgFile.getAbsolutePath(), directory, rootNode, null);
    }

    /**
     * Example: /data/site.lfg becomes /data/site_modified_<timestamp>.lfg in the same folder; an
     * input without an extension gives a name ending in a bare dot.
     */
    private static File createNewFile(File oldFile) {
        ValidationUtils.checkNull(oldFile);

        String filenameWithoutExtension = FilenameUtils.removeExtension(oldFile.getName());
        String extension = FilenameUtils.getExtension(oldFile.getName());
        String newFilename = filenameWithoutExtension + "_modified_" + getFileTimestamp() + "." + extension;

        return new File(oldFile.getParentFile(), newFilename);
    }

    private static String getFileTimestamp() {
        // Uses the wall-clock time at the moment the output name is built, which is after the
        // processor finishes.
        return LargeFileUtils.createFilenameTimestamp(System.currentTimeMillis());
    }

    /**
     * Bundle handed to the processor; every member is required non-null and all are built over the
     * same store.
     */
    public static class Services {
        private final XmlFilePropNodeStore xmlFilePropNodeStore;
        private final SdfConfigManagerImpl configManager;
        private final SitesManager sitesManager;
        private final UserDefinedEntityProperties udep;
        private final ServerGroupService groupService;
        private final NodeManager nodeManager;

        public Services(XmlFilePropNodeStore xmlFilePropNodeStore, SdfConfigManagerImpl configManager,
                        SitesManager sitesManager, UserDefinedEntityProperties udep,
                        ServerGroupService groupService, NodeManager nodeManager) {

            ValidationUtils.checkNull(xmlFilePropNodeStore);
            ValidationUtils.checkNull(configManager);
            ValidationUtils.checkNull(sitesManager);
            ValidationUtils.checkNull(udep);
            ValidationUtils.checkNull(groupService);
            ValidationUtils.checkNull(nodeManager);

            this.xmlFilePropNodeStore = xmlFilePropNodeStore;
            this.configManager = configManager;
            this.sitesManager = sitesManager;
            this.udep = udep;
            this.groupService = groupService;
            this.nodeManager = nodeManager;
        }

        public XmlFilePropNodeStore getXmlFilePropNodeStore() {
            return xmlFilePropNodeStore;
        }

        /**
         * Returns the implementation field through the SdfConfigManager interface, narrowing what
         * processors can call.
         */
        public SdfConfigManager getConfigManager() {
            return configManager;
        }

        public SitesManager getSitesManager() {
            return sitesManager;
        }

        public UserDefinedEntityProperties getUdep() {
            return udep;
        }

        public ServerGroupService getGroupService() {
            return groupService;
        }

        public NodeManager getNodeManager() {
            return nodeManager;
        }

        /**
         * Shuts down the entity-property replicator before closing the config manager it was built
         * on; create() itself does not call this.
         */
        public void close() {
            udep.shutdown();
            configManager.close();
        }
    }

    /**
     * Anonymous service that returns the same constant defaults on every call.
     */
    private static LicensePropertiesService createDefaultLicenseService() {
        return new LicensePropertiesService() {
            @Override
            public LicenseFeatures getLicenseFeatures() {
                return LicenseConstants.DEFAULT_LICENSE_FEATURES;
            }

            @Override
            public LicenseMiscProperties getMiscProperties() {
                return LicenseConstants.DEFAULT_LEGACY_LICENSE_MISC_PROPERTIES;
            }
        };
    }
}
