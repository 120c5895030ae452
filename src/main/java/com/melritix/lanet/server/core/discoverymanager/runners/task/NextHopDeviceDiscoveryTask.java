/*
 * Probes one targeted device over SNMP and fills its device model from what the probe finds,
 * returning the same TargetedDevice it was given. call builds a setup engine from the SNMP
 * connection info and runs a shallow identification. Only when SNMP turns out enabled does it mark
 * the device reachable and copy vendor product, serial, OS version, address, system fields and
 * interfaces into the model through updateDeviceModel. Each model part is changed by reading the
 * current part, deriving a new one with a with-method and writing it back, so later steps see
 * earlier changes. The cancelled flag comes from the caller and is read once, before any work.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.concurrent.progress.TaskProgressCallable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.discovery.model.SnmpProperties;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.discoverymanager.TargetedDevice;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SetupEngineImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progress-reporting callable whose result is the very targetedDevice instance passed to the
 * constructor, changed in place.
 */
public class NextHopDeviceDiscoveryTask extends TaskProgressCallable<TargetedDevice> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * The flag is checked only at the start of call, so setting it after the probe has begun does
     * not stop this run.
     */
    private final AtomicBoolean cancelled;
    private final TargetedDevice targetedDevice;
    private final SnmpConnectionInfo snmpConnectionInfo;

    public NextHopDeviceDiscoveryTask(SdfConfigManager configManager,
                                      AlertsManager alertsManager,
                                      SnmpManager snmpManager,
                                      ProductModelManager productModelManager,
                                      ServerSettings serverSettings,
                                      ServerToNodeSettingsService serverToNodeSettingsService,
                                      AtomicBoolean cancelled,
                                      TargetedDevice targetedDevice,
                                      SnmpConnectionInfo snmpConnectionInfo) {
        // Every dependency is null-checked up front, so a missing one fails at construction rather
        // than partway through call.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(cancelled);
        ValidationUtils.checkNull(targetedDevice);
        ValidationUtils.checkNull(snmpConnectionInfo);
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.cancelled = cancelled;
        this.targetedDevice = targetedDevice;
        this.snmpConnectionInfo = snmpConnectionInfo;
    }

    @Override
    public TargetedDevice call() {
        // Cancelled before starting: the device is returned untouched, with reachability, state
        // and SNMP properties all left as they were.
        if (cancelled.get()) {
            return targetedDevice;
        }
        // SNMP test
        final ConnectionInfo connectionInfo = new ConnectionInfo(snmpConnectionInfo);
        // A new engine is built on every call, and it is the only source of the identified data
        // read afterwards.
        final SetupEngineImpl setupEngine = new SetupEngineImpl(
                null,
                connectionInfo,
                configManager,
                alertsManager,
                snmpManager,
                productModelManager,
                serverSettings,
                serverToNodeSettingsService,
                true);

        // This must run before isEnabledSNMP and before the getters used in updateDeviceModel,
        // which read what this identification found.
        setupEngine.shallowIdentifyDevice();

        final boolean snmpEnabled = setupEngine.isEnabledSNMP();
        if (snmpEnabled) {
            targetedDevice.setReachable(true);
            updateDeviceModel(setupEngine);
        } else {
            // An unreachable device keeps its earlier reachable flag and device info; only the
            // state and SNMP properties below change.
            LOGGER.warn("unable to connect via SNMP to: " + targetedDevice.getIpAddress());
        }
        // This device should be completely processed by this time.
        final DeviceModel deviceModel = targetedDevice.getModel();
        // Both branches reach this point, so an unreachable device also ends as COMPLETED. The
        // SNMP properties set next keep the identified flag from the SNMP check.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));
        // This replaces the SNMP properties written in updateDeviceModel: connection test finished
        // is forced to true and enabled follows the probe, so a failed probe yields (true, false)
        // and a successful one (true, true).
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(
                new SnmpProperties(true, snmpEnabled))
        );
        return targetedDevice;
    }

    /**
     * Runs only after SNMP was found enabled, and reads everything from the engine that
     * shallowIdentifyDevice has already filled.
     */
    private void updateDeviceModel(SetupEngineImpl setupEngine) {
        final DeviceModel deviceModel = targetedDevice.getModel();
        final VendorProduct vendorProduct = setupEngine.getVendorProduct();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withVendorProduct(vendorProduct));

        // The stored serial is replaced by the engine's serial only when its string equals this
        // exact literal; any other stored serial is kept.
        if ("XXX-XXX-XXXX".equals(deviceModel.getDeviceInfoModel().getSerial().getSerialString())) {
            DeviceSerial serial = setupEngine.getSerialNumber();
            LOGGER.debug("retrieving serial number: {}", serial);
            deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSerial(serial));
        }

        // OS version, address, system name, location and description are taken from the engine
        // unconditionally, replacing whatever the model held.
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withOsVersion(setupEngine.getOsVersion()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAddress(setupEngine.getAddress()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemName(setupEngine.getSystemName()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemLocation(setupEngine.getSystemLocation()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemDescription(setupEngine.getSystemDescription()));
        // Interface nodes are converted to immutable form before they are stored in the settings
        // model.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceNodes(setupEngine.getSelectableInterfaceNodes().stream().map(InterfaceNode::toImmutable).collect(Collectors.toList())));
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceConfiguration(setupEngine.getInterfaceConfiguration()));

        // We know that we're connectable
        final boolean isConnectionTestFinished = deviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();
        // Keeps the existing connection-test-finished value and marks SNMP enabled; call then
        // writes its own pair over this one.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(new SnmpProperties(isConnectionTestFinished, true)));
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));

        final List<ImmutableInterfaceNode> immutableInterfaceNodes = setupEngine.getSelectableInterfaceNodes().stream().map(InterfaceNode::toImmutable).collect(Collectors.toList());
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceNodes(immutableInterfaceNodes));
        // Selection is computed from the same immutable list that was just stored, so the selected
        // names refer to stored nodes.
        final Set<String> selectedInterfaces = DiscoveryManagerUtils.autoSelectInterfaces(immutableInterfaceNodes);
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));
        LOGGER.debug("autoSelecting interfaces: {}", selectedInterfaces);
        // NetFlow capability for the NETFLOW flow type is set with a null value.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withNetflowCapable(null, FlowType.NETFLOW));
    }
}
