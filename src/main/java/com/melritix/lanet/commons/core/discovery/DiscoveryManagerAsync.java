package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;
import java.util.UUID;

/**
 * Callback-based mirror of DiscoveryManager. Results arrive through AsyncCallback instead of a
 * return value, and no method declares a checked exception.
 */
public interface DiscoveryManagerAsync {

    /**
     * Discover devices from next hop information.
     *
     * @param requestId UUID assigned by the caller. Used by the caller to stop long request (cancellation).
     * @param params
     * @param localCallback  callback used to report discovered devices progressively
     * @param callback
     */
    void nextHopDiscovery(final UUID requestId,
                          final DiscoveryManager.NextHopDiscoveryParams params,
                          final DeviceDiscoveryProcessListener localCallback,
                          final AsyncCallback<DiscoveryManagerResult> callback);

    /**
     * Discover devices from IP range information.
     *
     * @param params
     * @param callback
     */
    void rangeDiscovery(final UUID requestId,
                        final List<DeviceModel> devices,
                        final DiscoveryManager.RangeDiscoveryParams params,
                        final DeviceDiscoveryProcessListener localCallback,
                        final AsyncCallback<DiscoveryManagerResult> callback);

    /**
     * Check the SNMP connectivity to a device.
     *
     * @param requestId Caller's context request id.
     * @param nodeId    Node id to be used.
     * @param device    device to be tested
     * @param isEdit    true if editing otherwise false
     * @param callback
     */
    void snmpConnectionTestForDevice(final UUID requestId, final NodeId nodeId, DeviceModel device, boolean isEdit, final AsyncCallback<DeviceModel> callback);

    /**
     * Check the CLI connectivity to a device.
     *
     * @param requestId      Caller's context request id.
     * @param nodeId         Node id to be used.
     * @param device
     * @param connectionType
     * @param callback
     */
    void cliConnectionTestForDevice(final UUID requestId, final NodeId nodeId, DeviceModel device, DeviceConnectionType connectionType, final AsyncCallback<DeviceModel> callback);

    /**
     * Validate device configuration.
     *
     * @param nodeId
     * @param requestId
     * @param isEdit
     * @param device
     * @param callback
     */
    void validateDevice(UUID requestId, NodeId nodeId, boolean isEdit, DeviceModel device, final AsyncCallback<DeviceModel> callback);

    /**
     * callback takes the listener type used by the synchronous validateDevices, which is not the
     * DeviceDiscoveryProcessListener the discovery methods take. The final DiscoveryManagerResult
     * goes to deviceDiscoveryResultAsyncCallback.
     */
    void validateDevices(UUID requestId, NodeId nodeId, boolean isEdit, List<DeviceModel> devices,
                         final DeviceDiscoveryManagerProcessListener callback, final AsyncCallback<DiscoveryManagerResult> deviceDiscoveryResultAsyncCallback);

    /**
     * Update device configuration.
     *
     * @param nodeId node id used to update the config
     * @param devices
     * @param requestId      request identifier
     * @param callback
     */
    void updateDeviceConfig(UUID requestId, NodeId nodeId, List<DeviceModel> devices, final AsyncCallback<DiscoveryManagerResult> callback);

    /**
     * Single-device form of updateDeviceConfig, so its callback receives a DeviceModel rather than
     * a DiscoveryManagerResult.
     */
    void updateDeviceConfigForDevice(UUID requestId, NodeId nodeId, DeviceModel device, AsyncCallback<DeviceModel> callback);

    /**
     * Void result, so the callback has no value to deliver.
     */
    void cancelRequest(final UUID requestId, final AsyncCallback<Void> callback);

    /**
     * The id is only available once the callback has run, so it cannot be used before then.
     */
    void generateRequestId(final AsyncCallback<UUID> callback);

    /**
     * Batch counterpart of getDeviceUpdateCommandsForDevice, matching the pair in
     * DiscoveryManager.
     */
    void getDeviceUpdateCommands(UUID requestId, NodeId nodeId, List<DeviceModel> devices, AsyncCallback<DiscoveryManagerResult> callback);

    void getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel device, AsyncCallback<DeviceModel> callback);

}
