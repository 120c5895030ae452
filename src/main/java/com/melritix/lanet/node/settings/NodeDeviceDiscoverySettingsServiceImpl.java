/*
 * Keeps a node's copy of the device discovery configuration in step with what the server pushes,
 * and builds the Properties a discovery run uses from those files. setNetFerretSettings, under the
 * write lock, rewrites the default, user and interface lookup files, writes the new vendor files
 * and deletes vendor files dropped since the last push. It records the changed paths in a map
 * keyed by DiscoverySettingsType and hands that map to registered listeners. I/O failures do not
 * abort a push: each is logged and its message collected, and the collected messages go out as one
 * advisory at the end. getNetFerretProperties reads the config files under the read lock, layers
 * computed execution and SNMP credential properties and user overrides onto the defaults, and
 * refreshes the sysObjId set as a side effect.
 */
package com.melritix.lanet.node.settings;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;
import com.melritix.lanet.server.core.discoverymanager.netferret.NetFerretParsingUtils;
import com.melritix.lanet.server.core.discoverymanager.netferret.NxDeviceSerialProcessor;
import com.melritix.lanet.server.core.discoverymanager.netferret.NxIpTableProcessor;
import com.melritix.lanet.server.core.discoverymanager.netferret.NxNbarEnabledProcessor;
import com.melritix.lanet.server.core.discoverymanager.netferret.NxViptelaInterfaceIpAddrProcessor;
import com.melritix.lanet.server.core.discoverymanager.netferret.NxVlanVtpProcessor;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsChangeListener;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsSetter;
import com.melritix.lanet.server.device.vendor.product.VendorProductModelManager;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves both the node-side readers and the setter the server push calls, so reads and writes of
 * the same files meet on configFilesLock.
 */
public class NodeDeviceDiscoverySettingsServiceImpl implements NodeDeviceDiscoverySettingsService, DeviceDiscoverySettingsSetter {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Listeners added through addListener receive settingsChanged through this dispatcher's proxy;
     * close shuts it down.
     */
    private final EventDispatcher<DeviceDiscoverySettingsChangeListener> eventDispatcher = EventDispatcher
            .makeDispatcher(DeviceDiscoverySettingsChangeListener.class);
    /**
     * The write lock is held for a whole settings push, and the read lock for file reads,
     * hasNodeError and the startup copy, so a read never overlaps a push that is rewriting the
     * files.
     */
    private final ReadWriteLock configFilesLock = new ReentrantReadWriteLock();
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Holds the last pushed vendor list, or the constructor's initial list. A push swaps it before
     * writing and keeps the previous list to find files to delete; volatile lets readers see the
     * swap without the lock.
     */
    private volatile ImmutableList<DeviceDiscoveryVendorSettingsObject> vendorObject;
    /**
     * Copied from the latest push and returned by hasServerError without locking.
     */
    private volatile boolean hasServerError;
    private FileLocations fileLocations;
    /**
     * A push derives the config root from this file's grandparent directory: a file at
     * root/config/name.cfg gives root.
     */
    private final File defaultConfigFile;
    private final File userConfigFile;
    private final File interfaceLookupFile;
    /**
     * Each vendor file name is joined to this directory for both writing and deleting.
     */
    private final File destVendorDir;
    /**
     * Replaced as a whole each time properties are built; it stays an empty set until the first
     * build.
     */
    private volatile Set<String> sysObjIdsToGenerateDeviceSerial;
    @GuardedBy("configFilesLock")
    private final List<String> advisoryErrorList = new ArrayList<>();

    /**
     * Keys of the map passed to listeners; each value lists the absolute paths a push wrote or
     * deleted for that kind.
     */
    public static enum DiscoverySettingsType {
        DEFAULT_CONFIG,
        USER_CONFIG,
        ENSURE_DIR,
        INTERFACE_LOOKUP,
        VENDOR_FILES_UPDATED,
        VENDOR_FILES_DELETED
    }

