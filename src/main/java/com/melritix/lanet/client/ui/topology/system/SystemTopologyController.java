/*
 * Keeps several JUNG network topology views in step with the client's devices, interfaces,
 * subnets, generic network objects (GNOs), user-defined edges, annotations and groups. Inner
 * listener classes receive monitor-model, config-cache, config-manager, annotation, group-service,
 * preference and selection events. Each change first updates the shared SystemTopologyModel, then
 * adds, removes or remaps the matching vertices and edges in every registered topology: elements
 * of a collapsed group are remapped onto the group vertex, and merged-cloud subnets onto their
 * GNO. A separate interface-layout topology holds every device and interface whether or not it is
 * collapsed, and supplies device bounds. init must run after construction; it registers the model
 * listeners, fills the model, shows what is visible, and only then enables the batched
 * inter-device link refreshes.
 */
package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.jung.control.ScalingControlListener;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceIdGroupWrapper;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.graph.link.SubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.TunnelEdge;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetPositionEvent;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetScaleEvent;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.topology.AbstractTopology;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.RenderPerformanceListener;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.animation.view.listener.CancelAnimationListener;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.event.UserDefinedAnnotationEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkAddEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkRemoveEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeEvent;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.picking.PickedState;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * Also implements ModelSubscriber, whose update method has an empty body, and
 * GroupServiceChangeListener, which init registers with the group service so that group edits and
 * collapse or expand requests reach groupSettingsChanged.
 */
