package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.SubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.TunnelEdge;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.RenderPerformanceListener;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.client.ui.topology.animation.view.listener.CancelAnimationListener;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System-wide topology controller. It owns the SystemTopologyModel, registers one topology per
 * recognized technology controller, and relays model, config and group events to those
 * controllers.
 */
public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber,
        GroupServiceChangeListener {

	/**
	 * Keeps only the duration of the most recent render; earlier values are overwritten.
	 */
	private class TopologyPerformanceListener implements RenderPerformanceListener {

		@Override
		public void renderCompletedEvent(long renderDuration) {
			lastRepaintDuration = renderDuration;
		}
	}

	private class ShowLegendPreferenceListener implements PreferenceChangeListener {

		@Override
		public void preferenceChange(PreferenceChangeEvent evt) {

			// Only the "showTopLegend" key is handled. Boolean.valueOf yields false for anything
			// but a case-insensitive "true", including a null new value when the key is removed,
			// so those cases hide the legend.
			if ("showTopLegend".equals(evt.getKey())) {
				final boolean showLegend = Boolean.valueOf(evt.getNewValue());
				// The legend is a Swing component, so its visibility is changed on the EDT rather
				// than on the preference notification thread.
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
	 * Reacts to "useFixedSizeCollapsedGroups". The setting only affects how collapsed groups are
	 * drawn, so a repaint is skipped when there are none.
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

	private final SerialExecutor repaintDelayExecutor;

	private final SystemTopologyModel model = new SystemTopologyModel();
	private final SystemMonitorModelListener monitorModelListener;

	private final SystemConfigModelCacheListener configModelListener;

	protected final HierarchyMonitorModel hierarchyModel;

	protected final ConfigModelCache configModelCache;
	protected final SdfConfigManager configManager;
	protected final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final AnnotationManager annotationManager;
	private final AnnotationListener annotationListener;
	private final SdfConfigListener configListener;
	protected final BasicSelectionContext<Set> topologySelectionManager;
	private final TopologySelectionListener topologySelectionListener;
	private final AnimationController animationController;
	private final SystemSelectionListener systemSelectionListener;
	private final TechnologyTabSelectionManager technologySelectionManager;

	private final ShowLegendPreferenceListener showLegendPreferenceListener;
	private final CollapsedGroupsSizePreferenceListener collapsedGroupsSizePreferenceListener;

	protected final ClientPreferences preferences;
	private final ClientGroupService groupService;
	private final ThreadManager threadManager;

	private volatile FutureTask<Void> subnetCleanupTask = null;

	private final TabularInterfaceSatelliteLayout subnetLayout;

	private volatile Set<Object> currentSelection = new HashSet<>();

	private volatile boolean isTopologyInitialized = false;

	private final BatchingProcessor<DeviceSerial> interfaceConnectionsBatchingProcessor;
	private final BatchingProcessor<DeviceSerial> interDeviceLinkBatchingProcessor;

	private NetworkTopology interfaceLayoutTopology;

	private final List<TechnologySystemTopologyController<?>> technologyControllers = new ArrayList<>();

	/**
	 * The dispatchers forward monitor model, config cache and group change events to the
	 * technology controllers' listeners, always delivering them on the EDT.
	 */
	private final EventDispatcher<DeferredInitializedEnhancedMonitorModelListener> monitorModelListeners = EventDispatcher
	        .makeDispatcher(DeferredInitializedEnhancedMonitorModelListener.class, new EdtExecutor());

	private final EventDispatcher<ConfigModelCacheListener> configModelCacheListeners = EventDispatcher
	        .makeDispatcher(ConfigModelCacheListener.class, new EdtExecutor());

	private final EventDispatcher<GroupServiceChangeListener> groupServiceChangeListeners = EventDispatcher
	        .makeDispatcher(GroupServiceChangeListener.class, new EdtExecutor());

	private final RenderPerformanceListener renderPerformanceListener = new TopologyPerformanceListener();

	private final AtomicBoolean devicesLoading = new AtomicBoolean();
	private long lastRepaintDuration = 0;

	// Topology item classes; true for vertex types, false for edge types.
	private static final HashMap<Class<?>, Boolean> topologyClassMap = new HashMap<Class<?>, Boolean>() {
		{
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

	public SystemTopologyController(ClientServices clientServices,
	        Collection<TechnologySystemTopologyController<?>> technologyTopologyControllers,
	        BasicSelectionContext<Set> topologySelectionManager, TechnologyTabSelectionManager technologySelectionManager,
	        TabularInterfaceSatelliteLayout subnetLayout) {
		super(clientServices);

		ValidationUtils.checkNull(technologyTopologyControllers);
		ValidationUtils.checkNull(topologySelectionManager);
		ValidationUtils.checkNull(technologySelectionManager);
		ValidationUtils.checkNull(subnetLayout);

		// Repaint delay work runs on a serial executor named after this class, so its thread can
		// be identified.
		this.repaintDelayExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " RepaintDelayExecutor");

		this.hierarchyModel = clientServices.getHierarchyMonitorModel();
		this.configModelCache = clientServices.getConfigModelCache();
		this.configManager = clientServices.getSdfConfigManager();
		this.historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
		this.annotationManager = clientServices.getAnnotationManager();
		this.topologySelectionManager = topologySelectionManager;
		this.preferences = clientServices.getClientPreferences();

		this.systemSelectionListener = new SystemSelectionListener();
		this.topologySelectionManager.addSelectionListener(systemSelectionListener);

		this.technologySelectionManager = technologySelectionManager;

		this.subnetLayout = subnetLayout;

		this.monitorModelListener = new SystemMonitorModelListener();
		this.configModelListener = new SystemConfigModelCacheListener();
		// The listener is wrapped so its callbacks run asynchronously on the EDT. The notifying
		// thread is not held up, and the handlers may touch Swing state.
		this.configListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigListener()).async().onEdt();
		this.annotationListener = (AnnotationListener) ExecutorProxy.wrap(new AnnListener()).async().onEdt();

		this.topologySelectionListener = new TopologySelectionListener();
		this.showLegendPreferenceListener = new ShowLegendPreferenceListener();
		this.preferences.addGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
		this.collapsedGroupsSizePreferenceListener = new CollapsedGroupsSizePreferenceListener();
		this.preferences.addGeneralPreferencesListener(collapsedGroupsSizePreferenceListener,
		        "useFixedSizeCollapsedGroups");

		this.animationController = getClientServices().getAnimationController();
		this.animationController.addSubscriber(new TopologyEventListener(this));

		this.groupService = clientServices.getGroupService();
		this.threadManager = clientServices.getThreadManager();

		// On a "useDeviceName" change, a fresh serial-to-display-name map is built for every
		// configured device and pushed into the GNO subnet edge tooltips. This runs on whatever
		// thread delivers the preference event, not on the EDT.
		clientPreferences.addGeneralPreferencesListener(new PreferenceChangeListener() {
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
		}, "useDeviceName");

		// Technology controllers must be registered only after the selection, render and animation
		// listeners and the preferences are assigned. addTopology uses all of them, so calling it
		// earlier would hit null fields. The batching processors are assigned after this loop, so
		// nothing reached from addTopology may use them.
		for (final TechnologySystemTopologyController<?> technologyTopologyController : technologyTopologyControllers) {
			addTechnologySystemTopologyController(technologyTopologyController);
		}

		// Both batching processors schedule on the shared scheduled executor and hand their
		// batches to the processing method on the EDT.
		this.interfaceConnectionsBatchingProcessor = new BatchingProcessor<>(
		        getClass().getSimpleName() + "-DeviceConnectionsProcessor", 2000, Duration.ofSeconds(2), Duration.ofSeconds(5),
		        this::processBatchedInterfaceConnectionsUpdates, ThreadManagement.getSharedScheduledExecutorService(), new EdtExecutor());

		this.interDeviceLinkBatchingProcessor = new BatchingProcessor<>(getClass().getSimpleName() + "-DeviceLinkProcessor", 2000,
		        Duration.ofSeconds(2), Duration.ofSeconds(5), this::processQueuedInterDeviceLinksRefreshTasks,
		        ThreadManagement.getSharedScheduledExecutorService(), new EdtExecutor());
	}

	@Override
	protected final void addTopology(TechnologyType technologyType, NetworkTopology topology) {
		super.addTopology(technologyType, topology);

		topology.addSelectionListener(topologySelectionListener);
		topology.addRenderPerformanceListener(renderPerformanceListener);
		// The legend visibility is set from the current preference at registration time, because
		// the preference listener only fires on later changes.
		if (topology.getLegend() != null) {
			topology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));
		}
		topology.addMousePluginListener(new CancelAnimationListener(this.animationController));
	}

	/**
	 * The controller is added to technologyControllers before its type is checked. An unrecognized
	 * type is therefore still kept in that list, even though its topology and listeners are
	 * dropped with a warning.
	 */
	private void addTechnologySystemTopologyController(TechnologySystemTopologyController<?> technologyTopologyController) {
		ValidationUtils.checkNull(technologyTopologyController);
		this.technologyControllers.add(technologyTopologyController);

		NetworkTopology topology = technologyTopologyController.getTopology();

		// should the wrapper also expose the technology it represents to help create the proper hookups below
		// if so, we can make the below code a bit more generic
		if (technologyTopologyController instanceof InterfaceLayoutSystemTopologyController) {
			this.interfaceLayoutTopology = topology;
		}
		else {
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
			// Listeners are only collected for recognized types. A null listener from a technology
			// controller is simply not registered.
			if (technologyType != null) {
				addTopology(technologyType, topology);

				DeferredInitializedEnhancedMonitorModelListener deferredEnhancedMonitorModelListener = technologyTopologyController
				        .getMonitorModelListener();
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
	 * Returns the topology for the selected technology. It falls back to the first registered
	 * topology when the selection is null or has no topology, and returns null only when no
	 * topologies are registered.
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

	private Map<InterfaceId, InterDeviceInterfaceIdConnection> createAllInterfaceIdConnectionMap(
	        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap) {
		// The start time is read only when debug logging is on, and is 0 otherwise.
		final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

		// Map of virtual InterfaceId to InterDeviceInterfaceIdConnection objects that represent the objects that encompass device serial and ifIndex
		Map<InterfaceId, InterDeviceInterfaceIdConnection> allInterfaceIdConnectionMap = InterDeviceConnectionUtils
		        .createAllInterfaceIdConnectionMap(deviceIfConnectionsMap, historicalDeviceInfoService, configManager);

		logTimeDuration(debugStartTime, () -> "Created interface ID connection pairs");
		return allInterfaceIdConnectionMap;
	}

	/**
	 * Returns null when the device has no DeviceSettings or when any step throws, since the
	 * exception is logged and swallowed. Callers must handle a null model. Historical info is
	 * optional and stays null when the service has none for the serial.
	 */
	private TopologyDeviceModel createTopologyDeviceModel(DeviceSerial deviceSerial, SubnetOverrideSettings subnetOverrideSettings) {
		final long totalStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

		TopologyDeviceModel deviceModel = null;
		try {
			final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
			HistoricalDeviceInfo2 historicalDeviceInfo = null;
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
}