    /**
     * Wraps the initial vendor list in an immutable list, then copies the static lookup files into
     * the data directory before any push. A copy failure only adds to advisoryErrorList and does
     * not fail construction.
     */
    public NodeDeviceDiscoverySettingsServiceImpl(FileLocations fileLocations, File defaultConfigFile, File userConfigFile, File interfaceLookupFile,
                                                  File destVendorDir, List<DeviceDiscoveryVendorSettingsObject> vendorFilesList, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(defaultConfigFile);
        ValidationUtils.checkNull(userConfigFile);
        ValidationUtils.checkNull(interfaceLookupFile);
        ValidationUtils.checkNull(vendorFilesList);
        ValidationUtils.checkNull(advisoryForwarder);
        this.fileLocations = fileLocations;
        this.defaultConfigFile = defaultConfigFile;
        this.userConfigFile = userConfigFile;
        this.interfaceLookupFile = interfaceLookupFile;
        this.destVendorDir = destVendorDir;
        this.vendorObject = CollectionUtils.toImmutableList(vendorFilesList);
        this.advisoryForwarder = advisoryForwarder;
        this.sysObjIdsToGenerateDeviceSerial = new HashSet<>();
        copyInterfaceLookup();
    }

    /**
     * Applies one server push. If any of the three text settings is empty, all three file writes
     * are skipped with a warning, while vendor files are still written and pruned. Listeners are
     * notified even when steps failed; a config file whose write failed simply has no key in the
     * map.
     */
    @Override
    public void setNetFerretSettings(String defaultConfigSettings, String userConfigSettings, String interfaceLookupSettings,
                                     ImmutableList<DeviceDiscoveryVendorSettingsObject> vendorFileList, boolean hasServerError) {
        ValidationUtils.checkNull(defaultConfigSettings);
        ValidationUtils.checkNull(userConfigSettings);
        ValidationUtils.checkNull(interfaceLookupSettings);
        ValidationUtils.checkNull(vendorFileList);
        // Held until the listeners have been called and the advisory sent, so readers wait for the
        // whole push.
        this.configFilesLock.writeLock().lock();
        try {
            // Delete any existing advisory items
            this.advisoryErrorList.clear();

            // Validate config files directories exist
            File netFerretRootConfigDirectory = Paths.get(this.defaultConfigFile.getAbsolutePath()).getParent().getParent().toFile();
            File netFerretConfigDirectory = new File(netFerretRootConfigDirectory, "config");
            File netFerretVendorDirectory = new File(netFerretRootConfigDirectory, "vendor");
            File netFerretStaticDirectory = new File(netFerretRootConfigDirectory, "static");

            // Creates the root and its config, vendor and static directories if missing. A failure
            // is recorded but the push goes on, and later writes into a missing directory then add
            // their own messages.
            try {
                FileUtils.ensureDir(netFerretRootConfigDirectory);
                FileUtils.ensureDir(netFerretConfigDirectory);
                FileUtils.ensureDir(netFerretVendorDirectory);
                FileUtils.ensureDir(netFerretStaticDirectory);
            } catch (IOException exception) {
                createAdvisoryList(exception, "An error occurred while ensuring Device Discovery config directory on the Node.");
            }

            // EnumMap iterates its keys in DiscoverySettingsType declaration order.
            final Map<DiscoverySettingsType, List<String>> changedSettings = new EnumMap<>(DiscoverySettingsType.class);
            if (defaultConfigSettings.isEmpty() || userConfigSettings.isEmpty() || interfaceLookupSettings.isEmpty()) {
                LOGGER.warn("Received empty NetFerret settings in device discovery server to node settings service.");
            } else {
                writeConfigAndLookupSettings(changedSettings, defaultConfigSettings, userConfigSettings, interfaceLookupSettings);
            }

            //write vendor files
            ImmutableList<DeviceDiscoveryVendorSettingsObject> oldSettings = vendorObject;
            // The new list is installed before writing because writeVendorFiles reads the field
            // rather than a parameter.
            vendorObject = vendorFileList;
            writeVendorFiles(changedSettings);

            // delete old vendor files
            if (!oldSettings.isEmpty()) {
                // Deletion is only considered when the old list is not empty. When it is skipped,
                // VENDOR_FILES_DELETED is absent from changedSettings.
                Set<String> oldSettingsNames = new HashSet<>();
                // Only names present in the old list and absent from the new one are deleted. For
                // example, old {a,b,c} and new {b,d} leave {a,c}; b is kept because it was just
                // rewritten.
                for (DeviceDiscoveryVendorSettingsObject sourceFile : oldSettings) {
                    oldSettingsNames.add(sourceFile.getVendorFileName());
                }
                List<String> newSettingsNames = new ArrayList<>();
                for (DeviceDiscoveryVendorSettingsObject sourceFile : vendorObject) {
                    newSettingsNames.add(sourceFile.getVendorFileName());
                }
                oldSettingsNames.removeAll(newSettingsNames);

                List<File> vendorFilesListToDelete = new ArrayList<>();
                // Maps each remaining name back to a path in destVendorDir. A name listed twice in
                // the old list gives the same path twice, and deleteVendorFiles skips the second
                // because the file no longer exists.
                for (DeviceDiscoveryVendorSettingsObject sourceFile : oldSettings) {
                    for (String sourceFileNames : oldSettingsNames) {
                        if (sourceFile.getVendorFileName().equals(sourceFileNames)) {
                            vendorFilesListToDelete.add(new File(destVendorDir, sourceFile.getVendorFileName()));
                        }
                    }
                }
                deleteVendorFiles(vendorFilesListToDelete, changedSettings);
            }

            // Stored whatever the write outcomes were, and before listeners are called, so they
            // can query it.
            this.hasServerError = hasServerError;
            // The call is made while the write lock is still held.
            this.eventDispatcher.getDispatchingProxy().settingsChanged(changedSettings);
            // Runs last so the advisory covers failures from every step of this push; nothing is
            // sent when the list is empty.
            forwardNodeDeviceDiscoverySettingsServiceAdvisory();
        } finally {
            this.configFilesLock.writeLock().unlock();
        }
    }

