/*
 * Declares the system-wide flow controller. It publishes view and model events to subscribers;
 * listens for changes to view settings, color mapping, IP address properties, custom applications,
 * preferences and display filters; and runs system requests. It also keeps the set of covered
 * devices and tracks running processes by NFSystemCommandId so they can be queried or cancelled.
 * Finally, it answers system-level lookups such as device subnets, single flows, technology types
 * and the last refresh time.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.client.core.netflow.request.system.NFSystemCancelProcessRequest;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.system.NFSystemRefreshStatusProxy;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.remote.netflow.dto.CommandExecutionBean;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;
import com.melritix.lanet.commons.util.pubsub.Controller;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public interface NFSystemController extends Publisher, NFViewSettingsChangeListener, NetflowColorMappingChangeListener,
        IpAddressPropertiesChangeListener, CustomApplicationChangeListener, PreferenceChangeListener,
        NFDisplayFilterChangeListener, Controller<NFSystemRequest, Void> {
    IpAddressProperties getIpAddressProperties();
    NFController getHeartbeatController();

    void addDevice(DeviceSerial deviceSerial);
    void removeDevice(DeviceSerial deviceSerial);
    boolean hasDevice(DeviceSerial deviceSerial);
    Collection<DeviceSerial> getDeviceSerials();
    NFSystemRefreshStatusProxy getStatusProxy(NFSystemCommandId commandId);

    /**
     * Narrows the async result to an NFSystemCommandId, the same type taken by getStatusProxy,
     * isProcessRunning and handleSegmentBatchEvent.
     */
    @Override
    public NFSystemCommandId executeAsync(NFSystemRequest request);
    /**
     * A synchronous run that returns a CommandResult, while the Controller type declared for this
     * interface fixes its ordinary result type to Void.
     */
    public CommandResult executeSync2(NFSystemRequest request);

    boolean isProcessRunning(NFSystemCommandId commandId);
    /**
     * cancelProcess targets the single process named by a cancel request, and cancelProcesses
     * targets every process of one system command type.
     */
    void cancelProcess(NFSystemCancelProcessRequest request);
    void cancelProcesses(NFSystemCommands type);
    List<CommandExecutionBean> getExecutionInfo(NFCommands commands);

    @Override
    void updateViewSubscribers(ViewEvent event);
    @Override
    void updateModelSubscribers(ModelEvent event);
    @Override
    void addSubscriber(Subscriber subscriber);
    @Override
    List<ModelSubscriber> getModelSubscribers();
    @Override
    void removeSubscriber(Subscriber subscriber);
    @Override
    List<ViewSubscriber> getViewSubscribers();
    /**
     * Receives a batch of flow segments together with its source object, the NFSystemCommandId it
     * belongs to and a cloud-source flag.
     */
    void handleSegmentBatchEvent(Object source,
            NFSystemCommandId commandId,
            boolean isCloudSourced,
            FlowSegmentBatch flowBatch);
    @Override
    public void viewSettingsChanged(NFViewSettings oldSettings, NFViewSettings newSettings);
    void netflowColorMappingChanged(NetflowColorMappingChangeEvent event);

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event);
    void customApplicationsChanged(List<CustomApplicationChangeEvent> changes);
    @Override
    public void preferenceChange(PreferenceChangeEvent event);

    /**
     * Receives the view, the changed filter's id, the affected device names, and the sets of
     * active and inactive filter ids.
     */
    @Override
    void filterSettingsChanged(
            NFViewId viewId,
            UUID filterId,
            List<String> devices,
            Set<UUID> active,
            Set<UUID> inactive);

    void shutdown();

    List<Ipv4Subnet> getDeviceSubnets(DeviceSerial deviceSerial);

    CollapsedTopologyElements getCollapsedTopologyElements();
    FlowTechnologyTypeDefinition getFlowTechnologyType(UUID uuid);
    SystemFlow getSystemFlow(UUID flowUuid);
    /**
     * Returns a boxed Long, so an implementation can return null.
     */
    Long getLastRefreshTimestamp();

    void showTable(String title, Set<UUID> flowUuids);
}
