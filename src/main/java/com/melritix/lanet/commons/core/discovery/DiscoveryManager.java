package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Synchronous discovery, connection-test, validation and config-update calls run against a node.
 * Each call takes a caller-chosen requestId, which is the handle cancelRequest uses to stop a long
 * request. Most calls declare NodeUnavailableException.
 */
public interface DiscoveryManager {

    /**
     * Discover devices from next hop information.
     *
     * @param requestId UUID assigned by the caller. Used by the caller to stop long request (cancellation).
     * @param params
     * @param callback callback used to report discovered devices progressively
     *
     */
    DiscoveryManagerResult nextHopDiscovery(
            final UUID requestId,
            final NextHopDiscoveryParams params,
            DeviceDiscoveryProcessListener callback) throws NodeUnavailableException;

    /**
     * Discover devices from IP range information.
     *
     * @param requestId UUID assigned by the caller. Used by the caller to stop long request (cancellation).
     * @param devices
     * @param params
     * @param callback callback used to report discovered devices progressively
     *
     */
    DiscoveryManagerResult rangeDiscovery(final UUID requestId,
                                          final List<DeviceModel> devices,
                                          final RangeDiscoveryParams params,
                                          final DeviceDiscoveryProcessListener callback) throws NodeUnavailableException;

    /**
     * Check the SNMP connectivity to a device.
     *
     * @param device device to be tested
     * @param requestId   request identifier
     * @return a device model with the connectivity test results
     * @throws NodeUnavailableException
     */
    DeviceModel snmpConnectionTestForDevice(final UUID requestId, final NodeId nodeId, DeviceModel device, boolean isEdit) throws NodeUnavailableException, ConnectionUnconfiguredException;

    /**
     * Check the CLI connectivity to a device.
     *
     * @param requestId      Caller's context request id.
     * @param nodeId         Node id to be used.
     * @param device
     * @param deviceConnectionType
     * @return Device model with CLI connection result
     */
    DeviceModel cliConnectionTestForDevice(final UUID requestId, final NodeId nodeId, DeviceModel device, DeviceConnectionType deviceConnectionType) throws NodeUnavailableException;

    /**
     * Validate device configuration.
     *
     * @param devices
     * @param requestId   request identifier
     * @param isEdit
     * @return validated device models
     * @throws NodeUnavailableException
     */
    DiscoveryManagerResult validateDevices(final UUID requestId, final NodeId nodeId, boolean isEdit, List<DeviceModel> devices, DeviceDiscoveryManagerProcessListener callback) throws NodeUnavailableException;

    /**
     * Validate device configuration.
     *
     * @param device
     * @param requestId   request identifier
     * @param isEdit
     * @return validated device model
     * @throws NodeUnavailableException
     */
    DeviceModel validateDevice(final UUID requestId, final NodeId nodeId, boolean isEdit, DeviceModel device) throws NodeUnavailableException;

    /**
     * Returns an id that a caller can pass as requestId and later to cancelRequest.
     */
    UUID generateRequestId();

    /**
     * Takes the same requestId that was given to the running call. Unlike the other calls, it
     * declares no checked exception.
     */
    void cancelRequest(final UUID requestId);

    /**
     * Update device configuration.
     *
     * @param nodeId node id used to update the config
     * @param devices
     * @param requestId      request identifier
     * @return device model result
     * @throws NodeUnavailableException
     */
    DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId, List<DeviceModel> devices) throws NodeUnavailableException;

    /**
     * Update device configuration.
     *
     * @param nodeId node id used to update the config
     * @param device
     * @param requestId      request identifier
     * @return device model result
     * @throws NodeUnavailableException
     */
    DeviceModel updateDeviceConfigForDevice(final UUID requestId, final NodeId nodeId, DeviceModel device) throws NodeUnavailableException;

    /**
     * Batch form of getDeviceUpdateCommandsForDevice. It returns a DiscoveryManagerResult rather
     * than a single DeviceModel, as updateDeviceConfig does.
     */
    DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId, List<DeviceModel> devices) throws NodeUnavailableException;

    DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel device) throws NodeUnavailableException;

    /**
     * RangeDiscoveryParams carries one of these and null-checks it at construction.
     */
    enum DeviceIdentificationType {
        DISCOVERY, EDIT, REFRESH
    }

    /**
     * Input for nextHopDiscovery. nodeId, seedAddress and the SNMP settings list are null-checked.
     * maxHops is stored as given with no range check, and an empty settings list is not checked
     * for.
     */
    public static class NextHopDiscoveryParams implements Serializable {
        private final NodeId nodeId;
        private final Ipv4Address seedAddress;
        private final int maxHops;
        private final List<SnmpConnectionSettings> multipleSnmpConnectionSettings;

        public NextHopDiscoveryParams(final NodeId nodeId, final Ipv4Address seedAddress, final int maxHops, final List<SnmpConnectionSettings> multipleSnmpConnectionSettings) {
            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(multipleSnmpConnectionSettings);
            ValidationUtils.checkNull(seedAddress);
            this.nodeId = nodeId;
            this.seedAddress = seedAddress;
            this.maxHops = maxHops;
            // The settings list is kept by reference, so later changes the caller makes to it show
            // through getMultipleSnmpConnectionSettings.
            this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        public Ipv4Address getSeedAddress() {
            return seedAddress;
        }

        public int getMaxHops() {
            return maxHops;
        }

        public List<SnmpConnectionSettings> getMultipleSnmpConnectionSettings() {
            return multipleSnmpConnectionSettings;
        }

    }

    /**
     * Input for rangeDiscovery. All four arguments are null-checked, and the range list must also
     * pass checkEmptyCollection. The SNMP settings list gets no emptiness check.
     */
    public static class RangeDiscoveryParams implements Serializable {

        private final NodeId nodeId;
        private final List<SnmpConnectionSettings> multipleSnmpConnectionSettings;
        private final ImmutableList<SiteIpRangesResource> ipAddressList;
        private final DeviceIdentificationType deviceIdentificationType;

        public RangeDiscoveryParams(final NodeId nodeId,
                                    final List<SnmpConnectionSettings> multipleSnmpConnectionSettings,
                                    final List<SiteIpRangesResource> ipAddressRangeList,
                                    final DeviceIdentificationType deviceIdentificationType) {
            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(multipleSnmpConnectionSettings);
            ValidationUtils.checkNull(ipAddressRangeList);
            ValidationUtils.checkNull(deviceIdentificationType);
            // Runs after the null check on the same list, so checkEmptyCollection is never handed
            // null.
            ValidationUtils.checkEmptyCollection(ipAddressRangeList);

            this.nodeId = nodeId;
            this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
            // Only the range list goes through toImmutableList. The SNMP settings list keeps the
            // caller's reference.
            this.ipAddressList = CollectionUtils.toImmutableList(ipAddressRangeList);
            this.deviceIdentificationType = deviceIdentificationType;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        public List<SnmpConnectionSettings> getMultipleSnmpConnectionSettings() {
            return multipleSnmpConnectionSettings;
        }

        /**
         * The getter and constructor parameter say RangeList while the field is ipAddressList;
         * they hold the same value.
         */
        public ImmutableList<SiteIpRangesResource> getIpAddressRangeList() {
            return ipAddressList;
        }

        public DeviceIdentificationType getDeviceIdentificationType() {
            return deviceIdentificationType;
        }

    }

}