    /**
     * Shuts down only the listener dispatcher; no file state is touched.
     */
    public void close() {
        this.eventDispatcher.close();
    }

    /**
     * Copies resource/device-discovery-config/static to the same relative path under the data
     * directory. Once that copy holds any file, getNetFerretRootConfigDir switches to the data
     * directory.
     */
    private void copyInterfaceLookup() {
        File rootSrcDir = new File(this.fileLocations.getAppResourceDir(), "device-discovery-config");
        File rootDestDir = new File(this.fileLocations.getAppDataDir(), "device-discovery-config");

        File interfaceTypeSrcDir = new File(rootSrcDir, "static");
        File interfaceTypeDestDir = new File(rootDestDir, "static");

        this.configFilesLock.readLock().lock();
        try {
            FileUtils.copyDir(interfaceTypeSrcDir, interfaceTypeDestDir);
        } catch (IOException exception) {
            createAdvisoryList(exception, "An error occurred while copying Device Discovery Interface Lookup directory and its contents from resource directory to the data directory.");
        } finally {
            this.configFilesLock.readLock().unlock();
        }
    }

    /**
     * A missing or unreadable file propagates IOException to the caller; try-with-resources closes
     * the stream in every case.
     */
    private static Properties readPropertiesFile(File file) throws IOException {
        ValidationUtils.checkNull(file);

        Properties readProperties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            readProperties.load(input);
        }

