/*
 * Runs the setup checks for one device by combining an SnmpEngine, up to two CliEngines (CLI
 * monitor and CLI configure connections), a VendorInfoFactory for identity data and a
 * TestEngineImpl that holds capability and access results. The first constructor requires SNMP,
 * CLI monitor and CLI config info and always builds both CLI engines. The second requires only
 * SNMP, leaves out a CLI engine when its info is absent or discoveryMode is set, and identifies
 * the device during construction. Identity getters delegate to the vendor factory, and capability
 * getters read fields of the test engine. Config models come only through the monitor CLI engine,
 * and getEngineStatus merges the SNMP, CLI monitor and test engine statuses.
 */
package com.melritix.lanet.server.core.setup;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.setup.SetupEngine;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.PlaceholderDeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.vendorfactory.VendorInfoFactory;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetupEngineImpl implements SetupEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returned by getOsVersion when the vendor factory reports no OS, so callers never receive
     * null from that getter.
     */
    private static final OS NON_VERSION = new BaseOS(0, 0);

    private final ServerSettings serverSettings;
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final ConnectionInfo connectionInfo;

    private final VendorInfoFactory vendorInfoFactory;

    private final SnmpEngine snmpEngine;
    /**
     * Null only when the second constructor finds no CLI monitor info or runs in discovery mode;
     * every user below checks for null first.
     */
    private final CliEngine cliMonitorCliEngine;
    /**
     * Same null rule as the monitor engine; it is only handed to the test engine and is not
     * consulted by getEngineStatus.
     */
    private final CliEngine cliConfigureCliEngine;

    private final TestEngineImpl testEngine;

    /**
     * Filled lazily by getVendorProduct.
     */
    private VendorProduct vendorProduct;
    /**
     * Set only by getConfigModel, and only to true, when a loaded model reports HQF support; it is
     * never reset and is OR'ed with the test engine's result in isHqfSupported.
     */
    private boolean hqfSupportInConfiguration = false;

    public SetupEngineImpl(DeviceSerial deviceSerial, ConnectionInfo connectionInfo, SdfConfigManager configManager, AlertsManager alertsManager,
                           SnmpManager snmpManager, ProductModelManager productModelManager, ServerSettings serverSettings,
                           ServerToNodeSettingsService serverToNodeSettingsService, Vendor vendor) {
        // deviceSerial and vendor are not checked; vendor may be null and only selects the factory
        // constructor below.
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        // All three connection types are mandatory here because both CLI engines are always built.
        if (!connectionInfo.hasConnectionInfo(DeviceConnectionType.SNMP)) {
            throw new IllegalArgumentException("connection info must have snmp information");
        }
        if (!connectionInfo.hasConnectionInfo(DeviceConnectionType.CLI_MONITOR)) {
            throw new IllegalArgumentException("connection info must have cli monitor information");
        }
        if (!connectionInfo.hasConnectionInfo(DeviceConnectionType.CLI_CONFIG)) {
            throw new IllegalArgumentException("connection info must have cli config information");
        }

        this.serverSettings = serverSettings;
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.connectionInfo = connectionInfo;

        this.snmpEngine = new SnmpEngine(snmpManager, connectionInfo.getSnmpConnectionInfo());
        // The SNMP test runs before anything else is built, and its returned result is not used,
        // so construction continues even when SNMP is unreachable.
        snmpEngine.testEnabledSNMP();
        LOGGER.debug("done testing enabled snmp");

        this.cliMonitorCliEngine = new CliEngine(deviceSerial, connectionInfo.getSnmpConnectionInfo(), connectionInfo.getCliMonitorConnectionInfo(), configManager,
                alertsManager, snmpManager, productModelManager);
        this.cliConfigureCliEngine = new CliEngine(deviceSerial, connectionInfo.getSnmpConnectionInfo(), connectionInfo.getCliConfigureConnectionInfo(),
                configManager, alertsManager, snmpManager, productModelManager);

        // A known vendor is passed to the factory; otherwise the factory is built without one.
        if (vendor != null) {
            this.vendorInfoFactory = new VendorInfoFactory(this.snmpEngine, productModelManager, vendor, this.configManager, serverToNodeSettingsService, deviceSerial);
        } else {
            this.vendorInfoFactory = new VendorInfoFactory(this.snmpEngine, productModelManager, this.configManager, serverToNodeSettingsService, deviceSerial);
        }

        // The test engine gets the same SNMP and CLI engine instances, so status changes made
        // through this class are seen by the test engine and the reverse.
        this.testEngine = new TestEngineImpl(deviceSerial, this.snmpEngine, this.cliMonitorCliEngine, this.cliConfigureCliEngine, this.vendorInfoFactory,
                this.serverSettings, this.configManager, this.alertsManager);
    }

    public SetupEngineImpl(DeviceSerial deviceSerial, ConnectionInfo connectionInfo, SdfConfigManager configManager, AlertsManager alertsManager,
                           SnmpManager snmpManager, ProductModelManager productModelManager, ServerSettings serverSettings,
                           ServerToNodeSettingsService serverToNodeSettingsService, boolean discoveryMode) {
        // Unlike the first constructor, serverToNodeSettingsService is not null-checked here.
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);

        if (!connectionInfo.hasConnectionInfo(DeviceConnectionType.SNMP)) {
            throw new IllegalArgumentException("connection info must have snmp information");
        }

        this.connectionInfo = connectionInfo;
        this.serverSettings = serverSettings;
        this.configManager = configManager;
        this.alertsManager = alertsManager;

        this.snmpEngine = new SnmpEngine(snmpManager, connectionInfo.getSnmpConnectionInfo());
        snmpEngine.testEnabledSNMP();
        LOGGER.debug("done testing enabled snmp");

        // discoveryMode forces both CLI engines to null even when their info is present, which
        // makes getClientIp, retrieveConfigModel and getConfigModel return null.
        if (connectionInfo.hasConnectionInfo(DeviceConnectionType.CLI_MONITOR) && !discoveryMode) {
            this.cliMonitorCliEngine = new CliEngine(deviceSerial, connectionInfo.getSnmpConnectionInfo(), connectionInfo.getCliMonitorConnectionInfo(),
                    this.configManager, this.alertsManager, snmpManager, productModelManager);
        } else {
            this.cliMonitorCliEngine = null;
        }
        if (connectionInfo.hasConnectionInfo(DeviceConnectionType.CLI_CONFIG) && !discoveryMode) {
            this.cliConfigureCliEngine = new CliEngine(deviceSerial, connectionInfo.getSnmpConnectionInfo(), connectionInfo.getCliConfigureConnectionInfo(),
                    this.configManager, this.alertsManager, snmpManager, productModelManager);
        } else {
            this.cliConfigureCliEngine = null;
        }

        this.vendorInfoFactory = new VendorInfoFactory(this.snmpEngine, productModelManager, this.configManager, serverToNodeSettingsService, deviceSerial);

        this.testEngine = new TestEngineImpl(deviceSerial, this.snmpEngine, this.cliMonitorCliEngine, this.cliConfigureCliEngine, this.vendorInfoFactory, this.serverSettings,
                this.configManager, this.alertsManager);
        // With discoveryMode false the device is always identified; with discoveryMode true it is
        // identified only when SNMP was found enabled, and identifyDevice tests SNMP once more
        // before querying.
        if (!discoveryMode || snmpEngine.isEnabledSNMP()) {
            identifyDevice();
        }
    }

    /**
     * SNMP NOT_INITIALIZED, CONFIG_ERROR and CONNECTION_ERROR return at once, but
     * INVALID_OBJECT_OID is only noted, so the later checks still run. For example, SNMP
     * INVALID_OBJECT_OID with the test engine at CONFIG_ERROR yields CONFIG_ERROR, and with the
     * test engine at OK it yields CONNECTION_ERROR. Statuses not listed in a switch fall through
     * to the next check.
     */
    public EngineStatus getEngineStatus() {
        EngineStatus engineStatus = EngineStatus.OK;

        switch (snmpEngine.getEngineStatus()) {
            case NOT_INITIALIZED:
                return EngineStatus.NOT_INITIALIZED;
            case CONFIG_ERROR:
                return EngineStatus.CONFIG_ERROR;
            case CONNECTION_ERROR:
                return EngineStatus.CONNECTION_ERROR;
            case INVALID_OBJECT_OID:
                engineStatus = EngineStatus.CONNECTION_ERROR;
        }

        // Only the monitor engine is consulted; the status of the configure CLI engine never
        // affects the result.
        if (cliMonitorCliEngine != null) {
            switch (cliMonitorCliEngine.getEngineStatus()) {
                case CONFIG_ERROR:
                    return EngineStatus.CONFIG_ERROR;
                case CONNECTION_ERROR:
                    return EngineStatus.CONNECTION_ERROR;
            }
        }

        switch (testEngine.getTestEngineStatus()) {
            case CONFIG_ERROR:
                return EngineStatus.CONFIG_ERROR;
            case CONNECTION_ERROR:
                return EngineStatus.CONNECTION_ERROR;
            default:
                break;
        }

        return engineStatus;
    }

    public void identifyDevice() {
        // Each call tests SNMP again; when the device is unreachable, only a warning is logged and
        // the factory is not queried.
        if (snmpEngine.testEnabledSNMP()) {
            this.vendorInfoFactory.identifyDevice(10, 3);
        } else {
            LOGGER.warn("unable to connect to device");
        }
    }

    @Override
    public boolean isEnabledSNMP() {
        // Runs a fresh SNMP test on every call instead of reading a stored result.
        return this.snmpEngine.testEnabledSNMP();
    }

    public String getFailedSnmpExceptionMessage() {
        return this.snmpEngine.getFailedSnmpEnabledMessage();
    }

    public void shallowIdentifyDevice() {
        if (snmpEngine.testEnabledSNMP()) {
            // Differs from identifyDevice only in passing 0 instead of 3 as the second argument to
            // the factory.
            this.vendorInfoFactory.identifyDevice(10, 0);
        } else {
            LOGGER.warn("unable to connect to device");
        }
    }

    @Override
    public DeviceSerial getSerialNumber() {
        String serialString = this.vendorInfoFactory.getSerialNumber();
        // With serial validation off, the current millisecond time is appended, so two calls give
        // different serials; for example, a factory serial "FTX1" with a clock reading of 5000
        // becomes "FTX15000".
        if (serverSettings.isNoSerialValidation()) {
            serialString = serialString + System.currentTimeMillis();
        }
        return new DeviceSerial(serialString);
    }


    @Override
    public String getSystemName() {
        return this.vendorInfoFactory.getSystemName();
    }

    public List<InterfaceNode> getSelectableInterfaceNodes() {
        // The map values are copied into a new list, so changing the list leaves the factory's map
        // untouched; the order follows the map's iteration order.
        return new ArrayList<>(this.vendorInfoFactory.getSelectableInterfaceNodeMap().values());
    }

    public InterfaceConfiguration getInterfaceConfiguration() {
        // Uses the factory's non-throwing variant; getServerInterfaceConfiguration below uses the
        // same placeholder predicate but lets failures propagate.
        return this.vendorInfoFactory.getServerInterfaceConfigurationNoException(PlaceholderDeviceSerialConfigFilePredicate.getInstance());
    }

    public InterfaceConfiguration getServerInterfaceConfiguration()
            throws Exception {
        return this.vendorInfoFactory.getServerInterfaceConfiguration(PlaceholderDeviceSerialConfigFilePredicate.getInstance());
    }

    public OS getOsVersion() {
        OS iosVersion = this.vendorInfoFactory.getOS();
        return iosVersion == null ? NON_VERSION : iosVersion;
    }

    @Override
    public VendorProduct getVendorProduct() {
        // Only a non-null product is cached; a null result is requested from the factory again on
        // the next call.
        if (vendorProduct == null) {
            this.vendorProduct = this.vendorInfoFactory.getVendorProduct();
        }
        return vendorProduct;
    }

    @Override
    public String getSystemLocation() {
        return this.vendorInfoFactory.getSystemLocation();
    }

    @Override
    public String getSystemDescription() {
        return this.vendorInfoFactory.getSystemDescription();
    }

    @Override
    public Ipv4Address getAddress() {
        SnmpConnectionInfo snmpConnectionInfo = connectionInfo.getSnmpConnectionInfo();
        if (snmpConnectionInfo != null) {
            return snmpConnectionInfo.getAddress();
        }
        return null;
    }

    public Ipv4Address getClientIp() {
        // Returns null without contacting the device when there is no monitor engine or its status
        // is not OK; any failure of the lookup is logged and turned into null.
        if (cliMonitorCliEngine != null && cliMonitorCliEngine.getEngineStatus() == EngineStatus.OK) {
            try {
                return cliMonitorCliEngine.getClientIp();
            } catch (Exception ex) {
                LOGGER.warn("Unable to retrieve Client IP", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public ConfigModel retrieveConfigModel() {
        // Always reloads through the CLI engine, which replaces that engine's cached model; the
        // final catch handles ParseException, SnmpException and any runtime exception, and every
        // failure returns null.
        if (cliMonitorCliEngine != null && cliMonitorCliEngine.getEngineStatus() == EngineStatus.OK) {
            try {
                return cliMonitorCliEngine.retrieveConfigModel();
            } catch (ConfigureException ex) {
                LOGGER.warn("Error retrieving Configuration model", ex);
                return null;
            } catch (ConnectionUnavailableException ex) {
                LOGGER.warn("Error connecting to device. Unable to retrieve Configuration model", ex);
                return null;
            } catch (Exception ex) {
                LOGGER.warn("Parse Error retrieving Configuration model", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public ConfigModel getConfigModel() {
        // Unlike retrieveConfigModel, this reuses the CLI engine's cached model and also records
        // HQF support from the model's capabilities.
        if (cliMonitorCliEngine != null) {
            EngineStatus cliEngineStatus = cliMonitorCliEngine.getEngineStatus();
            if (cliEngineStatus == EngineStatus.OK) {
                try {
                    Ipv4Address deviceAddress = getAddress();

                    // The log message is built inside a lambda, so the address is formatted only
                    // when debug logging is enabled; deviceAddress is never reassigned, which is
                    // what lets the lambdas capture it.
                    LOGGER.debug(() -> "Getting config model for " + (deviceAddress != null ? deviceAddress.format() : ""));
                    ConfigModel model = cliMonitorCliEngine.getConfigModel();
                    LOGGER.debug(() -> "Got config model for " + (deviceAddress != null ? deviceAddress.format() : ""));
                    // the model is null when it could not be loaded from the device
                    DeviceCapabilities capabilities = model != null ? model.getDeviceCapabilities() : null;
                    if (capabilities != null && capabilities.isHqfSupported()) {
                        hqfSupportInConfiguration = true;
                    }
                    return model;

                } catch (ConfigureException ex) {
                    LOGGER.warn("Error retrieving Configuration model", ex);
                    return null;
                } catch (ConnectionUnavailableException ex) {
                    LOGGER.warn("Error connecting to device. Unable to retrieve Configuration model", ex);
                    return null;
                } catch (SnmpException | ParseException snmpException) {
                    LOGGER.warn("Parse Error retrieving Configuration model", snmpException);
                    return null;
                }

            } else {
                // When the CLI engine is not OK, a warning naming the device address (empty when
                // there is none) is logged and null is returned.
                String deviceIdLabel = "";
                Ipv4Address deviceAddress = getAddress();
                if (deviceAddress != null) {
                    deviceIdLabel = deviceAddress.format();
                }
                LOGGER.warn("CLI engine status for " + deviceIdLabel + " is " + cliEngineStatus);
            }
        }
        return null;
    }

    @Override
    public TestEngineImpl getTestEngine() {
        return testEngine;
    }

    public IpSlaCommandType getIpSlaType() {
        // This getter and the capability getters below read the test engine's fields directly;
        // they run no tests, so each value reflects whatever the test engine has set by the time
        // of the call.
        return this.testEngine.ipSlaType;
    }

    public boolean isCapableNBAR() {
        return testEngine.capableNBAR;
    }

    public boolean isCapableNetFlowTopN() {
        return testEngine.capableNetFlowMib;
    }

    public boolean isCapableNetFlowExport() {
        return testEngine.capableNetFlowExport;
    }

    public boolean isFlexibleNetFlowSupported() {
        return testEngine.capableFlexibleNetFlow;
    }

    public boolean isCapableMlsNetFlow() {
        return testEngine.capableMlsNetflow;
    }

    public boolean isCapableMediatrace() {
        return testEngine.capableMediatrace;
    }

    @Override
    public boolean isValidSNMPAccess() {
        return testEngine.validSNMPAccess;
    }

    public boolean isHqfSupported() {
        // True if either the test engine or a loaded config model reported HQF; the config-model
        // source becomes true only after getConfigModel has loaded a capable model.
        return testEngine.hqfSupported || this.hqfSupportInConfiguration;
    }

    @Override
    public boolean isCliMonitorConnectionAvailable() {
        return testEngine.validCliMonitorConnection;
    }

    @Override
    public boolean isValidCliMonitorLogin() {
        return testEngine.validCliMonitorLogin;
    }

    @Override
    public boolean isValidCliMonitorEnablePass() {
        return testEngine.validCliMonitorEnablePass;
    }

    @Override
    public boolean isCliConfigureConnectionAvailable() {
        return testEngine.validCliConfigureConnection;
    }

    @Override
    public boolean isValidCliConfigureLogin() {
        return testEngine.validCliConfigureLogin;
    }

    public boolean isValidCliConfigureEnablePass() {
        return testEngine.validCliConfigureEnablePass;
    }

    public boolean isExtendedTraceRouteCapable() {
        return testEngine.extendedTraceRoute;
    }

    public boolean isNbar2Capable() {
        return testEngine.capableNBAR2;
    }

    public boolean isCapablePerfmon() {
        return testEngine.capablePerfmon;
    }

    public boolean isCapableAvc() {
        return testEngine.capableAvc;
    }

    public boolean isUnifiedPerfmonSupported() {
        return testEngine.capableUnifiedPerfmon;
    }
}
