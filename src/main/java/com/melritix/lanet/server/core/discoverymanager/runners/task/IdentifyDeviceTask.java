/*
 * Identifies one device over SNMP and writes the result into the DeviceModel it was given. call()
 * clears the identified flag and builds a SetupEngineImpl unless one was injected. It asks the
 * engine to identify the device, then picks a serial: one generated from the IP address for
 * configured sysObjectIDs in add modes, otherwise one read from the device. It then takes one of
 * three paths: it flags a serial the config manager already knows, or it copies vendor, OS, name,
 * location, description and interface data into the model, or it records the engine's SNMP failure
 * message. Finally it marks the connection test finished and the state COMPLETED, and returns the
 * same model instance.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModelEditMode;
import com.melritix.lanet.commons.core.discovery.model.SnmpProperties;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.discoverymanager.netferret.NetFerretParsingUtils;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SetupEngineImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The task holds per-run state in setupEngine, which call() clears at the end. A second call()
 * therefore always builds a new engine from connection info, even if the first run used an
 * injected one.
 */
public class IdentifyDeviceTask implements ProcessTask<DeviceModel> {

    /**
     * Matched literally and case-insensitively as a substring of the system description, so "Model
     * NX Sensor 4" qualifies but "nxsensor" does not, because the space is required.
     */
    public static final String LIVESENSOR_PATTERN = "nx sensor";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Formatted with the device address when a LiveSensor-flagged device fails the pattern check.
     */
    private static final String INVALID_LIVESENSOR_MESSAGE = "%s cannot be added as a LiveSensor device";
    private final SnmpManager snmpManager;
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Shared with whoever created the task; cancel() sets it, and call() as shown never reads it.
     */
    private final AtomicBoolean cancelFlag;
    private final DeviceModel deviceModel;
    /**
     * When true, call() checks for duplicate serials and updateDeviceModel auto-selects interfaces
     * and VLANs instead of keeping the previous selection.
     */
    private final boolean isDiscoveryModel;
    /**
     * Forces interface reading for Cisco devices, which are otherwise skipped; other vendors are
     * always read.
     */
    private final boolean isInterfacesNeeded;
    /**
     * Skips the duplicate-serial check; the first and third constructors always set it to false.
     */
    private final boolean allowDuplicates;
    /**
     * Holds sysObjectID strings in the trimmed form built by shouldGenerateDeviceSerial; a match
     * makes the serial come from the IP address instead of the device.
     */
    private final Set<String> sysObjIdsToGenerateDeviceSerial;
    /**
     * Not final because call() creates it lazily when null and resets it to null after each run.
     */
    private SetupEngineImpl setupEngine;

    /**
     * Same as the next constructor with allowDuplicates fixed to false.
     */
    public IdentifyDeviceTask(SnmpManager snmpManager, SdfConfigManager configManager, ConnectionSettingsManager connectionSettingsManager,
                              AlertsManager alertsManager, ProductModelManager productModelManager, ServerSettings serverSettings,
                              ServerToNodeSettingsService serverToNodeSettingsService,
                              AtomicBoolean cancelFlag,
                              DeviceModel deviceModel, boolean isDiscoveryModel, boolean isInterfacesNeeded,
                              Set<String> sysObjIdsToGenerateDeviceSerial) {

        this(snmpManager, configManager, connectionSettingsManager, alertsManager, productModelManager, serverSettings,
                serverToNodeSettingsService, cancelFlag, deviceModel, isDiscoveryModel, isInterfacesNeeded,
                false, sysObjIdsToGenerateDeviceSerial);
    }

    public IdentifyDeviceTask(SnmpManager snmpManager, SdfConfigManager configManager, ConnectionSettingsManager connectionSettingsManager,
                              AlertsManager alertsManager, ProductModelManager productModelManager, ServerSettings serverSettings,
                              ServerToNodeSettingsService serverToNodeSettingsService,
                              AtomicBoolean cancelFlag,
                              DeviceModel deviceModel, boolean isDiscoveryModel, boolean isInterfacesNeeded,
                              boolean allowDuplicates, Set<String> sysObjIdsToGenerateDeviceSerial) {
        // Every reference argument is passed to ValidationUtils.checkNull; the boolean flags need
        // no check.
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(cancelFlag);
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(sysObjIdsToGenerateDeviceSerial);

        // Left null so call() builds an engine from the device's serial and connection info.
        this.setupEngine = null;
        this.snmpManager = snmpManager;
        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.cancelFlag = cancelFlag;
        this.deviceModel = deviceModel;
        this.isDiscoveryModel = isDiscoveryModel;
        this.isInterfacesNeeded = isInterfacesNeeded;
        this.allowDuplicates = allowDuplicates;
        this.sysObjIdsToGenerateDeviceSerial = sysObjIdsToGenerateDeviceSerial;
    }

