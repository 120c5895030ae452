package com.melritix.lanet.server.analytics.device;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.node.NodeManagerImpl;
import com.melritix.lanet.server.viptela.mockServer.ReadOnlyNodeManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java executable that marks the devices listed in a {@code server.conf.xml} file as Analytics devices.
 */
public class AnalyticsDeviceMarkerMain {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Backs up the file, loads it, sets every device's analytics node to "Local", writes the
     * settings back and exits. A bad argument or a missing file is logged and then thrown before
     * anything is changed.
     */
    public static void main(String[] args) throws PropNodeStoreException, IOException {
        // Exactly one argument is accepted. Zero or extra arguments are rejected before anything
        // on disk is touched.
        if (args.length != 1) {
            LOGGER.error("Expects one command line argument to be the path to the server.conf.xml");
            throw new IllegalArgumentException("Expect the first argument to be the path to the server.conf.xml");
        }

        File serverConf = new File(args[0]);
        if (!serverConf.exists()) {
            LOGGER.error("The provided server.conf.xml file ({}) does not exist", serverConf.getAbsolutePath());
            throw new FileNotFoundException(serverConf.getAbsolutePath() + " does not exist");
        }

        // Create a backup copy of the server.conf.xml file
        File serverConfBackup = createBackup(serverConf);
        // The backup is taken before the store is opened, so a copy of the original content exists
        // before any settings are written back.
        LOGGER.info("A copy of the original {} is created at {}", serverConf.getAbsolutePath(), serverConfBackup.getAbsolutePath());
        LOGGER.info("Reading in {}", serverConf.getAbsolutePath());
        // Read in the server.conf
        XmlFilePropNodeStore xmlFilePropNodeStore = new XmlFilePropNodeStore(serverConf, "config", false, true);
        // The node configuration is read from the same store and wrapped in a read-only node
        // manager, which SdfConfigManagerImpl takes as a dependency.
        NodeManagerImpl.Config nodeConfig = xmlFilePropNodeStore.perform(NodeManagerImpl::readConfig);
        NodeManager nodeManager = new ReadOnlyNodeManagerImpl(nodeConfig);
        // Create an SdfConfigManager instance based off the server.conf.xml
        SdfConfigManagerImpl sdfConfigManager = new SdfConfigManagerImpl(xmlFilePropNodeStore, createDefaultLicenseService(),
                nodeManager, new SnmpCredentialsStoreManagerImpl(xmlFilePropNodeStore));

        // Counted from getDeviceSerials before tagging. The log line reports this count, not the
        // size of the map written back.
        int deviceCount = sdfConfigManager.getDeviceSerials().size();
        tagDevicesAsAnalyticsDevices(sdfConfigManager);
        LOGGER.info("{} devices are added as analytics devices", deviceCount);

        // Close the config managers
        sdfConfigManager.close();
        // The store is closed after the config manager that was built on top of it.
        xmlFilePropNodeStore.close();
        // Exit normally
        System.exit(0);
    }

    /**
     * Tag each of the devices in the SDF as an analytics device.
     *
     * @param configManager The backend for reading the devices and for writing the devices out to the SDF.
     */
    private static void tagDevicesAsAnalyticsDevices(SdfConfigManager configManager) {
        ValidationUtils.checkNull(configManager);
        // Used only to look up host names for the log line.
        Map<DeviceSerial, DeviceInfo> deviceInfoMap = configManager.getDeviceInfoMap();
        Map<DeviceSerial, DeviceSettings> allDeviceSettings = configManager.getDeviceSettingsBulk();
        // Only this map is written back, in a single bulk call. With no devices it is empty.
        Map<DeviceSerial, DeviceSettings> updatedDeviceSettings = new HashMap<>();
        // Add all of the devices as analytics devices
        allDeviceSettings.forEach((deviceSerial, deviceSettings) -> {
            // The returned settings, not the original object, are what get stored. "Local" is the
            // same node name the analytics state code uses when building devices.
            DeviceSettings analyticsDeviceSettings = deviceSettings.setAnalyticsNode("Local");
            updatedDeviceSettings.put(deviceSerial, analyticsDeviceSettings);
            LOGGER.info("The device {} is now under the {} analytics node", deviceInfoMap.get(deviceSerial).getHostName(), "Local");
        });
        // Write out the devices back into the SDF
        configManager.setDeviceSettingsBulk(updatedDeviceSettings);
    }

    /**
     * Create a backup of the file.
     *
     * @param file The {@code File} to backup.
     *
     * @return The {@code File} object that points to the backup copy.
     */
    private static File createBackup(File file) throws IOException {
        ValidationUtils.checkNull(file);
        String fileName = file.getName();
        // The backup sits in the same directory as the original and is named from the original
        // file name with the ".backup" suffix.
        File backupFile = FileUtils.getUniqueFile(file.getParentFile(), fileName, ".backup");
        FileUtils.copyFile(file, backupFile);
        return backupFile;
    }

    /**
     * Create the limited-functionality {@code LicensePropertiesService} for {@link SdfConfigManagerImpl}.
     *
     * @return A limited-functionality {@code LicensePropertiesService} to allow {@code SdfConfigManagerImpl} to run. This object only returns the default
     *         license features and properties.
     */
    private static LicensePropertiesService createDefaultLicenseService() {
        // SdfConfigManagerImpl requires a LicensePropertiesService. This one reads no license and
        // always returns the fixed defaults, including the legacy misc properties.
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
