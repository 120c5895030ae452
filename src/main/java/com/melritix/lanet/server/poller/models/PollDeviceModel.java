/*
 * Keeps the configuration and interface tree of one polled device, plus lookup tables derived from
 * that tree, and applies new inputs in stages. The setNew* methods only record pending device
 * info, settings, SNMP connection info or router tree, and nothing that getters report changes
 * until updateDeviceModel runs. That call swaps in the pending values and, when a new router tree
 * is pending, rebuilds every derived container under the write lock: QoS policy lists, polled
 * interface names, trunk and access-port indexes, the ifIndex map, selected indexes and the NBAR
 * added/removed delta against the previous tree. Getters take the read lock while they copy, so
 * readers never see a half-rebuilt state.
 */
package com.melritix.lanet.server.poller.models;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

public class PollDeviceModel {

    /**
     * One lock guards every container marked GuardedBy; only updateDeviceModel takes the write
     * side, and each container getter holds the read side just for its copy.
     */
    private final ReadWriteLock updateLock = new ReentrantReadWriteLock();

    private final Lock readLock = updateLock.readLock();

    private final Lock writeLock = updateLock.writeLock();

    @GuardedBy("updateLock")
    private final List<PolicymapNode> allInboundPolicies = new ArrayList<>();

    @GuardedBy("updateLock")
    private final List<PolicymapNode> allOutboundPolicies = new ArrayList<>();

    @GuardedBy("updateLock")
    private final Map<Integer, String> polledInterfaceMap = new HashMap<>();

    @GuardedBy("updateLock")
    private final Set<Integer> trunkIndexes = new HashSet<>();

    @GuardedBy("updateLock")
    private final Set<Integer> accessPortIndexes = new HashSet<>();

    @GuardedBy("updateLock")
    private final Map<Integer, InterfaceInfoV3> allIfIndexMap = new HashMap<>();

    @GuardedBy("updateLock")
    private final Set<Integer> selectedIndexes = new HashSet<>();

    @GuardedBy("updateLock")
    private final Set<InterfaceInfoV3> addedNbarInterfaces = new HashSet<>();

    @GuardedBy("updateLock")
    private final Set<Integer> removedNbarInterfaces = new HashSet<>();

    /**
     * Applied values that the getters return; the new* fields below hold pending values that
     * updateDeviceModel copies over these.
     */
    private volatile DeviceInfo deviceInfo;

    private volatile DeviceSettings deviceSettings;

    private volatile SnmpConnectionInfo snmpConnectionInfo;

    private volatile DeviceInfo newDeviceInfo;

    private volatile DeviceSettings newDeviceSettings;

    private volatile SnmpConnectionInfo newSnmpConnectionInfo;

    private volatile RouterNode routerNode;

    /**
     * Taken from the initial deviceInfo in the constructor and never refreshed, even when
     * updateDeviceModel installs a different deviceInfo.
     */
    private final DeviceSerial serial;

    private final ExporterId exporterId;

    /**
     * Pending router tree, taken with getAndSet(null) so each pending tree is applied at most
     * once; the constructor seeds it with the initial tree, so the first update builds the derived
     * containers.
     */
    private final AtomicReference<RouterNode> newRouterNode;

    /**
     * The tree that was current before the last applied one; generateNbarInterfacesDelta diffs
     * against it on every update after the first.
     */
    private volatile RouterNode previousRouterNode;

    private volatile boolean resetSpanningTreeDataObject = false;

    private volatile boolean hierarchyChangesApplied = false;

    private volatile boolean selectedInterfacesOnly = false;

    /**
     * True until the first updateDeviceModel call finishes; during that call the NBAR delta lists
     * every qualifying interface as added instead of diffing, because previousRouterNode is then
     * the same initial tree.
     */
    private volatile boolean isFirstUpdate = true;

    /**
     * Separate flag so that setNewSnmpConnectionInfo(null) still clears the connection info; a
     * null check on newSnmpConnectionInfo could not tell that apart from no pending update.
     */
    private final AtomicBoolean updateSnmpConnectionInfo = new AtomicBoolean();


    public PollDeviceModel(DeviceInfo deviceInfo, DeviceSettings deviceSettings,
                           SnmpConnectionInfo snmpConnectionInfo, RouterNode routerNode) {

        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(routerNode);

        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
        this.snmpConnectionInfo = snmpConnectionInfo;
        this.serial = deviceInfo.getSerial();
        this.exporterId = ExporterId.fromDeviceSerial(serial);
        this.routerNode = routerNode;
        this.newRouterNode = new AtomicReference<>(routerNode);
    }

