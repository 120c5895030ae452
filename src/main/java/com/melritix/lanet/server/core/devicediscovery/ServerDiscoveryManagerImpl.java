/*
 * Decorates another ServerDiscoveryManager, forwarding every call to it while filtering discovery
 * output against the device configuration held by SdfConfigManager. For next-hop discovery, and
 * for range discovery of the DISCOVERY identification type, both the per-device listener and the
 * returned result go through DiscoveryManagerUtils so that devices already configured are left
 * out. Other operations are handed over unchanged. Listeners are wrapped in private classes whose
 * equality depends on the wrapped listener, so a later remove call can build a fresh wrapper and
 * still match the one that was added.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * "Server Side" wrapper of a DiscoveryManager delegate. Discovery results and listeners of
 * device discovery requests are filtered so that devices already present in the device
 * configuration are left out.
 */
public class ServerDiscoveryManagerImpl implements ServerDiscoveryManager {

  /**
   * Receives every call; being a ServerDiscoveryManager itself, it can be another instance of this
   * same wrapper.
   */
  private final ServerDiscoveryManager delegate;
  /**
   * Supplies the device configuration that createResultWithoutExistingDevices and isExistingDevice
   * check discovered devices against.
   */
  private final SdfConfigManager configManager;

  public ServerDiscoveryManagerImpl(ServerDiscoveryManager delegate, SdfConfigManager configManager) {
    ValidationUtils.checkNull(delegate);
    ValidationUtils.checkNull(configManager);
    this.delegate = delegate;
    this.configManager = configManager;
  }

  /**
   * Always filters both the streamed events and the final result, with no identification-type
   * check, using the node taken from params.
   */
  @Override
  public DiscoveryManagerResult nextHopDiscovery(
      UUID requestId,
      NextHopDiscoveryParams params,
      DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
      throws NodeUnavailableException {
    // bubble-wrap the listener
    NodeId nodeId = params.getNodeId();
    // Wrapped before the delegate call so events raised during discovery are filtered as they
    // arrive; a null listener stays null.
    DeviceDiscoveryProcessListener listenerWrapper =
        createListenerWrapper(deviceDiscoveryProcessListener, nodeId);
    // get next hop devices
    DiscoveryManagerResult discoveryManagerResult =
        delegate.nextHopDiscovery(requestId, params, listenerWrapper);
    // discovery results should contain only new or updated devices
    return DiscoveryManagerUtils.createResultWithoutExistingDevices(
        configManager, discoveryManagerResult, nodeId);
  }

  /**
   * Filtering here depends on the identification type in params, unlike nextHopDiscovery.
   */
  @Override
  public DiscoveryManagerResult rangeDiscovery(
      UUID requestId,
      List<DeviceModel> previousDeviceModels,
      RangeDiscoveryParams params,
      DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
      throws NodeUnavailableException {
    // This node scopes the existing-device checks for both the listener and the result.
    NodeId nodeId = params.getNodeId();

    // In the case of Device Identification, we don't need to wrap the DeviceDiscoveryProcessListener.
    DeviceDiscoveryProcessListener listenerWrapper = deviceDiscoveryProcessListener;
    // Other identification types hand the caller's listener to the delegate unchanged, so their
    // events include devices already in the configuration.
    if (params.getDeviceIdentificationType() == DeviceIdentificationType.DISCOVERY) {
      // for device discovery, we only wrap the DeviceDiscoveryProcessListener to get rid of
      // devices that already exist in Device Config from the results processed by the listener for
      // discovered devices
      listenerWrapper = createListenerWrapper(deviceDiscoveryProcessListener, nodeId);
    }

    // previousDeviceModels is passed through untouched; only the listener may differ from what the
    // caller supplied.
    DiscoveryManagerResult discoveryManagerResult =
        delegate.rangeDiscovery(requestId, previousDeviceModels, params, listenerWrapper);

    // Uses the same type test as the listener choice, so streamed events and the returned result
    // are filtered alike; for any other type the delegate's result is returned as is.
    return params.getDeviceIdentificationType() == DeviceIdentificationType.DISCOVERY
        ? DiscoveryManagerUtils.createResultWithoutExistingDevices(
            configManager, discoveryManagerResult, nodeId)
        : discoveryManagerResult;
  }

  /**
   * Connection tests, validation, config updates and request bookkeeping from here on reach the
   * delegate without any existence filtering.
   */
  @Override
  public DeviceModel snmpConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, boolean isInterfacesNeeded) throws NodeUnavailableException, ConnectionUnconfiguredException {
    return delegate.snmpConnectionTestForDevice(requestId, nodeId, deviceModel, isInterfacesNeeded);
  }

  @Override
  public DeviceModel cliConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, DeviceConnectionType deviceConnectionType)  throws NodeUnavailableException {
    return delegate.cliConnectionTestForDevice(requestId, nodeId,  deviceModel,  deviceConnectionType);
  }