        return readProperties;
    }

    /**
     * Produces two keys for one extension. For example, "ext-nx-iptab" gives
     * IPDBasicExtension.ext-nx-iptab.class set to the processor's class name and
     * IPDBasicExtension.ext-nx-iptab.shouldRun set to true.
     */
    private static Properties createProcessorProperties(String uniqueName, Class<? extends AtiIPDSNMPTableProcessor> processorClass) {
        ValidationUtils.checkNull(uniqueName);
        ValidationUtils.checkNull(processorClass);

        Properties properties = new Properties();
        properties.setProperty(String.join(".", "IPDBasicExtension", uniqueName, "class"), processorClass.getName());
        properties.setProperty(String.join(".", "IPDBasicExtension", uniqueName, "shouldRun"), "true");
        return properties;
    }

    @SuppressWarnings("Duplicates")
    private String createNetFerretLogFileName(String netFerretLogType) {
        // A new version manager is created on each call, and each property build calls this method
        // three times.
        AppVersionManager appVersionManager = new AppVersionManagerImpl();
        String appVersion = appVersionManager.getVersionString();
        String fileName;
        if (appVersion != null) {
            switch (netFerretLogType) {
                case "LiveActionServerDeviceDiscovery":
                    fileName =  "LiveActionServerDeviceDiscovery_v" + appVersion + ".log";
                    break;
                case "LiveActionServerDeviceDiscoveryStack":
                    fileName = "LiveActionServerDeviceDiscoveryStack_v" + appVersion + ".log";
                    break;
                case "LiveActionServerDeviceDiscoveryError":
                    fileName = "LiveActionServerDeviceDiscoveryError_v" + appVersion + ".log";
                    break;
                default:
                    throw new IllegalArgumentException("Un-identified NetFerret log type : " + netFerretLogType);
            }
            return fileName;
        }

        LOGGER.warn("NetFerret Logfile creation warning - appVersion is null. Creating the NetFerret log files without appVersion in the filename.");
        switch (netFerretLogType) {
            case "LiveActionServerDeviceDiscovery":
                fileName =  "LiveActionServerDeviceDiscovery.log";
                break;
            case "LiveActionServerDeviceDiscoveryStack":
                fileName = "LiveActionServerDeviceDiscoveryStack.log";
                break;
            case "LiveActionServerDeviceDiscoveryError":
                fileName = "LiveActionServerDeviceDiscoveryError.log";
                break;
            default:
                throw new IllegalArgumentException("Un-identified NetFerret log type : " + netFerretLogType);
        }
        return fileName;
    }

    /**
     * Registers five extension processors, points the log, report and vendor roots at the given
     * directories, and sets the subnet and hop limit. IPDCommunityStrings is set empty;
     * credentials are added as numbered entries instead.
     */
    private Properties createExecutionProperties(File rootLogDirectory, File rootReportDirectory, File rootVendorDirectory, String requestSubnet,
                                                 int requestMaxHops, List<SnmpConnectionSettings> multipleSnmpConnectionSettings) {
        Properties properties = new Properties();

        properties.putAll(createProcessorProperties("ext-nx-ifnbar", NxNbarEnabledProcessor.class));
        properties.putAll(createProcessorProperties("ext-nx-dvsrl", NxDeviceSerialProcessor.class));
        properties.putAll(createProcessorProperties("ext-nx-iptab", NxIpTableProcessor.class));
        properties.putAll(createProcessorProperties("ext-nx-ifvlanvtp", NxVlanVtpProcessor.class));
        properties.putAll(createProcessorProperties("ext-nx-viptelaintfip", NxViptelaInterfaceIpAddrProcessor.class));

        properties.setProperty("IPDLogRoot", rootLogDirectory.getAbsolutePath());
        properties.setProperty("IPDLogName", createNetFerretLogFileName("LiveActionServerDeviceDiscovery"));
        properties.setProperty("IPDLogStackName", createNetFerretLogFileName("LiveActionServerDeviceDiscoveryStack"));
        properties.setProperty("IPDLogErrorName", createNetFerretLogFileName("LiveActionServerDeviceDiscoveryError"));
        properties.setProperty("IPDReportRoot", rootReportDirectory.getAbsolutePath());
        properties.setProperty("IPDVendorRoot", rootVendorDirectory.getAbsolutePath());
        properties.setProperty("IPDIncludeSubnets", requestSubnet);
        // No range check is made, so zero or negative hop counts pass through as text.
        properties.setProperty("IPDMaxHops", Integer.toString(requestMaxHops));
        properties.setProperty("IPDCommunityStrings", "");
        properties.setProperty("IPDLookupInterfaces", "ianaiftypes");

        setMultipleSnmpConnectionSettings(multipleSnmpConnectionSettings, properties);
        return properties;
    }

    /**
     * Numbers credentials from 0 in list order, counting only V2C and V3 entries. For example,
     * [V3, other, V2C] gives IPDSNMPCredentials.0 for the V3 entry and .1 for the V2C entry, with
     * no gap. Each entry is cast to the subclass matching its reported version.
     */
    private void setMultipleSnmpConnectionSettings(List<SnmpConnectionSettings> multipleSnmpConnectionSettings, Properties properties) {
        ValidationUtils.checkAllNull(multipleSnmpConnectionSettings, properties);
        int credentialCounter = 0;

        for (SnmpConnectionSettings snmpConnectionSettings : multipleSnmpConnectionSettings) {
            switch (snmpConnectionSettings.getSnmpVersion()) {
                case V2C:
                    // The post-increment formats the current counter value, then advances it for
                    // the next entry.
                    properties.setProperty(String.format("IPDSNMPCredentials.%s", credentialCounter++),
                            NetFerretParsingUtils.snmp2SettingsToNetferretString(((Snmp2ConnectionSettings) snmpConnectionSettings)));
                    break;
                case V3:
                    properties.setProperty(String.format("IPDSNMPCredentials.%s", credentialCounter++),
                            NetFerretParsingUtils.snmp3SettingsToNetferretString(((Snmp3ConnectionSettings) snmpConnectionSettings)));
                    break;
                default:
                    // do nothing
            }
        }
    }

    /**
     * Joins a fixed heading and every collected message with newlines into a single advisory.
     */
    private void forwardNodeDeviceDiscoverySettingsServiceAdvisory() {
        if (!this.advisoryErrorList.isEmpty()) {
            StringJoiner advisoryMessage = new StringJoiner("\n");
            advisoryMessage.add("Device discovery might not function properly since there was a problem propagating the latest configuration files from the server to this node.\n");
            for (String advisory : this.advisoryErrorList) {
                advisoryMessage.add(advisory);
            }

            DiscoveryManagerUtils
                    .sendAdvisory("Device Discovery Configuration Propagation Error", advisoryMessage.toString(), this.advisoryForwarder);
        }
    }

    /**
     * Logs the full exception but keeps only a short form for the advisory: toString when the
     * exception has a message, otherwise just the class name.
     */
    private void createAdvisoryList(IOException exception, String errorMessage) {
        String exceptionMessage = exception.getMessage() != null ? exception.toString() : exception.getClass().getName();
        LOGGER.error(errorMessage, exception);
        this.advisoryErrorList.add(exceptionMessage);
    }

    /**
     * Writes each file in its own try, so one failure does not stop the others.
     * Files.newBufferedWriter with no options creates or truncates the file. A file's key is put
     * only after its write returns, so an error while opening or writing leaves that key out.
     */
    private void writeConfigAndLookupSettings(final Map<DiscoverySettingsType, List<String>> changedSettings, String defaultConfigSettings,
                                              String userConfigSettings, String interfaceLookupSettings) {
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(this.defaultConfigFile.getAbsolutePath()))) {
            writer.write(defaultConfigSettings);
            List<String> defaultConfigFile = new ArrayList<>();
            defaultConfigFile.add(this.defaultConfigFile.getAbsolutePath());
            changedSettings.put(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.DEFAULT_CONFIG, defaultConfigFile);
        } catch (IOException exception) {
            createAdvisoryList(exception, "An error occurred while writing Device Discovery server default config settings to node.");
        }

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(this.userConfigFile.getAbsolutePath()))) {
            writer.write(userConfigSettings);
            List<String> userConfigFile = new ArrayList<>();
            userConfigFile.add(this.userConfigFile.getAbsolutePath());
            changedSettings.put(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.USER_CONFIG, userConfigFile);
        } catch (IOException exception) {
            createAdvisoryList(exception, "An error occurred while writing Device Discovery server user config settings to node.");
        }

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(this.interfaceLookupFile.getAbsolutePath()))) {
            writer.write(interfaceLookupSettings);
            List<String> interfaceLookupFile = new ArrayList<>();
            interfaceLookupFile.add(this.interfaceLookupFile.getAbsolutePath());
            changedSettings.put(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.INTERFACE_LOOKUP, interfaceLookupFile);
        } catch (IOException exception) {
            createAdvisoryList(exception, "An error occurred while writing Device Discovery server interface lookup settings to node.");
        }
    }

    /**
     * Writes each vendor object's properties text into destVendorDir under its file name,
     * replacing any existing content. The list holds only files whose write succeeded, and the key
     * is put even when that list is empty.
     */
    private void writeVendorFiles(final Map<DiscoverySettingsType, List<String>> changedSettings) {
        List<String> vendorFilesUpdated = new ArrayList<>();
        for (DeviceDiscoveryVendorSettingsObject sourceFile : vendorObject) {
            Path destVendorFilePath = Paths.get(new File(destVendorDir, sourceFile.getVendorFileName()).getAbsolutePath());
            try (BufferedWriter writer = Files.newBufferedWriter(destVendorFilePath)) {
                writer.write(sourceFile.getVendorProperties());
                vendorFilesUpdated.add(destVendorFilePath.toString());
            } catch (IOException exception) {
                createAdvisoryList(exception, "An error occurred while writing Device Discovery server vendor settings to node.");
            }
        }
        changedSettings.put(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_UPDATED, vendorFilesUpdated);
    }

    /**
     * Skips files that no longer exist and lists only successful deletions; the key is put even
     * when nothing was deleted.
     */
    private void deleteVendorFiles(List<File> vendorFilesListToDelete, final Map<DiscoverySettingsType, List<String>> changedSettings) {
        List<String> vendorFilesDeleted = new ArrayList<>();
        for (File sourceFile : vendorFilesListToDelete) {
            if (sourceFile.exists()) {
                try {
                    FileUtils.deleteOrThrow(sourceFile);
                    vendorFilesDeleted.add(sourceFile.getAbsolutePath());
                } catch (IOException exception) {
                    createAdvisoryList(exception, "An error occurred while deleting additional vendor settings files on the node.");
                }
            }
        }
        changedSettings.put(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_DELETED, vendorFilesDeleted);
    }

    @Override
    public void addListener(DeviceDiscoverySettingsChangeListener listener) {
        // A null listener is rejected before it reaches the dispatcher.
        ValidationUtils.checkNull(listener);
        this.eventDispatcher.addListener(listener);
    }

    @Override
    public void removeListener(DeviceDiscoverySettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        this.eventDispatcher.removeListener(listener);
    }

    @SuppressWarnings("unused")
    private void logDebugMessage(Supplier<String> message) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("***NetFerretDeviceDiscoverySettings*** " + message.get());
        }
    }

    @Override
    public boolean hasServerError() {
        return this.hasServerError;
    }

    /**
     * Builds properties in layers, where each later putAll wins: defaults.cfg, then the computed
     * execution properties, then userConfig.cfg. A key in the user file therefore overrides both,
     * including the IPDUseSNMPv2 value set below. On an IOException it logs, sends an advisory and
     * returns what was built so far: an empty Properties if defaults.cfg failed, or the defaults
     * with the SNMPv2 switch applied if only userConfig.cfg failed.
     */
    @Override
    public Properties getNetFerretProperties(DiscoveryManager.DeviceIdentificationType deviceIdentificationType, String requestSubnet,
                                             int requestMaxHops, List<SnmpConnectionSettings> multipleSnmpConnectionSettings) {
        ValidationUtils.checkNull(deviceIdentificationType);
        ValidationUtils.checkNull(requestSubnet);
        ValidationUtils.checkNull(multipleSnmpConnectionSettings);
        Properties netFerretProperties = new Properties();

        this.configFilesLock.readLock().lock();
        try {
            File configPath = new File(this.getNetFerretRootConfigDir().getAbsolutePath(), "config");

            // Default NetFerret configuration properties.
            netFerretProperties = readPropertiesFile(new File(configPath, "defaults.cfg"));

            // IPDUseSNMPv2 is forced to false when there is no V2C credential, including for an
            // empty list, or when the only credential is V2C with an empty community string. [V2C
            // ""] disables it, but [V2C "", V3] does not. The cast on the first element is reached
            // only when that single entry is V2C.
            boolean containsSnmpV2CCredential = multipleSnmpConnectionSettings.stream()
                    .anyMatch(snmpConnectionSettings -> snmpConnectionSettings.getSnmpVersion().equals(SnmpVersion.V2C));
            boolean hasSingleEmptySnmpV2Credential = containsSnmpV2CCredential && (multipleSnmpConnectionSettings.size() == 1)
                    ? "".equals(((Snmp2ConnectionSettings) multipleSnmpConnectionSettings.get(0)).getCommunityString()) : false;

            if (!containsSnmpV2CCredential || hasSingleEmptySnmpV2Credential) {
                netFerretProperties.setProperty("IPDUseSNMPv2", "false");
            }

            // Add defaults basic properties
            Properties executionProperties = createExecutionProperties(getNetFerretLogDir(deviceIdentificationType),
                    getNetFerretReportDir(deviceIdentificationType), getNetFerretVendorDir(), requestSubnet,
                    requestMaxHops, multipleSnmpConnectionSettings);

            // Default user NetFerret configuration properties.
            Properties userConfigProperties = readPropertiesFile(new File(configPath, "userConfig.cfg"));

            netFerretProperties.putAll(executionProperties);
            netFerretProperties.putAll(userConfigProperties);

            // Rebuilt from the merged result, so a user-file value for
            // LAForceSerialGenerationForSysObjIds takes effect.
            setSysObjIdSetToGenerateDeviceSerial(netFerretProperties);
            return netFerretProperties;
        } catch (IOException e) {
            LOGGER.error("An error occurred while reading NetFerret config file.", e);

            String exceptionMessage = e.getMessage() != null ? e.toString() : e.getClass().getName();
            StringJoiner advisoryMessage = new StringJoiner("\n");

            advisoryMessage.add("Device discovery might not function properly since there was a problem reading the latest configuration file.\n");
            advisoryMessage.add(exceptionMessage);

            DiscoveryManagerUtils.sendAdvisory("Device Discovery Configuration File Read Error", advisoryMessage.toString(), this.advisoryForwarder);
        } finally {
            this.configFilesLock.readLock().unlock();
        }

        // Reached only after an IOException; the set becomes empty when the partial properties
        // lack the key.
        setSysObjIdSetToGenerateDeviceSerial(netFerretProperties);
        return netFerretProperties;
    }

    /**
     * Trims only the ends of the value before splitting on commas, so inner spaces stay: " a, b "
     * gives "a" and " b", and "a,,b" includes an empty string. A missing or empty value gives an
     * empty set.
     */
    private void setSysObjIdSetToGenerateDeviceSerial(Properties netFerretProperties) {
        String objIDPropertyValue = netFerretProperties.getProperty("LAForceSerialGenerationForSysObjIds");

        if ((objIDPropertyValue == null) || objIDPropertyValue.isEmpty()) {
            this.sysObjIdsToGenerateDeviceSerial = CollectionUtils.emptyImmutableSet();
        } else {
            this.sysObjIdsToGenerateDeviceSerial = CollectionUtils.toImmutableSet(Arrays.asList(objIDPropertyValue.trim().split(",")));
        }
    }

    @Override
    public Set<String> getSysObjIdSetToGenerateDeviceSerial() {
        // Returns the set from the latest properties build without locking.
        return sysObjIdsToGenerateDeviceSerial;
    }

    @Override
    public File getNetFerretVendorDir() {
        File netFerretVendorDir = VendorProductModelManager.getVendorDir(this.fileLocations);
        ensureDir(netFerretVendorDir, "There might be a problem with the device discovery log folder: %s");
        return netFerretVendorDir;
    }

    @Override
    public File getNetFerretRootConfigDir() {
        File netFerretRootDataDir = new File(this.fileLocations.getAppDataDir(), "device-discovery-config");

        if (netFerretRootDataDir.exists() && (FileUtils.getFileCountRecursively(netFerretRootDataDir) > 0)) {
            return netFerretRootDataDir;
        } else {
            File resourceDir = this.fileLocations.getAppResourceDir();
            File netFerretRootResourceDir = new File(resourceDir, "device-discovery-config");
            return netFerretRootResourceDir;
        }
    }

    @Override
    public File getNetFerretLogDir(DiscoveryManager.DeviceIdentificationType deviceIdentificationType) {
        ValidationUtils.checkNull(deviceIdentificationType);
        File netFerretRootLogDir = new File(SDFLoggerUtil.getLogDir(FileManagement.getAppDataDir()), "device_discovery");
        File netFerretLogDir;
        if (deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.EDIT
                || deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY) {
            netFerretLogDir = new File(netFerretRootLogDir, "discovery");
        } else {
            netFerretLogDir = new File(netFerretRootLogDir, "refresh");
        }
        ensureDir(netFerretLogDir, "There might be a problem with the device discovery log folder: %s");
        return netFerretLogDir;
    }

    @Override
    public File getNetFerretReportDir(DiscoveryManager.DeviceIdentificationType deviceIdentificationType) {
        ValidationUtils.checkNull(deviceIdentificationType);
        File netFerretReportDir = new File(getNetFerretLogDir(deviceIdentificationType), "report");
        ensureDir(netFerretReportDir, "There might be a problem with the device discovery report folder: %s");
        return netFerretReportDir;
    }

    /**
     * Formats the directory into the message's %s and logs the error; the exception is swallowed,
     * so callers always get their path back.
     */
    private void ensureDir(File dir, String errorString) {
        try {
            FileUtils.ensureDir(dir, true);
        } catch (IOException e) {
            LOGGER.error(String.format(errorString, dir), e);
        }
    }

    @Override
    public boolean hasNodeError() {
        this.configFilesLock.readLock().lock();
        try {
            return !this.advisoryErrorList.isEmpty();
        } finally {
            this.configFilesLock.readLock().unlock();
        }
    }
}