    /**
     * Device info and settings are replaced only by a non-null pending value, and that value is
     * not cleared, so later calls reapply it; SNMP info is replaced only when its flag was set,
     * and reading the flag resets it.
     */
    public void updateDeviceModel() {
        deviceInfo = newDeviceInfo != null ? newDeviceInfo : deviceInfo;
        deviceSettings = newDeviceSettings != null ? newDeviceSettings : deviceSettings;
        snmpConnectionInfo = updateSnmpConnectionInfo.getAndSet(false) ? newSnmpConnectionInfo : snmpConnectionInfo;

        // Containers are rebuilt only when a tree is pending; otherwise they keep their contents
        // and hierarchyChangesApplied drops to false, so hasHierarchyChanges is true only right
        // after an update that applied a tree.
        RouterNode tempNewRouterNode = newRouterNode.getAndSet(null);
        if (tempNewRouterNode != null) {
            previousRouterNode = routerNode;

            writeLock.lock();
            try {
                // Order matters: containers are emptied first because every generator only adds to
                // them, routerNode is switched before the generators read it, and the NBAR delta
                // runs last because it looks up ifIndexes in allIfIndexMap, which
                // generateInterfaceConfigurations fills.
                clearAllContainers();

                routerNode = tempNewRouterNode;

                generatePolicyMaps();
                generateInterfaceConfigurations();
                generateNbarInterfacesDelta();

                hierarchyChangesApplied = true;
            } finally {
                writeLock.unlock();
            }
        } else {
            hierarchyChangesApplied = false;
        }

        isFirstUpdate = false;
    }

    private void clearAllContainers() {
        allInboundPolicies.clear();
        allOutboundPolicies.clear();
        polledInterfaceMap.clear();
        trunkIndexes.clear();
        accessPortIndexes.clear();
        allIfIndexMap.clear();
        selectedIndexes.clear();
        addedNbarInterfaces.clear();
        removedNbarInterfaces.clear();
    }

    /**
     * Without an interface configuration the ifIndex map, access ports and trunks stay empty, and
     * the NBAR delta can then add nothing, since additions are looked up in allIfIndexMap. Trunks
     * come from both the layer-2 and layer-3 maps; an ifIndex found in both is stored once.
     */
    private void generateInterfaceConfigurations() {
        InterfaceConfiguration interfaceConfiguration = routerNode.getInterfaceConfiguration();
        if (interfaceConfiguration != null) {
            allIfIndexMap.putAll(interfaceConfiguration.getAllInterfaceInfoMap());
            accessPortIndexes.addAll(interfaceConfiguration.getAccessPortIndexes());

            for (InterfaceInfoV3 layer2 : interfaceConfiguration.getLayer2InterfaceMap().values()) {
                if (interfaceConfiguration.isTrunking(layer2.getIfIndex())) {
                    trunkIndexes.add(layer2.getIfIndex());
                }
            }

            for (InterfaceInfoV3 layer3 : interfaceConfiguration.getLayer3InterfaceMap().values()) {
                if (interfaceConfiguration.isTrunking(layer3.getIfIndex())) {
                    trunkIndexes.add(layer3.getIfIndex());
                }
            }
        }
    }

    /**
     * Each child of the router node is cast to InterfaceNode and each direction child to
     * InterfaceDirectionNode, so any other node type there throws ClassCastException. If two
     * interfaces share an ifIndex, the later name wins in polledInterfaceMap, while both add their
     * policies.
     */
    private void generatePolicyMaps() {
        selectedIndexes.addAll(routerNode.getInterfaceNodes().stream()
                .map(InterfaceNode::getIfIndex).collect(Collectors.toSet()));

        Enumeration<GenericQosNode> interfaceNodes = routerNode.children();
        while (interfaceNodes.hasMoreElements()) {
            InterfaceNode iNode = (InterfaceNode) interfaceNodes.nextElement();
            String interfaceName = iNode.getName();
            polledInterfaceMap.put(iNode.getIfIndex(), interfaceName);

            // Direction children are fetched by the uniqueId of INPUT and OUTPUT, so that id is
            // used as the child position under each interface node.
            List<PolicymapNode> inboundPolicies = extractInterfaceQosPolicies((InterfaceDirectionNode) iNode.getChildAt(InterfaceDirection.INPUT.getUniqueId()));
            List<PolicymapNode> outboundPolicies = extractInterfaceQosPolicies((InterfaceDirectionNode) iNode.getChildAt(InterfaceDirection.OUTPUT.getUniqueId()));

            allInboundPolicies.addAll(inboundPolicies);
            allOutboundPolicies.addAll(outboundPolicies);
        }
    }