  /**
   * The DeviceDiscoveryManagerProcessListener is not wrapped, so validation events are not
   * filtered.
   */
  @Override
  public DiscoveryManagerResult validateDevices(
      UUID requestId,
      NodeId nodeId,
      boolean isEditConfigMode,
      List<DeviceModel> deviceModels,
      DeviceDiscoveryManagerProcessListener processListener)
      throws NodeUnavailableException {
    return delegate.validateDevices(requestId, nodeId, isEditConfigMode, deviceModels, processListener);
  }

  @Override
  public DeviceModel validateDevice(UUID requestId,NodeId nodeId,boolean isEditConfigMode, DeviceModel deviceModel)
      throws NodeUnavailableException {
    return delegate.validateDevice(requestId,nodeId,isEditConfigMode, deviceModel);
  }

  @Override
  public UUID generateRequestId() {
    return delegate.generateRequestId();
  }

  /**
   * Cancellation goes to the delegate with the same request id, so any id from generateRequestId
   * works here.
   */
  @Override
  public void cancelRequest(UUID requestId) {
    delegate.cancelRequest(requestId);
  }

  @Override
  public DiscoveryManagerResult updateDeviceConfig(UUID requestId,NodeId nodeId, List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException {
    return delegate.updateDeviceConfig(requestId,nodeId, validatedDeviceModels);
  }

  @Override
  public DeviceModel updateDeviceConfigForDevice(UUID requestId,NodeId nodeId, DeviceModel deviceModel) throws NodeUnavailableException {
    return delegate.updateDeviceConfigForDevice(requestId,nodeId, deviceModel);
  }

  @Override
  public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId,NodeId nodeId, List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException{
    return delegate.getDeviceUpdateCommands(requestId,nodeId, validatedDeviceModels);
  }

  @Override
  public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId,NodeId nodeId, DeviceModel deviceModel) throws NodeUnavailableException{
    return delegate.getDeviceUpdateCommandsForDevice(requestId,nodeId, deviceModel);
  }

  @Override
  public void addDiscoveryCompletedListener(DiscoveryCompletedListener listener) {
    // A null listener reaches the delegate as null rather than being wrapped.
    delegate.addDiscoveryCompletedListener(createListenerWrapper(listener));
  }

  @Override
  public void removeDiscoveryCompletedListener(DiscoveryCompletedListener listener) {
    // A new wrapper is built for removal; it matches the registered one only because the wrapper's
    // equals and hashCode look at the inner listener alone, so removal relies on the delegate
    // comparing listeners with equals.
    delegate.removeDiscoveryCompletedListener(createListenerWrapper(listener));
  }

  private DeviceDiscoveryProcessListener createListenerWrapper(
      DeviceDiscoveryProcessListener listener, NodeId nodeId) {
    // Null is handled here so it never reaches the wrapper constructor, which runs
    // ValidationUtils.checkNull on the listener.
    return listener == null
        ? null
        : new ServerDeviceDiscoveryProcessListenerWrapper(configManager, listener, nodeId);
  }

