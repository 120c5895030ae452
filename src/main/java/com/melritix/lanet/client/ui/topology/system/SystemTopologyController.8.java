package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.RenderPerformanceListener;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SystemTopologyController extends BaseTopologyController<NetworkTopology>
		implements ModelSubscriber, GroupServiceChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SystemTopologyModel model = new SystemTopologyModel();

	protected final SdfConfigManager configManager;

	private final ClientGroupService groupService;

	private final BatchingProcessor<DeviceSerial> interfaceConnectionsBatchingProcessor;

	/**
	 * Monitor model events reach these listeners through an EdtExecutor-backed dispatcher.
	 */
	private final EventDispatcher<DeferredInitializedEnhancedMonitorModelListener> monitorModelListeners = EventDispatcher
			.makeDispatcher(DeferredInitializedEnhancedMonitorModelListener.class, new EdtExecutor());

	private final EventDispatcher<ConfigModelCacheListener> configModelCacheListeners = EventDispatcher
			.makeDispatcher(ConfigModelCacheListener.class, new EdtExecutor());

	private final AtomicBoolean devicesLoading = new AtomicBoolean();

	private long lastRepaintDuration;

	// ------------------------------ GROUPS ------------------------------

	private void removeGroups(final Set<GroupIdentifier> groupIds) {
		for (final GroupIdentifier groupId : groupIds) {
			final CollapsedTopologyGroup cTopologyGroup;
			// Selects whichever vertex currently stands for the group, from its collapsed state in
			// the model.
			if (this.model.getGroupCollapsedState(groupId) == SystemTopologyModel.CollapsedState.COLLAPSED) {
				cTopologyGroup = this.model.getCollapsedTopologyGroup(groupId);
			} else {
				cTopologyGroup = this.model.getExpandedTopologyGroup(groupId);
			}
			for (final NetworkTopology topology : this.getTopologies()) {
				// The vertex is deselected before removal in each topology.
				topology.setVertexSelected(cTopologyGroup, false);
				topology.removeGroup(cTopologyGroup);
			}
		}
	}

	private void showGroup(final GroupIdentifier groupId) {
		final ExpandedTopologyGroup topologyGroupBackground = this.model.getExpandedTopologyGroup(groupId);
		final CollapsedTopologyGroup topologyGroup = this.model.getCollapsedTopologyGroup(groupId);

		for (final NetworkTopology topology : this.getTopologies()) {
			// Skips topologies that already show the collapsed vertex, so the swap is not applied
			// twice.
			if (!topology.containsGroup(topologyGroup)) {
				topology.swapGroup(topologyGroupBackground, topologyGroup);
			}
		}

		// Links are redrawn after the swap; this only has an effect when the group service reports
		// the group as collapsed.
		this.redrawInterDeviceLinks(groupId);
	}

	public void setDraggingGroupPosition(final GroupIdentifier groupId, final Point2D groupPosition) {
		this.model.setDraggingGroupPosition(groupId, groupPosition);
	}

	public void setGroupsDragging(final Set<GroupIdentifier> groupIds, final boolean isDragging) {
		for (final GroupIdentifier groupId : groupIds) {
			if (this.model.getGroupCollapsedState(groupId) == SystemTopologyModel.CollapsedState.COLLAPSED) {
				final Group2 collapsedGroup = this.model.getGroup(groupId);
				final Set<DeviceSerial> groupMembers = collapsedGroup.getMembers();
				for (final DeviceSerial groupMember : groupMembers) {
					this.getTopologyInstance().getPosition(groupMember);
				}
			}
		}
		this.model.setGroupsDragging(groupIds, isDragging);
	}

	private void hideGroup(final GroupIdentifier groupId) {
		final CollapsedTopologyGroup topologyGroup = this.model.getCollapsedTopologyGroup(groupId);
		final ExpandedTopologyGroup topologyGroupBackground = this.model.getExpandedTopologyGroup(groupId);

		for (final NetworkTopology topology : this.getTopologies()) {
			// Unlike showGroup, this swaps in every topology without a containment check and
			// redraws no links.
			topology.swapGroup(topologyGroup, topologyGroupBackground);
		}
	}

	private void moveVertexTo(final Object vertex, final Point2D point) {
		final NetworkTopology topology = this.getTopologyInstance();
		topology.setPosition(vertex, point);
		this.repaint();
	}

	private void logTopologyDebuggingMessage(final java.util.function.Supplier<String> message) {
	}

	/**
	 * Returns true if any topology asked for a repaint; the caller decides when to repaint. When
	 * `isDeviceRemoval` is true the links are also dropped from the model. Otherwise the model
	 * keeps them and only the views lose them.
	 */
	private boolean removeAllInterDeviceLinks(final DeviceSerial deviceSerial, final boolean isDeviceRemoval) {
		final List<InterDeviceTrunkLink> deviceTrunkLinks;
		if (isDeviceRemoval) {
			deviceTrunkLinks = this.model.removeInterDeviceTrunkLinks(deviceSerial);
		} else {
			deviceTrunkLinks = this.model.getDeviceInterDeviceTrunkLinks(deviceSerial);
		}
		boolean needsRepaint = false;
		// A null or empty list means nothing is drawn for this device: nothing is logged and false
		// is returned.
		if (deviceTrunkLinks != null && !deviceTrunkLinks.isEmpty()) {
			for (final NetworkTopology topology : this.getTopologies()) {
				for (final InterDeviceTrunkLink deviceTrunkLink : deviceTrunkLinks) {
					// The call comes before `||` so every link is removed from every topology.
					// Putting `needsRepaint` first would short-circuit and skip removals once any
					// earlier removal asked for a repaint.
					needsRepaint = topology.removeInterDeviceLinkInvalidate(deviceTrunkLink) || needsRepaint;
				}
			}
			this.logTopologyDebuggingMessage(() -> "Removed inter-device links for " + deviceSerial.getSerialString()
					+ ", isDeviceRemoval=" + isDeviceRemoval + ".");
		}
		return needsRepaint;
	}

	private boolean removeAllInterDeviceLinks(final List<DeviceSerial> deviceSerials) {
		boolean needsRepaint = false;
		for (final DeviceSerial deviceSerial : deviceSerials) {
			// The removal call stays on the left of `||` so each device's links are removed even
			// after an earlier device has already set the flag.
			needsRepaint = this.removeAllInterDeviceLinks(deviceSerial, false) || needsRepaint;
		}
		this.logTopologyDebuggingMessage(() -> "Removed inter-device links for these devices: " + deviceSerials + ".");
		return needsRepaint;
	}

	/**
	 * Each device's links are rebuilt and stored in the model. The previous list from the model is
	 * handed to every topology so it can replace old links with new ones. At most one repaint
	 * happens for the whole batch.
	 */
	private void redrawInterDeviceLinks(final Collection<DeviceSerial> devices) {
		boolean needsRepaint = false;
		for (final DeviceSerial deviceSerial : devices) {
			final List<InterDeviceTrunkLink> newLinks = this.createDeviceTrunkLinks(deviceSerial);
			final List<InterDeviceTrunkLink> previousLinks = this.model.setInterDeviceTrunkLinks(deviceSerial, newLinks);
			for (final NetworkTopology topology : this.getTopologies()) {
				// The redraw runs first so that every topology is updated, not just the ones
				// before the first that needs a repaint.
				needsRepaint = topology.redrawInterDeviceLinks(previousLinks, newLinks) || needsRepaint;
			}
		}
		if (needsRepaint) {
			this.repaint();
		}
		this.logTopologyDebuggingMessage(() -> "Redrew inter-device links for " + devices.size() + " devices: " + devices
				+ ".");
	}

	private void redrawInterDeviceLinks(final GroupIdentifier groupId) {
		ValidationUtils.checkNull(groupId);
		// Only collapsed groups have their members' links redrawn
		if (!this.groupService.isCollapsed(groupId)) {
			return;
		}
		// A group the group service calls collapsed may still be missing from the model; then no
		// links are redrawn.
		final Group2 group = this.model.getGroup(groupId);
		if (group != null) {
			this.redrawInterDeviceLinks(group.getMembers());
		}
	}

	private void expandGroupMember(final GroupIdentifier groupId, final DeviceSerial serial) {
		// Serials unknown to the model are ignored. The device is shown before its exclusive
		// elements are restored.
		if (this.model.hasDevice(serial)) {
			final AssociatedTopologyElements deviceElements = this.model.getAssociatedElements(serial);

			this.showDevice(serial, false);
			this.restoreExclusiveElements(deviceElements);
		}
	}

	private class TopologyPerformanceListener implements RenderPerformanceListener {

		@Override
		public void renderCompletedEvent(final long renderDuration) {
			// Written from the render listener; holds only the most recent render duration.
			SystemTopologyController.this.lastRepaintDuration = renderDuration;
		}
	}

	private class SystemConfigModelCacheListener implements ConfigModelCacheListener {

		@Override
		public void configModelCacheEvents(final List<ConfigModelCacheEvent> events) {
			// Only LOADED_CHANGED and LOADED_UNCHANGED events rebuild the tunnel interface map.
			// The map is built from the device's selected interfaces and the event's config model.
			for (final ConfigModelCacheEvent event : events) {
				if (event.getType() == ConfigModelCacheEvent.Type.LOADED_CHANGED || event.getType() == ConfigModelCacheEvent.Type.LOADED_UNCHANGED) {
					final DeviceSerial deviceSerial = event.getDeviceSerial();
					final Set<InterfaceId> selectedInterfaceIds = SystemTopologyController.this.model.getDeviceSelectedInterfaces(deviceSerial);
					final ConfigModel configModel = event.getConfigModel();
					final Map<InterfaceId, InterfaceIdPair> tunnelRelatedInterfaces = TopologyDeviceModelFactory.createDeviceTunnelInterfacesMap(selectedInterfaceIds, configModel);
					SystemTopologyController.this.model.setDeviceTunnelInterfacesMap(deviceSerial, tunnelRelatedInterfaces);
					// Each event is forwarded on its own as a one-element list, after the model
					// has its new tunnel map.
					SystemTopologyController.this.configModelCacheListeners.getDispatchingProxy().configModelCacheEvents(Arrays.asList(event));
				}
			}
		}
	}

	private class SystemMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {

		@Override
		public void routerAdded(final RouterMonitorModel router) {
			super.routerAdded(router);

			// The loading flag is set before the device model is built, on every added router.
			SystemTopologyController.this.devicesLoading.set(true);

			final DeviceSerial deviceSerial = router.getSerial();

			final SubnetOverrideSettings subnetOverrideSettings = SystemTopologyController.this.configManager.getSubnetOverrideSettings();
			final TopologyDeviceModel deviceModel = SystemTopologyController.this.createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);
			// A null device model means the router is not placed on the topology; it is only
			// forwarded to the registered listeners. When a model exists the router is added here
			// and not forwarded.
			if (deviceModel != null) {
				SystemTopologyController.this.addDevice(deviceModel);

				// Inter-device links are only queued for devices whose model reports loaded.
				if (deviceModel.isLoaded()) {
					SystemTopologyController.this.queueInterDeviceLinksRefreshTask(deviceSerial);
				}

			} else {
				LOGGER.debug("deviceModel is null for {}", () -> router.getSystemName());
				SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().routerAdded(router);
			}
		}

		@Override
		public void routerRemoved(final DeviceSerial serial) {
			super.routerRemoved(serial);

			// Listeners are notified before the device leaves the model. Collapsed group elements
			// are passed so the removal can take groups into account.
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().routerRemoved(serial);

			final CollapsedGroupsAssociatedTopologyElements collapsedElements = SystemTopologyController.this.model.getAllCollapsedGroupElements();
			SystemTopologyController.this.removeDevice(serial, collapsedElements);

			SystemTopologyController.this.repaintDevice(serial);
			SystemTopologyController.this.scheduleSubnetLayoutCleanupTask();
		}

		@Override
		public void routerStatusChanged(final RouterMonitorModel router, final DeviceSerial serial) {
			super.routerStatusChanged(router, serial);

			SystemTopologyController.this.repaintDevice(serial);
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().routerStatusChanged(router, serial);
		}

		@Override
		public void deviceRefreshed(final RouterMonitorModel device) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().deviceRefreshed(device);
		}

		@Override
		public void interfaceRouterMonitorModelConfigurationChanged(final RouterMonitorModel router) {
			SystemTopologyController.this.devicesLoading.set(true);

			final SubnetOverrideSettings subnetOverrideSettings = SystemTopologyController.this.configManager.getSubnetOverrideSettings();
			final DeviceSerial deviceSerial = router.getSerial();
			final TopologyDeviceModel deviceModel = SystemTopologyController.this.createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);

			final TopologyDeviceModel previousDeviceModel = SystemTopologyController.this.model.getDeviceModel(deviceSerial);
			// The device is only updated when both old and new models exist and differ. Listeners,
			// the link refresh and the associated-elements task run even when nothing changed.
			if (previousDeviceModel != null && deviceModel != null) {
				if (!Objects.equals(previousDeviceModel, deviceModel)) {
					SystemTopologyController.this.updateDevice(deviceModel);
					SystemTopologyController.this.validateSubnetOverrideInterfaces(deviceSerial);
				}
			}

			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().interfaceRouterMonitorModelConfigurationChanged(router);

			SystemTopologyController.this.queueInterDeviceLinksRefreshTask(deviceSerial);

			SystemTopologyController.this.scheduleAssociatedElementsDelayTask(deviceSerial);
		}

		@Override
		public void interfaceStatusChanged(final DeviceSerial serial, final InterfaceMonitorModel interfce) {
			SystemTopologyController.this.repaintDevice(serial);
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().interfaceStatusChanged(serial, interfce);
		}

		@Override
		public void interfaceAdded(final DeviceSerial serial, final List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().interfaceAdded(serial, addedInterfaces);
		}

		@Override
		public void interfaceRemoved(final DeviceSerial serial, final String interfaceName) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().interfaceRemoved(serial, interfaceName);
		}

		@Override
		public void interfaceInfoChanged(final DeviceSerial serial, final InterfaceMonitorModel interfce) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().interfaceInfoChanged(serial, interfce);
		}

		@Override
		public void vlanAdded(final DeviceSerial serial, final VlanMonitorModel vlan) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().vlanAdded(serial, vlan);
		}

		@Override
		public void vlanRemoved(final DeviceSerial serial, final VlanMonitorModel vlan) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().vlanRemoved(serial, vlan);
		}

		@Override
		public void vlanChanged(final DeviceSerial serial, final VlanMonitorModel vlan) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().vlanChanged(serial, vlan);
		}

		@Override
		public void routeMapChanged(final DeviceSerial serial, final String interfaceName, final RouteMapMonitorModel routeMap) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().routeMapChanged(serial, interfaceName, routeMap);
		}

		@Override
		public void servicePolicyChanged(final DeviceSerial serial, final String interfaceName, final ServicePolicyMonitorModel policy, final InterfaceDirection direction) {
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().servicePolicyChanged(serial, interfaceName, policy, direction);
		}

		@Override
		public void interfaceConnectionsChanged(final Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
			// Only the changed serials go to the batching processor; the per-interface connection
			// details are not used here.
			SystemTopologyController.this.interfaceConnectionsBatchingProcessor.accept(changedDeviceIfConnectionsMap.keySet());
		}
	}
}