    /**
     * Keeps only policy-map children whose policy is non-null and of type QOS; other children are
     * dropped, and an empty list is returned when none match.
     */
    private static List<PolicymapNode> extractInterfaceQosPolicies(InterfaceDirectionNode ifDirectionNode) {
        ValidationUtils.checkNull(ifDirectionNode);
        Enumeration<GenericQosNode> ifChildren = ifDirectionNode.children();
        List<PolicymapNode> policymapNodes = new ArrayList<>();
        while (ifChildren.hasMoreElements()) {
            PolicymapNode policymapNode = (PolicymapNode) ifChildren.nextElement();
            // @fixme Why PM policy may be null in InterfaceDirectionNode?
            if (policymapNode.getPolicy() != null) {
                if (policymapNode.getPolicy().getType() == PolicyMapType.QOS) {
                    policymapNodes.add(policymapNode);
                }
            }
        }

        return policymapNodes;
    }

    /**
     * An interface counts as active when NBAR is enabled and it is both operationally and
     * administratively up. Going from inactive to active adds its InterfaceInfoV3, but only if
     * allIfIndexMap has the ifIndex; going from active to inactive records the bare ifIndex as
     * removed; no change records nothing. Example: previous NBAR on but operationally down,
     * current all three true, so the interface is added.
     */
    private void findAddedOrRemovedNbarInterfaces(InterfaceNode current, InterfaceNode previous) {
        if (current != null && previous != null) {
            if (current.isNbarEnabled() && current.isOperational() && current.isAdministrative() &&
                    (!previous.isNbarEnabled() || !previous.isOperational() || !previous.isAdministrative())) {
                if (allIfIndexMap.containsKey(current.getIfIndex())) {
                    addedNbarInterfaces.add(allIfIndexMap.get(current.getIfIndex()));
                }

            } else if ((!current.isNbarEnabled() || !current.isOperational() || !current.isAdministrative()) &&
                    previous.isNbarEnabled() && previous.isOperational() && previous.isAdministrative()) {
                removedNbarInterfaces.add(current.getIfIndex());
            }
        }
    }

    /**
     * After the first update, current interfaces are matched by ifIndex: those found in the
     * previous tree go through the transition check, and new ones are handled as on a first
     * update. Collectors.toMap throws IllegalStateException if two previous interface nodes share
     * an ifIndex.
     */
    private void generateNbarInterfacesDelta() {
        List<InterfaceNode> currentInterfaceNodes = Collections.list(routerNode.children());

        if (isFirstUpdate) {
            currentInterfaceNodes.forEach(this::addNbarInterface);

        } else {
            List<InterfaceNode> previousInterfaceNodes = Collections.list(previousRouterNode.children());
            Map<Integer, InterfaceNode> previousNodesMap = previousInterfaceNodes.stream()
                    .collect(Collectors.toMap(InterfaceNode::getIfIndex, Function.identity()));


            // Previous-tree ifIndexes are compared with the keys of allIfIndexMap, which come from
            // the new tree's interface configuration rather than its interface nodes, and the
            // setDifference result is recorded as removed.
            removedNbarInterfaces.addAll(CollectionUtils.setDifference(previousNodesMap.keySet(), allIfIndexMap.keySet()));

            for (InterfaceNode current : currentInterfaceNodes) {
                InterfaceNode previous = previousNodesMap.get(current.getIfIndex());

                if (previous != null) {
                    findAddedOrRemovedNbarInterfaces(current, previous);
                } else {
                    addNbarInterface(current);
                }
            }
        }
    }

    /**
     * Only active interfaces known in allIfIndexMap are added; inactive ones are skipped and are
     * not marked removed either.
     */
    private void addNbarInterface(InterfaceNode current) {
        if (current.isNbarEnabled() && current.isOperational() && current.isAdministrative()) {
            if (allIfIndexMap.containsKey(current.getIfIndex())) {
                addedNbarInterfaces.add(allIfIndexMap.get(current.getIfIndex()));
            }
        }
    }