  // Wraps the listener so that discovery results exclude devices that already exist
  private DiscoveryCompletedListener createListenerWrapper(DiscoveryCompletedListener listener) {
    return listener == null
        ? null
        : new ServerDiscoveryCompletedListenerWrapper(configManager, listener);
  }

  // bubble wrap only for device discovery requests
  private static class ServerDeviceDiscoveryProcessListenerWrapper
      implements DeviceDiscoveryProcessListener {

    private final SdfConfigManager configManager;
    private final DeviceDiscoveryProcessListener listener;
    /**
     * Node that every isExistingDevice check in this wrapper is made against; it is fixed per
     * wrapper.
     */
    private final NodeId nodeId;

    private ServerDeviceDiscoveryProcessListenerWrapper(
        SdfConfigManager configManager, DeviceDiscoveryProcessListener listener, NodeId nodeId) {
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(listener);
      ValidationUtils.checkNull(nodeId);

      this.configManager = configManager;
      this.listener = listener;
      this.nodeId = nodeId;
    }

    @Override
    public void deviceStartDiscoveryEvent(
        UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
      // Start events carry no existence check and are always forwarded.
      listener.deviceStartDiscoveryEvent(requestId, deviceStartDiscoveryEvent);
    }

    @Override
    public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {
      // only propagate devices that don't currently exist
      if (!DiscoveryManagerUtils.isExistingDevice(
          configManager, deviceDiscoveredEvent.getDeviceModel(), nodeId)) {
        // Events for devices that isExistingDevice reports as present are dropped, so the caller
        // receives no event at all for them.
        listener.deviceDiscoveredEvent(requestId, deviceDiscoveredEvent);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ServerDeviceDiscoveryProcessListenerWrapper that =
          (ServerDeviceDiscoveryProcessListenerWrapper) o;
      // configManager is left out of equality, so wrappers around the same listener and node are
      // equal; the same listener for different nodes gives unequal wrappers.
      return Objects.equals(listener, that.listener) && Objects.equals(nodeId, that.nodeId);
    }

    @Override
    public int hashCode() {
      // Hashes the same two fields equals compares, keeping the pair consistent for hash-based
      // collections.
      return Objects.hash(listener, nodeId);
    }
  }

  /**
   * Unlike the process-listener wrapper, this one holds no node, since completion callbacks carry
   * only the identification type and result.
   */
  private static class ServerDiscoveryCompletedListenerWrapper implements DiscoveryCompletedListener {

    private final SdfConfigManager configManager;
    private final DiscoveryCompletedListener listener;

    private ServerDiscoveryCompletedListenerWrapper(SdfConfigManager configManager,
        DiscoveryCompletedListener listener) {
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(listener);

      this.configManager = configManager;
      this.listener = listener;
    }

    @Override
    public void discoveryCompleted(
        DeviceIdentificationType deviceIdentificationType, DiscoveryManagerResult discoveryManagerResult) {
      DiscoveryManagerResult discoveryResult;
      // Only DISCOVERY results are filtered, matching the rule rangeDiscovery applies to its own
      // result.
      if (deviceIdentificationType == DeviceIdentificationType.DISCOVERY) {
        // The node id is passed as null because this wrapper is registered without one.
        discoveryResult = DiscoveryManagerUtils.createResultWithoutExistingDevices(
            configManager, discoveryManagerResult, null);
      } else {
        // Other identification types pass the delegate's result to the listener unchanged.
        discoveryResult = discoveryManagerResult;
      }
      listener.discoveryCompleted(deviceIdentificationType, discoveryResult);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      // Compares inner listeners only, so a wrapper built in removeDiscoveryCompletedListener
      // equals the one built when the listener was added.
      return listener.equals(((ServerDiscoveryCompletedListenerWrapper) o).listener);
    }

    @Override
    public int hashCode() {
      // Matches equals, so a hash-based listener set in the delegate finds the registered wrapper
      // on removal.
      return listener.hashCode();
    }
  }
}
