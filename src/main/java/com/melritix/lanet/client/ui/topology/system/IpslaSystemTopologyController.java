/*
 * Shows IP SLA test results as segments on the system topology. Each device's IpslaDeviceDto
 * arrives through the IpslaManager listener, is cached in deviceDtos, and becomes IpslaSegment
 * edges between a source and a destination endpoint, which EdgesAndEndPointsManager places on the
 * topology. Endpoints are resolved from the test's source and destination strings through the
 * common model view; a device in a collapsed group maps to the group vertex, and an unresolved
 * destination becomes a terminal node. Config changes, group events and device access changes
 * rebuild all edges from the cache, and a rebuild requested while IP SLA is not the active
 * technology is parked until its tab is selected. Segment selection is mirrored both ways between
 * the topology and a selection context keyed by device serial and test id.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SetGroupsCollapsedStateEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeMasterLayoutEvent;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.ipsla.system.IpslaSystemTopology;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.commons.remote.service.IpslaManager;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaSystemTopologyController extends TechnologySystemTopologyController<IpslaSystemTopology> implements ModelSubscriber,
        GroupServiceChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final IpslaSystemTopology topology;

    /**
     * Test types whose active tests become segments. It starts with the polling-supported types
     * and is replaced wholesale by setIpSlaFilteredTypes; createIpSlaSegments reads it on every
     * build.
     */
    private ArrayList<IpSla.Type> ipSlaTypes = new ArrayList<>(Arrays.asList(IpSla.Type.POLLING_SUPPORTED));

    /**
     * Last dto received for each device, kept even when it has no tests. Every full rebuild reads
     * this map, so filter changes and refreshes can redraw all devices without new data from the
     * server; routerRemoved and access changes prune entries.
     */
    private Map<DeviceSerial, IpslaDeviceDto> deviceDtos = new HashMap<>();

    /**
     * Selected segments as (device serial, test id) pairs. Outside listeners register here, and
     * the controller's own IpSlaSelectionListener applies each new selection to the topology
     * edges.
     */
    private final BasicSelectionContext<Set<Pair<DeviceSerial, String>>> ipSlaSelectionManager = new BasicSelectionContext<>();

    private final TopologySelectionListener topologySelectionListener;

    private final IpSlaSelectionListener ipSlaSelectionListener;

    /**
     * Mutable copy of the selection last applied to the topology. It is the base that topology
     * item events add to or remove from, and the reference for computing which pairs were added or
     * dropped.
     */
    private Set<Pair<DeviceSerial, String>> currentSelection = new HashSet<>();

    private final ClientServices services;

    private final SdfConfigManager configManager;

    private final HierarchyMonitorModel monitorModel;

    /**
     * Raw selection of topology objects; showQuickTestDialog scans it for an InterfaceId or
     * DeviceSerial to prefill the dialog.
     */
    private final BasicSelectionContext<Set> topologySelectionManager;

    private final IpslaManager ipslaManager;

    private final DeferredInitializedEnhancedMonitorModelListener monitorModelListener;

    private final EdgesAndEndPointsManager<IpslaSegment, IpSlaTerminalNode, IpslaSystemTopology> edgesAndEndPointsManager;

    /**
     * Runs delayed and pending refresh tasks off the Swing thread, so their 5 second sleep never
     * blocks the UI; the actual rebuild is posted back to the Swing thread.
     */
    private final SerialExecutor delayedRefreshExecutor;

    /**
     * Newest delayed refresh. A new delayed request cancels it with interruption, so a task still
     * sleeping never posts its rebuild and only the latest wait ends in one.
     */
    private volatile FutureTask<Void> delayedRefreshTask = null;
    /**
     * Refresh parked while IP SLA is not the active technology. Only the first request is kept,
     * because the rebuild it eventually posts reads deviceDtos as they are at that time.
     */
    private volatile FutureTask<Void> pendingRefreshTask = null;

    /**
     * Created on the first activateListener call and reused afterwards, so shutdown removes the
     * same instance that was added.
     */
    private DataListener dataListener;

    private void logTechnologyTopologyDebuggingMessage(Supplier<String> message) {
        // debug logging is disabled
    }

    @Override
    DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
        return monitorModelListener;
    }

    @Override
    ConfigModelCacheListener getConfigModelCacheListener() {
        // Returns null; configuration changes reach this controller through the SdfConfigListener
        // added in init instead.
        return null;
    }

    @Override
    ModelSubscriber getModelSubscriber() {
        return this;
    }

    @Override
    GroupServiceChangeListener getGroupServiceChangeListener() {
        return this;
    }

    /**
     * Wires the topology-to-selection and selection-to-topology listeners and the user access
     * listener. The config listener is added only by init and the data listener only by
     * activateListener, so both must be called before segments appear or react to config.
     */
    public IpslaSystemTopologyController(ClientServices services, IpslaSystemTopology topology, TechnologyTabSelectionManager technologySelectionManager,
            BasicSelectionContext<Set> topologySelectionManager) {
        super(topology, TechnologyType.IPSLA, technologySelectionManager);
        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.monitorModelListener = new IpSlaMonitorModelListener();
        // Separate from the queued executor inside IpSlaMonitorModelListener, so router-removal
        // debouncing and delayed group refreshes do not wait on each other.
        this.delayedRefreshExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " DelayedRefreshExecutor");

        this.topologySelectionManager = topologySelectionManager;
        this.topology = topology;
        this.ipslaManager = services.getIpslaManager();

        topologySelectionListener = new TopologySelectionListener();
        this.topology.addSelectionListener(topologySelectionListener);

        ipSlaSelectionListener = new IpSlaSelectionListener();
        ipSlaSelectionManager.addSelectionListener(ipSlaSelectionListener);

        // Owns every edge and terminal node this controller puts on the topology; all adds,
        // removals and orphan handling go through it.
        this.edgesAndEndPointsManager = new EdgesAndEndPointsManager<>(IpSlaTerminalNode.class, this.topology);

        // Device access changes prune deviceDtos and the matching edges; see
        // CurrentUserManagerListenerImpl.
        this.services.getCurrentUserManager().addCurrentUserManagerListener(new CurrentUserManagerListenerImpl());
    }

    @Override
    public void init() {
        // Registered here rather than in the constructor, so config events trigger refreshes only
        // after init has been called.
        SdfConfigListener configListener = new ConfigListener();
        configManager.addSdfConfigListener(configListener);
    }


    /**
     * Refreshes the IP SLA topology when generic network objects relevant to the segments change.
     */
    private class ConfigListener extends SdfConfigAdapter {

        /**
         * A refresh is needed only when an object that can act as a segment endpoint appears,
         * disappears or changes its address data: an IP end point with an address, or merged
         * clouds with at least one subnet. For example, an added IP end point without an address
         * causes no refresh, while a changed one whose address differs does.
         */
        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
            boolean performRefresh = false;

            switch (event.getType()) {
                case GENERIC_NETWORK_OBJECT_ADDED:
                    GenericNetworkObject gno = event.getNewGenericNetworkObject();
                    performRefresh = (gno.getType() == GenericNetworkObjectType.IP_END_POINT && gno.getAddress() != null)
                            || (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty());
                    break;

                case GENERIC_NETWORK_OBJECT_CHANGED:
                    GenericNetworkObject oldGno = event.getOldGenericNetworkObject();
                    GenericNetworkObject newGno = event.getNewGenericNetworkObject();
                    // A type change always refreshes, since the object may start or stop
                    // qualifying as an endpoint.
                    if (oldGno.getType() != newGno.getType()) {
                        performRefresh = true;
                    } else if (newGno.getType() == GenericNetworkObjectType.IP_END_POINT) {
                        performRefresh = !Objects.equals(oldGno.getAddress(), newGno.getAddress());
                    } else if (newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                        performRefresh = !Objects.equals(oldGno.getSubnets(), newGno.getSubnets());
                    }
                    break;

                case GENERIC_NETWORK_OBJECT_REMOVED:
                    gno = event.getOldGenericNetworkObject();
                    performRefresh = (gno.getType() == GenericNetworkObjectType.IP_END_POINT && gno.getAddress() != null)
                            || (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty());
                    break;

                default:
                    // all other event types
            }

            if (performRefresh) {
                // Requested without delay; if IP SLA is not the active technology, refreshIpsla
                // parks the request instead.
                refreshIpsla(false);
            }
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
            Collection<GenericNetworkObject> gnos = event.getGnos();
            boolean performRefresh = false;
            // Stops at the first qualifying object, so a batch of any size triggers at most one
            // refresh.
            for (GenericNetworkObject gno : gnos) {
                if ((gno.getType() == GenericNetworkObjectType.IP_END_POINT && gno.getAddress() != null)
                        || (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty())) {
                    performRefresh = true;
                    break;
                }
            }

            if (performRefresh) {
                refreshIpsla(false);
            }
        }
    }


    /**
     * Hands the parked refresh over on the Swing thread, where refreshIpsla also runs for group
     * and config events. The parked task was created with a delay, so the rebuild follows about 5
     * seconds later.
     */
    @Override
    protected void technologySelected() {
        // execute pending requests when activating the technology
        SwingUtilities.invokeLater(() -> executePendingRefreshTask());
    }

    public void activateListener() {
        if (dataListener == null) {
            dataListener = new DataListener();
        }

        ipslaManager.addListener(dataListener);
    }


    private class DataListener implements IpslaDataListener {
        /**
         * Called once per device with its complete test set; only that device's segments are
         * replaced, other devices stay untouched.
         */
        @Override
        public void dataFired(IpslaDeviceDataEvent e) {
            final DeviceSerial serial = e.getSerial();
            logTechnologyTopologyDebuggingMessage(() -> "dataFired() for " + serial.getSerialString() + " (" + e.getDeviceDto().getDeviceName() + ")");

            IpslaDeviceDto dto = e.getDeviceDto();
            // The dto is stored and segments are built on the Swing thread, reading ipSlaTypes
            // there together with the topology change.
            // This happens in a background thread.
            // Be sure to do the GUI ops on the swing thread.
            SwingUtilities.invokeLater(new Runnable() {

                // The dto is cached before building segments, so a later full rebuild draws the
                // same data that is shown now.
                @Override
                public void run() {
                    // store the dto even if it has no tests (because failed or not yet received from server)
                    deviceDtos.put(serial, dto);
                    updateDeviceSegments(serial, createIpSlaSegments(serial, dto));
                }
            });
        }

    }

    public void shutdown() {
        ipslaManager.removeListener(dataListener);
    }

    /**
     * Prefills the quick test dialog from the first InterfaceId or DeviceSerial found in the
     * topology selection, in the set's iteration order. An interface supplies its device serial
     * and, when the monitor model knows it, its IP address string; a device supplies only the
     * serial; other objects are skipped. An empty or null selection opens the dialog with null
     * serial and address.
     */
    public void showQuickTestDialog() {
        // default to no device.
        DeviceSerial serial = null;
        String interfaceIp = null;

        Set selection = this.topologySelectionManager.getSelection();
        // If empty set, use empty values.
        if (selection != null && !selection.isEmpty()) {
            // Find first interface or device.
            for (Object obj : selection) {
                if (obj instanceof InterfaceId) {
                    serial = ((InterfaceId) obj).getDeviceSerial();
                    String interfaceName = ((InterfaceId) obj).getInterfaceName();
                    InterfaceMonitorModel imm = monitorModel.getInterface(serial, interfaceName);
                    if (imm != null) {
                        interfaceIp = imm.getIpAddressString();
                    }
                    break;
                } else if (obj instanceof DeviceSerial) {
                    serial = (DeviceSerial) obj;
                    break;
                }
            }
        }
        services.getIpslaClientActions()
                .showQuickTestDialog(null, topologySelectionManager, serial, interfaceIp);
    }

    public void addIpSlaSegmentSelectionListener(SelectionListener<Set<Pair<DeviceSerial, String>>> selectionListener) {
        ipSlaSelectionManager.addSelectionListener(selectionListener);
    }

    public void removeIpSlaSegmentSelectionListener(SelectionListener<Set<Pair<DeviceSerial, String>>> selectionListener) {
        ipSlaSelectionManager.removeSelectionListener(selectionListener);
    }

    /**
     * Null is rejected. The change goes through ipSlaSelectionManager, whose
     * IpSlaSelectionListener then marks the matching edges on the topology.
     */
    public void selectIpSlaSegment(Set<Pair<DeviceSerial, String>> segments) {
        ValidationUtils.checkNull(segments);
        ipSlaSelectionManager.select(segments);
    }

    /**
     * Replaces the filter and rebuilds every device's edges from the cache right away, without the
     * active-technology check. For example, dropping JITTER from the list removes all jitter
     * segments on the next line's rebuild.
     */
    public void setIpSlaFilteredTypes(List<IpSla.Type> types) {
        ipSlaTypes.clear();
        ipSlaTypes.addAll(types);

        refreshIpslaDeviceDtos(deviceDtos);
    }

    public List<IpSla.Type> getIpSlaFilteredTypes() {
        // Returns a copy, so callers cannot change the filter except through
        // setIpSlaFilteredTypes.
        return new ArrayList<>(ipSlaTypes);
    }

    /**
     * Collects the tests from all eleven per-kind lists of the dto and keeps those whose type is
     * in the filter and which are active. Tests for which createIpSlaSegment returns null are left
     * out, so a device can yield an empty set.
     */
    private Set<IpslaSegment> createIpSlaSegments(DeviceSerial serial, IpslaDeviceDto dto) {
        List<IpslaTestDto> testDtos = new ArrayList<>();
        testDtos.addAll(dto.getDhcpTests());
        testDtos.addAll(dto.getDnsTests());
        testDtos.addAll(dto.getIcmpEchoTests());
        testDtos.addAll(dto.getFtpTests());
        testDtos.addAll(dto.getHttpTests());
        testDtos.addAll(dto.getJitterTests());
        testDtos.addAll(dto.getIcmpJitterTests());
        testDtos.addAll(dto.getVideoTests());
        testDtos.addAll(dto.getUdpEchoTests());
        testDtos.addAll(dto.getPathJitterTests());
        testDtos.addAll(dto.getPathEchoTests());
        Set<IpslaSegment> testSegments = new HashSet<>();

        for (IpslaTestDto test : testDtos) {
            IpSla.Type type = test.getTestType();
            if (ipSlaTypes.contains(type)) {
                if (test.isActive()) {
                    IpslaSegment segment = null;

                    segment = createIpSlaSegment(serial, test);
                    if (segment != null) {
                        testSegments.add(segment);
                    }
                }
            }
        }

        return testSegments;
    }

    /**
     * Builds one segment from a test. The source is the device's collapsed group if it has one;
     * otherwise the source string is resolved against this device, falling back to a pseudo
     * interface named "Other" on it. The destination is the trimmed destination string resolved
     * across the whole model, falling back to a terminal node named by that string. Returns null
     * for pairs that would not form a drawable link.
     */
    private IpslaSegment createIpSlaSegment(DeviceSerial serial, IpslaTestDto dto) {
        Object endPoint1;
        Object endPoint2;

        // Handle source
        if (getCommonModelView().hasCollapsedGroup(serial)) {
            GroupIdentifier groupId = getCommonModelView().getAssociatedGroupId(serial);
            endPoint1 = getCommonModelView().getCollapsedTopologyGroup(groupId);
        } else {
            String source = dto.getSourceOrUrl();
            endPoint1 = findDeviceTopologyObjectForString(serial, source);
            if (endPoint1 == null) {
                endPoint1 = new InterfaceId(serial, "Other");
            }
        }

        // Handle destination
        String destination = dto.getDestinationOrUrl().trim();
        endPoint2 = findTopologyObjectForString(destination);

        // Create a bogus terminal node
        if (endPoint2 == null) {
            endPoint2 = new IpSlaTerminalNode(destination);
        }

        // Both ends in the same collapsed group would start and end the line on one vertex, so no
        // segment is made; a collapsed source to an unknown terminal node is skipped as well.
        if ((endPoint1 instanceof CollapsedTopologyGroup) && (endPoint2 instanceof CollapsedTopologyGroup)) {

            if (Objects.equals(endPoint1, endPoint2)) {
                return null;
            }
        } else if ((endPoint1 instanceof CollapsedTopologyGroup) && (endPoint2 instanceof IpSlaTerminalNode)) {
            return null;
        }

        // Create a line between the two objects
        IpslaSegment segment = IpslaSegment.newInstance(endPoint1, endPoint2, dto);

        // Create a label
        segment.setLabel(makeIpslaLabel(dto));
        segment.setToolTip(makeIpslaToolTip(dto));

        return segment;
    }

    /**
     * Builds "(id type) tag". A tag longer than 25 characters is cut at the first space at or
     * after index 25, or at 25 when there is none, and gets "..." appended. Example: a
     * 40-character tag with its first space from index 25 at index 28 keeps characters 0 to 27
     * plus "...". A null tag leaves only the prefix with a trailing space.
     */
    private static String makeIpslaLabel(IpslaTestDto dto) {
        String label = "";
        if (dto.getTag() != null) {
            label = dto.getTag();
            if (label.length() > 25) {
                int endIndex = label.indexOf(" ", 25);
                if (endIndex <= 0) {
                    endIndex = 25;
                }
                label = label.substring(0, endIndex) + "...";
            }
        }
        label = "(" + dto.getId() + " " + dto.getTestType().getDisplayName() + ") " + label;
        return label;
    }

    /**
     * Builds an HTML tooltip with one <BR>-separated line each for id, type and tag, then the
     * metrics for the test type, then a status line showing the error description or " none". The
     * casts in the switch assume the dto class matches its test type.
     */
    private static String makeIpslaToolTip(IpslaTestDto dto) {
        String result = "";
        StringBuffer buf = new StringBuffer();

        buf.append("<html>");

        IpSla.Type type = dto.getTestType();

        buf.append("Id: " + dto.getId() + "<BR>");
        buf.append("Type: " + type.getDisplayName() + "<BR>");
        String tag = "";
        if (dto.getTag() != null) {
            tag = dto.getTag();
        }
        buf.append("Tag: " + tag + "<BR>");

        switch (type) {
            case DHCP:
            case DNS:
            case ECHO:
            case FTP:
            case UDP_ECHO:
            case PATH_JITTER:
            case PATH_ECHO:
                // These kinds share IpslaBasicTestDto and report a single round-trip time.
                Float rtt = ((IpslaBasicTestDto) dto).getRtt();
                String s = getStringForFloat(rtt);
                buf.append("Latency(ms): " + s + "<BR>");
                break;
            case HTTP:
                Float dns = ((IpslaHttpTestDto) dto).getDnsRtt();
                s = getStringForFloat(dns);
                buf.append("DNS latency(ms): " + s + "<BR>");
                Float tcp = ((IpslaHttpTestDto) dto).getTcpConnectRtt();
                s = getStringForFloat(tcp);
                buf.append("TCP Connect latency(ms): " + s + "<BR>");
                Float transaction = ((IpslaHttpTestDto) dto).getTransactionRtt();
                s = getStringForFloat(transaction);
                buf.append("Transaction latency(ms): " + s + "<BR>");
                break;
            case JITTER:
                IpslaJitterTestDto jitter = (IpslaJitterTestDto) dto;

                Boolean inSync = jitter.getInSync();
                // A null sync flag is shown as unknown rather than as out of sync.
                if (inSync == null) {
                    buf.append("Sync status unknown <BR>");
                } else {
                    if (inSync) {
                        buf.append("Sync status: in sync <BR>");
                    } else {
                        buf.append("Sync status: not in sync <BR>");
                    }
                }
                Float latencySd = jitter.getLatencySrcDest();
                Float latencyDs = jitter.getLatencyDestSrc();
                String sd = getStringForFloat(latencySd);
                String ds = getStringForFloat(latencyDs);
                // Each pair reads source-to-destination first, then destination-to-source.
                buf.append("Latency(ms): " + sd + " / " + ds + "<BR>");
                Float jitterSd = jitter.getJitterSrcDest();
                Float jitterDs = jitter.getJitterDestSrc();
                sd = getStringForFloat(jitterSd);
                ds = getStringForFloat(jitterDs);
                buf.append("Jitter(ms): " + sd + " / " + ds + "<BR>");
                Float lossSd = jitter.getPacketLossSrcDest();
                Float lossDs = jitter.getPacketLossDestSrc();
                // Packet counts are held as Float but shown with no fraction digits.
                sd = getStringForInteger(lossSd);
                ds = getStringForInteger(lossDs);
                buf.append("Loss(packets): " + sd + " / " + ds + "<BR>");
                Float mos = ((IpslaJitterTestDto) dto).getMos();
                s = "";
                // The stored MOS is divided by 100 before display: 435 becomes 4.35 with two
                // fraction digits. A null MOS prints an empty value.
                if (mos != null) {
                    s = getStringForFloat(mos / 100);
                }
                buf.append("MOS: " + s + "<BR>");
                break;
            case VIDEO:
                IpslaVideoTestDto video = (IpslaVideoTestDto) dto;

                inSync = video.getInSync();
                if (inSync == null) {
                    buf.append("Sync status unknown <BR>");
                } else {
                    if (inSync) {
                        buf.append("Sync status: in sync <BR>");
                    } else {
                        buf.append("Sync status: not in sync <BR>");
                    }
                }
                Float latency = video.getOnewayLatency();
                s = getStringForFloat(latency);
                buf.append("One Way Latency(ms): " + s + "<BR>");
                Float ipdvJitter = video.getIpdvJitter();
                s = getStringForFloat(ipdvJitter);
                buf.append("IPDV Jitter(ms): " + s + "<BR>");
                Float iaJitter = video.getInterArrivalJitter();
                s = getStringForInteger(iaJitter);
                buf.append("Inter Arrival Jitter (ms): " + s + "<BR>");
                Float sdLoss = video.getPacketLossSrcDest();
                s = getStringForInteger(sdLoss);
                buf.append("Packet loss Src->Dest(packets): " + s + "<BR>");
                Float oos = video.getPacketOutOfSequence();
                s = getStringForInteger(oos);
                buf.append("Packet out of sequence(packets): " + s + "<BR>");
                Float aato = video.getPacketArrivedAfterTo();
                s = getStringForInteger(aato);
                buf.append("Packet arrived after TO(packets): " + s + "<BR>");
                break;
            default:
                break;
        }

        // Add error if it exists
        IpslaErrorCode error = dto.getError();
        String s = " none";
        if (error != null) {
            s = error.getDescription();
        }
        buf.append("Status: " + s + "<BR>");

        buf.append("</html>");
        result = buf.toString();

        return result;
    }

    /**
     * Public entry that respects the active-technology check and parks the refresh when IP SLA is
     * not active.
     */
    public void refresh() {
        refreshIpsla(false);
    }

    /**
     * Rebuilds immediately on the caller's thread from the cached dtos, without the
     * active-technology check or any delay.
     */
    public void refreshIpsla() {
        refreshIpslaDeviceDtos(deviceDtos);
    }

    /**
     * Replaces only this device's edges. The terminal nodes left without edges by the removal are
     * collected first and handed to reassignOrphanedEndPointsToEndPointGroup only after the new
     * edges are added.
     */
    private void updateDeviceSegments(DeviceSerial deviceSerial, Collection<IpslaSegment> segments) {
        // replace all segments of the device updated by the current listener event
        Set<IpSlaTerminalNode> orphanedTerminalNodes = edgesAndEndPointsManager.removeDeviceEdges(deviceSerial, false);
        edgesAndEndPointsManager.addDeviceEdges(deviceSerial, segments);

        edgesAndEndPointsManager.reassignOrphanedEndPointsToEndPointGroup(orphanedTerminalNodes);
    }

    /**
     * Clears every edge and re-adds each device's segments from the map; unlike
     * updateDeviceSegments, no orphaned terminal nodes are collected on this path.
     */
    private void refreshIpslaDeviceDtos(Map<DeviceSerial, IpslaDeviceDto> deviceDtos) {
        edgesAndEndPointsManager.removeAllEdges();

        for (Map.Entry<DeviceSerial, IpslaDeviceDto> entry : deviceDtos.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            IpslaDeviceDto deviceDto = entry.getValue();
            Set<IpslaSegment> segments = createIpSlaSegments(deviceSerial, deviceDto);

            edgesAndEndPointsManager.addDeviceEdges(deviceSerial, segments);
        }
    }

    private Object findTopologyObjectForString(String destinationIpAsString) {
        if (destinationIpAsString == null || destinationIpAsString.isEmpty()) {
            return null;
        }
        Object destinationObject = null;
        try {
            String formattedAddress = destinationIpAsString;
            if (formattedAddress.startsWith("http://")) {
                formattedAddress = formattedAddress.replace("http://", "");
            }
            Ipv4Address ipv4Address = new Ipv4Address(formattedAddress);

            // check for Gno
            if (this.getCommonModelView().hasAssociatedGno(ipv4Address)) {
                Set<GenericNetworkObjectId> gnoIds = getCommonModelView().getAssociatedGnos(ipv4Address);
                if (gnoIds != null && !gnoIds.isEmpty()) {
                    // pick the First...
                    destinationObject = gnoIds.iterator().next();
                }
            } else if (this.getCommonModelView().hasInterface(ipv4Address)) {
                Set<InterfaceId> interfaceIds = getCommonModelView().getAssociatedInterfaces(ipv4Address);
                // Only reached when hasInterface reported the address, and only the first
                // associated interface is used.
                InterfaceId interfaceId = interfaceIds.iterator().next();
                DeviceSerial serial = interfaceId.getDeviceSerial();
                if (this.getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = this.getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = this.getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    destinationObject = interfaceId;
                }
            } else if (this.getCommonModelView().hasDevice(ipv4Address)) {
                DeviceSerial serial = this.getCommonModelView().getAssociatedDeviceSerial(ipv4Address);
                if (this.getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = this.getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = this.getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    destinationObject = new InterfaceId(serial, "Other");
                }
            }
        } catch (Exception e) {
            // Not an address: fall back to a label search to find the terminal address label
            for (GenericNetworkObject gno : configManager.getGenericNetworkObjects()) {
                if (gno.getLabel().equals(destinationIpAsString)) {
                    destinationObject = gno.getId();
                    break;
                }
            }
        }

        return destinationObject;
    }

    /**
     * Same resolution as findTopologyObjectForString, but generic network objects are not checked
     * by address and the interface lookup is restricted to the given device; the result is the
     * source endpoint despite the variable name.
     */
    private Object findDeviceTopologyObjectForString(DeviceSerial deviceSerial, String sourceIpAsString) {
        if (sourceIpAsString == null || sourceIpAsString.isEmpty()) {
            return null;
        }
        Object destinationObject = null;
        try {
            String formattedAddress = sourceIpAsString;
            if (formattedAddress.startsWith("http://")) {
                formattedAddress = formattedAddress.replace("http://", "");
            }
            Ipv4Address ipv4Address = new Ipv4Address(formattedAddress);

            if (this.getCommonModelView().hasInterface(ipv4Address)) {
                InterfaceId interfaceId = getCommonModelView().getAssociatedInterface(deviceSerial, ipv4Address);
                DeviceSerial serial = interfaceId.getDeviceSerial();
                if (this.getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = this.getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = this.getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    destinationObject = interfaceId;
                }
            } else if (this.getCommonModelView().hasDevice(ipv4Address)) {
                DeviceSerial serial = this.getCommonModelView().getAssociatedDeviceSerial(ipv4Address);
                if (this.getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = this.getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = this.getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    destinationObject = new InterfaceId(serial, "Other");
                }
            }
        } catch (Exception e) {
            // Not an address: fall back to a label search to find the terminal address label
            for (GenericNetworkObject gno : configManager.getGenericNetworkObjects()) {
                if (gno.getLabel().equals(sourceIpAsString)) {
                    destinationObject = gno.getId();
                    break;
                }
            }
        }

        return destinationObject;
    }

    /**
     * A collapsed-state event refreshes with a delay only in AUTO mode. Group edit and synchronize
     * events refresh immediately, and only when devices changed their collapsed state; all other
     * events are ignored.
     */
    @Override
    public void update(ModelEvent event) {
        if (event instanceof SetGroupsCollapsedStateEvent) {
            SetGroupsCollapsedStateEvent collapsedStateEvent = (SetGroupsCollapsedStateEvent) event;
            SetGroupsCollapsedStateResult result = collapsedStateEvent.getResult();

            boolean addDelay = result.getCollapseStateMode() == GroupCollapseStateMode.AUTO;
            refreshIpsla(addDelay);
        } else if (event instanceof EditGroupsEvent || event instanceof SynchronizeGroupsEvent || event instanceof SynchronizeMasterLayoutEvent) {
            EditGroupsResult result;
            if (event instanceof EditGroupsEvent) {
                // No delay when EditGroupsEvent.
                EditGroupsEvent editGroupsEvent = (EditGroupsEvent) event;
                result = editGroupsEvent.getResult();
            } else if (event instanceof SynchronizeGroupsEvent) {
                // No delay when SynchronizeGroupsEvent.
                SynchronizeGroupsEvent synchronizedGroupsEvent = (SynchronizeGroupsEvent) event;
                result = synchronizedGroupsEvent.getEditGroupsResult();
            } else {
                // No delay when SynchronizeMasterLayoutEvent.
                SynchronizeMasterLayoutEvent synchronizeMasterLayoutEvent = (SynchronizeMasterLayoutEvent) event;
                result = synchronizeMasterLayoutEvent.getResult().getEditGroupsResult();
            }
            if (result.devicesChangedCollapsedState()) {
                refreshIpsla(false);
            }
        }
    }

    /**
     * Wraps the refresh in a FutureTask so it can be cancelled. On a worker it optionally sleeps 5
     * seconds, then posts refreshIpsla() to the Swing thread. An interrupt during the sleep, as
     * caused by cancel(true), rethrows before posting, so a cancelled task rebuilds nothing.
     */
    private FutureTask<Void> createRefreshIpslaTask(boolean addDelay) {
        Callable<Void> callable = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                String refreshId = "";

                logTechnologyTopologyDebuggingMessage(() -> "Starting refresh task for ID=" + refreshId + (addDelay ? " with delay" : ""));
                try {

                    if (addDelay) {
                        // should be enough because we also have a SkipToLastSerialExecutor as the refresh task executor
                        Thread.sleep(5000);
                    }
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            refreshIpsla();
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
        return new FutureTask<>(callable);
    }

    /**
     * Three paths. Active with delay: the previous delayed task is cancelled and a new one is
     * submitted, so two AUTO collapse events one second apart give a single rebuild about 5
     * seconds after the second. Active without delay: rebuild at once on this thread. Inactive:
     * park one delayed task and drop later requests until it is handed over.
     */
    private void refreshIpsla(boolean delayRefresh) {
        if (isActiveTechnologyType()) {
            if (delayRefresh) {
                if (delayedRefreshTask != null) {
                    // cancel any other delayed refresh tasks
                    delayedRefreshTask.cancel(true);
                }
                delayedRefreshTask = createRefreshIpslaTask(delayRefresh);
                delayedRefreshExecutor.execute(delayedRefreshTask);
            } else {
                // do NOT execute on delayed refresh executor.. we can execute refresh ipsla in this strand
                refreshIpsla();
            }
        } else {
            // cache this refresh task for later execution
            if (this.pendingRefreshTask == null) {
                this.pendingRefreshTask = createRefreshIpslaTask(true);
            }
        }
    }

    /**
     * The field is cleared before submission so the same task is never submitted twice, and a new
     * request can be parked again later. A submission failure is logged and not passed back to the
     * Swing caller.
     */
    private void executePendingRefreshTask() {
        if (this.pendingRefreshTask != null) {
            logTechnologyTopologyDebuggingMessage(() -> "Executing pending refresh");

            FutureTask<Void> pendingRefreshTask = this.pendingRefreshTask;
            this.pendingRefreshTask = null;
            try {
                this.delayedRefreshExecutor.execute(pendingRefreshTask);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Translates a topology item event for an IpslaSegment into a new selection set: the segment's
     * (serial, test id) pair is added to or removed from a copy of currentSelection. The result
     * goes through ipSlaSelectionManager, so outside listeners see it and IpSlaSelectionListener
     * applies it; items of other types are ignored.
     */
    private class TopologySelectionListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            Object item = e.getItem();
            Set<Pair<DeviceSerial, String>> set = null;
            if (item instanceof IpslaSegment) {
                set = new HashSet<>(currentSelection);
                IpslaSegment segment = (IpslaSegment) item;
                DeviceSerial deviceSerial = segment.getIpSlaTestDto().getDeviceSerial();
                String id = segment.getIpSlaTestDto().getId();
                Pair<DeviceSerial, String> pair = new ImmutablePair<>(deviceSerial, id);
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    set.add(pair);
                    ipSlaSelectionManager.select(CollectionUtils.toImmutableSet(set));
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    set.remove(pair);
                    ipSlaSelectionManager.select(CollectionUtils.toImmutableSet(set));
                }
            }
        }
    }

    private class IpSlaSelectionListener implements SelectionListener<Set<Pair<DeviceSerial, String>>> {
        @Override
        public void selectionChanged(SelectionEvent<Set<Pair<DeviceSerial, String>>> event) {

            Set<Pair<DeviceSerial, String>> set = event.getNewSelection();

            if (currentSelection.equals(set)) {
                return;
            }

            Set<Pair<DeviceSerial, String>> addSet = CollectionUtils.setDifference(set, currentSelection);
            Set<Pair<DeviceSerial, String>> removeSet = CollectionUtils.setDifference(currentSelection, set);

            selectOrRemoveIpSlaSegment(addSet, removeSet);

            currentSelection.clear();
            currentSelection.addAll(set);
        }
    }

    /**
     * Walks every current edge and matches it by its (serial, test id) pair. A pair in both sets
     * ends up selected, because the selected check comes first; pairs with no current edge are
     * ignored, and edges in neither set keep their state.
     */
    public void selectOrRemoveIpSlaSegment(Set<Pair<DeviceSerial, String>> selectedSegments, Set<Pair<DeviceSerial, String>> unSelectedSegments) {
        ValidationUtils.checkNull(selectedSegments);
        ValidationUtils.checkNull(unSelectedSegments);

        Set<IpslaSegment> ipslaSegments = edgesAndEndPointsManager.getEdges();

        for (IpslaSegment ipslaSegment : ipslaSegments) {
            DeviceSerial deviceSerial = ipslaSegment.getIpSlaTestDto().getDeviceSerial();
            String id = ipslaSegment.getIpSlaTestDto().getId();
            Pair<DeviceSerial, String> pair = ImmutablePair.makePair(deviceSerial, id);

            if (selectedSegments.contains(pair)) {
                getTopology().setEdgeSelected(ipslaSegment, true);
            } else if (unSelectedSegments.contains(pair)) {
                getTopology().setEdgeSelected(ipslaSegment, false);
            }
        }
    }

    /**
     * Reacts to router removal by dropping that device's data at once and then scheduling one
     * debounced full refresh for a burst of removals.
     */
    private class IpSlaMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {

        private final SerialExecutor queuedRefreshExecutor;

        /**
         * Number of router removals since the last debounced refresh; reset to 0 when that refresh
         * is posted.
         */
        private AtomicInteger routerRemovedCount = new AtomicInteger();

        public IpSlaMonitorModelListener() {
            this.queuedRefreshExecutor = new SkipToLastSerialExecutor(IpslaSystemTopologyController.this.getClass().getSimpleName() + "Queued Refresh Executor");
        }

        /**
         * Waits 3 seconds on the queued executor and compares the counter with the count it was
         * started with. If no removal happened meanwhile, the counter is reset and one refresh is
         * posted; otherwise it re-checks with the newer count. Example: three quick removals give
         * counts 1, 2 and 3; a check carrying 1 reads 3 and re-queues with 3, and a check carrying
         * 3 that still reads 3 resets to 0 and refreshes. A counter already at 0 does nothing.
         */
        private void checkForIncreasingRemovedCount(int count) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    ThreadUtils.sleepUninterruptibly(3000);
                    int latestCount = routerRemovedCount.get();
                    if (latestCount > 0) {
                        // Decide if we have to reset count and refresh
                        if (count == latestCount) {
                            routerRemovedCount.set(0);
                            // Ok count is same as before. Assume refresh consumers are done removing devices.
                            SwingUtilities.invokeLater(() -> refreshIpsla(false));
                        } else {
                            checkForIncreasingRemovedCount(latestCount);
                        }
                    }
                }
            };
            queuedRefreshExecutor.execute(runnable);
        }

        @Override
        public void routerRemoved(final DeviceSerial serial) {
            // Removes the dto and the device's edges immediately, so the device disappears at
            // once; the debounced full refresh afterwards re-resolves the endpoints of the
            // remaining devices.
            super.routerRemoved(serial);

            int count = routerRemovedCount.incrementAndGet();

            deviceDtos.remove(serial);
            Set<IpSlaTerminalNode> orphanedTerminalNodes = edgesAndEndPointsManager.removeDeviceEdges(serial, true);

            edgesAndEndPointsManager.reassignOrphanedEndPointsToEndPointGroup(orphanedTerminalNodes);

            checkForIncreasingRemovedCount(count);
        }

        @Override
        public void deviceRefreshed(final RouterMonitorModel device) {
            // TODO remove device edges and endpoints and re-add them later?
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            // TODO remove device edges and endpoints and re-add them later?
        }

        private Object serialStringOf(RouterMonitorModel router) {
            return router.getSerialString();
        }
    }

    /**
     * Formats with the default locale's number format and exactly two fraction digits, e.g.
     * 3.14159 shows as 3.14 in a locale using a dot; null gives an empty string.
     */
    private static String getStringForFloat(Float f) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        String s = "";
        if (f != null) {
            s = df.format(f);
        }
        return s;
    }

    /**
     * Same locale format with no fraction digits; DecimalFormat rounds half-even by default, so
     * 2.5 shows as 2 and 3.5 as 4. Null gives an empty string.
     */
    private static String getStringForInteger(Float f) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);
        String s = "";
        if (f != null) {
            s = df.format(f);
        }
        return s;
    }

    /**
     * A lone collapse-state change refreshes with a delay only in AUTO mode. If such an event's
     * single op is not a CollapsedStateGroupChangeOp, nothing is refreshed, since the else branch
     * is not reached. Any other event refreshes immediately only when devices changed their
     * collapsed state.
     */
    @Override
    public void groupSettingsChanged(GroupsChangedEvent event) {
        if (event.containsUpdateTypes(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && event.getGroupChangeOps().size() == 1) {
            GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);
            if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {
                CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                // for some reason, this refresh happens a bit early
                // if a refresh is caused by collapse/expand the refresh seems to happen too soon and thus some necessary devices might not exist yet
                // in the topo model, and as a result the refresh seems to be somewhat ineffective in this case..
                boolean addDelay = collapsedStateChangeOp.getCollapseStateMode() == GroupCollapseStateMode.AUTO;
                refreshIpsla(addDelay);
            }
        } else if (event.haveAnyDevicesChangedCollapsedState()) {
            refreshIpsla(false);
        }
    }

    @Override
    public void groupStatusChanged(GroupStatusChangedEvent event) {
        // intentionally ignored
    }


    /**
     * Only DEVICE_ACCESS_CHANGED without effective all-view access prunes data; a user who can
     * view all devices keeps every cached dto and edge.
     */
    private class CurrentUserManagerListenerImpl implements CurrentUserManagerListener {

        @Override
        public void currentUserManagerEvent(CurrentUserManagerEvent event) {
            CurrentUserManagerEvent.Type type = event.getType();
            if (type == CurrentUserManagerEvent.Type.DEVICE_ACCESS_CHANGED) {
                final UserDeviceAccess userDeviceAccess = event.getUserDeviceAccess();
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    // remove all data for devices from deviceDtos which the current user does not have access to
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            // we know for sure that any deviceDto can only be valid if the user has access to the correspondent serial. so let's iterate through all
                            // current deviceDtos, remove those dtos which the user is not allowed to access anymore.
                            Iterator<Map.Entry<DeviceSerial, IpslaDeviceDto>> iterator = deviceDtos.entrySet().iterator();

                            while (iterator.hasNext()) {

                                Map.Entry<DeviceSerial, IpslaDeviceDto> entry = iterator.next();
                                DeviceSerial deviceSerial = entry.getKey();

                                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                                    iterator.remove();
                                    Set<IpSlaTerminalNode> orphanedTerminalNodes = edgesAndEndPointsManager.removeDeviceEdges(deviceSerial, true);
                                    edgesAndEndPointsManager.reassignOrphanedEndPointsToEndPointGroup(orphanedTerminalNodes);
                                    refreshIpsla();
                                }
                            }
                        }
                    };

                    // again, we don't know where this event comes from, so let's test for EDT
                    if (SwingUtilities.isEventDispatchThread()) {
                        runnable.run();
                    } else {
                        SwingUtilities.invokeLater(runnable);
                    }
                }
            }
        }

    }

}