    /**
     * Accepts a ready-made engine. No serial-generation set is given, so serials are always read
     * from the device, and duplicates are never allowed.
     */
    public IdentifyDeviceTask(SetupEngineImpl setupEngine, SnmpManager snmpManager, SdfConfigManager configManager, ConnectionSettingsManager connectionSettingsManager,
                              AlertsManager alertsManager, ProductModelManager productModelManager, ServerSettings serverSettings,
                              ServerToNodeSettingsService serverToNodeSettingsService,
                              AtomicBoolean cancelFlag,
                              DeviceModel deviceModel,
                              boolean isDiscoveryModel,
                              boolean isInterfacesNeeded
    ) {
        ValidationUtils.checkNull(setupEngine);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(cancelFlag);
        ValidationUtils.checkNull(deviceModel);

        this.setupEngine = setupEngine;
        this.snmpManager = snmpManager;
        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.cancelFlag = cancelFlag;
        this.deviceModel = deviceModel;
        this.isDiscoveryModel = isDiscoveryModel;
        this.isInterfacesNeeded = isInterfacesNeeded;
        this.allowDuplicates = false;
        // With an empty set shouldGenerateDeviceSerial always returns false, whatever the edit
        // mode.
        this.sysObjIdsToGenerateDeviceSerial = Collections.emptySet();
    }