    public boolean hasHierarchyChanges() {
        return hierarchyChangesApplied;
    }

    public void setNewDeviceSettings(DeviceSettings deviceSettings) {
    // The flag is sticky: it turns true when polling or LAN polling goes from enabled in the
    // applied settings to disabled in the new ones, and it stays true until
    // resetSpanningTreeDataObject() clears it. The comparison uses the applied settings, not an
    // earlier pending value. Example: applied isEnablePoll true and new false, so the flag becomes
    // true.
    resetSpanningTreeDataObject = resetSpanningTreeDataObject ||
        (this.deviceSettings.isEnablePoll() && !deviceSettings.isEnablePoll()) ||
        (this.deviceSettings.isEnableLanPoll() && !deviceSettings.isEnableLanPoll());
    newDeviceSettings = deviceSettings;
  }

    public void setNewDeviceInfo(DeviceInfo deviceInfo) {
        newDeviceInfo = deviceInfo;
    }

    public void setNewSnmpConnectionInfo(SnmpConnectionInfo snmpConnectionInfo) {
        newSnmpConnectionInfo = snmpConnectionInfo;
        updateSnmpConnectionInfo.set(true);
    }

    /**
     * A later call before updateDeviceModel replaces an earlier pending tree, so only the last one
     * is applied.
     */
    public void setNewRouterNode(RouterNode routerNode) {
        newRouterNode.set(routerNode);
        hierarchyChangesApplied = false;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public SnmpConnectionInfo getSnmpConnectionInfo() {
        return snmpConnectionInfo;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public ExporterId getExporterId() {
        return exporterId;
    }

    public boolean isResetSpanningTreeDataObject() {
        return resetSpanningTreeDataObject;
    }

    public void resetSpanningTreeDataObject() {
        this.resetSpanningTreeDataObject = false;
    }

    /**
     * Reads the applied settings, so a pending interval takes effect only after updateDeviceModel.
     */
    public long getPollInterval() {
        return deviceSettings.getPollInterval();
    }

    /**
     * This getter and the ones after it, except getAccessPortIndexes, return a new collection
     * filled under the read lock, so callers can keep or change it without affecting the model.
     */
    public List<PolicymapNode> getAllInboundPolicies() {
        readLock.lock();
        try {
            return new ArrayList<>(allInboundPolicies);
        } finally {
            readLock.unlock();
        }
    }

    public List<PolicymapNode> getAllOutboundPolicies() {
        readLock.lock();
        try {
            return new ArrayList<>(allOutboundPolicies);
        } finally {
            readLock.unlock();
        }
    }

    public Map<Integer, String> getPolledInterfaceMap() {
        readLock.lock();
        try {
            return new HashMap<>(polledInterfaceMap);
        } finally {
            readLock.unlock();
        }
    }

    public Set<Integer> getTrunkIndexes() {
        readLock.lock();
        try {
            return new HashSet<>(trunkIndexes);
        } finally {
            readLock.unlock();
        }
    }

    public Set<Integer> getAccessPortIndexes() {
        readLock.lock();
        try {
            // Unlike the other getters, this one goes through toImmutableSet instead of building a
            // new HashSet.
            return CollectionUtils.toImmutableSet(accessPortIndexes);
        } finally {
            readLock.unlock();
        }
    }

    public Map<Integer, InterfaceInfoV3> getAllIfIndexMap() {
        readLock.lock();
        try {
            return new HashMap<>(allIfIndexMap);
        } finally {
            readLock.unlock();
        }
    }

    public Set<Integer> getSelectedIndexes() {
        readLock.lock();
        try {
            return new HashSet<>(selectedIndexes);
        } finally {
            readLock.unlock();
        }
    }

    public Set<Integer> getRemovedNbarInterfaces() {
        readLock.lock();
        try {
            return new HashSet<>(removedNbarInterfaces);
        } finally {
            readLock.unlock();
        }
    }

    public Set<InterfaceInfoV3> getAddedNbarInterfaces() {
        readLock.lock();
        try {
            return new HashSet<>(addedNbarInterfaces);
        } finally {
            readLock.unlock();
        }
    }

    public boolean getSelectedInterfacesOnly() {
        return selectedInterfacesOnly;
    }

    public void setSelectedInterfacesOnly(boolean selectedInterfacesOnly) {
        this.selectedInterfacesOnly = selectedInterfacesOnly;
    }
}
