/*
 * Identifies an SNMP device and caches what it learns about it. The constructor picks a vendor,
 * either supplied or looked up from the device's sysObjectID, and wraps a matching vendor-specific
 * BaseInfoFactory that does the actual queries. identifyDevice fetches the standard system objects
 * in one pass, while each getter fetches and caches its own value on first use, with null meaning
 * not yet known. The vendor product is resolved from the system object OID. The interface
 * configuration is built once through InterfaceConfigurationFactory from the cached name, stored
 * device settings and the vendor factory.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.layer2.model.DeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.domain.device.layer2.model.PlaceholderDeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.monitormodel.interfaceconfig.InterfaceConfigurationFactory;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VendorInfoFactory {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ProductModelManager productModelManager;
    private final SnmpEngine snmpEngine;
    /**
     * Vendor-specific delegate chosen once in the constructor; every retrieve call in this class
     * goes through it, and its vendor is what getVendorProduct passes to the product lookup.
     */
    private final BaseInfoFactory vendorInfoFactory;

    /**
     * configManager and deviceSerial are not checked for null here; interface configuration
     * loading skips stored device settings when either is null.
     */
    private final SdfConfigManager configManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    private final DeviceSerial deviceSerial;

    /**
     * Lazily filled caches where null means not yet fetched; each getter asks the vendor factory
     * only while its field is still null, and getAllSystemObjects overwrites the system fields in
     * one go.
     */
    private String serialNumber;
    private String systemName;
    private String systemLocation;
    private String systemDescription;

    /**
     * Also serves as the identified flag: identifyDevice runs the bulk fetch only while this is
     * null, so it is set either by that fetch or by getSystemModel.
     */
    private Oid systemModel;

    private OS osVersion = null;
    /**
     * Set at most once by a successful getServerInterfaceConfiguration call; a failed load leaves
     * it null so the next call tries again.
     */
    private ServerInterfaceConfiguration serverInterfaceConfiguration = null;

    private VendorProduct vendorProduct;

    public VendorInfoFactory(SnmpEngine snmpEngine, ProductModelManager productModelManager, SdfConfigManager configManager,
                             ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(snmpEngine);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.snmpEngine = snmpEngine;
        this.productModelManager = productModelManager;
        this.configManager = configManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.deviceSerial = deviceSerial;

        // The vendor is looked up over SNMP before the delegate is picked, so this constructor
        // queries the device when the engine has SNMP enabled.
        Vendor vendor = retrieveVendor(snmpEngine);
        vendorInfoFactory = retrieveFactory(vendor, snmpEngine);
    }

    public VendorInfoFactory(SnmpEngine snmpEngine, ProductModelManager productModelManager, Vendor vendor,
                             SdfConfigManager configManager, ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(snmpEngine);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.snmpEngine = snmpEngine;
        this.productModelManager = productModelManager;
        this.configManager = configManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.deviceSerial = deviceSerial;

        vendorInfoFactory = retrieveFactory(vendor, snmpEngine);
    }

    /**
     * Falls back to Vendor.UNKNOWN when SNMP is disabled or the device returns no sysObjectID,
     * which makes retrieveFactory choose the generic factory.
     */
    private static Vendor retrieveVendor(SnmpEngine snmpEngine) {

        if (snmpEngine.testEnabledSNMP()) {
            Oid sysOid = snmpEngine.getSystemObjectOid();
            LOGGER.debug("sysOid: {}", sysOid);

            if (sysOid != null) {
                return DynamicVendorMap.getVendor(sysOid);
            }
        }

        return Vendor.UNKNOWN;
    }

    private static BaseInfoFactory retrieveFactory(Vendor vendor, SnmpEngine snmpEngine) {
        ValidationUtils.checkNull(vendor);

        // Names are compared ignoring case, so a vendor named "cisco" or "CISCO" also gets the
        // Cisco factory.
        if ("Alcatel".equalsIgnoreCase(vendor.getVendorName())) {
            return new AlcatelInfoFactory(snmpEngine, vendor);
        } else if ("Cisco".equalsIgnoreCase(vendor.getVendorName())) {
            return new CiscoInfoFactory(snmpEngine, vendor);
        } else if ("HP".equalsIgnoreCase(vendor.getVendorName())) {
            return new HpInfoFactory(snmpEngine, vendor);
        } else if ("Juniper".equalsIgnoreCase(vendor.getVendorName())) {
            return new JuniperInfoFactory(snmpEngine, vendor);
        } else if ("ExtremeNetworks".equalsIgnoreCase(vendor.getVendorName())) {
            return new ExtremeInfoFactory(snmpEngine, vendor);
        } else if ("Viptela".equalsIgnoreCase(vendor.getVendorName())) {
            return new ViptelaInfoFactory(snmpEngine, vendor);
        } else if ("Meraki".equalsIgnoreCase(vendor.getVendorName())) {
            return new MerakiInfoFactory(snmpEngine, vendor);
        } else if ("PaloAlto".equalsIgnoreCase(vendor.getVendorName())) {
            return new PaloAltoNetworksInfoFactory(snmpEngine, vendor);
        } else if ("SilverPeak".equalsIgnoreCase(vendor.getVendorName())) {
            return new SilverPeakInfoFactory(snmpEngine, vendor);
        } else if (Vendor.UNKNOWN.equals(vendor)) {
            return new GenericInfoFactory(snmpEngine, vendor);
        }
        LOGGER.warn("unhandled vendor: " + vendor);
        return new GenericInfoFactory(snmpEngine, vendor);
    }

    /**
     * Does nothing once systemModel is known; because a failed bulk fetch leaves systemModel null,
     * calling again repeats the attempt.
     */
    public void identifyDevice(int timeouts, int retries) {
        if (systemModel == null) {
            getAllSystemObjects(timeouts, retries);
        }
    }

    private void getAllSystemObjects(int timeOut, int retries) {

        // The bulk fetch needs SNMP both enabled and in OK status; otherwise the fields stay as
        // they are and the lazy getters remain the only way to fill them.
        if (!snmpEngine.testEnabledSNMP() || snmpEngine.getEngineStatus() != EngineStatus.OK) {
            LOGGER.warn("Warning: SnmpEngine is not setup, Object OID is invalid or unable to connect to device");
            return;
        }

        SnmpSystemObjects snmpSystemObjects = vendorInfoFactory.retrieveAllSystemObjects(timeOut, retries);
        if (snmpSystemObjects == null) {
            LOGGER.error("Warning SnmpEngine unable to retrieve information");
            return;
        }

        LOGGER.debug("snmpEngine.getIpAddress(): {}", () -> snmpEngine.getIpAddress().format());

        // Now we fill the fields.
        systemDescription = snmpSystemObjects.getSysDesc();
        LOGGER.debug("systemDescription : {}", systemDescription);
        systemLocation = snmpSystemObjects.getSysLocation();
        LOGGER.debug("systemLocation: {}", systemLocation);
        systemName = snmpSystemObjects.getSysName();
        LOGGER.debug("systemName: {}", systemName);
        // Setting systemModel marks the device as identified, so later identifyDevice calls skip
        // the bulk fetch.
        systemModel = snmpSystemObjects.getSysObjectId();
        LOGGER.debug("Object OID: {}", systemModel);

    }

    public String getSystemName() {
        if (systemName == null) {
            systemName = vendorInfoFactory.retrieveSystemName();
        }
        return systemName;
    }

    public String getSystemDescription() {
        if (systemDescription == null) {
            systemDescription = vendorInfoFactory.retrieveSystemDescription();
        }
        return systemDescription;
    }

    public String getSystemLocation() {
        if (systemLocation == null) {
            systemLocation = vendorInfoFactory.retrieveSystemLocation();
        }
        return systemLocation;
    }

    public String getSerialNumber() {
        if (serialNumber == null) {
            serialNumber = vendorInfoFactory.retrieveSerialNumber();
            // The cut is applied before caching, so a 75-character serial is stored as its first
            // 60 characters and later calls return that value without asking the device again.
            if (serialNumber.length() > 60) {
                // Serial numbers are truncated to 60 characters
                serialNumber = serialNumber.substring(0, 60);
            }
        }
        return serialNumber;
    }

    public VendorProduct getVendorProduct() {
        // A null product from productModelManager is not cached, so the lookup repeats on each
        // call until a product is found.
        if (vendorProduct == null) {
            // Uses the cached sysObjectID when present, otherwise asks the engine for it alone
            // instead of running the full identification.
            Oid model = getSystemModel();
            vendorProduct = productModelManager.getVendorProduct(model, vendorInfoFactory.getVendor());
        }
        return vendorProduct;
    }

    private Oid getSystemModel() {
        if (systemModel == null) {
            // Filling systemModel here also stops a later identifyDevice from fetching the other
            // system objects in bulk.
            systemModel = snmpEngine.getSystemObjectOid();
        }
        return systemModel;
    }

    public OS getOS() {
        if (osVersion == null) {
            osVersion = vendorInfoFactory.retrieveOSVersion();
        }
        return osVersion;
    }

    /**
     * Returns an empty map when the configuration cannot be loaded.
     */
    public Map<String, InterfaceNode> getSelectableInterfaceNodeMap() {
        // The first call may load and cache the configuration; the second call then returns that
        // cached object without another SNMP load. The placeholder predicate decides whether the
        // serial and file name are handed to the loader.
        if (getServerInterfaceConfigurationNoException(PlaceholderDeviceSerialConfigFilePredicate.getInstance()) != null) {
            return (Map) getServerInterfaceConfigurationNoException(PlaceholderDeviceSerialConfigFilePredicate.getInstance())
                    .getSelectableInterfaceNodeMap()
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toMutable()));
        }

        return Collections.emptyMap();
    }

    /**
     * Loads the interface configuration, logging any error instead of throwing it.
     *
     * @param predicate predicate deciding whether the device serial and its configuration file name are passed on
     * @return the interface configuration, or null if it could not be loaded
     */
    public ServerInterfaceConfiguration getServerInterfaceConfigurationNoException(DeviceSerialConfigFilePredicate predicate) {

        try {
            // The result is read from the cached field afterwards, so any failure here leaves the
            // return value null.
            getServerInterfaceConfiguration(predicate);
        } catch (SnmpException ex) {
            String errorMessage = "Error loading interface information for device: " + systemName + " with IP " + snmpEngine.getIpAddress().format();
            // Timeouts and errors with code 16 are logged with their message only; other SNMP
            // errors are logged with the full stack trace.
            if (ex instanceof SnmpTimeoutException || ex.getErrorCode() == 16) {
                LOGGER.error(errorMessage + ": " + ex.getMessage());
            } else {
                LOGGER.error(errorMessage, ex);
            }
        } catch (Exception ex) {
            // systemName here is the field and may still be null if the name was never fetched.
            LOGGER.error("Error loading interface information for device: " + systemName + " with IP " + snmpEngine.getIpAddress().format(), ex);
        }
        return serverInterfaceConfiguration;
    }

    public ServerInterfaceConfiguration getServerInterfaceConfiguration(DeviceSerialConfigFilePredicate predicate) throws Exception {
        // Only the first successful call uses its predicate; later calls return the cached
        // configuration whatever predicate they pass.
        if (serverInterfaceConfiguration == null) {

            SnmpTarget snmpTarget = snmpEngine.setupSNMP();

            // This object will manage the interface configuration.
            InterfaceConfigurationFactory factory = new InterfaceConfigurationFactory();

            // Find the name of the device
            String systemName = getSystemName();

            LOGGER.debug("getInterfaceConfiguration for {}", systemName);

            // Get the default mibs
            DeviceTableSnmpQueries deviceTableSnmpQueries = new DeviceTableSnmpQueries();

            Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = null;
            // Manual interface definitions come from stored device settings; without a config
            // manager, serial or settings entry, null is passed on instead.
            if (configManager != null && deviceSerial != null) {
                DeviceSettings settings = configManager.getDeviceSettings(deviceSerial);
                if (settings != null) {
                    manualIfNodeDtoMap = settings.getManualIfNodeDtoMap();
                }
            }

            // The predicate is tested once for each of the two arguments; when it rejects the
            // serial, both the serial and the config file name are passed as null. The
            // CDP-with-LACP flag is read from the current server-to-node settings at load time.
            serverInterfaceConfiguration = factory.getServerInterfaceConfiguration(systemName, vendorProduct, deviceTableSnmpQueries, vendorInfoFactory, snmpTarget,
                    manualIfNodeDtoMap, serverToNodeSettingsService.getSettings().isUseCdpWithLacp(),
                    predicate.test(deviceSerial) ? deviceSerial : null,
                    predicate.test(deviceSerial) ? predicate.getFileName(deviceSerial) : null,
                    Snmp4jPollerUtils::checkDeviceUp
            );
        }

        return serverInterfaceConfiguration;
    }

}
