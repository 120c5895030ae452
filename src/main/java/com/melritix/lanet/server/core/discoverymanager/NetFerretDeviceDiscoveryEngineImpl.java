/*
 * Runs one device discovery request through the AtiIPDDiscovery library and turns the shipments it
 * reports into DeviceModel events for the registered listeners. The constructor fixes the
 * request's identification mode, hop limit and SNMP settings, plus the earlier device models for
 * EDIT and REFRESH. setRequestSubnet should be called before startDeviceDiscovery so that the
 * subnet reaches the properties built there. startDeviceDiscovery creates the library instance and
 * attaches the inner listener, whose shipment callback parses "basicNode" shipments and hands each
 * model to broadcastDiscoveredDevices. Stop, pause and resume act only on the instance that start
 * created, and they throw if it does not exist yet.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.discoverymanager.netferret.BasicShipmentParser;
import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDExternalInterface;
import com.logikos.discovery.factory.AtiFactoryShipment;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFerretDeviceDiscoveryEngineImpl implements DeviceDiscoveryEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Created once per engine, so every discovery started by this engine reports through the same
     * callback object, which names itself with this requestId.
     */
    private final AtiIPDExternalInterface netFerretListener = new NetFerretListener();

    private final UUID requestId;

    /**
     * CopyOnWriteArrayList lets listeners register or deregister while broadcastDiscoveredDevices
     * is iterating, because each loop walks a snapshot of the list.
     */
    private final List<DeviceDiscoveryProcessListener> listeners = new CopyOnWriteArrayList<>();

    private String requestSubnet;

    private final int requestMaxHops;

    private List<SnmpConnectionSettings> multipleSnmpConnectionSettings;

    private final SdfConfigManager sdfConfigManager;

    /**
     * Volatile so that the instance assigned in startDeviceDiscovery is visible to stop, pause or
     * resume calls made from other threads.
     */
    private volatile AtiIPDDiscovery discoveryInstance;

    private final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;

    /**
     * Null in DISCOVERY mode and non-empty in EDIT or REFRESH mode; each shipment passes it to the
     * parser.
     */
    private final List<DeviceModel> previousDeviceModels;

    private final NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService;

    public NetFerretDeviceDiscoveryEngineImpl(DiscoveryManager.DeviceIdentificationType deviceIdentificationType,
                                              List<DeviceModel> previousDeviceModels,
                                              UUID requestId,
                                              int requestMaxHops,
                                              List<SnmpConnectionSettings> multipleSnmpConnectionSettings,
                                              SdfConfigManager sdfConfigManager,
                                              NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService) {
        ValidationUtils.checkNull(deviceIdentificationType);
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(multipleSnmpConnectionSettings);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(deviceDiscoverySettingsService);

        // EDIT and REFRESH require earlier models. For example, REFRESH with an empty list throws
        // here, before any field is assigned.
        if ((deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.EDIT || deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.REFRESH)
                && (previousDeviceModels == null || previousDeviceModels.isEmpty())) {
            throw new IllegalArgumentException("When in edit/refresh mode, previousDeviceModel must not be null.");
        }

        this.deviceIdentificationType = deviceIdentificationType;
        // In DISCOVERY mode any list the caller supplies is dropped, so the parser receives null;
        // every other mode keeps the list as given.
        this.previousDeviceModels = deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY ? null : previousDeviceModels;
        this.requestId = requestId;
        this.requestMaxHops = requestMaxHops;
        this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
        this.sdfConfigManager = sdfConfigManager;
        this.deviceDiscoverySettingsService = deviceDiscoverySettingsService;
    }

    @Override
    public void setRequestSubnet(String requestSubnet) {
        ValidationUtils.checkNull(requestSubnet);
        this.requestSubnet = requestSubnet;
    }

    @Override
    public void registerDeviceDiscoveryListener(DeviceDiscoveryProcessListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.add(listener);
    }

    @Override
    public void deregisterDeviceDiscoveryListener(DeviceDiscoveryProcessListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }

    /**
     * In DISCOVERY mode only, a model whose serial the config manager already holds gets an error
     * message naming the existing device's IP. The model is still broadcast, so listeners receive
     * it with the error attached rather than losing it. In EDIT and REFRESH a known serial passes
     * without a message.
     */
    private void broadcastDiscoveredDevices(DeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);
        DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
        DeviceSerial deviceSerial = deviceInfoModel.getSerial();
        if (sdfConfigManager.getDeviceSerials().contains(deviceSerial) && deviceIdentificationType.equals(DiscoveryManager.DeviceIdentificationType.DISCOVERY)) {
            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            final String errorMessage = "Device " + deviceInfoModel.getSystemName() + " already exists within the application with device serial " + deviceSerial.getSerialString() + " and IP " + deviceInfo.getAddress().format();
            deviceModel.setErrorMessage(errorMessage);
            LOGGER.warn("Error while testing the device at " + deviceModel.getDeviceInfoModel().getAddress().format() + ". " + errorMessage);
        }
        // Each listener gets its own event object, but every event wraps the same model, tagged
        // with this request's id.
        for (DeviceDiscoveryProcessListener listener : listeners) {
            listener.deviceDiscoveredEvent(requestId, new DeviceDiscoveredEvent(deviceModel));
        }
    }

    @Override
    public Set<String> getSysObjIdSetToGenerateDeviceSerial() {
        return this.deviceDiscoverySettingsService.getSysObjIdSetToGenerateDeviceSerial();
    }

    @Override
    public void startDeviceDiscovery() {
        // Each call builds a fresh library instance and replaces the previous reference. The
        // listener is registered before execute so that shipments produced during the run reach
        // it.
        discoveryInstance = new AtiIPDDiscovery();
        discoveryInstance.registerExternalInterface(netFerretListener);

        LOGGER.debug("Starting NetFerret Device Discovery");
        // The settings service turns the mode, subnet, hop limit and SNMP settings into library
        // properties. If they come back empty, nothing runs, but discoveryInstance is already set,
        // so stop, pause and resume will not throw.
        Properties netFerretProperties = deviceDiscoverySettingsService.getNetFerretProperties(deviceIdentificationType, requestSubnet, requestMaxHops, multipleSnmpConnectionSettings);
        if (!netFerretProperties.isEmpty()) {
            discoveryInstance.execute(deviceDiscoverySettingsService.getNetFerretRootConfigDir().getAbsolutePath(), "static", netFerretProperties);
            LOGGER.debug("NetFerret Device Discovery Finished");
        } else {
            LOGGER.error("Device discovery ended as NetFerret properties are empty.");
        }
    }

    @Override
    public void stopDeviceDiscovery() {
        // Precondition: startDeviceDiscovery must have run first. The same check guards pause and
        // resume.
        if (discoveryInstance == null) {
            throw new IllegalStateException("Stop operation called when there is no discovery in progress.");
        }
        discoveryInstance.stop();
    }

    @Override
    public void pauseDeviceDiscovery() {
        if (discoveryInstance == null) {
            throw new IllegalStateException("Pause operation called when there is no discovery in progress.");
        }
        discoveryInstance.pause();
    }

    @Override
    public void resumeDeviceDiscovery() {
        if (discoveryInstance == null) {
            throw new IllegalStateException("Resume operation called when there is no discovery in progress.");
        }
        discoveryInstance.resume();
    }

    /**
     * Bridges the library's callbacks to this engine: device shipments become broadcasts, and
     * progress, debug and error messages go to the log.
     */
    private class NetFerretListener implements AtiIPDExternalInterface {

        @Override
        public String getName() {
            return "NetFerret Discovery " + requestId.toString();
        }

        @Override
        public void shipment(AtiFactoryShipment shipment) {
            // Only "basicNode" shipments become device models; every other shipment type is just
            // logged at info level.
            if (shipment.type().equals("basicNode")) {
                BasicShipmentParser parser = new BasicShipmentParser();

                DeviceModel deviceModel = null;
                // A parse that throws IllegalArgumentException leaves deviceModel null, so that
                // case, like a null result, ends in the warning below and nothing is broadcast.
                try {
                    // The sysObjId set is fetched from the settings service again for every
                    // shipment, together with the previous models kept for EDIT or REFRESH.
                    deviceModel = parser.parseShipmentToDeviceModel(shipment, previousDeviceModels, getSysObjIdSetToGenerateDeviceSerial());
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Unable to create DeviceModel from NetFerret shipment", e);
                }
                if (deviceModel == null) {
                    LOGGER.warn("Failed to build a device model for shipment " + shipment.getNode());
                } else {
                    broadcastDiscoveredDevices(deviceModel);
                }

            } else {
                LOGGER.info("Received unhandled NetFerret shipment " + shipment.type());
            }
        }

        @Override
        public void progressMessage(String subnet, String address, String message) {
            // The supplier lambda builds the string only if the info level is enabled.
            // debugMessage and errorMessage use the same approach.
            LOGGER.info(() -> generateLogString(subnet, address, message));
        }

        @Override
        public void debugMessage(String subnet, String address, String message) {
            LOGGER.debug(() -> generateLogString(subnet, address, message));
        }

        @Override
        public void errorMessage(String subnet, String address, String message, Exception e) {
            LOGGER.error(() -> generateLogString(subnet, address, message), e);
        }

        /**
         * Both completion notifications are ignored, so listeners hear only about individual
         * devices and never about the end of the run.
         */
        @Override
        public void basicDiscoveryComplete(Hashtable h) {
            // Do nothing
        }

        @Override
        public void discoveryComplete(boolean b) {
            // Do nothing
        }

        private String generateLogString(String subnet, String address, String message) {
            return "NetFerret: " + String.join("; ", subnet.trim(), address.trim(), message.trim());
        }
    }
}