public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber,
        GroupServiceChangeListener {

	/**
	 * Stores each render's duration so that the next repaint task can size the pause that follows
	 * its repaint.
	 */
	private class TopologyPerformanceListener implements RenderPerformanceListener {

		@Override
		public void renderCompletedEvent(long renderDuration) {
			lastRepaintDuration = renderDuration;
		}
	}

	/**
	 * Registered in the constructor for the showTopLegend key only; the key check below still
	 * filters any other key that reaches it.
	 */
	private class ShowLegendPreferenceListener implements PreferenceChangeListener {

		@Override
		public void preferenceChange(PreferenceChangeEvent evt) {

			if ("showTopLegend".equals(evt.getKey())) {
				// Boolean.valueOf gives true only for the text "true", ignoring case, so a removed
				// preference (null new value) hides every legend.
				final boolean showLegend = Boolean.valueOf(evt.getNewValue());
				// Legend visibility is a Swing change, so it is posted to the event dispatch
				// thread instead of being done on the preference notification thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						for (NetworkTopology topology : getTopologies()) {
							// Topologies without a legend are skipped.
							if (topology.getLegend() != null) {
								topology.getLegend().setVisible(showLegend);
							}
						}
					}
				});
			}

		}
	}

	/**
	 * Registered for the useFixedSizeCollapsedGroups key. The event's key and value are never
	 * read: any change only triggers a repaint, and only while the model has collapsed groups.
	 */
	private class CollapsedGroupsSizePreferenceListener implements PreferenceChangeListener {

		@Override
		public void preferenceChange(PreferenceChangeEvent evt) {
			// If collapsed groups exist we need to repaint the topology
			// in order for the toggle to have an effect
			if (!model.getCollapsedGroups().isEmpty()) {
				repaint();
			}
		}
	}

	private static final Logger LOGGER = LogManager.getLogger();

	private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	/**
	 * Runs the tasks built by createRepaintDelayTask. Each task sleeps after its repaint, so this
	 * executor's thread absorbs the pause instead of the caller.
	 */
	private final SerialExecutor repaintDelayExecutor;

	/**
	 * Central state shared by every handler: devices, interfaces, subnets, GNOs, groups, edges,
	 * their associations and collapsed states. Most handlers take a getAllCollapsedGroupElements
	 * snapshot before changing the model and another after, because edges must be removed with the
	 * mapping they were drawn under and added with the new one.
	 */
	private final SystemTopologyModel model = new SystemTopologyModel();
	/**
	 * Receives hierarchy monitor events, acts on the ones that change the topology and forwards
	 * them to the technology listeners.
	 */
	private final SystemMonitorModelListener monitorModelListener;

	/**
	 * Rebuilds each device's tunnel interface map when its config model loads, then forwards the
	 * event.
	 */
	private final SystemConfigModelCacheListener configModelListener;

	protected final HierarchyMonitorModel hierarchyModel;

	protected final ConfigModelCache configModelCache;
	protected final SdfConfigManager configManager;
	protected final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final AnnotationManager annotationManager;
	/**
	 * Holds the ExecutorProxy wrapper, not the raw AnnListener, so the same wrapper object must be
	 * passed to both add and remove on the annotation manager.
	 */
	private final AnnotationListener annotationListener;
	/**
	 * Holds the ExecutorProxy wrapper around a ConfigListener; shutdown removes this same instance
	 * from the config manager.
	 */
	private final SdfConfigListener configListener;
	/**
	 * Raw Set context shared with the rest of the UI. SystemSelectionListener reacts to its
	 * changes, and TopologySelectionListener pushes topology picks back into it.
	 */
	protected final BasicSelectionContext<Set> topologySelectionManager;
	private final TopologySelectionListener topologySelectionListener;
	private final AnimationController animationController;
	private final SystemSelectionListener systemSelectionListener;
	/**
	 * Its selected technology decides which topology getTopologyInstance treats as the active one.
	 */
	private final TechnologyTabSelectionManager technologySelectionManager;

	private final ShowLegendPreferenceListener showLegendPreferenceListener;
	private final CollapsedGroupsSizePreferenceListener collapsedGroupsSizePreferenceListener;
	/**
	 * Rebuilds GNO subnet edge tooltips from fresh device names when the useDeviceName preference
	 * changes.
	 */
	private final PreferenceChangeListener deviceNamePreferenceListener;

	protected final ClientPreferences preferences;
	private final ClientGroupService groupService;
	private final ThreadManager threadManager;

	/**
	 * The pending delayed subnet layout cleanup. scheduleSubnetLayoutCleanupTask cancels it and
	 * replaces it, and it is volatile so that a write on one thread is seen by another.
	 */
	private volatile FutureTask<Void> subnetCleanupTask = null;

	/**
	 * Layout whose stored subnet positions are cleaned when a subnet loses its only interface or
	 * when a device is removed.
	 */
	private final TabularInterfaceSatelliteLayout subnetLayout;

	/**
	 * Last known selection. It is always replaced by a new set and never mutated:
	 * SystemSelectionListener stores an immutable copy, TopologySelectionListener an unmodifiable
	 * one, and modifyCurrentTopologySelectionsToNotIncludeCollapsingObjects a filtered copy.
	 */
	private volatile Set<Object> currentSelection = new HashSet<>();

	/**
	 * Becomes true near the end of init. Until then both batch consumers return at once and the
	 * batch is dropped; init then builds the connection map and refreshes the links of all devices
	 * itself.
	 */
	private volatile boolean isTopologyInitialized = false;

	/**
	 * Collects the serials of devices whose interface connections changed and passes each batch to
	 * processBatchedInterfaceConnectionsUpdates.
	 */
	private final BatchingProcessor<DeviceSerial> interfaceConnectionsBatchingProcessor;
	/**
	 * Collects the serials of devices whose inter-device trunk links must be recomputed and passes
	 * each batch to processQueuedInterDeviceLinksRefreshTasks.
	 */
	private final BatchingProcessor<DeviceSerial> interDeviceLinkBatchingProcessor;

	/**
	 * Topology of the interface-layout controller. It is never passed to addTopology, holds
	 * devices and interfaces even while they are collapsed, and is where device bounds are read.
	 */
	private NetworkTopology interfaceLayoutTopology;

	/**
	 * Every technology controller given to the constructor, the interface-layout one included;
	 * init calls init(this) on each.
	 */
	private final List<TechnologySystemTopologyController<?>> technologyControllers = new ArrayList<>();

	/**
	 * Forwards monitor-model callbacks to the technology controllers' listeners, through an
	 * EdtExecutor.
	 */
	private final EventDispatcher<DeferredInitializedEnhancedMonitorModelListener> monitorModelListeners = EventDispatcher
	        .makeDispatcher(DeferredInitializedEnhancedMonitorModelListener.class, new EdtExecutor());

	/**
	 * Forwards loaded config-model events to the technology controllers' listeners, through an
	 * EdtExecutor.
	 */
	private final EventDispatcher<ConfigModelCacheListener> configModelCacheListeners = EventDispatcher
	        .makeDispatcher(ConfigModelCacheListener.class, new EdtExecutor());

	/**
	 * Forwards group events to the technology controllers' group listeners once this controller
	 * has handled them.
	 */
	private final EventDispatcher<GroupServiceChangeListener> groupServiceChangeListeners = EventDispatcher
	        .makeDispatcher(GroupServiceChangeListener.class, new EdtExecutor());

	private final RenderPerformanceListener renderPerformanceListener = new TopologyPerformanceListener();

	/**
	 * Set when a router is added or its interface configuration changes. The next repaint task
	 * clears it and uses the longer pause factor.
	 */
	private final AtomicBoolean devicesLoading = new AtomicBoolean();
	/**
	 * Duration of the most recent render as reported by the render listener; the repaint task
	 * treats it as milliseconds when working out the pause.
	 */
	private long lastRepaintDuration = 0;

	// Topology item classes; true for vertex types, false for edge types.
	private static final HashMap<Class<?>, Boolean> topologyClassMap = new HashMap<Class<?>, Boolean>() {
		{
			// Lookups use obj.getClass(), so only these exact classes match. A subclass of a
			// listed type returns null and SystemSelectionListener skips it. The value is true for
			// vertex types and false for edge types.
			put(InterfaceId.class, true);
			put(AggregateInterfaceId.class, true);
			put(DeviceSerial.class, true);
			put(Ipv4Subnet.class, true);
			put(GenericNetworkObjectId.class, true);
			put(UserDefinedEdge.class, false);
			put(SubnetEdge.class, false);
			put(InterfaceSubnetEdge.class, false);
			put(GnoSubnetEdge.class, false);
			put(InterDeviceTrunkLink.class, false);
			put(InterGroupTrunkLink.class, false);
			put(TunnelEdge.class, false);
			put(VlanMemberEdge.class, false);
			put(TopologyAnnotation.class, true);
			put(CollapsedTopologyGroup.class, true);
			put(VlanHighlightLink.class, false);
			put(VlanInterfaceHighlightLink.class, false);
		}
	};

	/**
	 * Wires up listeners and technology controllers but fills and shows nothing; init has to be
	 * called afterwards.
	 */
	public SystemTopologyController(ClientServices clientServices,
	        Collection<TechnologySystemTopologyController<?>> technologyTopologyControllers,
	        BasicSelectionContext<Set> topologySelectionManager, TechnologyTabSelectionManager technologySelectionManager,
	        TabularInterfaceSatelliteLayout subnetLayout) {
		super(clientServices);

		// All four collaborators are checked before any listener is registered.
		ValidationUtils.checkNull(technologyTopologyControllers);
		ValidationUtils.checkNull(topologySelectionManager);
		ValidationUtils.checkNull(technologySelectionManager);
		ValidationUtils.checkNull(subnetLayout);

		this.repaintDelayExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " RepaintDelayExecutor");

		this.hierarchyModel = clientServices.getHierarchyMonitorModel();
		this.configModelCache = clientServices.getConfigModelCache();
		this.configManager = clientServices.getSdfConfigManager();
		this.historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
		this.annotationManager = clientServices.getAnnotationManager();
		this.topologySelectionManager = topologySelectionManager;
		this.preferences = clientServices.getClientPreferences();

		this.systemSelectionListener = new SystemSelectionListener();
		// Registered here, so selection changes can reach this controller even before init runs.
		this.topologySelectionManager.addSelectionListener(systemSelectionListener);

		this.technologySelectionManager = technologySelectionManager;

		this.subnetLayout = subnetLayout;

		this.monitorModelListener = new SystemMonitorModelListener();
		this.configModelListener = new SystemConfigModelCacheListener();
		// The casts are needed because ExecutorProxy hands back the wrapper as a general object.
		// shutdown removes these same wrapper instances.
		this.configListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigListener()).async().onEdt();
		this.annotationListener = (AnnotationListener) ExecutorProxy.wrap(new AnnListener()).async().onEdt();

		this.topologySelectionListener = new TopologySelectionListener();
		this.showLegendPreferenceListener = new ShowLegendPreferenceListener();
		// Each preference listener is registered for a single key, and shutdown removes it with
		// the same key.
		this.preferences.addGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
		this.collapsedGroupsSizePreferenceListener = new CollapsedGroupsSizePreferenceListener();
		this.preferences.addGeneralPreferencesListener(collapsedGroupsSizePreferenceListener,
		        "useFixedSizeCollapsedGroups");

		this.animationController = getClientServices().getAnimationController();
		// The animation subscriber is given this controller so that position and scale events can
		// be applied through setPosition and setScale.
		this.animationController.addSubscriber(new TopologyEventListener(this));

		this.groupService = clientServices.getGroupService();
		this.threadManager = clientServices.getThreadManager();

		this.deviceNamePreferenceListener = new PreferenceChangeListener() {
			@Override
			public void preferenceChange(PreferenceChangeEvent evt) {
				Map<DeviceSerial, String> deviceSerialToDeviceNameMap = new HashMap<DeviceSerial, String>();
				final List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();

				for (final DeviceSerial deviceSerial : deviceSerials) {
					// Get the display name for the topology.
					final String deviceName = getDeviceName(deviceSerial);

					// Update the model with the latest device names.
					deviceSerialToDeviceNameMap.put(deviceSerial, deviceName);
				}
				model.updateAllGnoSubnetEdgeToolTips(deviceSerialToDeviceNameMap);
			}
		};
		// Registered on the inherited clientPreferences rather than on preferences; shutdown
		// removes it from clientPreferences as well.
		clientPreferences.addGeneralPreferencesListener(deviceNamePreferenceListener, "useDeviceName");

		// Runs before the batching processors below are created;
		// addTechnologySystemTopologyController does not use them.
		for (final TechnologySystemTopologyController<?> technologyTopologyController : technologyTopologyControllers) {
			addTechnologySystemTopologyController(technologyTopologyController);
		}

		// Batches interface-connection changes and runs processBatchedInterfaceConnectionsUpdates
		// through the EdtExecutor given last; the other arguments configure BatchingProcessor's
		// batching.
		this.interfaceConnectionsBatchingProcessor = new BatchingProcessor<>(
		        getClass().getSimpleName() + "-DeviceConnectionsProcessor", 2000, Duration.ofSeconds(2), Duration.ofSeconds(5),
		        this::processBatchedInterfaceConnectionsUpdates, ThreadManagement.getSharedScheduledExecutorService(), new EdtExecutor());

		// Same set-up as above, feeding processQueuedInterDeviceLinksRefreshTasks.
		this.interDeviceLinkBatchingProcessor = new BatchingProcessor<>(getClass().getSimpleName() + "-DeviceLinkProcessor", 2000,
		        Duration.ofSeconds(2), Duration.ofSeconds(5), this::processQueuedInterDeviceLinksRefreshTasks,
		        ThreadManagement.getSharedScheduledExecutorService(), new EdtExecutor());
	}

	/**
	 * Final, so subclasses cannot skip these hookups. Every registered topology gets the shared
	 * selection and render listeners, the current legend preference, a cancel-animation mouse
	 * listener and the annotation manager.
	 */
	@Override
	protected final void addTopology(TechnologyType technologyType, NetworkTopology topology) {
		super.addTopology(technologyType, topology);

		topology.addSelectionListener(topologySelectionListener);
		topology.addRenderPerformanceListener(renderPerformanceListener);
		if (topology.getLegend() != null) {
			// Initial visibility comes from the current preference; later changes arrive through
			// ShowLegendPreferenceListener.
			topology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));
		}
		topology.addMousePluginListener(new CancelAnimationListener(this.animationController));
		topology.setAnnotationManager(annotationManager);
	}

	/**
	 * Registers one technology controller. The interface-layout controller only supplies
	 * interfaceLayoutTopology. Each other recognised type has its topology added under a
	 * TechnologyType, and its optional listeners are subscribed to the three dispatchers.
	 */
	private void addTechnologySystemTopologyController(TechnologySystemTopologyController<?> technologyTopologyController) {
		ValidationUtils.checkNull(technologyTopologyController);
		// Added to the list before any type check, so a controller whose type is not recognised is
		// still initialised in init.
		this.technologyControllers.add(technologyTopologyController);

		NetworkTopology topology = technologyTopologyController.getTopology();

		// should the wrapper also expose the technology it represents to help create the proper hookups below
		// if so, we can make the below code a bit more generic
		if (technologyTopologyController instanceof InterfaceLayoutSystemTopologyController) {
			this.interfaceLayoutTopology = topology;
		}
		else {
			// The first matching instanceof decides the type.
			TechnologyType technologyType = null;
			if (technologyTopologyController instanceof QosSystemTopologyController) {
				technologyType = TechnologyType.QOS;
			}
			else if (technologyTopologyController instanceof NetflowSystemTopologyController) {
				technologyType = TechnologyType.NETFLOW;
			}
			else if (technologyTopologyController instanceof RoutingSystemTopologyController) {
				technologyType = TechnologyType.ROUTING;
			}
			else if (technologyTopologyController instanceof NextHopSystemTopologyController) {
				technologyType = TechnologyType.NEXT_HOP_ROUTING;
			}
			else if (technologyTopologyController instanceof IpslaSystemTopologyController) {
				technologyType = TechnologyType.IPSLA;
			}
			else if (technologyTopologyController instanceof LanSystemTopologyController) {
				technologyType = TechnologyType.LAYER2;
			}
			// With no type, neither the topology nor any of the controller's listeners is
			// registered.
			if (technologyType != null) {
				addTopology(technologyType, topology);

				DeferredInitializedEnhancedMonitorModelListener deferredEnhancedMonitorModelListener = technologyTopologyController
				        .getMonitorModelListener();
				// Each listener is optional; when a getter returns null, that kind of event is
				// simply not forwarded to this controller.
				if (deferredEnhancedMonitorModelListener != null) {
					this.monitorModelListeners.addListener(deferredEnhancedMonitorModelListener);
				}
				ConfigModelCacheListener configModelCacheListener = technologyTopologyController.getConfigModelCacheListener();
				if (configModelCacheListener != null) {
					this.configModelCacheListeners.addListener(configModelCacheListener);
				}
				GroupServiceChangeListener groupServiceChangeListener = technologyTopologyController.getGroupServiceChangeListener();
				if (groupServiceChangeListener != null) {
					this.groupServiceChangeListeners.addListener(groupServiceChangeListener);
				}
			}
			else {
				LOGGER.warn("Topology instance not added due to a null technology type");
			}
		}
	}

	SystemTopologyModelView getModelView() {
		return this.model.getModelView();
	}

	/**
	 * Returns the topology for the selected technology, or the first registered topology if there
	 * is none for it. Returns null only when no topology is registered. Callers use it as the
	 * active topology for containment checks.
	 */
	NetworkTopology getTopologyInstance() {

		NetworkTopology topology = null;

		if (!getTopologies().isEmpty()) {

			TechnologyType technologyType = this.technologySelectionManager.getSelectedTechnology();
			topology = getTopology(technologyType);

			// if we do not get back a topology for the TechnologyType or the TechnologyType is
			// null, then grab the first topology for the controller.
			if (topology == null) {
				topology = getTopologies().get(0);
			}
		}
		return topology;
	}

	/**
	 * Delegates to InterDeviceConnectionUtils, passing the historical device info service and the
	 * config manager along with the per-device connection map.
	 */
	private Map<InterfaceId, InterDeviceInterfaceIdConnection> createAllInterfaceIdConnectionMap(
	        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap) {
		final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

		// Map of virtual InterfaceId to InterDeviceInterfaceIdConnection objects that represent the objects that encompass device serial and ifIndex
		Map<InterfaceId, InterDeviceInterfaceIdConnection> allInterfaceIdConnectionMap = InterDeviceConnectionUtils
		        .createAllInterfaceIdConnectionMap(deviceIfConnectionsMap, historicalDeviceInfoService, configManager);

		logTimeDuration(debugStartTime, () -> "Created interface ID connection pairs");
		return allInterfaceIdConnectionMap;
	}

	/**
	 * Builds one device's topology model on the calling thread. Returns null when the device
	 * settings are missing or when anything throws; the exception is logged. Callers treat null as
	 * nothing to add or update.
	 */
	private TopologyDeviceModel createTopologyDeviceModel(DeviceSerial deviceSerial, SubnetOverrideSettings subnetOverrideSettings) {
		final long totalStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

		TopologyDeviceModel deviceModel = null;
		try {
			final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
			HistoricalDeviceInfo2 historicalDeviceInfo = null;
			// Historical info is fetched only when the service reports that it has some.
			if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
				historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
			}
			DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
			if (deviceSettings == null) {
				LOGGER.debug("DeviceSettings is null for {}", () -> deviceSerial.getSerialString());
				return deviceModel;
			}

			// get the interface config, it is passed on to the device model
			final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
			final InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();

			ConfigModel configModel = null;

			if (deviceSettings.isMonitorOnly() == false) {
				configModel = configModelCache.getCachedValue(deviceSerial);
			}

			deviceModel = TopologyDeviceModelFactory.getTopologyDeviceModel(deviceInfo, historicalDeviceInfo, deviceSettings, ifConfig,
			        subnetOverrideSettings, true);

		}
		catch (Exception e) {
			LOGGER.error("An exception occurred while creating the device model for " + deviceSerial.getSerialString(), e);
		}

		return deviceModel;
	}

    /**
     * Builds the models of all devices in parallel on a ten-thread pool and blocks until every
     * device is accounted for. The list is in completion order, not device order.
     */
    private List<TopologyDeviceModel> createAllTopologyDeviceModelsUsingNonEdt()
    {
        // A synchronized Vector, because several worker threads add to it at the same time.
        final List<TopologyDeviceModel> deviceModels = new Vector<>();
        final List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        final ExecutorService executor = ThreadManagement.createFixedExecutorService(
                                            10, this.getClass().getSimpleName() + " device model creation executor");
        // One count per serial, so every path, whether skipped or run, must count down exactly
        // once or await never returns.
        final CountDownLatch countDownLatch = new CountDownLatch(deviceSerials.size());

        try
        {
            Map<String, String> presentDeviceNameToDeviceSerialMap = null;
            Map<String, String> missingDeviceNameToDeviceSerialMap = null;
            for (final DeviceSerial deviceSerial : deviceSerials)
            {
                final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                final HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
                final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                // Skipped when there is neither current nor historical info, or when the settings
                // are missing.
                if ((deviceInfo == null && historicalDeviceInfo == null) || deviceSettings == null)
                {
                    // Skipped devices still count toward the latch
                    countDownLatch.countDown();
                    continue;
                }
                final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                // Unlike createTopologyDeviceModel, a missing router model here passes a null
                // interface configuration to the factory.
                final InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;

                final SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();

                final Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            final TopologyDeviceModel deviceModel = TopologyDeviceModelFactory.getTopologyDeviceModel(deviceInfo,
                                                                                                                      historicalDeviceInfo,
                                                                                                                      deviceSettings,
                                                                                                                      ifConfig,
                                                                                                                      subnetOverrideSettings,
                                                                                                                      true);
                            if (deviceModel != null)
                            {
                                deviceModels.add(deviceModel);
                            }
                        }
                        catch (final ParseException pe)
                        {
                            // Only ParseException is caught here; any other failure still reaches
                            // the finally, which counts down.
                            LOGGER.warn("", pe);
                        }
                        // Placed in a finally block so a device that fails for any reason still
                        // releases the latch.
                        finally
                        {
                            countDownLatch.countDown();
                        }
                    }
                };
                executor.execute(runnable);
            }

            // Blocks the calling thread until all tasks finish. An interrupt goes to the catch
            // below, and the models built so far are returned.
            countDownLatch.await();
        }
        catch (final Exception e)
        {
            LOGGER.error("An exception occurred while creating the system topology device models", e);
        }
        finally
        {
            // shutdown runs after await or after a failure; already queued tasks still finish,
            // then the pool threads end.
            executor.shutdown();
        }

        return deviceModels;
    }

    /**
     * Fills the model without touching any topology, in this order: user-defined edges, GNOs,
     * groups, then devices. Each device's collapsed state is set before addOrUpdateDevices adds
     * the device models.
     */
    private void populateModel()
    {
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges = annotationManager.getUserDefinedEdges();
        model.addUserDefinedEdges(userDefinedEdges);

        logTimeDuration(debugStartTime, () -> "Populated model with annotations");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final List<GenericNetworkObject> gnos = configManager.getGenericNetworkObjects();
        model.addOrUpdateGenericNetworkObjects(gnos);

        logTimeDuration(debugStartTime, () -> "Populated model with GNOs");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final List<Group2> groups = groupService.getGroupList();
        model.addOrUpdateGroups(groups, true);

        logTimeDuration(debugStartTime, () -> "Populated model with groups");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Blocks here while the worker pool builds the models.
        final List<TopologyDeviceModel> devices = createAllTopologyDeviceModelsUsingNonEdt();
        for (final TopologyDeviceModel device : devices)
        {
            final DeviceSerial deviceSerial = device.getDeviceSerial();
            final SystemTopologyModel.CollapsedState deviceCollapsedState;
            // A device starts COLLAPSED when the group service reports a collapsed group that
            // contains it.
            if (groupService.hasCollapsedGroupWithMember(deviceSerial))
            {
                deviceCollapsedState = SystemTopologyModel.CollapsedState.COLLAPSED;
            }
            else
            {
                deviceCollapsedState = SystemTopologyModel.CollapsedState.EXPANDED;
            }
            model.setDeviceCollapsedState(deviceSerial, deviceCollapsedState);
        }
        model.addOrUpdateDevices(devices);

        logTimeDuration(debugStartTime, () -> "Populated model with devices");
    }

    /**
     * Collapsed groups have their group vertex swapped in by showGroup; expanded ones get their
     * expanded background through hideGroup. init runs this after devices are shown.
     */
    private void populateInitialGroups()
    {
        final List<Group2> groups = groupService.getGroupList();
        for (final Group2 group : groups)
        {
            final GroupIdentifier groupId = group.getId();
            if (group.isCollapsed())
            {
                showGroup(groupId);
            }
            else
            {
                hideGroup(groupId);
            }
        }
    }

    /**
     * GNOs not hidden by a collapsed group go through addGno, which also hides merged subnets and
     * draws edges. Collapsed GNOs are only stored in the model.
     */
    private void populateInitialGnos()
    {
        final CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        for (final GenericNetworkObject genericNetworkObject : configManager.getGenericNetworkObjects())
        {
            final GenericNetworkObjectId gnoId = genericNetworkObject.getId();
            if (!collapsedElements.isCollapsedTopologyObject(gnoId))
            {
                addGno(genericNetworkObject, collapsedElements);
            }
            else
            {
                model.addOrUpdateGenericNetworkObject(genericNetworkObject);
            }
        }
    }

    /**
     * A device in a collapsed group is placed only in the interface-layout topology, with its
     * interfaces in getSortedInterfaces2 order, so its bounds can still be measured. Every other
     * device is shown in all topologies.
     */
    private void populateInitialDevices()
    {
        for (final RouterMonitorModel router : monitorModel.getRouters())
        {
            final DeviceSerial deviceSerial = router.getSerial();
            final Group2 group = model.getAssociatedGroup(deviceSerial);
            if (group != null && group.isCollapsed())
            {
                model.setDeviceCollapsedState(deviceSerial, SystemTopologyModel.CollapsedState.COLLAPSED);
                interfaceLayoutTopology.addDevice(deviceSerial);
                final Set<InterfaceId> topologyInterfaces = model.getDeviceSelectedInterfaces(deviceSerial);
                final LinkedList<InterfaceId> sortedInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, topologyInterfaces);
                for (final InterfaceId interfaceId : sortedInterfaces)
                {
                    interfaceLayoutTopology.addInterface(interfaceId);
                }
            }
            else
            {
                model.setDeviceCollapsedState(deviceSerial, SystemTopologyModel.CollapsedState.EXPANDED);
                showDevice(deviceSerial, true);
            }
            // The device must already be in interfaceLayoutTopology, since the bounds are read
            // from there.
            updateDeviceBounds(deviceSerial);
        }
    }

    /**
     * Draws every user-defined edge with collapse remapping, then adds every annotation to each
     * topology.
     */
    private void populateInitialAnnotations()
    {
        for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : annotationManager.getUserDefinedEdges())
        {
            showRemappedUserDefinedEdge(edgeSpec);
        }

        for (final TopologyAnnotation ann : annotationManager.getAnnotations())
        {
            for (final NetworkTopology topology : getTopologies())
            {
                topology.addUserDefinedAnnotationInvalidate(ann);
            }
        }
    }

    private void logTimeDuration(final long startTime, final Supplier<String> description)
    {
    }

    /**
     * Registers the model listeners first, then fills the model, shows elements in dependency
     * order (GNOs, devices, groups, annotations, subnets), initialises the technology controllers,
     * and finally enables and runs the inter-device link refresh.
     */
    public void init()
    {
        // Listeners are added before the model is filled, so events can arrive during population;
        // the batch consumers ignore batches until isTopologyInitialized is set.
        configModelCache.addConfigModelCacheListener(configModelListener);
        monitorModelListener.init(monitorModel);
        hierarchyModel.addMonitorModelListener(monitorModelListener);
        configManager.addSdfConfigListener(configListener);
        annotationManager.addAnnotationListener(annotationListener);
        groupService.addListener(this);

        long debugTotalStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        long debugStartTime = debugTotalStartTime;

        populateModel();

        logTimeDuration(debugStartTime, () -> "Populated system topology model");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Show all GNOs except for the ones that are hidden by a collapsed group
        populateInitialGnos();

        logTimeDuration(debugStartTime, () -> "Populated GNOs");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // This will show all devices except for the ones that are hidden by a collapsed group
        populateInitialDevices();

        logTimeDuration(debugStartTime, () -> "Populated devices");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Shows collapsed groups and hides expanded ones
        populateInitialGroups();

        logTimeDuration(debugStartTime, () -> "Populated collapsed groups");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        populateInitialAnnotations();

        logTimeDuration(debugStartTime, () -> "Populated annotations");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Done after the devices have been populated so the associated elements include them
        model.resetAllAssociatedElements();
        // This snapshot is taken after the reset, so subnet visibility below uses the fresh
        // associations.
        final CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        // Show all subnets (that aren't collapsed or part of an associated GNO)
        final Set<Ipv4Subnet> subnets = model.getAllSubnets();
        for (final Ipv4Subnet subnet : subnets)
        {
            // A subnet is shown only when no GNO owns it and no collapsed group hides it. A merged
            // subnet is represented by the GNO shown earlier.
            if (!model.hasAssociatedGno(subnet) && !collapsedElements.isCollapsedTopologyObject(subnet))
            {
                showSubnet(subnet);
            }
        }
        // Now that devices, subnets and GNOs exist, the edges each collapsed group shares with
        // outside elements are redrawn onto the group vertex.
        final List<GroupIdentifier> collapsedGroups = groupService.getCollapsedGroupIds();
        for (final GroupIdentifier collapsedGroup : collapsedGroups)
        {
            final AssociatedTopologyElements groupElements = model.getAssociatedElements(collapsedGroup);
            restoreNonExclusiveEdges(groupElements);
        }

        logTimeDuration(debugStartTime, () -> "Populated subnets and edges");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Turns zoom crossings of the model's auto-collapse threshold into group service requests.
        // With a threshold of 0.5, zooming from 0.4 to 0.6 auto-expands all groups, 0.6 to 0.4
        // auto-collapses them, and 0.6 to 0.8 crosses nothing and does nothing.
        final ScalingControlListener scalingListener = new ScalingControlListener()
        {
            @Override
            public void scaleChanged(final double previousScale, final double currentScale)
            {
                final double groupAutoCollapseThreshold = model.getGroupAutoCollapseThreshold();
                try
                {
                    if (previousScale < groupAutoCollapseThreshold && currentScale >= groupAutoCollapseThreshold)
                    {
                        final List<GroupChangeOp> collapseChangeOps = new ArrayList<>();
                        collapseChangeOps.add(GroupChangeOpFactory.createAutoExpandAllGroupChangeOp());
                        groupService.handleGroupChangeRequest(collapseChangeOps);
                    }
                    else if (previousScale >= groupAutoCollapseThreshold && currentScale < groupAutoCollapseThreshold)
                    {
                        final List<GroupChangeOp> collapseChangeOps = new ArrayList<>();
                        collapseChangeOps.add(GroupChangeOpFactory.createAutoCollapseAllGroupChangeOp());
                        groupService.handleGroupChangeRequest(collapseChangeOps);
                    }
                }
                catch (final UnauthorizedException ue)
                {
                    LOGGER.warn("An authorization exception occurred when changing the group collapsed states.", ue);
                }
            }
        };

        // Each technology controller is initialised with this controller, its topology gets the
        // shared scaling listener, and its monitor listener is initialised with the same monitor
        // model.
        for (final TechnologySystemTopologyController<?> technologyController : technologyControllers)
        {
            technologyController.init(this);

            final NetworkTopology topology = technologyController.getTopology();
            topology.addScalingListener(scalingListener);

            final DeferredInitializedEnhancedMonitorModelListener listener = technologyController.getMonitorModelListener();
            if (listener != null)
            {
                listener.init(monitorModel);
            }
        }

        logTimeDuration(debugStartTime, () -> "Initialized technology system controller instances");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final Set<DeviceSerial> deviceSerials = model.getAllDeviceSerials();
        // getAssociatedElements is called for every device and the results are discarded; only the
        // effect of the calls on the model is kept.
        for (final DeviceSerial deviceSerial : deviceSerials)
        {
            model.getAssociatedElements(deviceSerial);
        }

        logTimeDuration(debugStartTime, () -> "Populated device associated elements");
        logTimeDuration(debugTotalStartTime, () -> "Populated system topology");

        // From here on, batched connection and link updates are processed; the full build below
        // covers changes whose batches were dropped earlier.
        isTopologyInitialized = true;

        // Built from the monitor model's whole connections map in a single pass.
        final Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(monitorModel.getDevicesInterfaceConnectionsMap());

        model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // Refreshes trunk links for every model device directly, bypassing the batching processor.
        processQueuedInterDeviceLinksRefreshTasks(deviceSerials);
    }

    /**
     * Runs at once on the calling thread: it calls getAssociatedElements for the device and
     * discards the result.
     */
    private void scheduleAssociatedElementsDelayTask(final DeviceSerial deviceSerial)
    {
        model.getAssociatedElements(deviceSerial);
    }

    /**
     * Adds the device to the interface layout only when isAdd is true, because expanding a group
     * member reuses the layout entry that already exists. The network topologies get the device
     * only when no collapsed group holds it. Its interfaces are shown next, then its tunnel and
     * aggregated-port links.
     */
    private void showDevice(final DeviceSerial deviceSerial, final boolean isAdd)
    {
        if (isAdd)
        {
            interfaceLayoutTopology.addDevice(deviceSerial);
        }
        final boolean isInCollapsedGroup = model.hasCollapsedGroup(deviceSerial);
        if (!isInCollapsedGroup)
        {
            for (final NetworkTopology topology : getTopologies())
            {
                topology.addDevice(deviceSerial);
            }
        }

        Collection<InterfaceId> topologyInterfaces = model.getDeviceSelectedInterfaces(deviceSerial);
        // Interfaces of a device that is not loaded yet are ordered by getSortedInterfaces2; a
        // loaded device keeps the model's order.
        if (!model.isDeviceLoaded(deviceSerial))
        {
            topologyInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, topologyInterfaces);
        }
        for (final InterfaceId interfaceId : topologyInterfaces)
        {
            showInterface(interfaceId, isAdd);
        }

        addDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
    }

    private void showDevice(final DeviceSerial deviceSerial, final Point2D position, final boolean isAdd)
    {
        for (final NetworkTopology topology : getTopologies())
        {
            topology.addDevice(deviceSerial, position);
        }

        final Set<InterfaceId> topologyInterfaces = model.getDeviceSelectedInterfaces(deviceSerial);
        final LinkedList<InterfaceId> sortedInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, topologyInterfaces);
        for (final InterfaceId interfaceId : sortedInterfaces)
        {
            showInterface(interfaceId, isAdd);
        }

        addDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
    }

    /**
     * Stores the model before showing, because showDevice reads the selected interfaces and
     * collapse state back from the model.
     */
    private void addDevice(final TopologyDeviceModel device)
    {
        ValidationUtils.checkNull(device);
        final DeviceId deviceId = device.getDeviceId();
        LOGGER.debug(() -> this.getClass().getSimpleName() + "-" + "Adding device: " + deviceId.getSystemName());

        model.addOrUpdateDevice(device);
        final DeviceSerial deviceSerial = deviceId.getDeviceSerial();

        showDevice(deviceSerial, true);
    }

    /**
     * collapsedElements must be the snapshot that matches the edges currently drawn, so that
     * removals remap to the same endpoints that were used when the edges were added. isRemoval is
     * passed on to hideInterface, which then also clears the interface-layout entries.
     */
    private void hideDevice(final DeviceSerial deviceSerial, final CollapsedGroupsAssociatedTopologyElements collapsedElements,
            final boolean isRemoval)
    {
        ValidationUtils.checkNull(deviceSerial);

        final AssociatedTopologyElements deviceElements = model.getAssociatedElements(deviceSerial);
        // Shared edges are removed first, then the tunnel and aggregated-port links, all before
        // the vertices disappear.
        removeNonExclusiveEdges(deviceElements, collapsedElements);
        removeDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
        if (!isRemoval)
        {
            // Exclusive elements are only removed explicitly when the device is hidden rather than removed.
            removeExclusiveElements(deviceElements, collapsedElements);
        }

        final Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);

        for (final NetworkTopology topology : getTopologies())
        {
            // Clear the selected state before removing the vertex so that it isn't selected if the device is added back.
            topology.setVertexSelected(deviceSerial, false);
            topology.removeDeviceInvalidate(deviceSerial);
        }

        // With isRemoval true, each interface also leaves the interface-layout topology and its
        // exclusive subnet's layout is cleaned.
        for (final InterfaceId interfaceId : interfaceIds)
        {
            hideInterface(interfaceId, collapsedElements, isRemoval);
        }

    }

  /**
   * Deletes a device completely. It hides the device or detaches its group's edges using the
   * previous snapshot, removes it from the layout topology and the model, then repairs groups and
   * elements whose sharing changed now that the device is gone.
   */
  private void removeDevice(DeviceSerial deviceSerial, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(previousCollapsedElements);
    LOGGER.debug("Removing device {}", deviceSerial::getSerialString);

    // Captured before model.removeDevice so that the repairs below use the device's associations
    // as they were.
    AssociatedTopologyElements deviceElements = model.getAssociatedElements(deviceSerial);

    // Remove previous device edges and position;
    if (!previousCollapsedElements.isCollapsedTopologyObject(deviceSerial)) {
      // isRemoval true leaves the device's exclusive elements in place; restoreExclusiveElements
      // re-shows them below under the new associations.
      hideDevice(deviceSerial, previousCollapsedElements, true);
    } else {
      // Remove device links if it is contained in a collapsed group.
      GroupIdentifier containingGroupId = previousCollapsedElements.getAssociatedGroup(deviceSerial);
      // A collapsed device has no vertex of its own, so the containing group's shared edges are
      // removed instead; they are restored at the end.
      AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
      removeNonExclusiveEdges(groupElements, previousCollapsedElements);
    }

    Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);
    interfaceLayoutTopology.removeDeviceInvalidate(deviceSerial);

    for (InterfaceId interfaceId : interfaceIds) {
      interfaceLayoutTopology.removeInterface(interfaceId);
    }

    model.removeDevice(deviceSerial);
    // Snapshot taken after the removal, because the group that owns an element may have changed.
    CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
    // A LinkedHashSet, so a group reached through several GNOs, merged clouds or subnets is
    // processed once; a subnet and a merged cloud both in group G yield G a single time.
    Set<GroupIdentifier> groupIdsToRemoveExclusiveElements = new LinkedHashSet<>();

    Set<GenericNetworkObjectId> nonExclusiveGnos = deviceElements.getNonExclusiveGnos();
    for (GenericNetworkObjectId nonExclusiveGno : nonExclusiveGnos) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveGno);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    Set<GenericNetworkObjectId> nonExclusiveMergedClouds = deviceElements.getNonExclusiveMergedCloudGnos();
    for (GenericNetworkObjectId nonExclusiveMergedCloud : nonExclusiveMergedClouds) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveMergedCloud);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    Set<Ipv4Subnet> nonExclusiveSubnets = deviceElements.getNonExclusiveSubnets();
    for (Ipv4Subnet nonExclusiveSubnet : nonExclusiveSubnets) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveSubnet);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    // Elements that were shared with the removed device may now belong to a collapsed group alone.
    // That group's exclusive elements are removed, remapped with the previous snapshot that
    // matches what is drawn.
    for (GroupIdentifier groupIdToRemoveExclusiveElements : groupIdsToRemoveExclusiveElements) {
      AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToRemoveExclusiveElements);
      removeExclusiveElements(groupElements, previousCollapsedElements);
    }

    // true deletes the device's links from the model as well as from the topologies.
    removeAllInterDeviceLinks(deviceSerial, true);
    // restoreExclusiveElements checks model.hasSubnet before showing a subnet, so subnets that
    // left the model with the device stay hidden.
    restoreExclusiveElements(deviceElements);

    GroupIdentifier containingGroupId = previousCollapsedElements.getAssociatedGroup(deviceSerial);
    // Only when the device had been inside a collapsed group: that group's shared edges are
    // redrawn and the links of its remaining members are rebuilt.
    if (containingGroupId != null) {
      AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
      restoreNonExclusiveEdges(groupElements);

      redrawInterDeviceLinks(containingGroupId);
    }
  }

  /**
   * The task sleeps 30 seconds and then cleans the subnet layout. An interrupt during the sleep,
   * such as the one sent by cancel(true), ends the task without cleaning.
   */
  private FutureTask<Void> createSubnetLayoutCleanupTask() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          Thread.currentThread().sleep(30 * 1000);
          subnetLayout.cleanUp(monitorModel, configManager);
        } catch (InterruptedException e) {}
      }
    };
    return new FutureTask<>(runnable, null);
  }

  /**
   * Debounces the cleanup: each call cancels the pending task, so removals 10 seconds apart lead
   * to a single cleanup, 30 seconds after the last removal.
   */
  private void scheduleSubnetLayoutCleanupTask() {
    if (subnetCleanupTask != null) {
      subnetCleanupTask.cancel(true);
      subnetCleanupTask = null;
    }

    subnetCleanupTask = createSubnetLayoutCleanupTask();
    // Runs on a thread-manager thread, since the task sleeps.
    threadManager.performInThread(subnetCleanupTask, "SubnetLayoutCleanupTask");
  }

  /**
   * Applies new models for devices the model already knows, in one pass. Interface diffs and lost
   * subnets are handled against the old models and the previous snapshot; then the model is
   * updated and additions are shown against the new state.
   */
  private void updateDevices(Collection<TopologyDeviceModel> devices) {
    // Null or empty input changes nothing.
    if (devices == null || devices.isEmpty()) {
      return;
    }

    long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
    Map<DeviceSerial, InterfaceId> oldOtherVlansInterfaceIdMap = new LinkedHashMap<>();
    Map<DeviceSerial, Set<InterfaceId>> addedOrUpdatedInterfacesMap = new LinkedHashMap<>();
    Map<DeviceSerial, Set<InterfaceId>> removedInterfacesMap = null;
    Map<DeviceSerial, TopologyDeviceModel> oldDeviceModelMap = new LinkedHashMap<>();
    CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();
    Map<Ipv4Subnet, Set<InterfaceId>> subnetsWithLostAssociationsMap = new LinkedHashMap<>();

    for (TopologyDeviceModel device : devices) {
      DeviceSerial deviceSerial = device.getDeviceSerial();
      // The device is expected to be in the model already, since its old model is used directly.
      TopologyDeviceModel oldDeviceModel = model.getDeviceModel(deviceSerial);
      oldDeviceModelMap.put(deviceSerial, oldDeviceModel);

      Map<InterfaceId, TopologyInterfaceModel> oldInterfaceModelMap = oldDeviceModel.getInterfaceMap();
      Map<InterfaceId, TopologyInterfaceModel> newInterfaceModelMap = device.getInterfaceMap();

      // Find interfaces that were removed due to updated.
      Set<InterfaceId> removedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet()));

      // Find interfaces that were added due to updated.
      Set<InterfaceId> addedOrUpdatedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(newInterfaceModelMap.keySet(), oldInterfaceModelMap.keySet()));

      // Find interfaces that changed selection.
      Set<InterfaceId> sameInterfaces = CollectionUtils.setIntersection(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet());
      // For interfaces in both maps: a changed interface that is selected is hidden and shown
      // again; one that became unselected is removed; one that became selected is added. Old
      // {Gi0/1 selected, Gi0/2 selected} and new {Gi0/2 unselected, Gi0/3 selected} give removed
      // {Gi0/1, Gi0/2} and added {Gi0/3}.
      for (InterfaceId sameInterface : sameInterfaces) {
        TopologyInterfaceModel oldInterface = oldInterfaceModelMap.get(sameInterface);
        TopologyInterfaceModel newInterface = newInterfaceModelMap.get(sameInterface);
        if (!oldInterface.equals(newInterface) && newInterface.isSelected()) {
          addedOrUpdatedInterfaces.add(sameInterface);
          // Hidden as a non-removal, so it stays in interfaceLayoutTopology while it is redrawn.
          hideInterface(sameInterface, previousCollapsedElements, false);
        } else if (oldInterface.isSelected() && !newInterface.isSelected()) {
          removedInterfaces.add(oldInterface.getInterfaceId());
        } else if (!oldInterface.isSelected() && newInterface.isSelected()) {
          addedOrUpdatedInterfaces.add(sameInterface);
        }

        // An interface that loses its subnet is recorded under that subnet. If the subnet belonged
        // to this interface alone, its layout entry is cleaned right away.
        if (oldInterface.hasSubnet() && !newInterface.hasSubnet()) {
          Ipv4Subnet subnet = oldInterface.getSubnet();
          if (model.isExclusiveSubnet(sameInterface, subnet)) {
            this.subnetLayout.cleanUpSubnets(Collections.singleton(subnet));
          }

          Set<InterfaceId> disassociatedInterfaces = subnetsWithLostAssociationsMap.get(subnet);
          if (disassociatedInterfaces == null) {
            disassociatedInterfaces = new HashSet<>();
            subnetsWithLostAssociationsMap.put(subnet, disassociatedInterfaces);
          }
          disassociatedInterfaces.add(sameInterface);
        }
      }

      addedOrUpdatedInterfacesMap.put(deviceSerial, addedOrUpdatedInterfaces);

      // Removed interfaces are hidden as removals while the model still holds the old device,
      // using the previous snapshot, so their edges can be found.
      for (InterfaceId removedInterface : removedInterfaces) {
        hideInterface(removedInterface, previousCollapsedElements, true);
      }

      // Probes the model for the device's "Other VLANs" entry. What comes back is either null or
      // the stored aggregate id, which is cast to AggregateInterfaceId below, so old and new can
      // be compared after the update.
      InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
      InterfaceId oldOtherVlansInterfaceId = model.getDeviceInterface(otherVlansInterfaceId);
      oldOtherVlansInterfaceIdMap.put(deviceSerial, oldOtherVlansInterfaceId);
    }

    // Remove edges for subnets that have no associated interfaces left.
    for (Map.Entry<Ipv4Subnet, Set<InterfaceId>> entry : subnetsWithLostAssociationsMap.entrySet()) {
      Ipv4Subnet subnet = entry.getKey();
      Set<InterfaceId> disassociatedInterfaces = entry.getValue();
      // Interfaces still tied to the subnet once those that lost it are discounted. When none
      // remain, the subnet's edges are removed and it is hidden while the model still has the old
      // associations.
      Set<InterfaceId> subnetInterfaces = model.getAssociatedInterfaces(subnet);
      subnetInterfaces.removeAll(disassociatedInterfaces);
      if (subnetInterfaces.isEmpty()) { // Subnet is safe to remove.
        removeSubnetEdges(subnet, previousCollapsedElements);
        hideSubnet(subnet);
      }
    }


    // The model switches to the new device models here: the steps above used the old models and
    // the steps below use the new ones.
    model.addOrUpdateDevices(devices);
    CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

    // A subnet that lost interfaces may be collapsed under the new associations; if so it is
    // removed from view as well.
    for (Ipv4Subnet subnet : subnetsWithLostAssociationsMap.keySet()) {
      if (collapsedElements.isCollapsedTopologyObject(subnet)) {
        removeSubnetEdges(subnet, previousCollapsedElements);
        hideSubnet(subnet);
      }
    }

    for (TopologyDeviceModel device : devices) {
      DeviceSerial deviceSerial = device.getDeviceSerial();
      InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
      InterfaceId oldOtherVlansInterfaceId = oldOtherVlansInterfaceIdMap.get(deviceSerial);
      InterfaceId newOtherVlansInterfaceId = model.getDeviceInterface(otherVlansInterfaceId);
      Set<InterfaceId> addedOrUpdatedInterfaces = addedOrUpdatedInterfacesMap.get(deviceSerial);
      // "Other VLANs" transitions: if it appears, it is added; if it disappears, it is hidden as a
      // removal; if its aggregate type or members changed, the old one is hidden (staying in the
      // layout) and the new one added.
      if (oldOtherVlansInterfaceId == null && newOtherVlansInterfaceId != null) {
        addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
      } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId == null) {
        hideInterface(oldOtherVlansInterfaceId, previousCollapsedElements, true);
      } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId != null) {
        AggregateInterfaceId oldOtherVlans = (AggregateInterfaceId) oldOtherVlansInterfaceId;
        AggregateInterfaceId newOtherVlans = (AggregateInterfaceId) newOtherVlansInterfaceId;
        if (oldOtherVlans.getType() != newOtherVlans.getType() || !oldOtherVlans.getAggregateInterfaces().equals(newOtherVlans.getAggregateInterfaces())) {
          addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
          hideInterface(oldOtherVlansInterfaceId, previousCollapsedElements, false);
        }
      }

      // When the device now sits inside a collapsed group, that group drops the elements that
      // became exclusive to it.
      if (collapsedElements.isCollapsedTopologyObject(deviceSerial)) {
        GroupIdentifier containingGroupId = collapsedElements.getAssociatedGroup(deviceSerial);
        AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
        removeExclusiveElements(groupElements, collapsedElements);
      }

      // The final order is InterfaceId's natural order, because Collections.sort below reorders
      // the list that getSortedInterfaces2 returns.
      final LinkedList<InterfaceId> sortedAddedOrUpdatedInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, addedOrUpdatedInterfaces);

      // Sort the interfaces before showing them.
      Collections.sort(sortedAddedOrUpdatedInterfaces);

      for (InterfaceId addedOrUpdatedInterface : sortedAddedOrUpdatedInterfaces) {
        // Shown through the id stored in the model, which for "Other VLANs" is the aggregate
        // instance.
        InterfaceId modelInterfaceId = model.getDeviceInterface(addedOrUpdatedInterface);
        showInterface(modelInterfaceId, true);
      }

      TopologyDeviceModel oldDeviceModel = oldDeviceModelMap.get(deviceSerial);
      // Bounds are refreshed only when the interface count changes, for example from 8 to 9; a
      // change that keeps the count keeps the old bounds.
      if (oldDeviceModel.getInterfaceMap().size() != device.getInterfaceMap().size()) {
        updateDeviceBounds(deviceSerial);
      }

      redrawPortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));

      // Show the subnets that are no longer collapsed.
      Set<Object> uncollapsedElements = CollectionUtils.setDifference(previousCollapsedElements.getCollapsedElements(), collapsedElements.getCollapsedElements());
      for (Object uncollapsedElement : uncollapsedElements) {
        // Just focus on subnets.
        if (uncollapsedElement instanceof Ipv4Subnet) {
          Ipv4Subnet subnet = (Ipv4Subnet) uncollapsedElement;

          // A subnet freed from collapse is shown itself or through the GNO it maps to, and edges
          // to all its interfaces are added. The add helpers check for edges already present, so
          // later devices in the loop add nothing new for the same subnet.
          final Object remappedSubnet = model.getRemappedElement(uncollapsedElement);
          if (remappedSubnet.equals(subnet)) {
            showSubnet(subnet);
          } else if (remappedSubnet instanceof GenericNetworkObjectId) {
            showGno((GenericNetworkObjectId) remappedSubnet);
          }

          Set<InterfaceIdBandwidthWrapper> associatedInterfaces = model.getAssociatedInterfacesBw(subnet);
          for (InterfaceIdBandwidthWrapper ifIdBwWrapper : associatedInterfaces) {
            addRemappedSubnetEdge(subnet, ifIdBwWrapper);
          }
        }
      }
    }

  }

  private void updateDevice(TopologyDeviceModel device) {
    if (device == null) {
      return;
    }

    updateDevices(Collections.singletonList(device));
  }

  /**
   * Copies the device's bounds from interfaceLayoutTopology into the model; when no bounds come
   * back, the model is left as it is.
   */
  public void updateDeviceBounds(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    Rectangle2D deviceBounds = interfaceLayoutTopology.getVertexBounds(deviceSerial);

    if (deviceBounds != null) {
      model.updateDeviceBounds(deviceSerial, deviceBounds);
    }
  }

  /**
   * Drops subnet override entries whose interface name no longer has an index on the device. The
   * reduced set is written back only if something was dropped; nothing happens when the router
   * model or its interface configuration is missing.
   */
  private void validateSubnetOverrideInterfaces(final DeviceSerial deviceSerial) {
    SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
    Set<InterfaceId> subnetOverrideInterfaces = subnetOverrideSettings.getSubnetOverrideInterfaces(deviceSerial);
    if (subnetOverrideInterfaces == null || subnetOverrideInterfaces.isEmpty()) {
      return;
    }

    RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
    InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
    if (ifConfig != null) {
      boolean changed = false;

      // Copied before removing anything, so the set held by the settings object is left untouched.
      subnetOverrideInterfaces = new HashSet<>(subnetOverrideInterfaces);
      Iterator<InterfaceId> iterator = subnetOverrideInterfaces.iterator();
      while (iterator.hasNext()) {
        InterfaceId interfaceId = iterator.next();
        String interfaceName = interfaceId.getInterfaceName();

        // Overrides {Gi0/1, Gi0/9} on a device that has only Gi0/1 reduce to {Gi0/1}.
        Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);
        if (ifIndex == null) {
          changed = true;
          iterator.remove();
        }
      }

      if (changed) {
        final Set<InterfaceId> subnetOverrideInterfacesFinal = subnetOverrideInterfaces;
        ThreadManager threadManager = getClientServices().getThreadManager();
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            configManager.setSubnetOverrideInterfaces(deviceSerial, subnetOverrideInterfacesFinal);
          }
        };
        // The reduced set is written on a thread-manager thread, not on the caller's thread.
        threadManager.performInThread(runnable, "Subnet override settings change operation");
      }
    }
  }

  public void updateAllDeviceBounds() {
    Set<DeviceSerial> allDevices = model.getAllDeviceSerials();
    for (DeviceSerial device : allDevices) {
      updateDeviceBounds(device);
    }
  }

  public void resetLayout() {
    model.resetLayout();
  }

  /**
   * Draws the edge from an interface to its subnet. The subnet is shown first when this interface
   * owns it alone and it is not remapped. Interfaces without a subnet are ignored.
   */
  private void showInterfaceEdges(InterfaceId interfaceId) {
    if (interfaceId == null || !model.hasAssociatedSubnet(interfaceId)) {
      return;
    }

    Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
    Object remappedSubnet = model.getRemappedElement(subnet);
    // == compares identity: the subnet counts as not remapped only when the model returns that
    // same object.
    if (remappedSubnet == subnet && model.isExclusiveSubnet(interfaceId, subnet)) {
      // Exclusive subnet.
      showSubnet(subnet);
    }

    InterfaceIdBandwidthWrapper ifIdBwWrapper = model.getInterfaceBandwithWrapperForSubnet(subnet, interfaceId);
    addRemappedSubnetEdge(subnet, ifIdBwWrapper);
  }

  /**
   * isAdd also places the interface in interfaceLayoutTopology. The network topologies get it only
   * when it is not collapsed, but the subnet edge is attempted either way, and
   * addRemappedSubnetEdge decides whether it can be drawn.
   */
  private void showInterface(InterfaceId interfaceId, boolean isAdd) {
    if (interfaceId != null) {
      CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

      if (isAdd) {
        interfaceLayoutTopology.addInterface(interfaceId);
      }

      if (!collapsedElements.isCollapsedTopologyObject(interfaceId)) {
        for (NetworkTopology topology : getTopologies()) {
          topology.addInterface(interfaceId);
        }
      }

      showInterfaceEdges(interfaceId);
    }
  }

  private void hideInterfaceEdges(InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
    if (interfaceId == null || !model.hasAssociatedSubnet(interfaceId)) {
      return;
    }

    Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
    Object remappedSubnet = model.getRemappedElement(subnet);
    // When the subnet is remapped and exclusive to this interface, all its edges and the subnet
    // vertex are removed. Otherwise only this interface's edge goes, plus the subnet vertex when
    // it is exclusive.
    if (remappedSubnet != subnet && model.isExclusiveSubnet(interfaceId, subnet)) {
      // Exclusive subnet.
      removeSubnetEdges(subnet, previousCollapsedElements);
      hideSubnet(subnet);
    } else {
      removeRemappedSubnetEdge(subnet, interfaceId, previousCollapsedElements);

      // Hide orphan subnet exclusively owned by interface.
      if (model.isExclusiveSubnet(interfaceId, subnet)) {
        hideSubnet(subnet);
      }
    }
  }

  /**
   * Deselects each topology's vertex before removing it, so a later re-add does not appear
   * selected.
   */
  private void hideInterface(InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, boolean isRemoval) {
    if (interfaceId != null) {
      hideInterfaceEdges(interfaceId, previousCollapsedElements);

      for (NetworkTopology topology : getTopologies()) {
        topology.setVertexSelected(interfaceId, false);
        topology.removeInterface(interfaceId);
      }

      if (isRemoval) {
        // Only a real removal touches the interface-layout topology and the subnet layout; hiding
        // for collapse keeps both.
        interfaceLayoutTopology.removeInterface(interfaceId);

        Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
        if (subnet != null && model.isExclusiveSubnet(interfaceId, subnet)) {
          this.subnetLayout.cleanUpSubnets(Collections.singleton(subnet));
        }
      }
    }
  }

    /**
     * Draws all interface edges and user-defined edges of a subnet through the remapping helpers,
     * so ends that are collapsed or merged are handled.
     */
    private void addSubnetEdges(Ipv4Subnet subnet) {
        // Add all the subnet edges (for the simple interface-subnet links)
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);

        for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
            addRemappedSubnetEdge(subnet, ifIdBwWrapper);
        }

        // Manage the edges for the subnets appearing in user defined edges
        Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);

        for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
            showRemappedUserDefinedEdge(subnetUserDefinedEdgeSpec);
        }
    }

    /**
     * collapsedElements must match what is drawn, because each removal remaps its ends with it.
     */
    private void removeSubnetEdges(Ipv4Subnet subnet, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        // Remove all the subnet edges (for the simple interface-subnet links)
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);

        for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
            InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();
            removeRemappedSubnetEdge(subnet, interfaceId, collapsedElements);
        }

        // Manage the edges for the subnets appearing in user defined edges
        Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);

        for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
            UserDefinedEdge userDefinedEdge = subnetUserDefinedEdgeSpec.getEdge();
            hideUserDefinedEdge(userDefinedEdge);
        }
    }

    /**
     * Adds nothing when the subnet has no interfaces or is part of a GNO.
     */
    private void showSubnet(Ipv4Subnet subnet) {
        // Subnet has interfaces, non merged : the subnet graph element must be present and therefore, visible
        if (model.hasAssociatedInterfaces(subnet) && !model.hasAssociatedGno(subnet)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.addSubnet(subnet);
            }
        }
    }

    private void hideSubnet(Ipv4Subnet subnet) {
        // Subnets associated to a merged cloud are kept; any other subnet is deselected and removed from the graph
        if (!model.hasAssociatedGno(subnet)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.setVertexSelected(subnet, false);
                topology.removeSubnet(subnet);
            }
        }
    }

    /**
     * Repaints only when the active topology holds the device, so collapsed or unknown devices
     * cause no repaint.
     */
    private void repaintDevice(DeviceSerial deviceSerial) {
        if (getTopologyInstance().containsDevice(deviceSerial)) {
            // Only repaint when the device is displayed
            repaint();
        }
    }

    /**
     * Creates a task which repaints the topology, then waits a delay before the next repaint can happen.<br>
     * The delay depends on the last repaint duration, so that repaints within a short time frame are spaced out.<br>
     * If devices were added or removed meanwhile, the delay is doubled.
     */
    private Runnable createRepaintDelayTask() {
        Runnable repaintRunnable = new Runnable() {
            @Override
            public void run() {
                for (NetworkTopology topology : getTopologies()) {
                    topology.repaint();
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Repaint the topology regardless of sleep below. This is to see the right changes done to the topology
                // before waiting the delay.
                ThreadUtils.invokeOnEdtUninterruptibly(repaintRunnable);

                // With a last render of 1000 ms, an idle pause is max(2000, 1500) = 2000 ms and a
                // loading pause is 3000 ms. A 2000 ms render gives 3000 or 6000 ms. getAndSet
                // clears the flag, so only one pause uses the longer factor.
                final float multiplyFactor = devicesLoading.getAndSet(false) ? 3F : 1.5F;
                // Never repaint in less than 2 seconds
                long repaintDelay = Math.max(2000, Math.round(lastRepaintDuration * multiplyFactor));
                // Sleeps on the executor's thread after handing the repaint to the EDT, so the
                // next task on this executor starts no sooner.
                ThreadUtils.sleepUninterruptibly(repaintDelay);
            }

            private Object formatRepaintDelay(long repaintDelay) {
                return timeIntervalFormat.format(repaintDelay);
            }
        };

        return runnable;
    }

    /**
     * Only queues a task; the caller waits for neither the painting nor the pause.
     */
    @Override
    public void repaint() {
        Runnable runnable = createRepaintDelayTask();

        repaintDelayExecutor.execute(runnable);
    }

    /**
     * Removes the listeners added elsewhere in this class, each with the same instance, and for
     * preferences the same key, that was used to add it.
     */
    @Override
    public void shutdown() {
        groupService.removeListener(this);

        configModelCache.removeConfigModelCacheListener(configModelListener);

        hierarchyModel.removeMonitorModelListener(monitorModelListener);

        configManager.removeSdfConfigListener(configListener);

        annotationManager.removeAnnotationListener(annotationListener);

        topologySelectionManager.removeSelectionListener(systemSelectionListener);

        for (NetworkTopology topology : getTopologies()) {
            topology.removeSelectionListener(topologySelectionListener);
        }

        preferences.removeGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
        preferences.removeGeneralPreferencesListener(collapsedGroupsSizePreferenceListener, "useFixedSizeCollapsedGroups");
        clientPreferences.removeGeneralPreferencesListener(deviceNamePreferenceListener, "useDeviceName");
    }

    private boolean isValidEdgeSpec(EdgeSpec<?, ?> edgeSpec) {
        Object vertex1 = edgeSpec.getFromVertex();
        Object vertex2 = edgeSpec.getToVertex();
        return areValidEdgeEndPoints(vertex1, vertex2);
    }

    /**
     * Two interface ids are always accepted, even equal ones. Any other pair is rejected when the
     * two are equal, for example an interface and a subnet both remapped to the same collapsed
     * group.
     */
    private boolean areValidEdgeEndPoints(Object vertex1, Object vertex2) {
        if (vertex1 instanceof InterfaceId && vertex2 instanceof InterfaceId) {
            return true;
        }

        return !Objects.equals(vertex1, vertex2);
    }

    private boolean isCollapsedVertex(Object vertex, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        if (vertex != null && collapsedElements != null) {
            boolean isCollapsed = collapsedElements.isCollapsedTopologyObject(vertex);

            // The merged cloud subnet must be kept linked to cloud interfaces, except if in collapsed group
            if (!isCollapsed && vertex instanceof Ipv4Subnet) {
                Ipv4Subnet subnet = (Ipv4Subnet) vertex;
                return model.hasAssociatedGno(subnet);
            }

            return isCollapsed;
        }

        return true;
    }

    /**
     * Delegates to the base class unchanged.
     */
    @Override
    public Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> getPortAssociationLinksMap(DeviceSerial deviceSerial, Set<PortAssociationType> types) {
        return super.getPortAssociationLinksMap(deviceSerial, types);
    }

    /**
     * Maps an element to the vertex that stands for it. A subnet maps first to a merged-cloud GNO
     * that contains it; then anything in a collapsed group maps to that group's vertex. Subnet S
     * in merged cloud M, with M in collapsed group G, becomes G; an interface in G becomes G.
     * Otherwise the element itself comes back.
     */
    private Object getRemappedElement(Object topologyElement, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        Object remappedElement = topologyElement;

        if (topologyElement != null) {
            // Remap subnets to Gnos. Note that we don't remap interfaces.
            // We also make sure that we don't care if a subnet was a cloud or not
            if (topologyElement instanceof Ipv4Subnet) {
                Ipv4Subnet subnet = (Ipv4Subnet) topologyElement;
                Set<GenericNetworkObjectId> mergedClouds = model.getAssociatedGnos(subnet);

                if (mergedClouds != null && !mergedClouds.isEmpty()) {
                    // We return the first element of the merged cloud
                    remappedElement = mergedClouds.iterator().next();
                }
            }

            // And then remap potential collapsed group elements into their associated collapsed topology groups
            GroupIdentifier groupId = collapsedElements.getAssociatedGroup(remappedElement);

            if (groupId != null) {
                CollapsedTopologyGroup group = model.getCollapsedTopologyGroup(groupId);

                if (group != null) {
                    remappedElement = group;
                }
            }
        }

        return remappedElement;
    }

    /**
     * Links a subnet to another vertex; in this class the other end is a collapsed group.
     */
    private void addSubnetEdge(Ipv4Subnet subnet, Object object) {
        SubnetEdge subnetEdge = new SubnetEdge(subnet, object);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(subnetEdge) && !getTopologyInstance().containsSubnetEdge(subnetEdge)) {
            boolean edgeAdded = false;

            // edgeAdded keeps only the last topology's result, and that result decides whether the
            // model records the edge.
            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addSubnetEdge(subnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(subnetEdge);
            }
        }
    }

    /**
     * Thickness comes from the interface bandwidth through TopologyStyleUtils.
     */
    private InterfaceSubnetEdge createInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        long bandwidth = ifIdBwWrapper.getBandwidth();
        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);

        InterfaceSubnetEdge ifSubnetEdge = new InterfaceSubnetEdge(ifIdBwWrapper.getInterfaceId(), subnet, thickness);
        return ifSubnetEdge;
    }

    /**
     * Unlike the other add helpers, this one checks only the active topology, not the model,
     * before adding.
     */
    private void addInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, ifIdBwWrapper);

        if (!getTopologyInstance().containsInterfaceSubnetEdge(ifSubnetEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addInterfaceSubnetEdge(ifSubnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(ifSubnetEdge);
            }
        }
    }

    /**
     * The device name is carried on the edge; when the useDeviceName preference changes,
     * updateAllGnoSubnetEdgeToolTips is given fresh names for these edges.
     */
    private void addMergedCloudInterfaceEdge(GenericNetworkObjectId mergedCloudGnoId, String deviceName, Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        ValidationUtils.checkNull(mergedCloudGnoId);
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(ifIdBwWrapper);
        ValidationUtils.checkNull(subnet);

        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, ifIdBwWrapper);
        GnoSubnetEdge mergedCloudInterfaceEdge = new GnoSubnetEdge(mergedCloudGnoId, deviceName, ifSubnetEdge);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(mergedCloudInterfaceEdge) && !getTopologyInstance().containsMergedCloudInterfaceEdge(mergedCloudInterfaceEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addMergedCloudInterfaceEdge(mergedCloudInterfaceEdge);
            }

            if (edgeAdded) {
                model.addEdge(mergedCloudInterfaceEdge);
            }
        }
    }

    /**
     * Edge from a collapsed group to a merged cloud. It is keyed as a SubnetEdge between the
     * subnet and the group but added to the topologies through the GNO.
     */
    private void addMergedCloudToGroupEdge(GenericNetworkObjectId mergedCloudGnoId, Ipv4Subnet subnet, CollapsedTopologyGroup group) {
        ValidationUtils.checkNull(mergedCloudGnoId);
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(group);

        SubnetEdge subnetEdge = new SubnetEdge(subnet, group);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(subnetEdge) && !getTopologyInstance().containsSubnetEdge(subnetEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addMergedCloudToGroupEdge(mergedCloudGnoId, subnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(subnetEdge);
            }
        }
    }

    /**
     * Adds a subnet edge between a subnet, and an interface, given their potentially collapsed groups counterpart:
     * <ul>
     *     <li>Interface: Collapsed topology group</li>
     *     <li>Subnet: Collapsed topology group</li>
     *     <li>
     *         Subnet: Generic Network Object, if subnet was associated to a merged cloud
     *     </li>
     * </ul>
     *
     * @param subnet the source subnet
     * @param ifIdBwWrapper the target interface id and its bandwidth.
     *
     * @see #addSubnetEdge(Ipv4Subnet, Object)
     * @see #addInterfaceSubnetEdge(Ipv4Subnet, InterfaceIdBandwidthWrapper)
     * @see #addMergedCloudInterfaceEdge(GenericNetworkObjectId, String, Ipv4Subnet, InterfaceIdBandwidthWrapper)
     */
    private void addRemappedSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(ifIdBwWrapper);

        // Uses the current snapshot, so edges are added for the state that follows the latest
        // model change.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

        InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();

        // Only non-collapsed elements are added in the graph model
        Object remappedInterface = getRemappedElement(interfaceId, collapsedElements);
        Object remappedSubnet = getRemappedElement(subnet, collapsedElements);

        // Do not map invalid edges: both ends remapped to the same element are considered invalid.
        if (!areValidEdgeEndPoints(remappedSubnet, remappedInterface)) {
            return;
        }

        // None of those elements are collapsed.
        // In that case, we can simply add a subnet edge, using the native topology elements
        if (!collapsedElements.isCollapsedTopologyObject(remappedInterface) && !collapsedElements.isCollapsedTopologyObject(remappedSubnet)) {
            // The subnet may not have been added to the topology. In that case, we must add the subnet first.
            if (remappedSubnet == subnet) {
                // showSubnet still adds nothing when the subnet has no interfaces or belongs to a
                // GNO.
                showSubnet(subnet);
            }

            // Four end combinations are drawn: interface to subnet, interface to merged cloud,
            // group to subnet, and group to merged cloud. Any other mix is only logged.
            if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof Ipv4Subnet) {
                addInterfaceSubnetEdge(subnet, ifIdBwWrapper);
            } else if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId) remappedSubnet;
                String deviceName = getDeviceName(interfaceId.getDeviceSerial());
                addMergedCloudInterfaceEdge(mergedCloudGnoId, deviceName, subnet, ifIdBwWrapper);
            } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof Ipv4Subnet) {
                CollapsedTopologyGroup topologyGroup = (CollapsedTopologyGroup) remappedInterface;
                addSubnetEdge(subnet, topologyGroup);
            } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId) remappedSubnet;
                CollapsedTopologyGroup group = (CollapsedTopologyGroup) remappedInterface;
                addMergedCloudToGroupEdge(mergedCloudGnoId, subnet, group);
            } else {
                LOGGER.debug("Unexpected subnet edge remapped vertex types for {} --> {} or {} --> {}", subnet, remappedSubnet, interfaceId, remappedInterface);
            }
        }
    }

    private void removeSubnetEdge(Ipv4Subnet subnet, Object object) {
        SubnetEdge subnetEdge = new SubnetEdge(subnet, object);

        // The topologies are changed only when the model actually held the edge.
        if (model.removeEdge(subnetEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeSubnetEdge(subnetEdge);
            }
        }
    }

    private void removeInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceId interfaceId) {
        InterfaceSubnetEdge ifSubnetEdge = new InterfaceSubnetEdge(interfaceId, subnet);

        if (model.removeEdge(ifSubnetEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeInterfaceSubnetEdge(interfaceId, subnet);
            }
        }
    }

    private void removeMergedCloudInterfaceEdge(GenericNetworkObjectId mergedCloudId, InterfaceId interfaceId, Ipv4Subnet subnet) {
        ValidationUtils.checkNull(mergedCloudId);
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(subnet);

        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, new InterfaceIdBandwidthWrapper(interfaceId, 4294967295L));
        GnoSubnetEdge mergedCloudInterfaceEdge = new GnoSubnetEdge(mergedCloudId, "Placeholder", ifSubnetEdge);

        // The topologies are changed only when the model removed a matching edge.
        if (model.removeEdge(mergedCloudInterfaceEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeMergedCloudInterfaceEdge(mergedCloudInterfaceEdge);
            }
        }
    }

    /**
     * Removes a subnet edge between a subnet, and an interface, given their potentially collapsed group counterpart:
     * <ul>
     *     <li>Interface: Collapsed topology group</li>
     *     <li>Subnet: Collapsed topology group</li>
     *     <li>
     *         Subnet: Generic Network Object, if subnet was associated to a merged cloud
     *     </li>
     * </ul>
     */
    private void removeRemappedSubnetEdge(Ipv4Subnet subnet, InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(interfaceId);

        Object remappedSubnet = getRemappedElement(subnet, collapsedElements);
        Object remappedInterface = getRemappedElement(interfaceId, collapsedElements);

        // Ends that collapse into one vertex were never drawn as a remapped edge; only a plain
        // interface-to-subnet edge, if the model has one, is removed.
        if (!areValidEdgeEndPoints(remappedSubnet, remappedInterface)) {
            removeInterfaceSubnetEdge(subnet, interfaceId);
            return;
        }

        if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof Ipv4Subnet) {
            removeInterfaceSubnetEdge(subnet, interfaceId);
        } else if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof GenericNetworkObjectId) {
            GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId)remappedSubnet;
            removeMergedCloudInterfaceEdge(mergedCloudGnoId, interfaceId, subnet);
        } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof Ipv4Subnet) {
            CollapsedTopologyGroup group = (CollapsedTopologyGroup)remappedInterface;
            removeSubnetEdge(subnet, group);
        } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof GenericNetworkObjectId) {
            CollapsedTopologyGroup group = (CollapsedTopologyGroup)remappedInterface;
            removeSubnetEdge(subnet, group);
        } else {
            // Unlike the add path, which only logs, an unexpected combination here throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unexpected subnet edge remapped vertex types for " + subnet + " --> " +
                    remappedSubnet + " or " + interfaceId + " --> " + remappedInterface);
        }
    }

    /**
     * Adding a user-defined edge can change which elements count as collapsed, so snapshots taken
     * before and after the model change are reconciled before the edge is drawn.
     */
    private void addUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec) {
        ValidationUtils.checkNull(userDefinedEdgeSpec);

        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.addUserDefinedEdge(userDefinedEdgeSpec);

        // Reconcile elements between previously and after collapsed elements
        // Make sure that if some are not collapsed anymore, we add them to the topology.
        // We must do that by reconciling previous and after collapsed element lists.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);

        showRemappedUserDefinedEdge(userDefinedEdgeSpec);
    }

    /**
     * The bulk add does not take snapshots or reconcile them as the single add does; it only
     * stores the edges and draws each one with remapping.
     */
    private void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {
        ValidationUtils.checkNull(userDefinedEdgeSpecs);

        model.addUserDefinedEdges(userDefinedEdgeSpecs);

        for (EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec : userDefinedEdgeSpecs) {
            showRemappedUserDefinedEdge(userDefinedEdgeSpec);
        }
    }

    /**
     * Remaps both ends with the current snapshot. The edge is skipped when the ends become equal
     * non-interfaces, or when either remapped end is itself collapsed.
     */
    private void showRemappedUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec) {
        ValidationUtils.checkNull(userDefinedEdgeSpec);

        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

        Object vertex1 = userDefinedEdgeSpec.getFromVertex();
        Object vertex2 = userDefinedEdgeSpec.getToVertex();

        // remap vertex in case grouped
        vertex1 = getRemappedElement(vertex1, collapsedElements);
        vertex2 = getRemappedElement(vertex2, collapsedElements);

        if (areValidEdgeEndPoints(vertex1, vertex2)) {
            if (collapsedElements.isCollapsedTopologyObject(vertex1) || collapsedElements.isCollapsedTopologyObject(vertex2)) {
                // the user-defined edge contains a vertex that cannot be shown
                return;
            }

            UserDefinedEdge userDefinedEdge = userDefinedEdgeSpec.getEdge();

            final List<NetworkTopology> topologies = getTopologies();
            for (NetworkTopology topology : topologies) {
                topology.addUserDefinedEdge(userDefinedEdge, vertex1, vertex2, EdgeType.UNDIRECTED);
            }
        }
    }

    /**
     * Removes by edge object from every topology, whatever vertices the edge had been remapped to.
     */
    private void hideUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(userDefinedEdge);

        final List<NetworkTopology> topologies = getTopologies();
        for (NetworkTopology topology : topologies) {
            topology.removeUserDefinedEdgeInvalidate(userDefinedEdge);
        }
    }

    /**
     * The model drops the edge first, then the topologies, and the two snapshots are reconciled as
     * if an expand and a collapse had happened together.
     */
    private void removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(userDefinedEdge);

        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.removeUserDefinedEdge(userDefinedEdge);

        hideUserDefinedEdge(userDefinedEdge);

        // act as if we had called expand and collapse together. 
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);
    }

    private void removeUserDefinedEdges(Collection<UserDefinedEdge> userDefinedEdges) {
        ValidationUtils.checkNull(userDefinedEdges);

        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.removeUserDefinedEdges(userDefinedEdges);
        for (UserDefinedEdge userDefinedEdge : userDefinedEdges) {
            hideUserDefinedEdge(userDefinedEdge);
        }

        // act as if we had called expand and collapse together.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);
    }

    /**
     * Builds trunk links for a device's selected trunk ports that have a known connected interface
     * and no subnet. Ends are remapped with the current snapshot. Devices missing from the
     * connections map get an empty list.
     */
    private List<InterDeviceTrunkLink> createDeviceTrunkLinks(DeviceSerial deviceSerial) {
        if (monitorModel.getDevicesInterfaceConnectionsMap().containsKey(deviceSerial)) {
            List<InterDeviceTrunkLink> trunkLinks = new ArrayList<>();

            Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);

            for (InterfaceId interfaceId : interfaceIds) {
                TopologyInterfaceModel interfaceModel = model.getInterfaceModel(interfaceId);

                if (interfaceModel != null && interfaceModel.isTrunkPort()) {
                    if (model.hasConnectedToInterfaceId(interfaceId)) 
                    {
                        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

                        InterfaceId connectedToInterfaceId = model.getConnectedToInterfaceId(interfaceId);

                        if (interfaceModel.hasSubnet()) {
                            // There is a subnet connected on this interface so
                            // the interface
                            // will already be connected. Do not show a trunk
                            // link.
                            continue;
                        }

                        // remap vertex in case grouped
                        Object remappedInterfaceId = getRemappedElement(interfaceId, collapsedElements);
                        Object remappedConnectedToInterfaceId = getRemappedElement(connectedToInterfaceId, collapsedElements);

                        Long bandwidth = interfaceModel.getBandwidth();
                        // A fixed bandwidth is used when none is known, so a link width can still
                        // be computed.
                        if (bandwidth == null) {
                            // Do the best we can to create a link.
                            bandwidth = 0xFFFFFFFFL;
                        }
                        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);

                        // Ends remapped to the same group fail this check (neither is an
                        // InterfaceId), so links inside one collapsed group are not drawn.
                        if (areValidEdgeEndPoints(remappedInterfaceId, remappedConnectedToInterfaceId)) {
                            InterDeviceTrunkLink interDeviceTrunkLink;

                            // If both ends are in collapsed groups, the result is an
                            // InterGroupTrunkLink; otherwise it is an InterDeviceTrunkLink whose
                            // wrapper group is null for an ungrouped end. A in G1 and B ungrouped
                            // give (A, G1) to (B, null).
                            if (remappedInterfaceId instanceof CollapsedTopologyGroup && remappedConnectedToInterfaceId instanceof CollapsedTopologyGroup) {
                                CollapsedTopologyGroup group1 = (CollapsedTopologyGroup) remappedInterfaceId;
                                CollapsedTopologyGroup group2 = (CollapsedTopologyGroup) remappedConnectedToInterfaceId;
                                interDeviceTrunkLink = new InterGroupTrunkLink(new InterfaceIdGroupWrapper(interfaceId, group1), new 
                                        InterfaceIdGroupWrapper(connectedToInterfaceId, group2), thickness);
                            } else {
                                CollapsedTopologyGroup group1 = null;
                                if (remappedInterfaceId instanceof CollapsedTopologyGroup) {
                                    group1 = (CollapsedTopologyGroup) remappedInterfaceId;
                                }
                                CollapsedTopologyGroup group2 = null;
                                if (remappedConnectedToInterfaceId instanceof CollapsedTopologyGroup) {
                                    group2 = (CollapsedTopologyGroup) remappedConnectedToInterfaceId;
                                }
                                interDeviceTrunkLink = new InterDeviceTrunkLink(new 
                                        InterfaceIdGroupWrapper(interfaceId, group1), 
                                        new InterfaceIdGroupWrapper(connectedToInterfaceId, group2), thickness);
                            }
                            
                            interDeviceTrunkLink.setToolTip(getInterDeviceTrunkLinkTooltip(interfaceId,
                                    connectedToInterfaceId, bandwidth));
                            
                            // The label shows the same text as the tooltip.
                            interDeviceTrunkLink.setLabel(interDeviceTrunkLink.getToolTip());

                            trunkLinks.add(interDeviceTrunkLink);
                        }
                    }
                }
            }

            return trunkLinks;
        } else {
            return Collections.<InterDeviceTrunkLink> emptyList();
        }
    }

    /**
     * Empty when either router is unknown. Otherwise the HTML holds the bandwidth divided by 1000
     * before formatting (1000000000 becomes 1000000), then the host and interface name of each
     * end.
     */
    private String getInterDeviceTrunkLinkTooltip(InterfaceId interfaceId1, InterfaceId interfaceId2, long bandwidth) {
        RouterMonitorModel rmm1 = monitorModel.getRouter(interfaceId1.getDeviceSerial());
        RouterMonitorModel rmm2 = monitorModel.getRouter(interfaceId2.getDeviceSerial());
        if (rmm1 != null && rmm2 != null) {
            return "<HTML>" + NFResources.formatBPS(bandwidth / 1000) + " Link<br\\><br\\>" + rmm1.getHostName() + " - "
                    + interfaceId1.getInterfaceName() + " to<br\\>" + rmm2.getHostName() + " - " + interfaceId2.getInterfaceName()
                    + "</HTML>";
        } else {
            return "";
        }
    }

    /**
     * Draws a GNO's edges. For a merged cloud these are the edges of each member subnet to its
     * interfaces and the subnet's user-defined edges; for every GNO they include its own
     * user-defined edges. A GNO not in the model is ignored.
     */
    private void addGnoEdges(GenericNetworkObjectId gnoId) {
        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);
        if (gno != null) {
            if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                // Add edges between merged cloud GNO and subnets
                // contained in GNO.
                Set<Ipv4Subnet> subnets = gno.getSubnets();
                for (Ipv4Subnet subnet : subnets) {
                    Set<InterfaceIdBandwidthWrapper> subnetIfIds = model.getAssociatedInterfacesBw(subnet);
                    if (subnetIfIds != null) {
                        for (InterfaceIdBandwidthWrapper interfaceId : subnetIfIds) {
                            addRemappedSubnetEdge(subnet, interfaceId);
                        }
                    }

                    Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);
                    for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
                        // Add edges between one of the group's subnets and
                        // another GNO object.
                        showRemappedUserDefinedEdge(subnetUserDefinedEdgeSpec);
                    }
                }
            }

            Set<EdgeSpec<Object, UserDefinedEdge>> gnoUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(gnoId);
            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

            for (EdgeSpec<Object, UserDefinedEdge> gnoUserDefinedEdgeSpec : gnoUserDefinedEdgeSpecs) {
                Object fromVertex = gnoUserDefinedEdgeSpec.getFromVertex();
                Object toVertex = gnoUserDefinedEdgeSpec.getToVertex();

                GenericNetworkObjectId gnoIdVertex = null;
                // Only GNO-to-GNO edges pick an other end here; edges to other vertex types go
                // straight to showRemappedUserDefinedEdge.
                if (gnoId.equals(fromVertex) && toVertex instanceof GenericNetworkObjectId) {
                    gnoIdVertex = (GenericNetworkObjectId) toVertex;
                } else if (gnoId.equals(toVertex) && fromVertex instanceof GenericNetworkObjectId) {
                    gnoIdVertex = (GenericNetworkObjectId) fromVertex;
                }

                if (gnoIdVertex != null && !collapsedElements.isCollapsedTopologyObject(gnoIdVertex)) {
                    // The GNO at the other end of a user-defined edge between
                    // two GNOs is not necessarily shown yet, so it is added
                    // explicitly before the edge is shown.
                    if (!getTopologyInstance().containsGno(gnoIdVertex)) {
                        showGno(gnoIdVertex);
                    }
                }

                showRemappedUserDefinedEdge(gnoUserDefinedEdgeSpec);
            }

            // Every user-defined edge from the annotation manager is drawn again, not only this
            // GNO's, each through the same remapping checks.
            for (EdgeSpec<Object, UserDefinedEdge> edge : annotationManager.getUserDefinedEdges()) {
                showRemappedUserDefinedEdge(edge);
            }
        }
    }

    private void addGno(GenericNetworkObject gno, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
            // The subnets should be hidden from the topology when merged.
            for (Ipv4Subnet gnoSubnet : gnoSubnets) {
                // Subnets are hidden before the model learns of the GNO, because hideSubnet does
                // nothing for a subnet that already has an associated GNO.
                if (!collapsedElements.isCollapsedTopologyObject(gnoSubnet)) {
                    removeSubnetEdges(gnoSubnet, collapsedElements);
                    hideSubnet(gnoSubnet);
                }
            }
        }

        model.addOrUpdateGenericNetworkObject(gno);
        GenericNetworkObjectId gnoId = gno.getId();

        showGno(gnoId);
    }

    /**
     * Adds the vertex to every topology before its edges, so the edges have an end to attach to.
     */
    private void showGno(GenericNetworkObjectId gnoId) {
        final List<NetworkTopology> topologies = getTopologies();
        for (NetworkTopology topology : topologies) {
            topology.addGenericNetworkObject(gnoId);
        }

        addGnoEdges(gnoId);
    }

    /**
     * Must run while the GNO is still in the model, since its type and subnets are read from
     * there. Subnet edges are removed only when the GNO itself is not collapsed.
     */
    private void removeGnoEdges(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);
        if (gno != null) {
            switch (gno.getType()) {
                case MERGED_CLOUDS: {
                    if (!collapsedElements.isCollapsedTopologyObject(gnoId)) {
                        // only remove elements if gno is not collapsed.. 
                        // they are not visible anyway
                        Set<Ipv4Subnet> subnets = gno.getSubnets();
                        for (Ipv4Subnet subnet : subnets) {
                            Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);
                            if (ifIdBwWrappers != null) {
                                for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
                                    InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();
                                    removeRemappedSubnetEdge(subnet, interfaceId, collapsedElements);
                                }
                            }

                            Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model
                                    .getUserDefinedEdgeSpecsForVertex(subnet);
                            for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
                                UserDefinedEdge userDefinedEdge = subnetUserDefinedEdgeSpec.getEdge();
                                hideUserDefinedEdge(userDefinedEdge);
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            Set<EdgeSpec<Object, UserDefinedEdge>> gnoUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(gnoId);
            for (EdgeSpec<Object, UserDefinedEdge> gnoUserDefinedEdgeSpec : gnoUserDefinedEdgeSpecs) {
                UserDefinedEdge userDefinedEdge = gnoUserDefinedEdgeSpec.getEdge();
                hideUserDefinedEdge(userDefinedEdge);
            }
        }
    }

    /**
     * Edges go first, then the vertex, which is deselected before removal.
     */
    private void hideGno(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        removeGnoEdges(gnoId, collapsedElements);

        for (NetworkTopology topology : getTopologies()) {
            // de-select it, before we remove it.
            topology.setVertexSelected(gnoId, false);

            topology.removeGenericNetworkObject(gnoId);
        }
    }

    /**
     * Order matters. The GNO is hidden while the model still knows it, and read before the model
     * drops it. Only after that removal can showSubnet show the former member subnets, because it
     * skips any subnet that still has a GNO.
     */
    private void removeGno(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        hideGno(gnoId, collapsedElements);

        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);

        model.removeGenericNetworkObject(gnoId);

        if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // The subnets should reappear in the topology.
            Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
            for (Ipv4Subnet gnoSubnet : gnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(gnoSubnet)) {
                    showSubnet(gnoSubnet);
                    addSubnetEdges(gnoSubnet);
                }
            }
        }
    }

    /**
     * Edges are removed under the previous snapshot before the model is updated, so they are found
     * under the mapping they were drawn with.
     */
    private void updateGno(GenericNetworkObject newGno, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
        GenericNetworkObjectId gnoId = newGno.getId();

        // remove the gno Edges b4 it is replaced in the model so that it is removed from topology
        removeGnoEdges(gnoId, previousCollapsedElements);

        GenericNetworkObject oldGno = model.getGenericNetworkObject(gnoId);
        // Type transitions: changing to a merged cloud hides the new subnets before the model
        // update. Changing from a merged cloud re-shows the old subnets after it. Merged cloud to
        // merged cloud hides added subnets before the update and shows removed ones after. Any
        // other pair only updates the model.
        if (oldGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // Only hide subnets if we are going to merged cloud type.
            Set<Ipv4Subnet> newGnoSubnets = newGno.getSubnets();
            for (Ipv4Subnet newGnoSubnet : newGnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!previousCollapsedElements.isCollapsedTopologyObject(newGnoSubnet)) {
                    removeSubnetEdges(newGnoSubnet, previousCollapsedElements);
                    hideSubnet(newGnoSubnet);
                }
            }
            model.addOrUpdateGenericNetworkObject(newGno);
        } else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS) {
            removeGnoEdges(gnoId, previousCollapsedElements);
            // Only show subnets if we are NOT going to merged cloud type.
            model.addOrUpdateGenericNetworkObject(newGno);

            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
            // show all old gno subnets now
            Set<Ipv4Subnet> oldGnoSubnets = oldGno.getSubnets();
            for (Ipv4Subnet oldGnoSubnet : oldGnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(oldGnoSubnet)) {
                    showSubnet(oldGnoSubnet);
                    addSubnetEdges(oldGnoSubnet);
                }
            }
        } else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // subnets in merged cloud GNO have changed.
            Set<Ipv4Subnet> oldGnoSubnets = oldGno.getSubnets();
            Set<Ipv4Subnet> newGnoSubnets = newGno.getSubnets();

            // handle addition of subnet case
            Set<Ipv4Subnet> addedSubnets = CollectionUtils.setDifference(newGnoSubnets, oldGnoSubnets);
            for (Ipv4Subnet addedSubnet : addedSubnets) {
                // we only expect non collapsed elements in topology
                if (!previousCollapsedElements.isCollapsedTopologyObject(addedSubnet)) {
                    removeSubnetEdges(addedSubnet, previousCollapsedElements);
                    hideSubnet(addedSubnet);
                }
            }
            model.addOrUpdateGenericNetworkObject(newGno);

            // handle removal of subnet case              
            Set<Ipv4Subnet> removedSubnets = CollectionUtils.setDifference(oldGnoSubnets, newGnoSubnets);
            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
            for (Ipv4Subnet removedSubnet : removedSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(removedSubnet)) {
                    showSubnet(removedSubnet);
                    addSubnetEdges(removedSubnet);
                }
            }
        } else {
            model.addOrUpdateGenericNetworkObject(newGno);
        }

        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        
        // A GNO that has just become collapsed is hidden with the previous snapshot, which matches
        // what is drawn; otherwise its edges are redrawn under the new state.
        if (!previousCollapsedElements.isCollapsedTopologyObject(gnoId) && collapsedElements.isCollapsedTopologyObject(gnoId)) {
            // prev not collapsed but now it has become collapsed
            hideGno(gnoId, previousCollapsedElements);
        } else {
            addGnoEdges(gnoId);
        }

        // Other GNOs that became collapsed through this change are hidden as well.
        Set<Object> hiddenElements = CollectionUtils.setDifference(collapsedElements.getCollapsedElements(), previousCollapsedElements.getCollapsedElements());
        for (Object hiddenElement : hiddenElements) {            
            if (hiddenElement instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId hiddenGnoId = (GenericNetworkObjectId) hiddenElement;
                hideGno(hiddenGnoId, previousCollapsedElements);
            }
        }
    }
    /**
     * The useDeviceName preference picks the system name; otherwise the host name is used.
     */
    private String getDeviceName(DeviceInfo deviceInfo) {
        return clientPreferences.getUseDeviceNamePreference() ? deviceInfo.getSystemName() : deviceInfo.getHostName();
    }

    /**
     * Falls back to the historical system name, then to the serial string, when no current device
     * info exists.
     */
    private String getDeviceName(DeviceSerial deviceSerial) {
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            if (historicalDeviceInfo != null) {
                return historicalDeviceInfo.getDeviceSystemName();
            } else {
                return deviceSerial.getSerialString();
            }
        } else {
            return getDeviceName(deviceInfo);
        }
    }

    /**
     * Performs collapse of the specified groups.
     *
     * @param collapsingGroups               the groups to collapse
     * @param previousCollapsedElements      the previous collapsed elements
     * @param groupsAssociatedElementsMap    the Map that contains as a key the id of the group that is to be collapsed and as a value the group's associated elements
     */
    private void performCollapse(final Set<Group2> collapsingGroups, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap) {

        if (collapsingGroups.isEmpty()) {

            return;
        }

        // Members of all collapsing groups; they are used both for hiding and for rebuilding
        // links.
        List<DeviceSerial> allCollapsingDevices = new ArrayList<>();
        for (Group2 collapsingGroup : collapsingGroups) {

            GroupIdentifier collapsingGroupId = collapsingGroup.getId();
            allCollapsingDevices.addAll(collapsingGroup.getMembers());

            // Group vertices are swapped in first, so the edges restored later have a group vertex
            // to end on.
            showGroup(collapsingGroupId);
        }

        // Remove the exclusive elements and the non-exclusive edges of the collapsing groups.
        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            // Group elements are removed with the snapshot from before the collapse, which matches
            // what is drawn.
            removeExclusiveElements(groupElements, previousCollapsedElements);
            removeNonExclusiveEdges(groupElements, previousCollapsedElements);
        }

        // Remove all inter-device links.
        removeAllInterDeviceLinks(allCollapsingDevices);

        // Snapshot taken after the caller updated the model's groups; it is used to hide each
        // member device.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        for (DeviceSerial collapsingMember : allCollapsingDevices) {

            model.setDeviceCollapsedState(collapsingMember, SystemTopologyModel.CollapsedState.COLLAPSED);

            hideDevice(collapsingMember, collapsedElements, false);
        }

        for (Group2 collapsingGroup : collapsingGroups) {

            GroupIdentifier collapsingGroupId = collapsingGroup.getId();

            model.setGroupCollapsedState(collapsingGroupId, SystemTopologyModel.CollapsedState.COLLAPSED);
        }

        // Redraw inter-device links.
        redrawInterDeviceLinks(allCollapsingDevices);

        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            // Shared edges are redrawn under the new state, now ending on group vertices.
            restoreNonExclusiveEdges(groupElements);
        }

        repaint();
    }

    /**
     * Performs expand of the specified groups.
     *
     * @param updatedGroupsMap                     the expanding groups
     */
    private void performExpand(Map<GroupIdentifier, Group2> updatedGroupsMap, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap ) {

        // Order: show members and rebuild links, remove shared edges under the old snapshot, mark
        // members and groups EXPANDED with their backgrounds swapped back, then restore exclusive
        // elements and shared edges and rebuild all members' links.
        if (updatedGroupsMap.isEmpty()) {

            return;
        }

        List<DeviceSerial> allExpandingGroupMembers = new ArrayList<>();
        for (Group2 expandingGroup : updatedGroupsMap.values()) {
            GroupIdentifier groupId = expandingGroup.getId();

            Set<DeviceSerial> expandingGroupMembers = expandingGroup.getMembers();
            allExpandingGroupMembers.addAll(expandingGroupMembers);

            if (!expandingGroupMembers.isEmpty()) {

                // Members the model does not hold are skipped.
                for (DeviceSerial expandingGroupMember : expandingGroupMembers) {
                    if (model.hasDevice(expandingGroupMember)) {
                        expandGroupMember(expandingGroup.getId(), expandingGroupMember);
                    }
                }

                // redrawInterDeviceLinks with a group id returns at once unless the group service
                // reports the group as collapsed.
                redrawInterDeviceLinks(groupId);
            }
        }

        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            removeNonExclusiveEdges(groupElements, previousCollapsedElements);
        }

        // Remove all inter-device links.
        removeAllInterDeviceLinks(allExpandingGroupMembers);

        for (DeviceSerial expandedGroupMember : allExpandingGroupMembers) {
            model.setDeviceCollapsedState(expandedGroupMember, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        for (Map.Entry<GroupIdentifier, Group2> entry : updatedGroupsMap.entrySet()) {
            GroupIdentifier expandedGroupId = entry.getKey();

            hideGroup(expandedGroupId);

            model.setGroupCollapsedState(expandedGroupId, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        // Exclusive elements and shared edges are restored only after the group vertices have been
        // swapped back and the states set to EXPANDED.
        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            restoreExclusiveElements(groupElements);
            restoreNonExclusiveEdges(groupElements);
        }
        redrawInterDeviceLinks(allExpandingGroupMembers);

        repaint();
    }

    /**
     * Processes the removed groups and the removed collapsed members of an edited collection of topology groups.
     *
     * @param result the result of the given edit on the specified groups
     */
    private void handleGroupEditRemovedGroupsAndCollapsedMembers(final GroupsChangedEvent result, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        // The currently-removed groups.
        Set<GroupIdentifier> groupIdsToRemove = result.getRemovedGroupIds();
        // The group ids of the groups to hide.
        Set<GroupIdentifier> groupIdsToHide = new LinkedHashSet<>();

        // A Map of the currently removed members. The keys of this Map are the ids of the groups and the corresponding values are a set of the removed
        // device serials that belonged to those groups.
        Map<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMap = result.getRemovedMembersMap();
        // The new groups resulting from the edit.
        Map<GroupIdentifier, Group2> updatedGroupsMap = result.getAddedAndUpdatedGroupsMap();
        // The expanded devices.
        Map<DeviceSerial, Group2> expandingDevicesMap = new LinkedHashMap<>();
        // The collapsed groups before the edit, that have some of their members removed. This does not include groups that are being
        // removed.
        Set<GroupIdentifier> collapsedNonRemovedGroupsWithRemovedMembers = new LinkedHashSet<>();
        // Members removed from a group that was collapsed before the edit become expanding
        // devices, mapped to that original group. Groups that survive the edit are recorded
        // separately.
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Group2 originalGroup = result.getOriginalUpdatedGroup(groupId);

            // Only groups that were collapsed before the edit are considered.
            if (originalGroup != null && originalGroup.isCollapsed()) {

                if (!groupIdsToRemove.contains(groupId)) {

                    collapsedNonRemovedGroupsWithRemovedMembers.add(groupId);
                }

                Set<DeviceSerial> removedMembersSet = entry.getValue();
                for (DeviceSerial removedMember : removedMembersSet) {
                    expandingDevicesMap.put(removedMember, originalGroup);
                }
            }
        }

        Map<GroupIdentifier, AssociatedTopologyElements> expandingGroupsElements = new LinkedHashMap<>(groupIdsToHide.size());
        for (GroupIdentifier groupIdToHide : groupIdsToHide) {
            AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToHide);
            expandingGroupsElements.put(groupIdToHide, groupElements);
        }
        // Elements of removed groups are read before the model update below drops those groups.
        for (GroupIdentifier groupIdToRemove : groupIdsToRemove) {
            AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToRemove);
            expandingGroupsElements.put(groupIdToRemove, groupElements);
        }

        // Elements of all expanding devices, taken while the model still has them collapsed.
        AssociatedTopologyElements expandedDevicesAssociatedTopologyElements = model.getAssociatedElements(expandingDevicesMap.keySet());


        // Elements of surviving, previously collapsed groups as they were before the update, used
        // to remove edges. The map built after the update is used to restore them.
        Map<GroupIdentifier, AssociatedTopologyElements> previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap = new LinkedHashMap<>();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {

            GroupIdentifier groupId = entry.getKey();
            if (groupIdsToRemove.contains(groupId)) {

                continue;
            }

            Group2 originalGroup = result.getOriginalUpdatedGroup(groupId);
            if (originalGroup != null && originalGroup.isCollapsed()) {

                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap.put(groupId, groupElements);
            }
        }

        // Update the edited groups in the model and remove the removed groups.
        model.addOrUpdateGroups(updatedGroupsMap.values(), false);
        // Topology vertices are removed before the model forgets the groups, because removeGroups
        // reads their collapsed state and vertex objects from the model.
        removeGroups(groupIdsToRemove);
        model.removeGroups(groupIdsToRemove);

        Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithRemovedMembersAssociatedElementsMap = new LinkedHashMap<>();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {

            GroupIdentifier groupId = entry.getKey();
            if (groupIdsToRemove.contains(groupId)) {

                continue;
            }

            // Only surviving groups that are still collapsed after the edit have their shared
            // edges restored.
            Group2 updatedGroup = result.getUpdatedGroup(groupId);
            if (updatedGroup != null && updatedGroup.isCollapsed()) {

                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                collapsedGroupsWithRemovedMembersAssociatedElementsMap.put(groupId, groupElements);
            }
        }

        // Marked EXPANDED before the start step shows them, so remapping treats them as visible.
        for (DeviceSerial deviceSerial : expandingDevicesMap.keySet()) {
            model.setDeviceCollapsedState(deviceSerial, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        // Start the removing of groups and collapsed group members.
        startRemovingGroupsAndCollapsedGroupMembers(expandingDevicesMap, expandingGroupsElements, expandedDevicesAssociatedTopologyElements,
                previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap, collapsedGroupsWithRemovedMembersAssociatedElementsMap,
                previousCollapsedElements);

        // End the removing of groups and collapsed group members.
        endRemovingGroupsAndCollapsedGroupMembers(groupIdsToHide);
    }

    /**
     * Processes the added groups and collapsed members of an edited collection of topology groups.
     *
     * @param result the result of the given edit on the specified groups
     */
    private void handleGroupEditAddedGroupsAndCollapsedMembers(final GroupsChangedEvent result, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        // Handle any added groups.
        Set<GroupIdentifier> addedGroupIds = result.getAddedGroupIds();

        Set<Group2> collapsingGroups;
        Map<GroupIdentifier, AssociatedTopologyElements> collapsingGroupsAssociatedElementsMap;
        Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithCollapsingMembersAssociatedElementsMap = new LinkedHashMap<>();

        // Every added group is handled as collapsing, and its elements are captured before
        // showGroup changes the view.
        if (!addedGroupIds.isEmpty()) {

            collapsingGroups = new LinkedHashSet<>();
            collapsingGroupsAssociatedElementsMap = new LinkedHashMap<>(addedGroupIds.size());

            for (GroupIdentifier addedGroupId : addedGroupIds) {

                Group2 addedGroup = result.getAddedGroup(addedGroupId);
                collapsingGroups.add(addedGroup);

                AssociatedTopologyElements groupElements = model.getAssociatedElements(addedGroupId);
                collapsingGroupsAssociatedElementsMap.put(addedGroupId, groupElements);
            }

        } else {

            collapsingGroups = Collections.emptySet();
            collapsingGroupsAssociatedElementsMap = Collections.emptyMap();
        }

        // Handle any added group members.
        Set<DeviceSerial> devicesToHide = new LinkedHashSet<>();

        Map<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMap = result.getAddedMembersMap();
        Map<GroupIdentifier, Group2> updatedGroupsMap = result.getAddedAndUpdatedGroupsMap();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : addedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Group2 updatedGroup = updatedGroupsMap.get(groupId);

            // Only the added members of collapsed groups are hidden.
            if (updatedGroup != null && updatedGroup.isCollapsed()) {
                Set<DeviceSerial> addedMembersSet = entry.getValue();
                devicesToHide.addAll(addedMembersSet);

                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                collapsedGroupsWithCollapsingMembersAssociatedElementsMap.put(groupId, groupElements);

                // need to preserve old collapsed states if the group was already collapsed
                SystemTopologyModel.CollapsedState groupCollapsedState = model.getGroupCollapsedState(groupId);
                // The state read just before is written back after the update, so a group that was
                // already collapsed keeps its state.
                model.addOrUpdateGroup(updatedGroup, false);
                model.setGroupCollapsedState(groupId, groupCollapsedState);


            }
        }

        // Start the adding of groups and collapsed group members.
        startAddingGroupsAndCollapsedGroupMembers(collapsingGroups);

        // Taken after the new groups are shown, for the devices about to be hidden.
        AssociatedTopologyElements collapsingDevicesAssociatedTopologyElements = model.getAssociatedElements(devicesToHide);

        // End the adding of groups and collapsed group members.
        endAddingGroupsAndCollapsedGroupMembers(devicesToHide, collapsingDevicesAssociatedTopologyElements,
                collapsedGroupsWithCollapsingMembersAssociatedElementsMap, collapsingGroupsAssociatedElementsMap,
                previousCollapsedElements);
    }

    //==========================================================================
    // Implementation of ModelSubscriber.
    //==========================================================================
    public void update(final ModelEvent event) {
    }

    //==========================================================================
    // Implementation of GroupServiceChangeListener.
    //==========================================================================
    @Override
    public void groupSettingsChanged(GroupsChangedEvent event) {

        // Fast path for exactly one CHANGE_COLLAPSED_STATE op: snapshot, capture each group's
        // elements, update the model, then collapse or expand. Events made only of DELETE_DEVICE
        // just update the groups; every other edit runs the removed-then-added handlers.
        if (event.getUpdateTypes().equals(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && event.getGroupChangeOps().size() == 1) {

            GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);
            if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {

                CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                if (event.hasGroupChanges()) {

                    // Store the added, edited and updated groups.
                    Map<GroupIdentifier, Group2> updatedGroupsMap = event.getAddedAndUpdatedGroupsMap();

                    CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

                    Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap = new LinkedHashMap<>();
                    // Elements are captured before model.addOrUpdateGroups, so they reflect the
                    // state before the change.
                    for (GroupIdentifier updatedGroupId : updatedGroupsMap.keySet()) {

                        AssociatedTopologyElements groupElements = model.getAssociatedElements(updatedGroupId);
                        groupsAssociatedElementsMap.put(updatedGroupId, groupElements);
                    }

                    model.addOrUpdateGroups(updatedGroupsMap.values(), false);

                    // Members' associated elements are requested after the update; the results are
                    // discarded.
                    for (GroupIdentifier updatedGroupId : updatedGroupsMap.keySet()) {
                        Group2 updatedGroup = model.getGroup(updatedGroupId);
                        if (updatedGroup != null) {
                            Set<DeviceSerial> updatedGroupMembers = updatedGroup.getMembers();
                            for (DeviceSerial updatedGroupMember : updatedGroupMembers) {

                                model.getAssociatedElements(updatedGroupMember);
                            }
                        }
                    }

                    if (collapsedStateChangeOp.getNewIsCollapsed()) {

                        performCollapse(new HashSet<>(updatedGroupsMap.values()), previousCollapsedElements, groupsAssociatedElementsMap);
                    } else {

                        performExpand(updatedGroupsMap, previousCollapsedElements, groupsAssociatedElementsMap);
                    }

                    // On this path, listeners are notified only when the event has group changes.
                    groupServiceChangeListeners.getDispatchingProxy().groupSettingsChanged(event);
                }
            }

        } else {
            if (event.getUpdateTypes().equals(EnumSet.of(GroupChangeOp.Type.DELETE_DEVICE))) {

                Map<GroupIdentifier, Group2> updatedGroupsMap = event.getAddedAndUpdatedGroupsMap();
                model.addOrUpdateGroups(updatedGroupsMap.values(), true);

            } else {

                CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

                // Handle any removed groups and collapsed members.
                handleGroupEditRemovedGroupsAndCollapsedMembers(event, previousCollapsedElements);

                // Handle any added groups and collapsed members.
                handleGroupEditAddedGroupsAndCollapsedMembers(event, previousCollapsedElements);
            }

            // Propagate the event to the subscribed group service change listeners.
            groupServiceChangeListeners.getDispatchingProxy().groupSettingsChanged(event);
        }
    }

    //==========================================================================
    // Inter-device link methods.
    //==========================================================================

    /**
     * Updates the interface id connections and queues a refresh of the inter-device links of the specified devices.
     *
     * @param deviceSerials the device serials to process
     */
    private void processBatchedInterfaceConnectionsUpdates(final Collection<DeviceSerial> deviceSerials) {

        ValidationUtils.checkNull(deviceSerials);

        // Batches that arrive before init, or empty ones, are dropped; init builds the full map
        // itself.
        if (!isTopologyInitialized || deviceSerials.isEmpty()) {

            return;
        }

        // Compile the interface id connections map only after this instance has been initialized.
        Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(monitorModel.getDevicesInterfaceConnectionsMap());
        model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // Queue the inter-device links re-calculation task.
        queueInterDeviceLinksRefreshTask(deviceSerials);

        // Fire the event to monitor model listeners.
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap = new LinkedHashMap<>();
        for (DeviceSerial deviceSerial : deviceSerials) {

            // Devices without connections are reported with an empty map instead of null.
            Map<Integer, InterfaceInfoConnection> ifConnectionsMap = monitorModel.getDevicesInterfaceConnectionsMap().get(deviceSerial);
            changedDeviceIfConnectionsMap.put(deviceSerial, ifConnectionsMap != null ? ifConnectionsMap : Collections.<Integer, InterfaceInfoConnection>emptyMap());
        }
        monitorModelListeners.getDispatchingProxy().interfaceConnectionsChanged(changedDeviceIfConnectionsMap);
    }

    /**
     * Queues a refresh of the inter-device links of the specified device.
     *
     * @param deviceSerial  the device serial to process
     */
    private void queueInterDeviceLinksRefreshTask(final DeviceSerial deviceSerial) {

        ValidationUtils.checkNull(deviceSerial);
        queueInterDeviceLinksRefreshTask(Collections.singletonList(deviceSerial));
    }

    /**
     * Queues a refresh of the inter-device links of the specified devices.
     *
     * @param deviceSerials the device serials to process
     */
    private void queueInterDeviceLinksRefreshTask(final Collection<DeviceSerial> deviceSerials) {

        ValidationUtils.checkNull(deviceSerials);

        // Only queues the serials; the refresh runs later in
        // processQueuedInterDeviceLinksRefreshTasks.
        interDeviceLinkBatchingProcessor.accept(deviceSerials);
    }

    /**
     * Updates the inter-device links of the queued devices and redraws them in the topologies.
     *
     * @param queuedDevices the device serials to process
     */
    private void processQueuedInterDeviceLinksRefreshTasks(final Collection<DeviceSerial> queuedDevices) {

        ValidationUtils.checkNull(queuedDevices);

        // Same guard as the connection batch: nothing is done before init or for an empty batch.
        if (!isTopologyInitialized || queuedDevices.isEmpty()) {

            return;
        }

        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        try {
            Map<DeviceSerial, List<InterDeviceTrunkLink>> devicesTrunkLinksMap = new LinkedHashMap<>();
            List<InterDeviceTrunkLink> newDeviceTrunkLinks = new ArrayList<>();
            for (DeviceSerial queuedDevice : queuedDevices) {
                List<InterDeviceTrunkLink> newTrunkLinks = createDeviceTrunkLinks(queuedDevice);
                if (!newTrunkLinks.isEmpty()) {
                    // Only devices with at least one link are put in the map.
                    devicesTrunkLinksMap.put(queuedDevice, newTrunkLinks);
                    newDeviceTrunkLinks.addAll(newTrunkLinks);
                }
            }

            // The model takes the new links and returns the ones it held before, which the
            // topologies diff against.
            List<InterDeviceTrunkLink> previousDeviceTrunkLinks = model.setInterDeviceTrunkLinks(devicesTrunkLinksMap);

            boolean needsRepaint = false;
            for (NetworkTopology topology : getTopologies()) {
                // |= evaluates every topology's redraw even after one has already reported a
                // change.
                needsRepaint |= topology.redrawInterDeviceLinks(previousDeviceTrunkLinks, newDeviceTrunkLinks);
            }

            if (needsRepaint) {
                repaint();
            }
        } catch (IllegalStateException e) {
            LOGGER.error("", e);
        } finally {
            if (!queuedDevices.isEmpty()) {
                logTimeDuration(debugStartTime, () -> "Inter-device links refreshed for " + queuedDevices.size() + " devices: " + queuedDevices);
            }
        }
    }

    /**
     * Takes the active view's current VIEW-layer scale as the threshold that the scaling listener
     * compares zoom changes against.
     */
    public void setGroupAutoCollapseThreshold() {

        double groupAutoCollapseThreshold = getTopologyInstance().getView().getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
        model.setGroupAutoCollapseThreshold(groupAutoCollapseThreshold);
    }

    public void setGroupAutoCollapseThreshold(final double threshold) {
        model.setGroupAutoCollapseThreshold(threshold);
    }

    public void resetGroupAutoCollapseThreshold() {
        model.resetGroupAutoCollapseThreshold();
    }

    /**
     * Only forwarded; group status changes do not alter the topologies here.
     */
    @Override
    public void groupStatusChanged(final GroupStatusChangedEvent event) {
        groupServiceChangeListeners.getDispatchingProxy().groupStatusChanged(event);
    }

    /**
     * Hides the user-defined edges, GNOs, merged clouds and subnets owned only by the given device
     * or group. allCollapsedElements must match what is drawn, because edge removal remaps with
     * it.
     */
    private void removeExclusiveElements(final AssociatedTopologyElements associatedElements, final CollapsedGroupsAssociatedTopologyElements allCollapsedElements) {
        //Remove the exclusive single UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUdlSpecs = associatedElements.getExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> exclusiveUdlSpec : exclusiveUdlSpecs) {
            final UserDefinedEdge exclusiveUdl = exclusiveUdlSpec.getEdge();
            hideUserDefinedEdge(exclusiveUdl);
        }
        //Hide the exclusive generic network objects
        final Set<GenericNetworkObjectId> exclusiveGnoIds = associatedElements.getExclusiveGnos();
        for (final GenericNetworkObjectId exclusiveGnoId : exclusiveGnoIds) {
            hideGno(exclusiveGnoId, allCollapsedElements);
        }
        //Hide the exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> exclusiveMergedCloudGnoIds = associatedElements.getExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId exclusiveMergedCloudGnoId : exclusiveMergedCloudGnoIds) {
            hideGno(exclusiveMergedCloudGnoId, allCollapsedElements);
        }
        //Remove the edges to exclusive subnets
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = associatedElements.getExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetEntry : exclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = exclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> exclusiveSubnetInterfaces = exclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper exclusiveSubnetInterface : exclusiveSubnetInterfaces) {
                final InterfaceId interfaceId = exclusiveSubnetInterface.getInterfaceId();
                removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
            }
            //Hide the exclusive subnets
            if (getTopologyInstance().containsSubnet(subnet)) {
                for (final NetworkTopology topology : getTopologies()) {
                    topology.removeSubnet(subnet);
                }
            }
        }
    }

    /**
     * Reverse of removeExclusiveElements: merged clouds first, then subnets that are still in the
     * model and have no GNO, then GNOs, then user-defined edges last so their ends exist.
     */
    private void restoreExclusiveElements(final AssociatedTopologyElements associatedElements) {
        //Show the exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> exclusiveMergedCloudGnoIds = associatedElements.getExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId exclusiveMergedCloudGnoId : exclusiveMergedCloudGnoIds) {
            showGno(exclusiveMergedCloudGnoId);
        }
        //Show the exclusive subnets
        final Set<Ipv4Subnet> exclusiveSubnets = associatedElements.getExclusiveSubnets();
        for (final Ipv4Subnet exclusiveSubnet : exclusiveSubnets) {
            if (!model.hasAssociatedGno(exclusiveSubnet) && model.hasSubnet(exclusiveSubnet)) {
                showSubnet(exclusiveSubnet);
            }
        }
        //Show the exclusive generic network objects
        final Set<GenericNetworkObjectId> exclusiveGnoIds = associatedElements.getExclusiveGnos();
        for (final GenericNetworkObjectId exclusiveGnoId : exclusiveGnoIds) {
            showGno(exclusiveGnoId);
        }
        //Restore the exclusive UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUdlSpecs = associatedElements.getExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> exclusiveUdlSpec : exclusiveUdlSpecs) {
            showRemappedUserDefinedEdge(exclusiveUdlSpec);
        }
    }

    /**
     * Remove the non exclusive UDLs and subnet edges so that they can be restored afterwards.
     * @param associatedElements - the associated topology elements that are to be restored
     * @param allCollapsedElements - the collapsed elements used to remap the removed edges
     */
    private void removeNonExclusiveEdges(final AssociatedTopologyElements associatedElements, final CollapsedGroupsAssociatedTopologyElements allCollapsedElements) {
        //Remove the non exclusive UDLs that will be restored
        final Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUdlSpecs = associatedElements.getNonExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> nonExclusiveUdlSpec : nonExclusiveUdlSpecs) {
            final UserDefinedEdge nonExclusiveUdl = nonExclusiveUdlSpec.getEdge();
            hideUserDefinedEdge(nonExclusiveUdl);
        }
        //Remove the edges of exclusive subnets that are remapped to non exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> nonExclusiveMergedClouds = associatedElements.getNonExclusiveMergedCloudGnos();
        // Exclusive subnets that map to a shared merged cloud still have edges drawn to that
        // cloud; only those from interfaces in this element set are removed.
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = associatedElements.getExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetEntry : exclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = exclusiveSubnetEntry.getKey();
            final Object subnetRemappedObject = getRemappedElement(subnet, allCollapsedElements);
            if (subnetRemappedObject instanceof GenericNetworkObjectId && nonExclusiveMergedClouds.contains((GenericNetworkObjectId) subnetRemappedObject)) {
                final Set<InterfaceIdBandwidthWrapper> exclusiveSubnetInterfaces = exclusiveSubnetEntry.getValue();
                for (final InterfaceIdBandwidthWrapper exclusiveSubnetInterface : exclusiveSubnetInterfaces) {
                    final InterfaceId interfaceId = exclusiveSubnetInterface.getInterfaceId();
                    if (associatedElements.getInterfaces().contains(interfaceId)) {
                        removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
                    }
                }
            }
        }
        //Remove the non exclusive subnets edges which will be restored
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = associatedElements.getNonExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetEntry : nonExclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = nonExclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaces = nonExclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper associatedInterface : associatedSubnetInterfaces) {
                final InterfaceId interfaceId = associatedInterface.getInterfaceId();
                removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
            }
        }
    }

    /**
     * Redraws shared edges under the current snapshot: user-defined edges, merged clouds (added if
     * missing, then all their edges), and subnet-to-interface edges.
     */
    private void restoreNonExclusiveEdges(final AssociatedTopologyElements associatedElements) {
        //Restore the non exclusive UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUdlSpecs = associatedElements.getNonExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> nonExclusiveUdlSpec : nonExclusiveUdlSpecs) {
            showRemappedUserDefinedEdge(nonExclusiveUdlSpec);
        }
        //Restore the edges to the non exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnoIds = associatedElements.getNonExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId nonExclusiveMergedCloudGnoId : nonExclusiveMergedCloudGnoIds) {
            if (!getTopologyInstance().containsGno(nonExclusiveMergedCloudGnoId)) {
                for (final NetworkTopology topology : getTopologies()) {
                    topology.addGenericNetworkObject(nonExclusiveMergedCloudGnoId);
                }
            }
            addGnoEdges(nonExclusiveMergedCloudGnoId);
        }
        //Restore the non exclusive subnets
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = associatedElements.getNonExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetEntry : nonExclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = nonExclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = nonExclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper associatedSubnetInterface : associatedSubnetInterfaceWrappers) {
                addRemappedSubnetEdge(subnet, associatedSubnetInterface);
            }
        }
    }

    /**
     * Compares two collapse snapshots. Elements that left the collapsed set are shown, a subnet
     * together with edges to all its interfaces. Elements that joined it are hidden, with edges
     * removed under the previous snapshot that drew them.
     */
    private void reconcileExpandedAndCollapsedElements(final CollapsedGroupsAssociatedTopologyElements allPreviouslyCollapsedElements,
                                                       final CollapsedGroupsAssociatedTopologyElements allAfterCollapsedElements) {
        //Show the previously collapsed elements that will now be expanded

        final Set<Object> previouslyCollapsedButNowExpandedCollapsedElements = CollectionUtils.setDifference(allPreviouslyCollapsedElements.getCollapsedElements(),
                                                                                                             allAfterCollapsedElements.getCollapsedElements());
        for (final Object expandedElement : previouslyCollapsedButNowExpandedCollapsedElements) {
            if (expandedElement instanceof Ipv4Subnet) {
                final Ipv4Subnet collapsedSubnet = (Ipv4Subnet) expandedElement;
                final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = model.getAssociatedInterfacesBw(collapsedSubnet);
                showSubnet(collapsedSubnet);
                for (final InterfaceIdBandwidthWrapper expandedSubnetInterfaceWrapper : associatedSubnetInterfaceWrappers) {
                    addRemappedSubnetEdge(collapsedSubnet, expandedSubnetInterfaceWrapper);
                }
            } else if (expandedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId collapsedGnoId = (GenericNetworkObjectId) expandedElement;
                showGno(collapsedGnoId);
            }
        }
        //Hide previously not collapsed elements that will now be collapsed
        final Set<Object> previouslyNotCollapsedButNowCollapsedElements = CollectionUtils.setDifference(allAfterCollapsedElements.getCollapsedElements(),
                                                                                                        allPreviouslyCollapsedElements.getCollapsedElements());
        for (final Object collapsedElement : previouslyNotCollapsedButNowCollapsedElements) {
            if (collapsedElement instanceof Ipv4Subnet) {
                final Ipv4Subnet collapsedSubnet = (Ipv4Subnet) collapsedElement;
                final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = model.getAssociatedInterfacesBw(collapsedSubnet);
                for (final InterfaceIdBandwidthWrapper expandedSubnetInterfaceWrapper : associatedSubnetInterfaceWrappers) {
                    final InterfaceId interfaceId = expandedSubnetInterfaceWrapper.getInterfaceId();
                    removeRemappedSubnetEdge(collapsedSubnet, interfaceId, allPreviouslyCollapsedElements);
                }
                hideSubnet(collapsedSubnet);
            } else if (collapsedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId collapsedGnoId = (GenericNetworkObjectId) collapsedElement;
                hideGno(collapsedGnoId, allPreviouslyCollapsedElements);
            }
        }
    }

    /**
     * Order: remove the shared edges of removed groups and of surviving previously collapsed
     * groups under the old snapshot; show the expanding members; rebuild the removed groups'
     * links; show GNOs and subnets freed from collapse; then restore shared edges under the new
     * state and repaint.
     */
    private void startRemovingGroupsAndCollapsedGroupMembers(final Map<DeviceSerial, Group2> expandingDevicesMap,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> expandingGroupsAssociatedElementsMap,
                                                             final AssociatedTopologyElements expandedDevicesAssociatedTopologyElements,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithRemovedMembersAssociatedElementsMap,
                                                             final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        for (final Entry<GroupIdentifier, AssociatedTopologyElements> expandingGroupAssociatedElementsEntry : expandingGroupsAssociatedElementsMap.entrySet()) {
            final GroupIdentifier groupId = expandingGroupAssociatedElementsEntry.getKey();
            final AssociatedTopologyElements expandingGroupAssociatedElements = expandingGroupAssociatedElementsEntry.getValue();
            removeNonExclusiveEdges(expandingGroupAssociatedElements, previousCollapsedElements);
        }

        for (final AssociatedTopologyElements previousCollapsedGroupWithRemovedMembersElements : previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap.values()) {
            removeNonExclusiveEdges(previousCollapsedGroupWithRemovedMembersElements, previousCollapsedElements);
        }
        //Show the group members devices/expand the group members
        for (final Entry<DeviceSerial, Group2> expandingDeviceEntry : expandingDevicesMap.entrySet()) {
            final DeviceSerial deviceSerial = expandingDeviceEntry.getKey();
            final Group2 expandingGroup = expandingDeviceEntry.getValue();
            expandGroupMember(expandingGroup.getId(), deviceSerial);
        }
        for (final GroupIdentifier groupId : expandingGroupsAssociatedElementsMap.keySet()) {
            redrawInterDeviceLinks(groupId);
        }
        final CollapsedGroupsAssociatedTopologyElements currentCollapsedElements = model.getAllCollapsedGroupElements();
        //Show the previously collapsed generic network objects that are now uncollapsed
        final Set<Object> previouslyCollapsedButNowExpandedElements = CollectionUtils.<Object>setDifference(previousCollapsedElements.getCollapsedElements(), currentCollapsedElements.getCollapsedElements());
        for (final Object expandedElement : previouslyCollapsedButNowExpandedElements) {
            if (expandedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId gnoId = (GenericNetworkObjectId) expandedElement;
                showGno(gnoId);
            }
        }
        //Show the non exclusive subnets of the expanded devices that are no longer collapsed and not associated with generic network objects
        final Set<Ipv4Subnet> nonExclusiveSubnets = expandedDevicesAssociatedTopologyElements.getNonExclusiveSubnets();
        for (final Ipv4Subnet nonExclusiveSubnet : nonExclusiveSubnets) {
            // A subnet is shown only if it was collapsed before, is no longer collapsed, and has
            // no GNO.
            if (previousCollapsedElements.isCollapsedTopologyObject(nonExclusiveSubnet) &&
                !currentCollapsedElements.isCollapsedTopologyObject(nonExclusiveSubnet) &&
                !model.hasAssociatedGno(nonExclusiveSubnet)) {
                showSubnet(nonExclusiveSubnet);
            }
        }
        //Restore edges for the expanded devices and the collapsed groups with expanded members
        restoreNonExclusiveEdges(expandedDevicesAssociatedTopologyElements);
        for (final AssociatedTopologyElements collapsedGroupWithRemovedMembersAssociatedElements : collapsedGroupsWithRemovedMembersAssociatedElementsMap.values()) {
            restoreNonExclusiveEdges(collapsedGroupWithRemovedMembersAssociatedElements);
        }
        repaint();
    }

    /**
     * Swaps each group vertex back to its expanded background.
     */
    private void endRemovingGroupsAndCollapsedGroupMembers(final Set<GroupIdentifier> groupIdsToHide) {
        for (final GroupIdentifier groupIdToHide : groupIdsToHide) {
            hideGroup(groupIdToHide);
        }
    }

    /**
     * Only swaps in the group vertices; hiding members and edges happens in
     * endAddingGroupsAndCollapsedGroupMembers.
     */
    private void startAddingGroupsAndCollapsedGroupMembers(final Set<Group2> collapsingGroups) {
        //Show the collapsing groups
        for (final Group2 collapsingGroup : collapsingGroups) {
            showGroup(collapsingGroup.getId());
        }
    }

    /**
     * Only currentSelection is replaced; the topologies' pick states and the selection manager are
     * left unchanged. A selection {D1, S1} with D1 now collapsed becomes {S1}.
     */
    private void modifyCurrentTopologySelectionsToNotIncludeCollapsingObjects(final CollapsedGroupsAssociatedTopologyElements allCollapsingElements) {
        //Remove collapsing topology objects from the current selection
        final Set<Object> selectedObjectsToHide = CollectionUtils.setIntersection(currentSelection, allCollapsingElements.getCollapsedElements());
        if (!selectedObjectsToHide.isEmpty()) {
            final Set<Object> newSelectedObjects = new LinkedHashSet<Object>(currentSelection);
            newSelectedObjects.removeAll(selectedObjectsToHide);
            currentSelection = CollectionUtils.toImmutableSet(newSelectedObjects);
        }
    }

    /**
     * Runs after new groups are shown. It trims the selection, hides newly collapsed members,
     * marks new groups collapsed and redraws their shared edges, then reworks the groups that
     * gained members.
     */
    private void endAddingGroupsAndCollapsedGroupMembers(final Set<DeviceSerial> devicesToHide,
                                                         final AssociatedTopologyElements collapsingDevicesAssociatedTopologyElements,
                                                         final Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithCollapsingMembersAssociatedElementsMap,
                                                         final Map<GroupIdentifier, AssociatedTopologyElements> collapsingGroupsAssociatedElementsMap,
                                                         final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        //Both the previously collapsed set of topology objects and the currently collapsed set are available here
        final CollapsedGroupsAssociatedTopologyElements currentCollapsedElements = model.getAllCollapsedGroupElements();
        //Remove collapsing topology objects from the current selection
        modifyCurrentTopologySelectionsToNotIncludeCollapsingObjects(currentCollapsedElements);
        //Hide the collapsing devices
        for (final DeviceSerial deviceToHide : devicesToHide) {
            // A device that was already collapsed has its edges drawn on the group, which matches
            // the current snapshot. A newly collapsed device is still drawn on its own, which
            // matches the previous snapshot.
            if (previousCollapsedElements.isCollapsedTopologyObject(deviceToHide)) {
                hideDevice(deviceToHide, currentCollapsedElements, false);
            } else {
                hideDevice(deviceToHide, previousCollapsedElements, false);
            }
            model.setDeviceCollapsedState(deviceToHide, SystemTopologyModel.CollapsedState.COLLAPSED);
        }
        //Set the collapsed state on the collapsing groups.
        for (final GroupIdentifier collapsingGroupId : collapsingGroupsAssociatedElementsMap.keySet()) {
            model.setGroupCollapsedState(collapsingGroupId, SystemTopologyModel.CollapsedState.COLLAPSED);
        }
        for (final AssociatedTopologyElements collapsingGroupAssociatedElements : collapsingGroupsAssociatedElementsMap.values()) {
            restoreNonExclusiveEdges(collapsingGroupAssociatedElements);
        }
        //Remove now collapsed elements and edges from the groups that have collapsing members and restore their non exclusive edges
        for (final AssociatedTopologyElements collapsedGroupWithCollapsingMembersAssociatedElements : collapsedGroupsWithCollapsingMembersAssociatedElementsMap.values()) {
            // Groups that gained members drop the elements now exclusive to them, then redraw
            // their shared edges on the group vertex.
            removeExclusiveElements(collapsedGroupWithCollapsingMembersAssociatedElements, previousCollapsedElements);
            removeNonExclusiveEdges(collapsedGroupWithCollapsingMembersAssociatedElements, previousCollapsedElements);
            restoreNonExclusiveEdges(collapsedGroupWithCollapsingMembersAssociatedElements);
        }
    }

    /**
     * Each topology is repainted directly after moving, not through repaint().
     */
    public void setPosition(final SetPositionEvent positionEvent) {
       for (final NetworkTopology topology : getTopologies()) {
           topology.setPosition(positionEvent.getPosition());
           topology.repaint();
       }
    }

    public void setScale(final SetScaleEvent scaleEvent) {
        for (final NetworkTopology topology : getTopologies()) {
            topology.setScale(scaleEvent.getScale());
        }
    }

    private void updateExpandedGroupPositionsForCollapse(final Group2 expandingGroup) {
        final AbstractTopology topology = getTopologyInstance();
        final Set<DeviceSerial> expandingMemberSerials = expandingGroup.getMembers();
        if (!expandingMemberSerials.isEmpty()) {
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (final DeviceSerial expandingMemberSerial : expandingMemberSerials) {
                if (model.hasDevice(expandingMemberSerial)) {
                    final Point2D expandingDevicePosition = topology.getPosition(expandingMemberSerial);
                    final double expandingDeviceX = expandingDevicePosition.getX();
                    if (expandingDeviceX < minX) {
                        minX = expandingDeviceX;
                    }
                    if (expandingDeviceX > maxX) {
                        maxX = expandingDeviceX;
                    }
                    final double expandingDeviceY = expandingDevicePosition.getY();
                    if (expandingDeviceY < minY) {
                        minY = expandingDeviceY;
                    }
                    if (expandingDeviceY > maxY) {
                        maxY = expandingDeviceY;
                    }
                }
            }
            final double centerX = ((minX + maxX) / 2);
            final double centerY = ((minY + maxY) / 2);
            final Point2D groupPosition = new Point2D.Double(Double.valueOf(centerX), Double.valueOf(centerY));
            final GroupIdentifier groupId = expandingGroup.getId();
            getTopologyInstance().setPosition(groupId, groupPosition);
        }
    }

	// ------------------------------ GROUPS ------------------------------

	private void removeGroups(final Set<GroupIdentifier> groupIds) {
		// The vertex removed depends on the model's current state: the collapsed group vertex or
		// the expanded background.
		for (final GroupIdentifier groupId : groupIds) {
			final CollapsedTopologyGroup cTopologyGroup;
			if (this.model.getGroupCollapsedState(groupId) == SystemTopologyModel.CollapsedState.COLLAPSED) {
				cTopologyGroup = this.model.getCollapsedTopologyGroup(groupId);
			} else {
				cTopologyGroup = this.model.getExpandedTopologyGroup(groupId);
			}
			for (final NetworkTopology topology : this.getTopologies()) {
				topology.setVertexSelected(cTopologyGroup, false);
				topology.removeGroup(cTopologyGroup);
			}
		}
	}

	/**
	 * Swaps the expanded background for the collapsed vertex in each topology that lacks it, then
	 * rebuilds the members' links if the group service reports the group as collapsed.
	 */
	private void showGroup(final GroupIdentifier groupId) {
		final ExpandedTopologyGroup topologyGroupBackground = this.model.getExpandedTopologyGroup(groupId);
		final CollapsedTopologyGroup topologyGroup = this.model.getCollapsedTopologyGroup(groupId);

		for (final NetworkTopology topology : this.getTopologies()) {
			if (!topology.containsGroup(topologyGroup)) {
				topology.swapGroup(topologyGroupBackground, topologyGroup);
			}
		}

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

	/**
	 * Swaps in every topology, without the containment check that showGroup does.
	 */
	private void hideGroup(final GroupIdentifier groupId) {
		final CollapsedTopologyGroup topologyGroup = this.model.getCollapsedTopologyGroup(groupId);
		final ExpandedTopologyGroup topologyGroupBackground = this.model.getExpandedTopologyGroup(groupId);

		for (final NetworkTopology topology : this.getTopologies()) {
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
	 * isDeviceRemoval true deletes the links from the model; false only reads them and leaves the
	 * model for a later redraw to replace.
	 */
	private boolean removeAllInterDeviceLinks(final DeviceSerial deviceSerial, final boolean isDeviceRemoval) {
		final List<InterDeviceTrunkLink> deviceTrunkLinks;
		if (isDeviceRemoval) {
			deviceTrunkLinks = this.model.removeInterDeviceTrunkLinks(deviceSerial);
		} else {
			deviceTrunkLinks = this.model.getDeviceInterDeviceTrunkLinks(deviceSerial);
		}
		boolean needsRepaint = false;
		if (deviceTrunkLinks != null && !deviceTrunkLinks.isEmpty()) {
			for (final NetworkTopology topology : this.getTopologies()) {
				for (final InterDeviceTrunkLink deviceTrunkLink : deviceTrunkLinks) {
					// The removal is the left operand, so it runs for every link; with
					// needsRepaint on the left, || would skip it once a change had been seen.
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
			needsRepaint = this.removeAllInterDeviceLinks(deviceSerial, false) || needsRepaint;
		}
		this.logTopologyDebuggingMessage(() -> "Removed inter-device links for these devices: " + deviceSerials + ".");
		return needsRepaint;
	}

	/**
	 * Each device's links are recomputed and swapped into the model; the topologies diff old
	 * against new, and a single repaint covers all of them.
	 */
	private void redrawInterDeviceLinks(final Collection<DeviceSerial> devices) {
		boolean needsRepaint = false;
		for (final DeviceSerial deviceSerial : devices) {
			final List<InterDeviceTrunkLink> newLinks = this.createDeviceTrunkLinks(deviceSerial);
			final List<InterDeviceTrunkLink> previousLinks = this.model.setInterDeviceTrunkLinks(deviceSerial, newLinks);
			for (final NetworkTopology topology : this.getTopologies()) {
				// The redraw call comes first so it runs for every topology even after
				// needsRepaint is true.
				needsRepaint = topology.redrawInterDeviceLinks(previousLinks, newLinks) || needsRepaint;
			}
		}
		if (needsRepaint) {
			this.repaint();
		}
		this.logTopologyDebuggingMessage(() -> "Redrew inter-device links for " + devices.size() + " devices: " + devices
				+ ".");
	}

	/**
	 * Reads the collapsed flag from the group service and the member list from the model.
	 */
	private void redrawInterDeviceLinks(final GroupIdentifier groupId) {
		ValidationUtils.checkNull(groupId);
		// Only collapsed groups have their members' links redrawn
		if (!this.groupService.isCollapsed(groupId)) {
			return;
		}
		final Group2 group = this.model.getGroup(groupId);
		if (group != null) {
			this.redrawInterDeviceLinks(group.getMembers());
		}
	}

	/**
	 * Reuses the device's existing layout entry (isAdd false), then re-shows the elements that
	 * were exclusive to it.
	 */
	private void expandGroupMember(final GroupIdentifier groupId, final DeviceSerial serial) {
		if (this.model.hasDevice(serial)) {
			final AssociatedTopologyElements deviceElements = this.model.getAssociatedElements(serial);

			this.showDevice(serial, false);
			this.restoreExclusiveElements(deviceElements);
		}
	}

	private class SystemConfigModelCacheListener implements ConfigModelCacheListener {

		@Override
		public void configModelCacheEvents(final List<ConfigModelCacheEvent> events) {
			for (final ConfigModelCacheEvent event : events) {
				// Only LOADED_CHANGED and LOADED_UNCHANGED events are used; other types are
				// neither applied nor forwarded.
				if (event.getType() == ConfigModelCacheEvent.Type.LOADED_CHANGED || event.getType() == ConfigModelCacheEvent.Type.LOADED_UNCHANGED) {
					final DeviceSerial deviceSerial = event.getDeviceSerial();
					final Set<InterfaceId> selectedInterfaceIds = SystemTopologyController.this.model.getDeviceSelectedInterfaces(deviceSerial);
					final ConfigModel configModel = event.getConfigModel();
					// Tunnel pairs are derived from the device's selected interfaces and the
					// loaded config.
					final Map<InterfaceId, InterfaceIdPair> tunnelRelatedInterfaces = TopologyDeviceModelFactory.createDeviceTunnelInterfacesMap(selectedInterfaceIds, configModel);
					SystemTopologyController.this.model.setDeviceTunnelInterfacesMap(deviceSerial, tunnelRelatedInterfaces);
					// Forwarded one event per call, after the model has been updated.
					SystemTopologyController.this.configModelCacheListeners.getDispatchingProxy().configModelCacheEvents(Arrays.asList(event));
				}
			}
		}
	}

	/**
	 * About half the callbacks only forward to technology listeners. Router addition, removal and
	 * status, interface configuration and interface status also act on this controller; connection
	 * changes are forwarded later, after batching, by processBatchedInterfaceConnectionsUpdates.
	 */
	private class SystemMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {

		@Override
		public void routerAdded(final RouterMonitorModel router) {
			super.routerAdded(router);

			// Makes the next repaint pause use the longer factor.
			SystemTopologyController.this.devicesLoading.set(true);

			final DeviceSerial deviceSerial = router.getSerial();

			final SubnetOverrideSettings subnetOverrideSettings = SystemTopologyController.this.configManager.getSubnetOverrideSettings();
			final TopologyDeviceModel deviceModel = SystemTopologyController.this.createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);
			if (deviceModel != null) {
				SystemTopologyController.this.addDevice(deviceModel);

				// Links are queued only for a model that is already loaded.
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

			// Technology listeners learn of the removal before this controller removes the device.
			SystemTopologyController.this.monitorModelListeners.getDispatchingProxy().routerRemoved(serial);

			final CollapsedGroupsAssociatedTopologyElements collapsedElements = SystemTopologyController.this.model.getAllCollapsedGroupElements();
			SystemTopologyController.this.removeDevice(serial, collapsedElements);

			SystemTopologyController.this.repaintDevice(serial);
			// Each removal restarts the 30-second cleanup countdown.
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
			// Only a change between two non-null models triggers updateDevice and the override
			// check; links are refreshed below in every case.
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
			// Only the changed serials are batched; processBatchedInterfaceConnectionsUpdates
			// re-reads the full connection map.
			SystemTopologyController.this.interfaceConnectionsBatchingProcessor.accept(changedDeviceIfConnectionsMap.keySet());
		}
	}

	private class ConfigListener extends SdfConfigAdapter {

		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			switch (event.getType()) {
			case DEVICE_INFO_CHANGED: {
				DeviceInfo deviceInfo = event.getDeviceInfo();
				DeviceSerial deviceSerial = deviceInfo.getSerial();
				String deviceName = getDeviceName(deviceInfo);
				// Only the tooltips of the subnet edges for this device are refreshed with the new
				// name.
				model.updateSubnetGroupInterfaceEdgeToolTips(deviceSerial, deviceName);
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
			switch (event.getType()) {
			case GENERIC_NETWORK_OBJECT_ADDED: {
				GenericNetworkObject gno = event.getNewGenericNetworkObject();
				// Each event takes a fresh snapshot, which the handler compares with the state
				// after the update.
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				addGno(gno, collapsedElements);
				break;
			}
			case GENERIC_NETWORK_OBJECT_CHANGED: {
				GenericNetworkObject newGno = event.getNewGenericNetworkObject();
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				updateGno(newGno, collapsedElements);
				break;
			}
			case GENERIC_NETWORK_OBJECT_REMOVED: {
				GenericNetworkObject gno = event.getOldGenericNetworkObject();
				GenericNetworkObjectId gnoId = gno.getId();
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				removeGno(gnoId, collapsedElements);
				break;
			}
			default:
				// ignore
			}

			// A repaint follows every event type, ignored ones included.
			repaint();
		}

		@Override
		public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
			Collection<GenericNetworkObject> gnos = event.getGnos();

			switch (event.getType()) {
			case GENERIC_NETWORK_OBJECT_ADDED:
				// A fresh snapshot for each GNO, because each add or update can change what is
				// collapsed for the next one.
				for (GenericNetworkObject gno : gnos) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					addGno(gno, collapsedElements);
				}
				break;
			case GENERIC_NETWORK_OBJECT_CHANGED:
				for (GenericNetworkObject gno : gnos) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					updateGno(gno, collapsedElements);
				}
				break;
			case GENERIC_NETWORK_OBJECT_REMOVED:
				for (GenericNetworkObject gno : event.getGnos()) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					removeGno(gno.getId(), collapsedElements);
				}
				break;
			default:
				// Unlike the single-event handler, which ignores unknown types, an unknown bulk
				// type throws.
				throw new IllegalArgumentException("Unsupported GNO bulk operation: "
				        + event.getType());
			}

			repaint();
		}

		@Override
		public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
			Set<DeviceSerial> updatedDevices = new LinkedHashSet<DeviceSerial>();
			// A global change affects every device in the model; otherwise only the devices named
			// in the event.
			if (event.isGlobalSettingChanged()) {
				updatedDevices.addAll(model.getAllDeviceSerials());
			} else {
				updatedDevices.addAll(event.getUpdatedDevices());
			}

			// rebuild loaded devices with overridable interfaces and keep those whose model changed
			SubnetOverrideSettings subnetOverrideSettings = event.getSubnetOverrideSettings();
			List<TopologyDeviceModel> updatedModels = new ArrayList<TopologyDeviceModel>();
			for (DeviceSerial deviceSerial : updatedDevices) {
				final TopologyDeviceModel existingDevice = model.getDeviceModel(deviceSerial);
				// Only loaded devices with overridable interfaces, whose rebuilt model differs
				// from the current one, are updated.
				if ((existingDevice != null)
				        && existingDevice.isLoaded()
				        && existingDevice.hasSubnetOverridableInterfaces()) {
					final TopologyDeviceModel updatedDevice = createTopologyDeviceModel(
					        deviceSerial, subnetOverrideSettings);
					if (updatedDevice != null && !Objects.equals(existingDevice, updatedDevice)) {
						updatedModels.add(updatedDevice);
					}
				}
			}

			// All changed devices go through one updateDevices call and so share one collapse
			// snapshot.
			updateDevices(updatedModels);

			// update link conditions
			for (TopologyDeviceModel updatedModel : updatedModels) {
				DeviceSerial deviceSerial = updatedModel.getDeviceSerial();
				queueInterDeviceLinksRefreshTask(deviceSerial);
			}

			repaint();
		}
	}

	private class SystemSelectionListener implements SelectionListener<Set> {

		@Override
		@SuppressWarnings("unchecked")
		public void selectionChanged(SelectionEvent<Set> event) {
			// Copied into a new set with nulls dropped.
			Set eventSet = new HashSet((Collection) event.getNewSelection());
			Set set = new HashSet();

			Iterator iter = eventSet.iterator();

			while (iter.hasNext()) {
				Object obj = iter.next();

				if (obj == null) {
					continue;
				} else {
					set.add(obj);
				}
			}
			// ignore processing if selection is the same
			if (set.equals(currentSelection)) {
				return;
			}

			// Diffing against currentSelection touches only what changed: {A, B} to {B, C} selects
			// C and deselects A.
			Set addSet = CollectionUtils.setDifference(set, currentSelection);
			Set removeSet = CollectionUtils.setDifference(currentSelection, set);

			Iterator iterator = addSet.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				// Objects whose exact class is not in the map are skipped.
				Boolean bool = topologyClassMap.get(obj.getClass());

				if (bool == null) {
					continue;
				}
				for (NetworkTopology topology : getTopologies()) {

					if (bool) {
						// vertex case
						topology.setVertexSelected(obj, true);
					} else {
						// edge case
						topology.setEdgeSelected(obj, true);
					}
				}
			}
			iter = removeSet.iterator();

			while (iter.hasNext()) {
				Object obj = iter.next();
				Boolean bool = topologyClassMap.get(obj.getClass());

				if (bool == null) {
					continue;
				}

				if (bool) {
					// vertex case
					for (NetworkTopology topology : getTopologies()) {
						topology.setVertexSelected(obj, false);
					}

					// if its device, then also remove the interfaces and subnets from selection
					if (obj instanceof DeviceSerial) {
						// Deselecting a device also deselects its selected interfaces and its
						// subnets in every topology.
						Set<InterfaceId> interfaceIds = model
						        .getDeviceSelectedInterfaces((DeviceSerial) obj);
						for (InterfaceId id : interfaceIds) {
							for (NetworkTopology topology : getTopologies()) {
								topology.setVertexSelected(id, false);
							}
						}

						Set<Ipv4Subnet> deviceSubnets = model
						        .getDeviceSubnets((DeviceSerial) obj);
						for (Ipv4Subnet subnet : deviceSubnets) {

							for (NetworkTopology topology : getTopologies()) {
								topology.setVertexSelected(subnet, false);
							}
						}
					}

				} else {
					// edge case
					for (NetworkTopology topology : getTopologies()) {
						topology.setEdgeSelected(obj, false);
					}
				}
			}
			// Stored only after the topologies are updated; the stored copy is immutable.
			currentSelection = CollectionUtils.toImmutableSet(set);

		}
	}

	/**
	 * Collects picks made in one topology and copies them to the others once events stop arriving,
	 * then publishes the merged selection.
	 */
	private class TopologySelectionListener implements ItemListener {
		/**
		 * Accumulates selected objects during selection state change so they may be applied to
		 * the other topologies after pending events are processed.
		 */
		private volatile Set<Object> selectedObjects = new LinkedHashSet<Object>();
		/**
		 * Accumulates deselected objects during selection state change so they may be applied to
		 * the other topologies after pending events are processed.
		 */
		private volatile Set<Object> deselectedObjects = new LinkedHashSet<Object>();

		/**
		 * Applies the batched selections/deselections to every topology other than the active one
		 * and updates the current selection.
		 */
		private void assignCurrentTopologySelectedObjects() {
			// The batches are swapped for fresh sets before being applied, so picks that arrive
			// meanwhile go into the next batch.
			Set<Object> batchedSelectedObjects = selectedObjects;
			Set<Object> batchedDeselectedObjects = deselectedObjects;

			if (!batchedSelectedObjects.isEmpty() || !batchedDeselectedObjects.isEmpty()) {
				selectedObjects = new LinkedHashSet<Object>();
				deselectedObjects = new LinkedHashSet<Object>();

				// The active topology already holds these picks, so only the other topologies are
				// updated.
				NetworkTopology activeTopologyInstance = getTopologyInstance();
				for (NetworkTopology topology : getTopologies()) {
					if (topology != activeTopologyInstance) {
						PickedState<Object> topologyPickedVertexState = topology
						        .getView().getPickedVertexState();
						PickedState<Object> topologyPickedEdgeState = topology
						        .getView().getPickedEdgeState();

						// reapply selection
						for (Object batchedSelectedObject : batchedSelectedObjects) {
							// Each object is picked in both the vertex and the edge picked state.
							topologyPickedVertexState.pick(batchedSelectedObject, true);
							topologyPickedEdgeState.pick(batchedSelectedObject, true);
						}

						// reapply deselection
						for (Object batchedDeselectedObject : batchedDeselectedObjects) {
							topologyPickedVertexState.pick(batchedDeselectedObject, false);
							topologyPickedEdgeState.pick(batchedDeselectedObject, false);
						}
					}
				}

				Set<Object> newSelectedObjects = new HashSet<Object>(currentSelection);
				newSelectedObjects.addAll(batchedSelectedObjects);
				newSelectedObjects.removeAll(batchedDeselectedObjects);
				// currentSelection is set before select, so if the selection manager hands this
				// set to SystemSelectionListener, it matches and that listener returns early.
				currentSelection = Collections.unmodifiableSet(newSelectedObjects);
				topologySelectionManager.select(currentSelection);
			}
		}

		/**
		 * Checks again on a later EDT turn. If the counts have not moved since scheduling, the
		 * batch is applied; otherwise it checks once more. Three picks in a burst schedule checks
		 * expecting 1, 2 and 3 selected: the first two see 3 and re-post, the third applies, and
		 * the re-posted checks then find empty sets.
		 */
		private void checkForChangingSelectedObjects(final int selectedObjects,
		        final int deselectedObjects) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					int newSelectedCount = TopologySelectionListener.this.selectedObjects.size();
					int newDeselectedCount = TopologySelectionListener.this.deselectedObjects
					        .size();

					if (selectedObjects == newSelectedCount
					        && deselectedObjects == newDeselectedCount) {
						// no changes since the listener event happened, process the batch
						assignCurrentTopologySelectedObjects();
					} else {
						// check for more changes in new event
						checkForChangingSelectedObjects(newSelectedCount, newDeselectedCount);
					}
				}
			});
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			Object item = e.getItem();
			// An item moves from one set to the other, so within a batch its latest state replaces
			// an earlier one.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectedObjects.add(item);
				deselectedObjects.remove(item);
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				deselectedObjects.add(item);
				selectedObjects.remove(item);
			}

			checkForChangingSelectedObjects(selectedObjects.size(), deselectedObjects.size());
		}
	}

	private class AnnListener implements AnnotationListener {
		@Override
		public void userDefinedEdgeEvent(UserDefinedEdgeEvent event) {
			switch (event.getType()) {
			// Each edge change is applied to model and topologies, then a repaint is queued.
			case USER_DEFINED_EDGE_ADDED: {
				addUserDefinedEdge(event.getEdgeSpec());
				repaint();
				break;
			}
			case USER_DEFINED_EDGE_REMOVED: {
				removeUserDefinedEdge(event.getUserDefinedEdge());
				repaint();
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void userDefinedAnnotationEvent(UserDefinedAnnotationEvent event, final Point2D location) {
			switch (event.getType()) {
			// Annotations are added to every topology at the event's location, with no collapse
			// remapping.
			case USER_DEFINED_ANNOTATION_ADDED: {
				for (NetworkTopology topology : getTopologies()) {
					topology.addUserDefinedAnnotation(event.getUserDefinedAnnotation(), location);
				}
				break;
			}
			case USER_DEFINED_ANNOTATION_REMOVED: {
				for (NetworkTopology topology : getTopologies()) {
					topology.removeUserDefinedAnnotation(event.getUserDefinedAnnotation());
				}
				break;
			}
			// An updated annotation only needs a repaint.
			case USER_DEFINED_ANNOTATION_UPDATED: {
				repaint();
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void userDefinedEdgeBulkEvent(UserDefinedEdgeBulkEvent event) {
			switch (event.getType()) {
			case USER_DEFINED_EDGE_ADDED: {
				// The cast through Object narrows the bulk event to its add subtype so the added
				// specs can be read.
				UserDefinedEdgeBulkAddEvent addEvent = (UserDefinedEdgeBulkAddEvent) (Object) event;
				addUserDefinedEdges(addEvent.getAddedEdgeSpecs());
				repaint();
				break;
			}
			case USER_DEFINED_EDGE_REMOVED: {
				UserDefinedEdgeBulkRemoveEvent removeEvent = (UserDefinedEdgeBulkRemoveEvent) (Object) event;
				removeUserDefinedEdges(removeEvent.getRemovedEdges());
				repaint();
				break;
			}
			default:
				// ignore
			}
		}
	}
}
