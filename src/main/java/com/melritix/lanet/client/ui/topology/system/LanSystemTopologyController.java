/*
 * Keeps the layer-2 system topology view in step with the LAN options by drawing VLAN member
 * edges, highlight links for the selected VLAN, and spanning-tree links for that VLAN. Option
 * changes go through setOptions, which notifies the options listeners, redraws the highlights, and
 * attaches or detaches the STP data listener. STP events fill a cache, and the cached connections
 * are turned into StpLink objects with HTML tooltips. Group, config and device-refresh events lead
 * to refreshView, refreshDevice or highlightVlan, while preference and selection changes draw
 * edges directly. When layer 2 is not the active technology, refreshes are queued in
 * pendingRefreshOperations and replayed once it is selected.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.AbstractTopologyLink;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.graph.link.StpLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SetGroupsCollapsedStateEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeMasterLayoutEvent;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.layer2.system.LanSystemTopology;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.lan.StpConnection;
import com.melritix.lanet.commons.core.lan.StpLastChangeDataCache;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.StpDataListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

///////////////////////////////////////////////////////////////////
/// Controller containing business logic for setting topology options
/// as well as specific operations for topology views of the active technology type.
///
public class LanSystemTopologyController extends TechnologySystemTopologyController<LanSystemTopology> implements ModelSubscriber, GroupServiceChangeListener
{
	private static final Logger LOGGER = LogManager.getLogger();
	private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	private final ClientServices services;
	private final SdfConfigManager configManager;
	private final HierarchyMonitorModel monitorModel;
	private final ClientPreferences preferences;

	/**
	 * Listener returned by getMonitorModelListener; its deviceRefreshed callback refreshes just
	 * that device through refreshDevice.
	 */
	private final DeferredInitializedEnhancedMonitorModelListener monitorModelListener;

	/**
	 * Dispatcher for options listeners; setOptions sends each real change through its proxy before
	 * doing any redraw or STP listener work.
	 */
	private final EventDispatcher<LanSystemTopologyOptionsListener> listeners = EventDispatcher.makeDispatcher(LanSystemTopologyOptionsListener.class);

	/**
	 * Replaced as a whole by setOptions and read by the STP listener and the refresh code, hence
	 * volatile; it is never null, because the constructor sets it and setOptions rejects null.
	 */
	private volatile LanTopologyOptions options = new LanTopologyOptions();

	private final PreferenceChangeListener vlanAssociationLinksPreferenceChangeListener;
	private final ItemListener topologySelectionListener;

	/**
	 * Holds STP data per VLAN and device; it is filled by stpDataListener, cleared per device on
	 * remove events, and read by the STP drawing and query methods.
	 */
	private final StpLastChangeDataCache stpDataCache;
	private final StpDataListener stpDataListener;

	/**
	 * Records the VLAN member edges that drawDeviceVlanAssociationLinks added for each device, so
	 * removeAllVlanAssociationLinks can later take them back off the topology.
	 */
	private final Object VLAN_MEMBER_EDGE_LOCK = new Object();
	@GuardedBy("VLAN_MEMBER_EDGE_LOCK")
	private final Map<DeviceSerial, List<VlanMemberEdge>> vlanMemberEdgeMap = new LinkedHashMap<>();

	/**
	 * Records, per device, the highlight links added by drawVlanHighlightLink, so
	 * removeVlanHighlightLinks can remove exactly those links from the topology.
	 */
	private final Object VLAN_HIGHLIGHT_LINK_LOCK = new Object();
	@GuardedBy("VLAN_HIGHLIGHT_LINK_LOCK")
	private final Map<DeviceSerial, Set<VlanHighlightLink>> vlanHighlightEdgeMap = new LinkedHashMap<>();

	/**
	 * Deferred refresh work while layer 2 is not the active technology. Null means nothing is
	 * pending, an empty set means a full view refresh, and a non-empty set lists single devices to
	 * refresh. The queue methods keep an empty set empty, so a pending full refresh is never
	 * narrowed to a few devices.
	 */
	private volatile Set<DeviceSerial> pendingRefreshOperations = null;
	private final SerialExecutor delayedRefreshExecutor;
	/**
	 * Last delayed refresh submitted; refreshView(true) cancels it with interruption before
	 * submitting a new one, so a task still sleeping stops early.
	 */
	private volatile FutureTask<Void> delayedRefreshTask = null;

	public LanSystemTopologyController(ClientServices services, LanSystemTopology topology, TechnologyTabSelectionManager technologySelectionManager) {
		super(topology, TechnologyType.LAYER2, technologySelectionManager);
		// services must be non-null; the config manager, monitor model and preferences are fetched
		// from it once and kept for the controller's lifetime.
		ValidationUtils.checkNull(services);
		this.services = services;
		configManager = services.getSdfConfigManager();
		monitorModel = services.getHierarchyMonitorModel();
		delayedRefreshExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " DelayedRefreshExecutor");
		preferences = services.getClientPreferences();
		stpDataCache = new StpLastChangeDataCache(configManager, monitorModel);
		monitorModelListener = new LanMonitorModelListener();
		// Reacts to the showVlanAssociations preference. True draws member edges for every device
		// from getAllDeviceSerials, whereas redrawAllVlanAssociationLinks covers only
		// non-collapsed devices. False removes all association edges and interface highlight
		// links. The topology work runs on the event dispatch thread, inline if already there.
		vlanAssociationLinksPreferenceChangeListener = new PreferenceChangeListener() {
			@Override
			public void preferenceChange(PreferenceChangeEvent evt) {
				if ("showVlanAssociations".equals(evt.getKey())) {
					// Boolean.valueOf yields false for null or for any text other than true
					// ignoring case, so a removed preference value hides the links.
					final boolean showLinks = Boolean.valueOf(evt.getNewValue());
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (showLinks) {
								Set<DeviceSerial> devices = getCommonModelView().getAllDeviceSerials();
								for (DeviceSerial deviceSerial : devices) {
									drawDeviceVlanAssociationLinks(deviceSerial);
								}
							} else {
								getTopology().removeAllVlanAssociationEdges();
								getTopology().removeVlanInterfaceHighlightLinks();
							}
							repaint();
						}
					};
					if (SwingUtilities.isEventDispatchThread()) {
						runnable.run();
					} else {
						SwingUtilities.invokeLater(runnable);
					}
				}
			}
		};

		// With the preference off, only the selected interface's VLAN edges are shown, so every
		// change first clears all association edges. With it on, all edges are already drawn, so
		// the selected interface's VLAN gets highlight links instead. A deselection or a
		// non-interface item only clears.
		topologySelectionListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (preferences.getGeneralBooleanPreference("showVlanAssociations") == false) {
					getTopology().removeAllVlanAssociationEdges();
					if (e.getItem() instanceof InterfaceId && e.getStateChange() == ItemEvent.SELECTED) {
						drawVlanAssociationLinks((InterfaceId) e.getItem());
					}
				} else {
					getTopology().removeVlanInterfaceHighlightLinks();
					if (e.getItem() instanceof InterfaceId && e.getStateChange() == ItemEvent.SELECTED) {
						drawVlanInterfaceAssociationHighlightLinks((InterfaceId) e.getItem());
					}
				}
			}
		};
		// Receives STP device data from the LAN STP service, possibly off the event dispatch
		// thread, hence the thread checks below. It is attached only in setOptions and detached by
		// setOptions and shutdown.
		stpDataListener = new StpDataListener() {
			private Object stpDeviceDataMessage(DeviceDataEvent event, short selectedVlanIndex) {
				final String deviceHostName = ((StpDeviceDataDto) event.getData()).getDeviceId().getHostName();
				return "***LanStpService*** Received STP device data event with timestamp "
						+ NFResources.getFormattedTime(((StpDeviceDataDto) event.getData()).getTimestamp()) + " for " + deviceHostName
						+ "; selected VLAN: " + selectedVlanIndex;
			}

			private Object stpRemoveDataMessage(DeviceDataEvent event) {
				final DeviceSerial deviceSerial = event.getDeviceSerial();
				return "***LanStpService*** Received STP remove device data event for " + deviceSerial.getSerialString();
			}

			private Object stpEventMessage(DeviceDataEvent event) {
				return "***LanStpService*** " + event;
			}

			@Override
			public void dataFired(DeviceDataEvent<StpDeviceDataDto> event) {
				DeviceDataEvent.EventType eventType = event.getType();
				final LanTopologyOptions currentOptions = getOptions();
				if (eventType == DeviceDataEvent.EventType.REMOVE_DATA) {
					final DeviceSerial deviceSerial = event.getDeviceSerial();
					// Link removal and clearing of the device's cached data are handed to the event
					// dispatch thread. Links are removed first, while the cache still lists them.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							removeDeviceStpLinks(deviceSerial);
							stpDataCache.clearDeviceData(deviceSerial);
						}
					};
					if (SwingUtilities.isEventDispatchThread()) {
						runnable.run();
					} else {
						SwingUtilities.invokeLater(runnable);
					}
				} else if (currentOptions.hasSelectedVlanIndex() && event.getData().getVlanIndexes().contains(currentOptions.getSelectedVlanIndex().shortValue())
						&& currentOptions.isShowSpanningTree()) {
					// setOptions may swap the options on another thread, so the selection is read
					// again and may have been cleared since the check above.
					Short vlanIndex = getOptions().getSelectedVlanIndex();
					if (vlanIndex == null) {
						return;
					}
					final short selectedVlanIndex = vlanIndex.shortValue();
					StpDeviceDataDto stpDeviceDataDto = event.getData();
					stpDataCache.addStpDeviceData(stpDeviceDataDto);
					// Re-read after caching, so links are drawn only if the selection is still the
					// VLAN whose data was cached. For example, a switch from VLAN 10 to 20 in
					// between keeps the VLAN 10 data in the cache but draws nothing.
					vlanIndex = getOptions().getSelectedVlanIndex();
					if (vlanIndex != null && vlanIndex.shortValue() == selectedVlanIndex) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								drawAllStpLinks(selectedVlanIndex);
							}
						};
						if (SwingUtilities.isEventDispatchThread()) {
							runnable.run();
						} else {
							SwingUtilities.invokeLater(runnable);
						}
					}
				}
			}
		};
	}

	private void logTechnologyTopologyDebuggingMessage(Supplier<String> message) {
	}

	@Override
	DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
		return monitorModelListener;
	}

	@Override
	ConfigModelCacheListener getConfigModelCacheListener() {
		return null;
	}

	/**
	 * The controller itself serves as both model subscriber and group listener; update and
	 * groupSettingsChanged below handle those events.
	 */
	@Override
	ModelSubscriber getModelSubscriber() {
		return this;
	}

	@Override
	GroupServiceChangeListener getGroupServiceChangeListener() {
		return this;
	}

	/**
	 * Registers the config listener and draws the initial association, highlight and STP state
	 * before attaching the preference and selection listeners. The STP data listener is not
	 * attached here, so the STP links drawn now come only from what the cache already holds.
	 */
	@Override
	public void init() {
		SdfConfigListener configListener = new ConfigListener();
		configManager.addSdfConfigListener(configListener);
		redrawAllVlanAssociationLinks();
		highlightVlan();
		drawAllStpLinks();
		preferences.addGeneralPreferencesListener(vlanAssociationLinksPreferenceChangeListener, "showVlanAssociations");
		getTopology().addSelectionListener(topologySelectionListener);
	}

	public void addSystemTopologyOptionsListener(LanSystemTopologyOptionsListener listener) {
		listeners.addListener(listener);
	}

	public void removeSystemTopologyOptionsListener(LanSystemTopologyOptionsListener listener) {
		listeners.removeListener(listener);
	}

	public LanTopologyOptions getOptions() {
		return options;
	}

	/**
	 * Does nothing when the new options equal the current ones. Otherwise it replaces the field,
	 * sends listeners an event carrying old and new options, and redraws the VLAN highlights. It
	 * then re-attaches, attaches or detaches the STP data listener according to the VLAN selection
	 * and spanning-tree flags.
	 */
	public void setOptions(final String sourceClass, LanTopologyOptions options) {
		ValidationUtils.checkEmptyString(sourceClass);
		ValidationUtils.checkNull(options);
		if (!this.options.equals(options)) {
			LanTopologyOptionsEvent event = new LanTopologyOptionsEvent(sourceClass, this.options, options);
			this.options = options;
			listeners.getDispatchingProxy().optionsChanged(event);

			final LanStpService lanStpService = this.services.getLanStpService();
			// True when a VLAN becomes selected or unselected, or the selected index changes. No
			// VLAN to 10, 10 to none, and 10 to 20 all give true; 10 to 10 gives false.
			final boolean newVlanSelection = event.getOldOptions().hasSelectedVlanIndex() != event.getNewOptions().hasSelectedVlanIndex()
					|| event.getOldOptions().hasSelectedVlanIndex() && event.getNewOptions().hasSelectedVlanIndex()
					&& !event.getOldOptions().getSelectedVlanIndex().equals(event.getNewOptions().getSelectedVlanIndex());
			highlightVlan();
			// For a new selection with spanning tree shown, the listener is detached, the old
			// VLAN's STP links are cleared, and the listener is attached again for the new
			// selection.
			if (newVlanSelection) {
				if (event.getNewOptions().isShowSpanningTree()) {
					lanStpService.removeDataListener(stpDataListener);
					removeAllStpLinks();
					lanStpService.addDataListener(stpDataListener);
				}
			} else {
				// Same selection: only a spanning-tree toggle changes STP state. Turning it on
				// attaches the listener; turning it off detaches it and clears the links.
				if (event.getNewOptions().hasSelectedVlanIndex()) {
					if (event.getOldOptions().isShowSpanningTree() == false && event.getNewOptions().isShowSpanningTree()) {
						lanStpService.addDataListener(stpDataListener);
					} else if (event.getOldOptions().isShowSpanningTree() && event.getNewOptions().isShowSpanningTree() == false) {
						lanStpService.removeDataListener(stpDataListener);
						removeAllStpLinks();
					}
				} else {
					// No VLAN selected before or after: the listener is detached and the STP links
					// are cleared whatever the spanning-tree flag says.
					lanStpService.removeDataListener(stpDataListener);
					removeAllStpLinks();
				}
			}
		}
	}

	/**
	 * Resolves the interface name to a VLAN through the device's interface configuration, then
	 * adds that device's member edges whose VLAN index matches. Aggregate interfaces recurse into
	 * their members. These edges are not recorded in vlanMemberEdgeMap; the selection listener
	 * removes them through removeAllVlanAssociationEdges.
	 */
	protected void drawVlanAssociationLinks(InterfaceId interfaceId) {
		if (interfaceId instanceof AggregateInterfaceId && ((AggregateInterfaceId) interfaceId).isAggregateInterface()) {
			for (AggregateInterfaceId aggregateInterface : ((AggregateInterfaceId) interfaceId).getAggregateInterfaces()) {
				drawVlanAssociationLinks(aggregateInterface);
			}
		} else {
			RouterMonitorModel rmm = monitorModel.getRouter(interfaceId.getDeviceSerial());
			if (rmm != null && rmm.getInterfaceConfiguration() != null) {
				InterfaceConfiguration interfaceConfiguration = rmm.getInterfaceConfiguration();
				Vlan vlan = interfaceConfiguration.getVlanFromName(interfaceId.getInterfaceName());
				if (vlan != null) {
					Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> portAssociationLinksMap = getPortAssociationLinksMap(interfaceId.getDeviceSerial(), EnumSet.of(PortAssociationType.VLAN_MEMBER));
					Set<VlanMemberEdge> vlanAssociationLinks = (Set<VlanMemberEdge>) TopologyUtils.getLinksTypeSet(VlanMemberEdge.class, portAssociationLinksMap);
					for (VlanMemberEdge vlanEdge : vlanAssociationLinks) {
						if (vlanEdge.getVlanIndex() == vlan.getVlanIndex()) {
							this.getTopology().addVlanMemberEdge(vlanEdge);
						}
					}
				}
			}
		}
	}

	/**
	 * Snapshots and clears the map under the lock, then removes the edges from the topology
	 * outside it, so the topology calls do not run while the lock is held.
	 */
	private void removeAllVlanAssociationLinks() {
		final Collection<List<VlanMemberEdge>> allVlanMemberEdges;
		synchronized (VLAN_MEMBER_EDGE_LOCK) {
			allVlanMemberEdges = new ArrayList<>(vlanMemberEdgeMap.values());
			vlanMemberEdgeMap.clear();
		}
		for (List<VlanMemberEdge> deviceVlanMemberEdges : allVlanMemberEdges) {
			for (VlanMemberEdge vlanMemberEdge : deviceVlanMemberEdges) {
				this.getTopology().removeVlanMemberEdge(vlanMemberEdge);
			}
		}
	}

	/**
	 * Runs only with the preference on; it clears the tracked edges and then redraws them per
	 * non-collapsed device.
	 */
	private void redrawAllVlanAssociationLinks() {
		if (preferences.getGeneralBooleanPreference("showVlanAssociations")) {
			removeAllVlanAssociationLinks();
			for (DeviceSerial deviceSerial : getCommonModelView().getNonCollapsedDeviceSerials()) {
				drawDeviceVlanAssociationLinks(deviceSerial);
			}
		}
	}

	/**
	 * Replaces a device's drawn member edges by first removing its current edges from the
	 * topology. It then adds each edge from the port association map and records it in the
	 * device's list, which is cleared first so it mirrors this draw. A null map or an empty edge
	 * set leaves the map entry as it was.
	 */
	protected void drawDeviceVlanAssociationLinks(final DeviceSerial deviceSerial) {
		if (preferences.getGeneralBooleanPreference("showVlanAssociations")) {
			getTopology().removeDeviceVlanAssociationEdges(deviceSerial);
			Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> portLinksMap =
					getPortAssociationLinksMap(deviceSerial, EnumSet.of(PortAssociationType.VLAN_MEMBER));
			if (portLinksMap != null) {
				Set<VlanMemberEdge> vlanMemberEdges = (Set<VlanMemberEdge>) TopologyUtils.getLinksTypeSet(VlanMemberEdge.class, portLinksMap);
				if (!vlanMemberEdges.isEmpty()) {
					synchronized (VLAN_MEMBER_EDGE_LOCK) {
						List<VlanMemberEdge> deviceVlanMemberEdges = vlanMemberEdgeMap.get(deviceSerial);
						if (deviceVlanMemberEdges == null) {
							deviceVlanMemberEdges = new ArrayList<>();
							vlanMemberEdgeMap.put(deviceSerial, deviceVlanMemberEdges);
						}
						deviceVlanMemberEdges.clear();
						for (VlanMemberEdge vlanMemberEdge : vlanMemberEdges) {
							this.getTopology().addVlanMemberEdge(vlanMemberEdge);
							deviceVlanMemberEdges.add(vlanMemberEdge);
						}
					}
				}
			}
		}
	}

	/**
	 * Works like drawVlanAssociationLinks, but for each matching member edge it adds a new
	 * VlanInterfaceHighlightLink between the edge's two interfaces instead of the edge itself. It
	 * is used while all member edges are already shown.
	 */
	protected void drawVlanInterfaceAssociationHighlightLinks(InterfaceId interfaceId) {
		if (interfaceId instanceof AggregateInterfaceId && ((AggregateInterfaceId) interfaceId).isAggregateInterface()) {
			for (AggregateInterfaceId aggregateInterface : ((AggregateInterfaceId) interfaceId).getAggregateInterfaces()) {
				drawVlanInterfaceAssociationHighlightLinks(aggregateInterface);
			}
		} else {
			RouterMonitorModel rmm = monitorModel.getRouter(interfaceId.getDeviceSerial());
			if (rmm != null && rmm.getInterfaceConfiguration() != null) {
				InterfaceConfiguration interfaceConfiguration = rmm.getInterfaceConfiguration();
				Vlan vlan = interfaceConfiguration.getVlanFromName(interfaceId.getInterfaceName());
				if (vlan != null) {
					Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> portAssociationLinksMap = getPortAssociationLinksMap(
							interfaceId.getDeviceSerial(), EnumSet.of(PortAssociationType.VLAN_MEMBER));
					Set<? extends AbstractTopologyLink> vlanAssociationLinks = TopologyUtils.getLinksTypeSet(VlanMemberEdge.class, portAssociationLinksMap);
					for (AbstractTopologyLink vlanAssociationLink : vlanAssociationLinks) {
						VlanMemberEdge vlanEdge = (VlanMemberEdge) vlanAssociationLink;
						if (vlanEdge.getVlanIndex() == vlan.getVlanIndex()) {
							VlanInterfaceHighlightLink vlanHighlightLink = new VlanInterfaceHighlightLink(vlanEdge.getInterface1(), vlanEdge.getInterface2());
							this.getTopology().addVlanInterfaceHighlightLink(vlanHighlightLink);
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the VLAN by index on the interface's own device and scans its associations for the
	 * same interface name. It returns false when the router, its interface configuration or the
	 * VLAN is missing. highlightVlan uses it to check that the far end of a trunk also carries the
	 * VLAN.
	 */
	public boolean isAssociatedWithVlan(InterfaceId interfaceId, int vlanIndex) {
		RouterMonitorModel rmm = monitorModel.getRouter(interfaceId.getDeviceSerial());
		if (rmm != null) {
			InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();
			if (l2DeviceConfig != null) {
				Vlan vlan = l2DeviceConfig.getVlan(vlanIndex);
				if (vlan != null) {
					for (InterfaceInfoV3 interfaceInfo : vlan.getAssociations()) {
						if (interfaceInfo.getInterfaceName().equals(interfaceId.getInterfaceName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the result of a call to hasSelectedVlanIndex() on the current LanTopologyOptions object.
	 *
	 * @return True if a VLAN is selected, otherwise false.
	 */
	public boolean isVlanSelected() {
		return getOptions().hasSelectedVlanIndex();
	}

	/**
	 * Selection is read per device from the common model view, so only interfaces selected on
	 * their own device count.
	 */
	private boolean isSelectedInterface(InterfaceId interfaceId) {
		final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
		final Set<InterfaceId> selectedInterfaces = getCommonModelView().getDeviceSelectedInterfaces(deviceSerial);
		return selectedInterfaces.contains(interfaceId);
	}

	/**
	 * Adds a highlight link only when every interface endpoint is selected; non-interface
	 * endpoints such as subnets or object ids always pass. Each endpoint is then remapped by the
	 * model view, and the link is skipped if both land on the same vertex. Otherwise it is
	 * recorded per device, then added to the topology with the remapped vertices.
	 */
	private void drawVlanHighlightLink(DeviceSerial deviceSerial, VlanHighlightLink vlanHighlightLink) {
		Object vertex1 = vlanHighlightLink.getEndPoint1();
		if (vertex1 instanceof InterfaceId) {
			if (isSelectedInterface((InterfaceId) vertex1) == false) {
				return; // do not draw the VLAN highlight link when the endpoint interface is not selected
			}
		}
		vertex1 = getCommonModelView().getRemappedElement(vertex1);
		Object vertex2 = vlanHighlightLink.getEndPoint2();
		if (vertex2 instanceof InterfaceId) {
			if (isSelectedInterface((InterfaceId) vertex2) == false) {
				return; // do not draw the VLAN highlight link when the endpoint interface is not selected
			}
		}
		vertex2 = getCommonModelView().getRemappedElement(vertex2);
		if (vertex1.equals(vertex2)) {
			// do not draw VLAN highlight link if the endpoints have been remapped to the same vertex
			return;
		}
		// Draw the link
		synchronized (VLAN_HIGHLIGHT_LINK_LOCK) {
			Set<VlanHighlightLink> deviceVlanHighlightLinks = vlanHighlightEdgeMap.get(deviceSerial);
			if (deviceVlanHighlightLinks == null) {
				deviceVlanHighlightLinks = new LinkedHashSet<VlanHighlightLink>();
				vlanHighlightEdgeMap.put(deviceSerial, deviceVlanHighlightLinks);
			}
			deviceVlanHighlightLinks.add(vlanHighlightLink);
		}
		getTopology().addVlanHighlightLink(vlanHighlightLink, vertex1, vertex2);
	}

	/**
	 * Takes the device's set out of the map under the lock and copies it, so removal from the
	 * topology works on a private copy outside the lock. An unknown device yields an empty loop.
	 */
	private void removeVlanHighlightLinks(DeviceSerial deviceSerial) {
		Set<VlanHighlightLink> deviceVlanHighlightLinks;
		synchronized (VLAN_HIGHLIGHT_LINK_LOCK) {
			deviceVlanHighlightLinks = vlanHighlightEdgeMap.remove(deviceSerial);
			if (deviceVlanHighlightLinks != null && !deviceVlanHighlightLinks.isEmpty()) {
				deviceVlanHighlightLinks = new LinkedHashSet<>(deviceVlanHighlightLinks);
			} else {
				deviceVlanHighlightLinks = Collections.emptySet();
			}
		}
		for (VlanHighlightLink vlanHighlightLink : deviceVlanHighlightLinks) {
			getTopology().removeVlanHighlightLink(vlanHighlightLink);
		}
	}

	/**
	 * Rebuilds one device's highlight links, always removing the old ones first, so a disabled
	 * option or a missing selection leaves the device unhighlighted. With a selection, it links
	 * the VLAN's routed interface to its subnet or associated objects, and trunking associations
	 * to the VLAN interface. Trunks whose neighbour also carries the VLAN are linked across.
	 */
	private void highlightVlan(DeviceSerial deviceSerial) {
		removeVlanHighlightLinks(deviceSerial);
		// Check to see if we are highlighting VLANs
		if (getOptions().isHighlightSelectedVlan() == false) {
			return;
		}
		// If an VLAN is not selected, then do not highlight anything
		Short selectedVlanIndex = getOptions().getSelectedVlanIndex();
		if (selectedVlanIndex == null) {
			return;
		}
		RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
		// A device without a router model or interface configuration gets no highlights.
		final InterfaceConfiguration l2DeviceConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
		if (l2DeviceConfig != null) {
			final DeviceInfo deviceInfo = rmm.getDeviceInfo();
			final String systemName = deviceInfo.getSystemName();
			final SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
			final Vlan deviceVlan = l2DeviceConfig.getVlan(selectedVlanIndex.shortValue());
			// If the selected VLAN is configured for this device, then see if there is an associated subnet
			// and cloud to highlight as well
			if (deviceVlan != null) {
				// Get the set of port channel members for this device
				List<InterfaceInfoV3> portChannelMembers = new ArrayList<>();
				for (final InterfaceInfoV3 l3InterfaceInfo : l2DeviceConfig.getLayer3InterfaceMap().values()) {
					if (l2DeviceConfig.isTrunking(l3InterfaceInfo.getIfIndex())) {
						for (InterfaceInfoV3 l2InterfaceInfo : l2DeviceConfig.getMembershipForL3IfIndex(l3InterfaceInfo.getIfIndex())) {
							portChannelMembers.add(l2InterfaceInfo);
						}
					}
				}
				// Get the subnet if one exists
				if (TopologyUtils.hasSubnet(deviceSerial, deviceVlan.getIfIndex(), l2DeviceConfig, subnetOverrideSettings)) {
					InterfaceInfo ifInfo = rmm.getInterfaceInfoMap().get(deviceVlan.getIfIndex());
					Ipv4Subnet subnet = ifInfo.getSubnet();
					InterfaceId interfaceId = Layer2Utils.getVlanInterfaceId(rmm.getSerial(), deviceVlan, rmm.getInterfaceInfoMap());
					// Draw link to the subnet
					if (getCommonModelView().hasAssociatedGno(subnet)) {
						Set<GenericNetworkObjectId> mergedCloudGnoIds = getCommonModelView().getAssociatedGnos(subnet);
						for (GenericNetworkObjectId mergedCloudGnoId : mergedCloudGnoIds) {
							VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(interfaceId, mergedCloudGnoId);
							drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
						}
					} else {
						VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(interfaceId, subnet);
						drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
					}
				}
				// Iterate through all interfaces associated with the selected VLAN and find trunking
				// Layer 3 and Layer 2 interfaces in the set
				Set<InterfaceInfoV3> vlanAssociations = deviceVlan.getAssociations();
				for (InterfaceInfoV3 vlanAssociation : vlanAssociations) {
					final int associationIfIndex = vlanAssociation.getIfIndex();
					// The interface connection is fetched at most once per association, by
					// whichever of the two branches below runs first.
					boolean connectionResolutionAttempted = false;
					InterfaceInfoConnection connection = null;
					InterfaceId associationInterfaceId = new InterfaceId(rmm.getSerial(), vlanAssociation.getInterfaceName());
					// Check if there is a matching interface in the Layer 3 interface configuration
					InterfaceInfoV3 l3IfInfo = l2DeviceConfig.getLayer3Interface(associationIfIndex);
					InterfaceId connectedIf = null;
					// Layer-3 trunk: the neighbour comes from the connection's connected group
					// interface id.
					if (l3IfInfo != null && l2DeviceConfig.isTrunking(l3IfInfo.getIfIndex())) {
						InterfaceId vlanInterfaceId = Layer2Utils.getVlanInterfaceId(rmm.getSerial(), deviceVlan, rmm.getInterfaceInfoMap());
						// Draw link to the VLAN interface if it is different
						if (!associationInterfaceId.equals(vlanInterfaceId)) {
							VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(associationInterfaceId, vlanInterfaceId);
							drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
						} else {
							String interfaceName = vlanInterfaceId.getInterfaceName();
							LOGGER.warn("*** Interface \"" + interfaceName + "\" on " + systemName + " is classified as both an L3 VLAN interface and a trunking port");
						}
						if (!connectionResolutionAttempted && connection == null) {
							connectionResolutionAttempted = true;
							connection = monitorModel.getInterfaceConnection(deviceSerial, associationIfIndex);
						}
						if (connection != null && connection.hasConnectedGroupInterfaceId()) {
							connectedIf = connection.getConnectedGroupInterfaceId();
						}
					}
					// Check if there is a matching interface in the Layer 2 interface configuration
					InterfaceInfoV3 l2IfInfo = l2DeviceConfig.getLayer2Interface(associationIfIndex);
					// Layer-2 trunk not in the collected member list: the neighbour is the plain
					// connected interface id, which replaces any neighbour the layer-3 branch
					// found for the same ifIndex.
					if (l2IfInfo != null && l2DeviceConfig.isTrunking(l2IfInfo.getIfIndex()) && !portChannelMembers.contains(l2IfInfo)) {
						InterfaceId vlanInterfaceId = Layer2Utils.getVlanInterfaceId(rmm.getSerial(), deviceVlan, rmm.getInterfaceInfoMap());
						// Draw link to the VLAN interface if it is different
						if (!associationInterfaceId.equals(vlanInterfaceId)) {
							VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(associationInterfaceId, vlanInterfaceId);
							drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
						} else {
							String interfaceName = vlanInterfaceId.getInterfaceName();
							LOGGER.warn("*** Interface \"" + interfaceName + "\" on " + systemName + " is classified as both an L2 VLAN interface and a trunking port");
						}
						if (!connectionResolutionAttempted && connection == null) {
							connectionResolutionAttempted = true;
							connection = monitorModel.getInterfaceConnection(deviceSerial, associationIfIndex);
						}
						if (connection != null && connection.hasConnectedInterfaceId()) {
							connectedIf = connection.getConnectedInterfaceId();
						}
					}
					// If there is a connection and the connected interface is also associated with the selected VLAN,
					// then draw a link between the interfaces
					if (connectedIf != null && isAssociatedWithVlan(connectedIf, deviceVlan.getVlanIndex())) {
						if (!connectedIf.equals(associationInterfaceId)) {
							InterfaceMonitorModel imm = monitorModel.getInterface(associationInterfaceId.getDeviceSerial(), associationInterfaceId.getInterfaceName());
							if (imm != null) {
								// Thickness is the speed-based link width plus 8, but never below
								// the default. For example, a width of 3 gives 11 unless
								// DEFAULT_THICKNESS is larger. Without an interface model, the
								// two-argument constructor is used instead.
								final float thickness = Math.max(TopologyStyleUtils.getInterfaceLinkWidth(imm.getSpeed()) + 8f, VlanHighlightLink.DEFAULT_THICKNESS);
								VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(associationInterfaceId, connectedIf, thickness);
								drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
							} else {
								VlanHighlightLink vlanHighlightLink = new VlanHighlightLink(associationInterfaceId, connectedIf);
								drawVlanHighlightLink(deviceSerial, vlanHighlightLink);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Device keys are copied first because each per-device call removes its entry from the map
	 * being walked. The nested synchronized block re-enters the same monitor, which Java allows.
	 */
	private void removeVlanHighlightLinks() {
		synchronized (VLAN_HIGHLIGHT_LINK_LOCK) {
			final Set<DeviceSerial> devices = new LinkedHashSet<>(vlanHighlightEdgeMap.keySet());
			for (DeviceSerial deviceSerial : devices) {
				removeVlanHighlightLinks(deviceSerial);
			}
		}
	}

	/**
	 * When layer 2 is active, highlights are redrawn for every device if highlighting is on and a
	 * VLAN is selected; otherwise all highlight links are removed. While inactive, a full refresh
	 * is queued instead, which also replaces any per-device queue.
	 */
	private void highlightVlan() {
		if (isActiveTechnologyType()) {
			// Check to see if we are highlighting VLANs
			if (getOptions().isHighlightSelectedVlan() == false) {
				removeVlanHighlightLinks();
				return;
			}
			// If an VLAN is not selected, then do not highlight anything
			Short selectedVlanIndex = getOptions().getSelectedVlanIndex();
			if (selectedVlanIndex == null) {
				removeVlanHighlightLinks();
				return;
			}
			Set<DeviceSerial> deviceSerials = getCommonModelView().getAllDeviceSerials();
			for (DeviceSerial deviceSerial : deviceSerials) {
				highlightVlan(deviceSerial);
			}
			repaint();
		} else {
			queueAllDeviceRefresh();
		}
	}

	//
	// STP Methods
	//

	public boolean isRootBridge(final short vlanIndex, final DeviceSerial deviceSerial) {
		return stpDataCache.isRootBridge(vlanIndex, deviceSerial);
	}

	/**
	 * Prefers the cached bridge id; failing that, it takes the bridge id of the first cached port,
	 * in map iteration order, that has a bridge port id. It returns null if neither exists.
	 */
	public BridgeId getStpBridgeId(final short vlanIndex, final DeviceSerial deviceSerial) {
		BridgeId bridgeId = stpDataCache.getBridgeId(vlanIndex, deviceSerial);
		if (bridgeId == null) {
			Map<StpPortType, List<StpPort>> stpPortTypesMap = stpDataCache.getDeviceStpPortsTypeMap(vlanIndex, deviceSerial);
			if (stpPortTypesMap != null && !stpPortTypesMap.isEmpty()) {
				for (List<StpPort> stpPorts : stpPortTypesMap.values()) {
					for (StpPort stpPort : stpPorts) {
						Pair<BridgePortId, DeviceInterfaceId> portIdPair = stpPort.getPortId();
						if (portIdPair.getFirst() != null) {
							return portIdPair.getFirst().getBridgeId();
						}
					}
				}
			}
		}
		return bridgeId;
	}

	public Map<StpPortType, List<StpPort>> getDeviceStpPorts(final short vlanIndex, final DeviceSerial deviceSerial) {
		return stpDataCache.getDeviceStpPortsTypeMap(vlanIndex, deviceSerial);
	}

	public StpPort getStpPort(short vlanIndex, InterfaceId interfaceId) {
		return stpDataCache.getStpPort(vlanIndex, interfaceId);
	}

	public Short getSelectedVlan() {
		return getOptions().getSelectedVlanIndex();
	}

	/**
	 * Builds an HTML tooltip, also used as the label. It lists the last change time, the VLAN, the
	 * root bridge by system or host name per preference with its dashed bridge id, and the source
	 * state. The source port is marked as root or blocked where that applies, and the destination
	 * is shown as the designated port. Ports without a device interface appear by STP port number
	 * and bridge id.
	 */
	private StpLink convertStpConnectionToLink(StpConnection stpConnection) {
		StpLink stpLink = new StpLink(stpConnection);
		final StringBuilder tooltip = new StringBuilder();
		tooltip.append("<HTML>Last State Change: ");
		tooltip.append(NFResources.getFormattedDateTime(stpLink.getTimestamp())).append("<BR/>");
		tooltip.append("VLAN ").append(stpLink.getVlanIndex()).append("<BR/>");
		BridgeId bridgeId = stpLink.getRootBridge().getFirst();
		DeviceId deviceId = stpLink.getRootBridge().getSecond();
		tooltip.append("Root Bridge: ");
		if (deviceId != null) {
			boolean showSystemName = preferences.getUseDeviceNamePreference();
			tooltip.append((showSystemName ? deviceId.getSystemName() : deviceId.getHostName())).append(" (").append(bridgeId.format(BridgeId.Format.DASH)).append(")<BR/>");
		} else {
			tooltip.append(bridgeId.format(BridgeId.Format.DASH)).append("<BR/>");
		}
		tooltip.append("State: ").append(stpLink.getSourceState().toString()).append("<BR/>");
		if (stpLink.isSourceRootPort()) {
			tooltip.append("Root Port: ");
		} else if (stpLink.getSourceState() == StpPortState.BLOCKING) {
			tooltip.append("Blocked Port: ");
		}
		BridgePortId bridgePortId = stpLink.getSource().getFirst();
		DeviceInterfaceId deviceIfId = stpLink.getSource().getSecond();
		if (deviceIfId != null) {
			tooltip.append(deviceIfId.getInterfaceId().getAbbreviatedInterfaceName()).append(" on ").append(deviceIfId.getDeviceHostName()).append(" (Bridge ID ")
					.append(bridgePortId.getBridgeId().format(BridgeId.Format.DASH)).append(")");
		} else {
			tooltip.append("STP Port #").append(bridgePortId.getPortNumber()).append(" on Bridge ID ").append(bridgePortId.getBridgeId().format(BridgeId.Format.DASH));
		}
		tooltip.append("<BR/>Designated Port: ");
		bridgePortId = stpLink.getDestination().getFirst();
		deviceIfId = stpLink.getDestination().getSecond();
		if (stpLink.getDestination().getSecond() != null) {
			tooltip.append(deviceIfId.getInterfaceId().getAbbreviatedInterfaceName()).append(" on ").append(deviceIfId.getDeviceHostName()).append(" (Bridge ID ")
					.append(bridgePortId.getBridgeId().format(BridgeId.Format.DASH)).append(")");
		} else {
			tooltip.append("STP Port #").append(bridgePortId.getPortNumber()).append(" on Bridge ID ").append(bridgePortId.getBridgeId().format(BridgeId.Format.DASH));
		}
		tooltip.append("<BR/>");
		tooltip.append("</HTML>");
		stpLink.setToolTip(tooltip.toString());
		stpLink.setLabel(stpLink.getToolTip());
		return stpLink;
	}

	private List<StpLink> convertStpConnectionsToLinks(Collection<StpConnection> stpConnections) {
		List<StpLink> stpLinks = new ArrayList<>();
		for (StpConnection stpConnection : stpConnections) {
			StpLink stpLink = convertStpConnectionToLink(stpConnection);
			stpLinks.add(stpLink);
		}
		return stpLinks;
	}

	/**
	 * Does nothing unless a VLAN is selected and spanning tree is shown.
	 */
	private void drawAllStpLinks() {
		if (options.hasSelectedVlanIndex() && options.isShowSpanningTree()) {
			drawAllStpLinks(options.getSelectedVlanIndex().shortValue());
		}
	}

	/**
	 * Adds links for every cached connection of the VLAN; an empty cache adds nothing, and
	 * existing links are not removed here.
	 */
	private void drawAllStpLinks(final short vlanIndex) {
		List<StpConnection> stpConnections = stpDataCache.getAllVlanStpConnections(vlanIndex, false);
		if (!stpConnections.isEmpty()) {
			List<StpLink> stpLinks = convertStpConnectionsToLinks(stpConnections);
			getTopology().addStpLinks(stpLinks);
		}
	}

	/**
	 * When the device has cached connections for the selected VLAN, redraws all of that VLAN's
	 * links, not just this device's.
	 */
	private void refreshDeviceStpLinks(final DeviceSerial deviceSerial) {
		if (options.hasSelectedVlanIndex() && options.isShowSpanningTree()
				&& stpDataCache.hasDeviceVlanConnections(deviceSerial, options.getSelectedVlanIndex())) {
			drawAllStpLinks(options.getSelectedVlanIndex().shortValue());
		}
	}

	/**
	 * Does nothing unless spanning tree is shown and the cache holds connections for this device
	 * on the selected VLAN; the removal and repaint then run on the event dispatch thread.
	 */
	private void removeDeviceStpLinks(final DeviceSerial deviceSerial) {
		if (options.hasSelectedVlanIndex() && options.isShowSpanningTree()
				&& stpDataCache.hasDeviceVlanConnections(deviceSerial, options.getSelectedVlanIndex())) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					getTopology().removeDeviceStpLinks(deviceSerial);
					repaint();
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				runnable.run();
			} else {
				SwingUtilities.invokeLater(runnable);
			}
		}
	}

	/**
	 * Clears every STP link regardless of the options, on the event dispatch thread.
	 */
	private void removeAllStpLinks() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				getTopology().removeAllStpLinks();
				repaint();
				LOGGER.debug(() -> "***LanStpService*** removeAllStpLinks() performed");
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Detaches the selection, preference and STP data listeners.
	 */
	public void shutdown() {
		getTopology().removeSelectionListener(topologySelectionListener);
		preferences.removeGeneralPreferencesListener(vlanAssociationLinksPreferenceChangeListener, "showVlanAssociations");
		services.getLanStpService().removeDataListener(stpDataListener);
	}

	/**
	 * Full redraw in this order: association edges, VLAN highlights, then STP links for the
	 * selected VLAN when spanning tree is shown.
	 */
	private void refreshView() {
		redrawAllVlanAssociationLinks();
		highlightVlan();
		if (getOptions().hasSelectedVlanIndex() && getOptions().isShowSpanningTree()) {
			drawAllStpLinks();
		}
	}

	/**
	 * While layer 2 is active, this either refreshes now or schedules a delayed task. A request
	 * that arrives during the previous task's delay cancels and replaces it. While inactive, a
	 * full refresh is queued.
	 */
	private void refreshView(final boolean addDelay) {
		if (isActiveTechnologyType()) {
			if (addDelay) {
				if (delayedRefreshTask != null) {
					delayedRefreshTask.cancel(true);
				}
				delayedRefreshTask = createRefreshViewTask(addDelay);
				delayedRefreshExecutor.execute(delayedRefreshTask);
			} else {
				refreshView();
			}
		} else {
			queueAllDeviceRefresh();
		}
	}

	/**
	 * Refreshes one device's association edges, highlights and STP links and repaints, or queues
	 * the device when layer 2 is not active.
	 */
	private void refreshDevice(final DeviceSerial deviceSerial) {
		if (isActiveTechnologyType()) {
			drawDeviceVlanAssociationLinks(deviceSerial);
			highlightVlan(deviceSerial);
			refreshDeviceStpLinks(deviceSerial);
			repaint();
		} else {
			queueDeviceRefresh(deviceSerial);
		}
	}

	/**
	 * Does the same per-device work for several devices, with a single repaint at the end.
	 */
	private void refreshDevices(final Collection<DeviceSerial> deviceSerials) {
		if (isActiveTechnologyType()) {
			for (DeviceSerial deviceSerial : deviceSerials) {
				drawDeviceVlanAssociationLinks(deviceSerial);
				highlightVlan(deviceSerial);
				refreshDeviceStpLinks(deviceSerial);
			}
			repaint();
		} else {
			queueDevicesRefresh(deviceSerials);
		}
	}

	/**
	 * Updates the topology view when group and/or group collapsed state changes have occurred.
	 * If group and/or group collapsed state changes have affected which devices are collapsed,
	 * then the VLAN association links, the VLAN and subnet highlight links and the STP links are
	 * refreshed. If no updated Groups have been detected, then no change is performed.
	 */
	@Override
	public void update(ModelEvent event) {
		// Automatic collapse changes refresh after a delay and other modes refresh now; nothing
		// happens when no group was updated.
		if (event instanceof SetGroupsCollapsedStateEvent) {
			SetGroupsCollapsedStateEvent setGroupsCollapsedStateEvent = (SetGroupsCollapsedStateEvent) event;
			SetGroupsCollapsedStateResult result = setGroupsCollapsedStateEvent.getResult();
			if (result.containsUpdatedGroups()) {
				boolean addDelay = setGroupsCollapsedStateEvent.getResult().getCollapseStateMode() == GroupCollapseStateMode.AUTO;
				refreshView(addDelay);
			}
		} else if (event instanceof EditGroupsEvent || event instanceof SynchronizeGroupsEvent || event instanceof SynchronizeMasterLayoutEvent) {
			EditGroupsResult result;
			if (event instanceof EditGroupsEvent) {
				EditGroupsEvent editGroupsEvent = (EditGroupsEvent) event;
				result = editGroupsEvent.getResult();
			} else if (event instanceof SynchronizeGroupsEvent) {
				SynchronizeGroupsEvent synchronizedGroupsEvent = (SynchronizeGroupsEvent) event;
				result = synchronizedGroupsEvent.getEditGroupsResult();
			} else {
				SynchronizeMasterLayoutEvent synchronizeMasterLayoutEvent = (SynchronizeMasterLayoutEvent) event;
				result = synchronizeMasterLayoutEvent.getResult().getEditGroupsResult();
			}
			if (result.devicesChangedCollapsedState()) {
				refreshView(false);
			}
		}
	}

	@Override
	public void groupSettingsChanged(GroupsChangedEvent event) {
		// A single collapsed-state op refreshes with a delay in automatic mode and immediately
		// otherwise. If that single op is not a CollapsedStateGroupChangeOp, no refresh happens,
		// because the else branch is not reached.
		if (event.containsUpdateTypes(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && event.getGroupChangeOps().size() == 1) {
			// Expect only one change op when collapsed state is changed
			GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);
			if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {
				CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
				boolean addDelay = collapsedStateChangeOp.getCollapseStateMode() == GroupCollapseStateMode.AUTO;
				refreshView(addDelay);
			}
		} else if (event.haveAnyDevicesChangedCollapsedState()) {
			refreshView(false);
		}
	}

	@Override
	public void groupStatusChanged(GroupStatusChangedEvent event) {

	}

	/**
	 * The task sleeps 5000 ms when delayed, then hands refreshView to the event dispatch thread.
	 * Cancelling it with interruption during the sleep rethrows InterruptedException, so no
	 * refresh is posted.
	 */
	private FutureTask<Void> createRefreshViewTask(final boolean addDelay) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				String refreshId = "";
				logTechnologyTopologyDebuggingMessage(() -> "Starting refresh task for ID=" + refreshId);
				try {
					if (addDelay) {
						Thread.sleep(5000);
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							refreshView();
						}
					});
				} catch (InterruptedException ie) {
					logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " was canceled");
					throw ie;
				}
				logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " completed");
				return null;
			}
		};
		return new FutureTask<Void>(callable);
	}

	/**
	 * Requests a full refresh: null or a per-device set becomes an empty set, and an existing
	 * empty set is kept.
	 */
	private void queueAllDeviceRefresh() {
		if (pendingRefreshOperations == null || !pendingRefreshOperations.isEmpty()) {
			pendingRefreshOperations = new LinkedHashSet<>();
		}
		logTechnologyTopologyDebuggingMessage(() -> "queueAllDeviceRefresh() invoked");
	}

	/**
	 * Adds the device only to a new set or a per-device set; an empty set already stands for a
	 * full refresh that covers it. For example, null plus device A gives {A}, but after
	 * queueAllDeviceRefresh, adding A leaves the set empty.
	 */
	private void queueDeviceRefresh(final DeviceSerial deviceSerial) {
		if (pendingRefreshOperations == null) {
			pendingRefreshOperations = new LinkedHashSet<>();
			pendingRefreshOperations.add(deviceSerial);
		} else if (!pendingRefreshOperations.isEmpty()) {
			pendingRefreshOperations.add(deviceSerial);
		}
		logTechnologyTopologyDebuggingMessage(() -> "queueDeviceRefresh() invoked with " + deviceSerial.getSerialString());
	}

	/**
	 * Follows the same rules as queueDeviceRefresh, for a batch of devices.
	 */
	private void queueDevicesRefresh(final Collection<DeviceSerial> deviceSerials) {
		if (pendingRefreshOperations == null) {
			pendingRefreshOperations = new LinkedHashSet<>();
			pendingRefreshOperations.addAll(deviceSerials);
		} else if (!pendingRefreshOperations.isEmpty()) {
			pendingRefreshOperations.addAll(deviceSerials);
		}
		logTechnologyTopologyDebuggingMessage(() -> "queueDeviceRefresh() invoked with " + deviceSerials);
	}

	/**
	 * Takes the pending set and resets the field to null before any refresh, so work queued during
	 * this run starts a new set. An empty set triggers a full refresh; otherwise each device is
	 * refreshed in insertion order.
	 */
	private void performPendingRefreshes() {
		if (pendingRefreshOperations != null) {
			logTechnologyTopologyDebuggingMessage(() -> "Executing pending refresh with pendingRefreshOperations=" + pendingRefreshOperations);
			Set<DeviceSerial> pendingOperations = pendingRefreshOperations;
			pendingRefreshOperations = null;
			if (pendingOperations.isEmpty()) {
				refreshView();
			} else {
				for (DeviceSerial deviceSerial : pendingOperations) {
					refreshDevice(deviceSerial);
				}
			}
		}
	}

	@Override
	protected void technologySelected() {
		// Pending work is replayed later on the event dispatch thread, after layer 2 has been
		// selected.
		SwingUtilities.invokeLater(() -> performPendingRefreshes());
	}

	/**
	 * Listens for config events that can change the VLAN highlight targets, rerunning
	 * highlightVlan or refreshing the affected devices.
	 */
	private class ConfigListener extends SdfConfigAdapter {
		@Override
		public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
			// Added or removed objects matter only when they are merged clouds with subnets.
			// Changed objects matter when they switch to or from merged clouds, or stay merged
			// clouds with a different subnet set.
			boolean performRefresh = false;
			switch (event.getType()) {
				case GENERIC_NETWORK_OBJECT_ADDED: {
					GenericNetworkObject gno = event.getNewGenericNetworkObject();
					performRefresh = (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty());
					break;
				}
				case GENERIC_NETWORK_OBJECT_CHANGED: {
					GenericNetworkObject oldGno = event.getOldGenericNetworkObject();
					GenericNetworkObject newGno = event.getNewGenericNetworkObject();
					if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS
							|| oldGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
						performRefresh = true;
					} else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
						performRefresh = !oldGno.getSubnets().equals(newGno.getSubnets());
					}
					break;
				}
				case GENERIC_NETWORK_OBJECT_REMOVED: {
					GenericNetworkObject gno = event.getOldGenericNetworkObject();
					performRefresh = (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty());
					break;
				}
				default:
					break;
			}
			if (performRefresh) {
				highlightVlan();
			}
		}

		@Override
		public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
			// One matching object is enough: an IP end point with an address, or a merged cloud
			// with subnets, triggers a single highlightVlan for the whole batch.
			final Collection<GenericNetworkObject> gnos = event.getGnos();
			boolean performRefresh = false;
			for (GenericNetworkObject gno : gnos) {
				if ((gno.getType() == GenericNetworkObjectType.IP_END_POINT && gno.getAddress() != null)
						|| (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty())) {
					performRefresh = true;
					break;
				}
			}
			if (performRefresh) {
				highlightVlan();
			}
		}

		@Override
		public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
			// Only the devices named by the event are refreshed, or queued if layer 2 is inactive.
			final Set<DeviceSerial> deviceSerials = event.getUpdatedDevices();
			refreshDevices(deviceSerials);
		}
	}

	/**
	 * Handles monitor model callbacks: a refreshed device goes through refreshDevice, while
	 * interface configuration changes are ignored here.
	 */
	private class LanMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {
		private Object interfaceConfigurationChangedMessage(RouterMonitorModel router) {
			return "***LanStpService*** Device " + router.getSerialString() + " interface configuration changed";
		}

		private Object deviceRefreshedMessage(RouterMonitorModel device) {
			return "***DeviceModelsDebugging*** Device " + device.getSerialString() + " refreshed";
		}

		@Override
		public void deviceRefreshed(RouterMonitorModel device) {
			final DeviceSerial deviceSerial = device.getSerial();
			refreshDevice(deviceSerial);
		}

		@Override
		public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
		}
	}
}
