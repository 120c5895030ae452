package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.jung.control.ScalingControlListener;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

public final class SystemTopologyController extends BaseTopologyController<NetworkTopology>
                                            implements ModelSubscriber, GroupServiceChangeListener
{
    private static final Logger LOGGER = LogManager.getLogger();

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
    private final ClientGroupService groupService;
    private volatile boolean isTopologyInitialized = false;
    private NetworkTopology interfaceLayoutTopology;
    private final List<TechnologySystemTopologyController<?>> technologyControllers = new ArrayList<>();

    /**
     * Builds one device model per configured serial on a pool of 10 threads and blocks until every
     * serial is accounted for. The latch starts at the serial count, so each serial must count
     * down exactly once: skipped serials count down in the loop and the rest count down in their
     * task. With no serials the latch starts at zero and an empty list is returned at once. Models
     * are added in completion order, not serial order, so callers must not rely on ordering.
     */
    private List<TopologyDeviceModel> createAllTopologyDeviceModelsUsingNonEdt()
    {
        // A Vector because worker threads add to it at the same time.
        final List<TopologyDeviceModel> deviceModels = new Vector<>();
        final List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        final ExecutorService executor = ThreadManagement.createFixedExecutorService(
                                            10, this.getClass().getSimpleName() + " device model creation executor");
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
                // A device needs current or historical info, plus settings, before a model can be
                // built; otherwise it is left out of the result.
                if ((deviceInfo == null && historicalDeviceInfo == null) || deviceSettings == null)
                {
                    // Skipped devices still count toward the latch
                    countDownLatch.countDown();
                    continue;
                }
                final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                // Devices with no router in the monitor model get a null interface configuration.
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
                            // The factory can return null; those devices are dropped.
                            if (deviceModel != null)
                            {
                                deviceModels.add(deviceModel);
                            }
                        }
                        catch (final ParseException pe)
                        {
                            LOGGER.warn("", pe);
                        }
                        // Placed after the catch so a device that fails to parse still releases
                        // the latch.
                        countDownLatch.countDown();
                    }
                };
                executor.execute(runnable);
            }

            // Blocks the calling thread until all devices have been processed, so this must not
            // run on the EDT.
            countDownLatch.await();
        }
        catch (final Exception e)
        {
            // On an error or interrupt the list returned may be partial.
            LOGGER.error("An exception occurred while creating the system topology device models", e);
        }
        finally
        {
            // Only stops new tasks from being accepted; tasks already running are not cancelled.
            executor.shutdown();
        }

        return deviceModels;
    }

    /**
     * Fills the model in this order: user-defined edges, GNOs, groups, then devices. Nothing is
     * added to a topology here.
     */
    private void populateModel()
    {
        // Timestamps are only taken when debug logging is on; otherwise 0 is passed.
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

        final List<TopologyDeviceModel> devices = createAllTopologyDeviceModelsUsingNonEdt();
        for (final TopologyDeviceModel device : devices)
        {
            final DeviceSerial deviceSerial = device.getDeviceSerial();
            final SystemTopologyModel.CollapsedState deviceCollapsedState;
            // A device is COLLAPSED only when the group service reports a collapsed group
            // containing it. This state is recorded for every device before the devices themselves
            // are added to the model.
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
     * Collapsed groups are shown and expanded groups are hidden. Runs after devices and GNOs so
     * groups act on elements already placed.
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

    private void populateInitialGnos()
    {
        final CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        for (final GenericNetworkObject genericNetworkObject : configManager.getGenericNetworkObjects())
        {
            final GenericNetworkObjectId gnoId = genericNetworkObject.getId();
            // GNOs inside a collapsed group are still stored in the model but are not added to any
            // topology.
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
     * Devices in a collapsed group go only into the interface layout topology, with their sorted
     * interfaces, and not into the displayed topologies. Bounds are updated for both kinds.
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
            updateDeviceBounds(deviceSerial);
        }
    }

    /**
     * User-defined edges go through the remapping path, and every annotation is added to every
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
     * Listeners are registered before the model is populated. The population order matters: GNOs
     * and devices first, then groups, annotations, and finally subnets and edges, which depend on
     * the associated elements computed after devices.
     */
    public void init()
    {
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
        final CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        // Show all subnets (that aren't collapsed or part of an associated GNO)
        final Set<Ipv4Subnet> subnets = model.getAllSubnets();
        for (final Ipv4Subnet subnet : subnets)
        {
            // A subnet is shown only when it has no associated GNO and is not inside a collapsed
            // group.
            if (!model.hasAssociatedGno(subnet) && !collapsedElements.isCollapsedTopologyObject(subnet))
            {
                showSubnet(subnet);
            }
        }
        final List<GroupIdentifier> collapsedGroups = groupService.getCollapsedGroupIds();
        // Each collapsed group gets its non-exclusive edges restored after subnets are shown.
        for (final GroupIdentifier collapsedGroup : collapsedGroups)
        {
            final AssociatedTopologyElements groupElements = model.getAssociatedElements(collapsedGroup);
            restoreNonExclusiveEdges(groupElements);
        }

        logTimeDuration(debugStartTime, () -> "Populated subnets and edges");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Groups change only when the scale crosses the threshold, and a scale equal to the
        // threshold counts as above it. For example, with a threshold of 0.5, going from 0.4 to
        // 0.6 auto-expands all groups, going from 0.6 to 0.4 auto-collapses them, and going from
        // 0.6 to 0.7 does nothing.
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

        for (final TechnologySystemTopologyController<?> technologyController : technologyControllers)
        {
            // Technology controllers are initialized only after the system topology is fully
            // populated, since they receive this controller.
            technologyController.init(this);

            final NetworkTopology topology = technologyController.getTopology();
            topology.addScalingListener(scalingListener);

            final DeferredInitializedEnhancedMonitorModelListener listener = technologyController.getMonitorModelListener();
            // A technology controller may have no monitor model listener.
            if (listener != null)
            {
                listener.init(monitorModel);
            }
        }

        logTimeDuration(debugStartTime, () -> "Initialized technology system controller instances");
        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final Set<DeviceSerial> deviceSerials = model.getAllDeviceSerials();
        for (final DeviceSerial deviceSerial : deviceSerials)
        {
            // The return value is discarded; the call is made for its effect on the model for each
            // device.
            model.getAssociatedElements(deviceSerial);
        }

        logTimeDuration(debugStartTime, () -> "Populated device associated elements");
        logTimeDuration(debugTotalStartTime, () -> "Populated system topology");

        // Volatile because other threads read this flag. It is set only after everything above has
        // finished.
        isTopologyInitialized = true;

        final Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(monitorModel.getDevicesInterfaceConnectionsMap());

        model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // Queued inter-device link refreshes are processed only after the flag is set and the
        // interface connection map is installed.
        processQueuedInterDeviceLinksRefreshTasks(deviceSerials);
    }

    /**
     * Calls the model directly rather than scheduling anything; the result is discarded.
     */
    private void scheduleAssociatedElementsDelayTask(final DeviceSerial deviceSerial)
    {
        model.getAssociatedElements(deviceSerial);
    }

    /**
     * With isAdd set, the device is also added to the interface layout topology. The device vertex
     * is added to the displayed topologies only when it has no collapsed group, but its interfaces
     * are passed to showInterface either way.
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
        // Interfaces are sorted only when the device is not yet loaded; otherwise they are used in
        // the model's order.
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

    /**
     * Unlike the overload above, this adds the device to every topology at the given position
     * regardless of collapsed groups, always sorts interfaces, and never touches the interface
     * layout topology.
     */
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

    private void addDevice(final TopologyDeviceModel device)
    {
        ValidationUtils.checkNull(device);
        final DeviceId deviceId = device.getDeviceId();
        LOGGER.debug(() -> this.getClass().getSimpleName() + "-" + "Adding device: " + deviceId.getSystemName());

        // The model is updated first because showDevice reads the device's interfaces and groups
        // from it.
        model.addOrUpdateDevice(device);
        final DeviceSerial deviceSerial = deviceId.getDeviceSerial();

        showDevice(deviceSerial, true);
    }

    /**
     * Edges and port-association links are removed while the device vertex still exists, then the
     * vertex, then its interfaces.
     */
    private void hideDevice(final DeviceSerial deviceSerial, final CollapsedGroupsAssociatedTopologyElements collapsedElements,
            final boolean isRemoval)
    {
        ValidationUtils.checkNull(deviceSerial);

        final AssociatedTopologyElements deviceElements = model.getAssociatedElements(deviceSerial);
        removeNonExclusiveEdges(deviceElements, collapsedElements);
        removeDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
        if (!isRemoval)
        {
            // Exclusive elements are only removed explicitly when the device is hidden rather than removed.
            removeExclusiveElements(deviceElements, collapsedElements);
        }

        // Read before the vertex is removed, so the interfaces hidden afterwards match what was
        // shown.
        final Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);

        for (final NetworkTopology topology : getTopologies())
        {
            // Clear the selected state before removing the vertex so that it isn't selected if the device is added back.
            topology.setVertexSelected(deviceSerial, false);
            topology.removeDeviceInvalidate(deviceSerial);
        }

        for (final InterfaceId interfaceId : interfaceIds)
        {
            hideInterface(interfaceId, collapsedElements, isRemoval);
        }

    }

}