    /**
     * Runs the whole identification on the caller's thread. It mutates deviceModel in place, and
     * the returned object is that same instance.
     */
    @Override
    public DeviceModel call() throws Exception {

        // let anybody know we are running
        LOGGER.info("Identifying: " + deviceModel.getIpAddress().format());

        // reset the identified flag, keeping the connection test state
        boolean isConnectionTestFinished = deviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();
        // Clears identified before probing so a failed run cannot leave a stale true. The
        // connection-test flag is carried over unchanged.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(new SnmpProperties(isConnectionTestFinished, false)));

        // construct the setup engine if not already constructed
        ConnectionInfo connectionInfo = DeviceModel.getConnectionInfo(deviceModel, connectionSettingsManager);
        LOGGER.debug("constructing setup engine");
        // The connection info above is computed even when an engine was injected, but it is only
        // used here.
        if (setupEngine == null) {
            // The engine starts from whatever serial the model holds now; updateDeviceModel later
            // treats the placeholder "XXX-XXX-XXXX" specially.
            setupEngine = new SetupEngineImpl(deviceModel.getDeviceInfoModel().getSerial(),
                    connectionInfo, configManager, alertsManager, snmpManager, productModelManager, serverSettings, serverToNodeSettingsService, isDiscoveryModel);
            LOGGER.debug("finished construction of setup engine");
        }

        // see what kind of device it is
        setupEngine.identifyDevice();
        LOGGER.debug("finished identifyDevice");

        // The edit mode decides whether serial generation is allowed; only ADD and ADD_CONFIGURE
        // permit it.
        DiscoveryModelEditMode discoveryMode = deviceModel.getDeviceProperties().getDiscoveryModelEditMode();
        // Null when SNMP is disabled or no vendor product was found. In that case
        // shouldGenerateDeviceSerial returns false and the serial is read from the engine.
        Oid systemObjectOid = (setupEngine.isEnabledSNMP() && setupEngine.getVendorProduct() != null) ? setupEngine.getVendorProduct().getObjectOID() : null;

        // generate a fallback serial for configured system object ids, otherwise read it from the device
        DeviceSerial serial;
        if (shouldGenerateDeviceSerial(systemObjectOid, discoveryMode)) {
            // The fallback serial is derived only from the formatted IP address, so two devices
            // sharing an address would get the same serial.
            serial = new DeviceSerial(NetFerretParsingUtils.getFallbackSerialNumber(deviceModel.getIpAddress().format()));
        } else {
            serial = setupEngine.getSerialNumber();
        }

        // The duplicate check runs before the SNMP result is examined, so a matching serial wins
        // even over a failed connection. It runs only in discovery mode when duplicates are
        // disallowed.
        if (isDiscoveryModel && !this.allowDuplicates && isDeviceAlreadyExist(serial)) {
            // The stored device info supplies the existing system name and address for the
            // message.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            deviceModel.setErrorMessage("Device " + deviceInfo.getSystemName()
                    + " already exists within the application with device serial " + serial.getSerialString()
                    + " and IP " + deviceInfo.getAddress().format() );
            deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSerial(serial));
            // Marks the duplicate as identified and tested while skipping updateDeviceModel. The
            // model keeps the found serial but gets no vendor, OS or interface data.
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(new SnmpProperties(true, true)));
        } else if (setupEngine.isEnabledSNMP()) {
            LOGGER.debug("finished isEnabledSNMP");
            // device is online and identifiable
            if (deviceModel.getDeviceSettingsModel().isLiveSensor()) {
                // Only devices flagged as LiveSensor must match the pattern. A mismatch leaves
                // identified false from the reset above and sets only an error message.
                if (isLiveSensorQualified(setupEngine.getSystemDescription(), LIVESENSOR_PATTERN)) {
                    updateDeviceModel(setupEngine);
                } else {
                    deviceModel.setErrorMessage(String.format(INVALID_LIVESENSOR_MESSAGE, deviceModel.getDeviceInfoModel().getAddress().format()));
                }
            } else {
                updateDeviceModel(setupEngine);
            }
        } else { // device is not identifiable via SNMP
            LOGGER.warn("unable to connect via SNMP to: " + deviceModel.getDeviceInfoModel().getAddress().format());

            // pick up any message left by the engine
            String failedSnmpExceptionMessage = setupEngine.getFailedSnmpExceptionMessage();
            // A null or empty engine message leaves any earlier error message in place.
            if (failedSnmpExceptionMessage != null && !failedSnmpExceptionMessage.isEmpty()) {
                deviceModel.setErrorMessage(failedSnmpExceptionMessage);
            }
        }

        // clean up
        setupEngine = null;

        // mark the connection test finished, keeping the identified state
        boolean isIdentified = deviceModel.getDeviceProperties().getSnmpProperties().isIdentified();
        // Runs on every path, so the connection test always ends finished. The identified value
        // set by whichever branch ran is preserved.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(new SnmpProperties(true, isIdentified)));

        // mark the task completed and return the model
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));
        // Callers get the same object passed in at construction, now in state COMPLETED.
        return deviceModel;
    }

    /**
     * If the device is being added, check the device ObjectId and see if it is one
     * that we will generate a Serial Number for, rather than read it from the device.
     *
     * @param deviceObjId      - the device object Id. May be null and allowed.
     * @param discoveryManager - the discovery edit mode
     * @return true if a serial number should be generated for the device
     */
    private boolean shouldGenerateDeviceSerial(Oid deviceObjId, DiscoveryModelEditMode discoveryManager) {
        // The edit mode must be non-null, while the OID may be null and simply yields false.
        ValidationUtils.checkNull(discoveryManager);

        // Serial generation is limited to the two add modes; any other mode reads the serial from
        // the device.
        if (deviceObjId != null && (discoveryManager.equals(DiscoveryModelEditMode.ADD) || discoveryManager.equals(DiscoveryModelEditMode.ADD_CONFIGURE))) {
            // Keeps the OID components from position 6 onward and drops the first character of the
            // formatted text. The set entries must use exactly this trimmed form.
            String sysObjId = deviceObjId.subOid(6, deviceObjId.size()).format().substring(1);
            // Exact string membership, so a differently formatted entry never matches.
            return sysObjIdsToGenerateDeviceSerial.contains(sysObjId);
        }
        return false;
    }

    private boolean isDeviceAlreadyExist(DeviceSerial serial) {
        // Fetches the full serial collection on every check and relies on DeviceSerial equality.
        return configManager.getDeviceSerials().contains(serial);
    }

    /**
     * Called only when SNMP is enabled, and for LiveSensor devices only after the pattern matches.
     * Each with* call returns a new model that must be stored back, so every step rereads the
     * current one.
     */
    private void updateDeviceModel(SetupEngineImpl setupEngine) {
        // set device properties from the setup engine
        VendorProduct vendorProduct = setupEngine.getVendorProduct();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withVendorProduct(vendorProduct));

        // Only the literal placeholder serial is replaced. A real serial already in the model is
        // kept, even if call() computed a different one for the duplicate check.
        if ("XXX-XXX-XXXX".equals(deviceModel.getDeviceInfoModel().getSerial().getSerialString())) {
            // placeholder serial: generate one or read it from the device
            DiscoveryModelEditMode discoveryMode = deviceModel.getDeviceProperties().getDiscoveryModelEditMode();
            DeviceSerial serial;
            if (shouldGenerateDeviceSerial(vendorProduct.getObjectOID(), discoveryMode)) {
                serial = new DeviceSerial(NetFerretParsingUtils.getFallbackSerialNumber(deviceModel.getIpAddress().format()));
            } else {
                serial = setupEngine.getSerialNumber();
            }
            LOGGER.debug("retrieving serial number: {}", serial);
            deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSerial(serial));
        }
        // These five copies reread getDeviceInfoModel each time, so none overwrites the previous
        // update.
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withOsVersion(setupEngine.getOsVersion()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAddress(setupEngine.getAddress()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemName(setupEngine.getSystemName()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemLocation(setupEngine.getSystemLocation()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemDescription(setupEngine.getSystemDescription()));
        // SNMP is reachable, so mark the device identified
        boolean isConnectionTestFinished = deviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();
        // Sets identified to true. The connection-test flag stays as it is until call() forces it
        // to true afterwards.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(new SnmpProperties(isConnectionTestFinished, true)));
        LOGGER.debug(() -> "Identified: " + setupEngine.getAddress().format()
                + " - Vendor: " + vendorProduct.getVendor().getVendorName());

        // interface information is read for Cisco devices only when explicitly needed
        try {
            // Reads interfaces unless the vendor name equals "Cisco" ignoring case and
            // isInterfacesNeeded is false. For example, a "cisco" device with the flag off gets no
            // interface data.
            if (isInterfacesNeeded || !vendorProduct.getVendor().getVendorName().equalsIgnoreCase("Cisco")) {

                // update device with selectable interface nodes
                List<ImmutableInterfaceNode> immutableInterfaceNodes = setupEngine.getSelectableInterfaceNodes()
                        .stream()
                        .map(InterfaceNode::toImmutable)
                        .collect(Collectors.toList());
                // Interface nodes are stored in immutable form, and the same list feeds
                // auto-selection below.
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceNodes(immutableInterfaceNodes));

                // The interface configuration is fetched again for VLAN auto-selection below, so
                // both calls reach the engine.
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceConfiguration(setupEngine.getServerInterfaceConfiguration()));

                // update device with list of selected interfaces

                Set<String> selectedInterfaces = deviceModel.getPreviouslySelectedInterfaces();
                // In discovery mode auto-selection replaces the previous selection; otherwise the
                // previously selected names are written back unchanged.
                if (isDiscoveryModel) {
                    selectedInterfaces = DiscoveryManagerUtils.autoSelectInterfaces(immutableInterfaceNodes);
                }
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));
                LOGGER.debug("autoSelecting interfaces: {}", selectedInterfaces);

                // update device with list of selected vlans
                if (isDiscoveryModel) {
                    // VLAN indexes are only touched in discovery mode; elsewhere the existing
                    // selection remains.
                    Set<Integer> selectedVlans = DiscoveryManagerUtils.autoSelectVlans(setupEngine.getServerInterfaceConfiguration());
                    deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedVlanIndexes(selectedVlans));
                    LOGGER.debug("autoSelecting vlans: {}", selectedVlans);
                }
            }
        } catch (SnmpException ex) {
            // Updates made before the failure stay in the model; for example, interface nodes may
            // be set while the selections are not.
            DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
            String errorMessage = "Error loading interface information for device: " + deviceInfoModel.getSystemName()
                    + " with IP " + deviceInfoModel.getAddress().format();
            // timeouts and error code 16 are logged without a stack trace
            if (ex instanceof SnmpTimeoutException || ex.getErrorCode() == 16) {
                // Timeouts and error code 16 are logged as a message only; other SNMP errors
                // include the stack trace.
                LOGGER.error(errorMessage + ": " + ex.getMessage());
            } else {
                LOGGER.error(errorMessage, ex);
            }
            // The error is recorded, but the device stays identified and is still marked
            // manageable below.
            deviceModel.setErrorMessage(errorMessage);
        } catch (Exception ex) {
            // Any other failure while loading interfaces is handled the same way, with a full
            // stack trace.
            DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
            String errorMessage = "Error loading interface information for device: " + deviceInfoModel.getSystemName()
                    + " with IP " + deviceInfoModel.getAddress().format();
            LOGGER.error(errorMessage, ex);
            deviceModel.setErrorMessage(errorMessage);
        }

        // update device with netflow capability
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withNetflowCapable(null, FlowType.NETFLOW));

        // Set on every path through this method, including after an interface-loading error.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));
    }

    @Override
    public void cancel() {
        // Only raises the shared flag; it does not interrupt a running call().
        cancelFlag.set(true);
    }

    @Override
    public DeviceModel getDeviceModel() {
        // Returns the live instance that call() mutates, so readers may see partial updates during
        // a run.
        return deviceModel;
    }

    private boolean isLiveSensorQualified(String sysDescription, String liveSensorPattern) {
        // Pattern.quote makes the pattern literal, and find() accepts a match anywhere in the
        // description.
        return Pattern.compile(Pattern.quote(liveSensorPattern), Pattern.CASE_INSENSITIVE).matcher(sysDescription).find();
    }

}
