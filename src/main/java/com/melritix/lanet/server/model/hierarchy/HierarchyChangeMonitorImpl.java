/*
 * Keeps, for each device serial, the last router hierarchy seen and compares each newly loaded
 * hierarchy against it, turning the differences into events for registered
 * HierarchyChangeListeners. Cache events, device-removal config events and a start-up seeding task
 * all run through listenerExecutor, and apart from the clear in close() that is where hierarchyMap
 * is read and written. A changed hierarchy goes through handleHierarchyChanged. It pairs
 * interfaces by ifIndex and name, compares admin/oper status, interface models and the attached
 * policies in each direction, then fires a status event and stores the new tree as the next
 * baseline. Events leave through eventDispatcher's proxy. close() detaches the sources, syncs the
 * executor, closes the dispatcher and empties the map.
 */
package com.melritix.lanet.server.model.hierarchy;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.model.hierarchy.nodes.ClassmapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.monitormodel.HierarchyUtils;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent;
import com.melritix.lanet.server.model.cache.HierarchyCacheListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HierarchyChangeMonitorImpl implements HierarchyChangeMonitor {

    /**
     * LOGGER takes the per-event info lines and swallowed errors; CONFIG_LOGGER takes the
     * interface-added traces and the interface-index-change warning.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    private final SdfConfigManager configManager;
    private final HierarchyCache hierarchyCache;
    /**
     * Listeners are called through this dispatcher's proxy, which is built on the shared
     * EVENT_DISPATCH_EXECUTOR rather than on listenerExecutor.
     */
    private final EventDispatcher<HierarchyChangeListener> eventDispatcher = EventDispatcher.makeDispatcher(HierarchyChangeListener.class,
            SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final SerialExecutor listenerExecutor = new SerializingExecutor("HierarchyChangeMonitor.executor");
    /**
     * Both source listeners are wrapped so that each callback is handed to listenerExecutor
     * asynchronously instead of running on the caller's thread; this is what keeps the plain
     * HashMap below on one execution path.
     */
    private final HierarchyCacheListener cacheListener = ExecutorProxy.wrap(new CacheListener()).async().on(listenerExecutor);
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(listenerExecutor);

    /**
     * Last hierarchy per serial, used as the baseline for the next comparison. With no entry, the
     * next change is compared against a fresh RouterNode built from the device's DeviceInfo.
     */
    private final Map<DeviceSerial, GenericQosNode> hierarchyMap = new HashMap<>();
    /**
     * Flipped once by close(); afterwards adding or removing a listener throws
     * IllegalStateException.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public HierarchyChangeMonitorImpl(final SdfConfigManager configManager, final HierarchyCache hierarchyCache) {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (hierarchyCache == null) {
            throw new IllegalArgumentException("hierarchyCache is null");
        }

        this.configManager = configManager;
        this.hierarchyCache = hierarchyCache;

        // Registration and seeding share one task on listenerExecutor, so callbacks queued by the
        // newly registered listeners land on the same executor behind this task.
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                configManager.addSdfConfigListener(configListener);
                hierarchyCache.addHierarchyCacheListener(cacheListener);

                // Seeds every known device. The map is empty at this point, so each device's
                // hierarchy is compared against a fresh RouterNode and the usual interface events
                // and a status event fire for it.
                final List<DeviceSerial> serials = configManager.getDeviceSerials();

                for (final DeviceSerial serial : serials) {
                    final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                    // Devices without DeviceInfo are skipped and only enter the map through a
                    // later cache event.
                    if (deviceInfo != null) {
                        final ServerRouterNode serverRouterNode = hierarchyCache.getCachedValue(serial);
                        // Prefers the cached tree; when the cache has nothing, the bare RouterNode
                        // built from DeviceInfo is used, which usually has no interface
                        // configuration and so is reported as LOADING.
                        RouterNode routerNode = (serverRouterNode != null) ? serverRouterNode.getRouterNode() : null;

                        if (routerNode == null) {
                            routerNode = new RouterNode(deviceInfo);
                        }

                        handleHierarchyChanged(serial, routerNode);
                    }
                }
            }
        });
    }

    public void close() {
        // compareAndSet makes a second close() a no-op.
        if (closed.compareAndSet(false, true)) {
            // Sources are detached first so that no new tasks are queued. listenerExecutor.sync()
            // then runs before the dispatcher is closed and the map cleared.
            configManager.removeSdfConfigListener(configListener);
            hierarchyCache.removeHierarchyCacheListener(cacheListener);

            listenerExecutor.sync();
            eventDispatcher.close();

            hierarchyMap.clear();
        }
    }

    /**
     * Reacts only to device removal. Dropping the entry means a device that returns is compared
     * against a fresh RouterNode rather than its old tree.
     */
    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
                hierarchyMap.remove(event.getSerial());
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            if (event.getType().equals(DeviceConfigBulkEvent.Type.DEVICE_REMOVED)) {
                for (final DeviceSerial serial : event.getSerials()) {
                    hierarchyMap.remove(serial);
                }
            }
        }
    }

    /**
     * Events in a batch are handled in list order. Types other than the three below are ignored.
     */
    private class CacheListener implements HierarchyCacheListener {
        @Override
        public void hierarchyCacheEvents(final List<HierarchyCacheEvent> events) {
            for (final HierarchyCacheEvent event : events) {
                switch (event.getType()) {
                case LOADED_UNCHANGED: {
                    handleHierarchyUnchanged(event.getDeviceSerial(), event.getRouterNode());
                    break;
                }
                case LOADED_CHANGED: {
                    handleHierarchyChanged(event.getDeviceSerial(), event.getRouterNode());
                    break;
                }
                case LOAD_FAILED: {
                    handleHierarchyFailed(event.getDeviceSerial());
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * No comparison is made here. The device is reported NORMAL and the node becomes the baseline
     * for the next change.
     */
    private void handleHierarchyUnchanged(final DeviceSerial serial, final GenericQosNode newRouter) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (newRouter == null) {
            throw new IllegalArgumentException("newRouter is null");
        }

        fireHierarchyStatusChanged(newRouter, QosNodeStatus.NORMAL);

        hierarchyMap.put(serial, newRouter);
    }

    /**
     * Diffs against the stored tree before storing the new one; compareHierarchy must run before
     * the put, or it would compare the new tree with itself.
     */
    private void handleHierarchyChanged(final DeviceSerial serial, final RouterNode newRouter) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (newRouter == null) {
            throw new IllegalArgumentException("newRouter is null");
        }

        // Default the device status to normal (if it is loading, the interface models may be null)
        RouterNode oldRouter = (RouterNode) hierarchyMap.get(serial);
        // Status is LOADING only when there was no baseline and the new tree has no interface
        // configuration. If a baseline exists, a null configuration still gives NORMAL.
        QosNodeStatus deviceStatus = QosNodeStatus.NORMAL;
        if (oldRouter == null) {
            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            oldRouter = new RouterNode(deviceInfo);
            if (newRouter.getInterfaceConfiguration() == null) {
                deviceStatus = QosNodeStatus.LOADING;
            }
        }

        compareHierarchy(oldRouter, newRouter);

        fireHierarchyStatusChanged(newRouter, deviceStatus);

        hierarchyMap.put(serial, newRouter);
    }

    /**
     * Reports DOWN against the last known tree and leaves the map unchanged. For an unknown serial
     * nothing fires.
     */
    private void handleHierarchyFailed(final DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        final RouterNode oldRouter = (RouterNode) hierarchyMap.get(serial);
        if (oldRouter != null) {
            fireHierarchyStatusChanged(oldRouter, QosNodeStatus.DOWN);
        }
    }

    @Override
    public void addHierarchyChangeListener(final HierarchyChangeListener listener) {
        // The closed check comes before the null check, so after close() even a null listener gets
        // IllegalStateException.
        if (closed.get()) {
            throw new IllegalStateException("hierarchy change monitor is closed");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeHierarchyChangeListener(final HierarchyChangeListener listener) {
        if (closed.get()) {
            throw new IllegalStateException("hierarchy change monitor is closed");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.removeListener(listener);
    }

    /**
     * Delegates to the dispatcher. It does not touch listenerExecutor, so comparisons still queued
     * there are not covered.
     */
    @Override
    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    /**
     * Interfaces are paired by ifIndex. A pair whose names also match is compared in detail.
     * Unmatched new interfaces are collected as added, and previous interfaces left unpaired are
     * reported as removed.
     */
    private void compareHierarchy(final RouterNode previousRouterNode, final RouterNode routerNode) {
        ValidationUtils.checkNull(previousRouterNode);
        ValidationUtils.checkNull(routerNode);
        final DeviceSerial deviceSerial = routerNode.getSerial();

        final List<InterfaceNode> previousInterfaceNodes = Collections.list(previousRouterNode.children());
        final List<InterfaceNode> interfaceNodes = Collections.list(routerNode.children());

        // Collectors.toMap throws IllegalStateException if two previous children share an ifIndex.
        // The map is then consumed: each matched entry is removed, so what remains are the
        // removals.
        Map<Integer, InterfaceNode> previousInterfaceIndexMap = previousInterfaceNodes.stream()
                .collect(Collectors.toMap(InterfaceNode::getIfIndex, Function.identity()));
        List<InterfaceNode> addedInterfaces = new ArrayList<>();
        // find changed or added interfaces
        for (InterfaceNode interfaceNode : interfaceNodes) {
            InterfaceNode previousInterfaceNode = previousInterfaceIndexMap.get(interfaceNode.getIfIndex());
            if (previousInterfaceNode != null) {
                // Example: ifIndex 5 was "Gi0/1" and is now "Gi0/2". Gi0/2 goes to
                // addedInterfaces, and Gi0/1 stays in the map and is later reported removed.
                if (previousInterfaceNode.getName().equals(interfaceNode.getName())) {
                    compareInterface(routerNode, previousInterfaceNode, interfaceNode);
                    comparePolicy(routerNode, previousInterfaceNode, interfaceNode);
                    // Removal from the map is what stops a matched interface from being reported
                    // as removed below.
                    previousInterfaceIndexMap.remove(interfaceNode.getIfIndex());
                } else {
                    // This interface index was replaced with a different interface name.
                    addedInterfaces.add(interfaceNode);
                    CONFIG_LOGGER.trace("{} Interface Added Due to Interface Index Change - {} {} {}",
                            () -> routerNode.getDeviceInfo() != null ? routerNode.getDeviceInfo().getSystemNameAndAddress() : "(missing DeviceInfo)",
                            interfaceNode::getName,
                            interfaceNode::isAdministrative,
                            interfaceNode::isOperational);
                }
            } else {
                // add
                addedInterfaces.add(interfaceNode);
                CONFIG_LOGGER.trace("{} Interface Added - {} {} {}",
                        () -> routerNode.getDeviceInfo() != null ? routerNode.getDeviceInfo().getSystemNameAndAddress() : "(missing DeviceInfo)",
                        interfaceNode::getName,
                        interfaceNode::isAdministrative,
                        interfaceNode::isOperational);
            }
        }

        // Logging only; it does not change which events fire.
        checkForAndLogInterfaceIndexChanges(routerNode.getSerial(), routerNode.getDeviceInfo(),
                previousRouterNode.getInterfaceConfiguration(), routerNode.getInterfaceConfiguration());

        // remove
        if (!previousInterfaceIndexMap.isEmpty()) {
            // Each removal fires separately, and all removals fire before the single added event.
            for (InterfaceNode removedInterfaceNode : previousInterfaceIndexMap.values()) {
                fireInterfaceRemoved(routerNode, removedInterfaceNode);
            }
        }

        // Additions go out as one batch per device; fireInterfaceAdded drops an empty batch.
        fireInterfaceAdded(deviceSerial, addedInterfaces);
    }

    private static void checkForAndLogInterfaceIndexChanges(final DeviceSerial deviceSerial, final DeviceInfo deviceInfo,
            final InterfaceConfiguration previousIfConfig, final InterfaceConfiguration ifConfig) {
        ValidationUtils.checkNull(deviceSerial);
        // Nothing to compare when either side lacks a configuration, for example on a first load
        // with only DeviceInfo.
        if ((previousIfConfig == null) || (ifConfig == null)) {
            return;
        }

        // Any exception is logged and swallowed so that the event diff in compareHierarchy carries
        // on.
        try {
            // Keyed by interface name, because an index change shows up as the same name under
            // different ifIndex values.
            final Map<String, Set<Integer>> currentInterfaceNameMap = createIfNameToIfIndexesMap(ifConfig.getAllInterfaceInfoMap().values());
            final Map<String, Set<Integer>> previousInterfaceNameMap = createIfNameToIfIndexesMap(previousIfConfig.getAllInterfaceInfoMap().values());

            final List<InterfaceIndexChange> interfaceIndexChanges = new ArrayList<>();
            for (Map.Entry<String, Set<Integer>> entry : currentInterfaceNameMap.entrySet()) {
                String interfaceName = entry.getKey();
                Set<Integer> currentIfIndexes = entry.getValue();

                Set<Integer> previousIfIndexes = previousInterfaceNameMap.get(interfaceName);
                if (previousIfIndexes != null) {
                    // Only indexes present on one side are kept, and the two leftovers are paired
                    // in iteration order. Example: previous {3} and current {7} for "Gi0/1" gives
                    // change 3/7. With previous {3,4} and current {7}, one pair is made and the
                    // other leftover is dropped.
                    Set<Integer> currentChangedIfIndexes = CollectionUtils.setDifference(currentIfIndexes, previousIfIndexes);
                    Set<Integer> previousChangedIfIndexes = CollectionUtils.setDifference(previousIfIndexes, currentIfIndexes);

                    Iterator<Integer> currentIterator = currentChangedIfIndexes.iterator();
                    Iterator<Integer> previousIterator = previousChangedIfIndexes.iterator();
                    while (previousIterator.hasNext() && currentIterator.hasNext()) {
                        int previousIfIndex = previousIterator.next().intValue();
                        int currentIfIndex = currentIterator.next().intValue();

                        interfaceIndexChanges.add(new InterfaceIndexChange(interfaceName, previousIfIndex, currentIfIndex));
                    }
                }
            }

            // Nothing is logged when no name kept its identity across an index change.
            if (!interfaceIndexChanges.isEmpty()) {
                CONFIG_LOGGER.warn(
                        "*** WARNING: Interface Indexes Changed for Device {}/{} [previous ifIndex/current ifIndex]: [{} items] {}",
                        deviceSerial::getSerialString,
                        () -> (deviceInfo != null) ? deviceInfo.getAddress().format() : "(missing DeviceInfo)",
                        interfaceIndexChanges::size,
                        () -> interfaceIndexChanges.stream().map(ifIndexChange -> ifIndexChange.getInterfaceName() + "[" + ifIndexChange.getPreviousInterfaceIndex() + "/" + ifIndexChange.getInterfaceIndex() + "]").collect(Collectors.joining(", ")));
            }
        } catch (final Exception e) {
            // Logging only; errors are logged and otherwise ignored.
            LOGGER.error("", e);
        }
    }

    /**
     * LinkedHashMap keeps names in first-seen order. A name that appears under several ifIndex
     * values collects all of them in one HashSet.
     */
    private static Map<String, Set<Integer>> createIfNameToIfIndexesMap(final Collection<InterfaceInfoV3> ifInfos) {
        ValidationUtils.checkNull(ifInfos);
        final Map<String, Set<Integer>> ifNameToIfIndexesMap = new LinkedHashMap<>();
        for (final InterfaceInfoV3 ifInfo : ifInfos) {
            final Set<Integer> ifIndexes = ifNameToIfIndexesMap.computeIfAbsent(ifInfo.getInterfaceName(), k -> new HashSet<>());
            ifIndexes.add(ifInfo.getIfIndex());
        }
        return ifNameToIfIndexesMap;
    }

    /**
     * Both events can fire for the same interface. The status event carries the new interface's
     * flags, not the old ones.
     */
    private void compareInterface(final RouterNode routerNode, final InterfaceNode previousInterfaceNode, final InterfaceNode interfaceNode) {
        // is Admin/Oper Status changed
        if (previousInterfaceNode.isAdministrative() != interfaceNode.isAdministrative()
                || previousInterfaceNode.isOperational() != interfaceNode.isOperational()) {
            fireInterfaceStatusChanged(routerNode, interfaceNode, interfaceNode.isAdministrative(), interfaceNode.isOperational());
        }

        // is Interface info updated
        if (!HierarchyUtils.areInterfaceModelsEqual(previousInterfaceNode, interfaceNode)) {
            fireInterfaceInfoChanged(routerNode, interfaceNode);
        }
    }

    /** Compares the policies of two interfaces, direction by direction. */
    private void comparePolicy(final GenericQosNode updatedHier, final InterfaceNode originalNode, final InterfaceNode updatedNode) {
        // Each direction is checked independently and can fire its own event. The lists are
        // flattened preorder walks in which entry 0 is the first root policy map.
        for (final InterfaceDirection ifDirection : InterfaceDirection.values()) {
            final List<GenericQosNode> originalPolicies = extractInterfacePoliciesAndClasses(originalNode, ifDirection);
            final List<GenericQosNode> updatedPolicies = extractInterfacePoliciesAndClasses(updatedNode, ifDirection);

            // A change in the number of policy and class maps fires a policy change at once. When
            // the new list is empty, no branch fires, because every firing call needs
            // updatedPolicies.get(0).
            if ((originalPolicies.size() != updatedPolicies.size()) && (!updatedPolicies.isEmpty())) {
                // Some policies were added or removed.
                fireServicePolicyChanged(updatedHier, updatedNode, (PolicymapNode) updatedPolicies.get(0));

            } else if ((originalPolicies.isEmpty() || (originalPolicies.get(0).getConfigIndex() != null))
                    && (updatedPolicies.isEmpty() || (updatedPolicies.get(0).getConfigIndex() != null))) {
                // Compare each entry.
                boolean fired = false;
                // Example: original [P ci=1, C ci=2] and updated [P ci=1, C ci=3] differ at j=1,
                // so one change fires with the updated root policy and the loop stops.
                for (int j = 0; j < updatedPolicies.size(); j++) {
                    GenericQosNode updatedQosNode = null;
                    if (j < updatedPolicies.size()) {
                        updatedQosNode = updatedPolicies.get(j);
                    }

                    GenericQosNode originalQosNode = null;
                    if (j < originalPolicies.size()) {
                        originalQosNode = originalPolicies.get(j);
                    }

                    final String updatedConfigIndex = (updatedQosNode != null) ? updatedQosNode.getConfigIndex() : null;
                    final String updatedObjectIneex = (updatedQosNode != null) ? updatedQosNode.getObjectIndex() : null;
                    final String originalConfigIndex = (originalQosNode != null) ? originalQosNode.getConfigIndex() : null;
                    final String originalObjectIndex = (originalQosNode != null) ? originalQosNode.getObjectIndex() : null;
                    // If either config index or object index of updated policy is different from original,
                    // we consider the policy as changed.
                    if ((!Objects.equals(updatedConfigIndex, originalConfigIndex) || !Objects.equals(updatedObjectIneex, originalObjectIndex))
                            && (!updatedPolicies.isEmpty())) {
                        fireServicePolicyChanged(updatedHier, updatedNode, (PolicymapNode) updatedPolicies.get(0));
                        fired = true;
                        break;
                    }
                }

                // When indexes all match, only the first entry's name is checked. Example: indexes
                // unchanged and root renamed "A" to "B" gives a name-changed event.
                if (!fired) {
                    // check if it's name change => no config index or object index changes
                    final String updatedPolicyName = !updatedPolicies.isEmpty() ? updatedPolicies.get(0).getName() : null;
                    final String originalPolicyName = !originalPolicies.isEmpty() ? originalPolicies.get(0).getName() : null;
                    if (updatedPolicyName != null && !updatedPolicies.isEmpty() && !Objects.equals(updatedPolicyName, originalPolicyName)) {
                        fireServicePolicyNameChanged(updatedHier, updatedNode, (PolicymapNode) updatedPolicies.get(0));
                    }
                }

            } else if (!originalPolicies.isEmpty() || !updatedPolicies.isEmpty()) {
                // Both roots lacking a config index counts as no policy on the interface, so this
                // direction is skipped.
                if (!originalPolicies.isEmpty() && (originalPolicies.get(0).getConfigIndex() == null) && !updatedPolicies.isEmpty()
                        && (updatedPolicies.get(0).getConfigIndex() == null)) {
                    // No policies on the interface (so don't update)
                    continue;
                }

                // Otherwise exactly one side has a config-indexed root, which counts as an attach
                // or detach. It fires only when the new side has entries.
                if (!updatedPolicies.isEmpty()) {
                    // policy was attached or detached
                    fireServicePolicyChanged(updatedHier, updatedNode, (PolicymapNode) updatedPolicies.get(0));
                }
            }
        }
    }

    /**
     * The direction's uniqueId is used as the child position under the interface node. Every child
     * of that node is cast to PolicymapNode.
     */
    private static List<GenericQosNode> extractInterfacePoliciesAndClasses(final InterfaceNode interfaceNode, final InterfaceDirection ifDirection) {
        ValidationUtils.checkNull(interfaceNode);
        ValidationUtils.checkNull(ifDirection);

        final InterfaceDirectionNode origIfDirectionNode = (InterfaceDirectionNode) interfaceNode.getChildAt(ifDirection.getUniqueId());

        final List<GenericQosNode> policiesAndClasses = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final Enumeration<GenericQosNode> rootPolicies = origIfDirectionNode.children();
        while (rootPolicies.hasMoreElements()) {
            final PolicymapNode rootPolicymapNode = (PolicymapNode) rootPolicies.nextElement();

            @SuppressWarnings("unchecked")
            final Enumeration<GenericQosNode> rootPolicyAllChildren = rootPolicymapNode.preorderEnumeration();

            while (rootPolicyAllChildren.hasMoreElements()) {
                final GenericQosNode rootPolicyChildNode = rootPolicyAllChildren.nextElement();

                // Preorder puts each root policy map before its nested policy and class maps.
                // Nodes of other types are dropped, so positions reflect only policy and class
                // structure.
                if (rootPolicyChildNode instanceof PolicymapNode || rootPolicyChildNode instanceof ClassmapNode) {
                    policiesAndClasses.add(rootPolicyChildNode);
                }
            }
        }

        return policiesAndClasses;
    }

    /**
     * The log label falls back to the serial string when DeviceInfo is missing. The suppliers
     * defer building the message until the logger decides to emit it.
     */
    private void fireServicePolicyChanged(final GenericQosNode routerNode, final InterfaceNode interfaceNode, final PolicymapNode policyNode) {
        final RouterNode router = (RouterNode) routerNode;
        LOGGER.info("{} Service Policy Changed - {}", () -> (router.getDeviceInfo() != null) ? router.getDeviceInfo()
                .getSystemNameAndAddress() : router.getSerial().getSerialString(), () -> policyNode.getName());
        eventDispatcher.getDispatchingProxy().servicePolicyChanged(router, interfaceNode, policyNode);
    }

    private void fireServicePolicyNameChanged(final GenericQosNode routerNode, final InterfaceNode interfaceNode, final PolicymapNode policyNode) {
        final RouterNode router = (RouterNode) routerNode;
        LOGGER.info("{} Service Policy Name Changed - {}", () -> (router.getDeviceInfo() != null) ? router.getDeviceInfo().getSystemNameAndAddress()
                : router.getSerial().getSerialString(), () -> policyNode.getName());
        eventDispatcher.getDispatchingProxy().servicePolicyNameChanged(router, interfaceNode, policyNode);
    }

    /**
     * Skips the dispatch entirely when nothing was added, so listeners never see an empty list.
     */
    private void fireInterfaceAdded(DeviceSerial deviceSerial, List<InterfaceNode> interfacesAdded) {
        if (interfacesAdded.isEmpty()) {
            return;
        }
        eventDispatcher.getDispatchingProxy().interfaceAdded(deviceSerial, interfacesAdded);
    }

    private void fireInterfaceRemoved(final GenericQosNode routerNode, final InterfaceNode interfaceNode) {
        final RouterNode router = (RouterNode) routerNode;
        LOGGER.info("{} Interface Removed - {}", () -> (router.getDeviceInfo() != null) ? router.getDeviceInfo().getSystemNameAndAddress() : router.getSerial()
                .getSerialString(), () -> interfaceNode.getName());
        eventDispatcher.getDispatchingProxy().interfaceRemoved(router, interfaceNode);
    }

    private void fireInterfaceStatusChanged(final GenericQosNode routerNode, final InterfaceNode interfaceNode, final boolean isAdministrative, final boolean isOperational) {
        final RouterNode router = (RouterNode) routerNode;
        LOGGER.info("{} Interface Status Changed - {}", () -> (router.getDeviceInfo() != null) ? router.getDeviceInfo().getSystemNameAndAddress() : router.getSerial()
                .getSerialString(), () -> interfaceNode.getName());
        // Each boolean maps to NORMAL when true and DOWN when false; for example, admin up and
        // oper down gives NORMAL and DOWN.
        final QosNodeStatus adminStatus = isAdministrative ? QosNodeStatus.NORMAL : QosNodeStatus.DOWN;
        final QosNodeStatus opStatus = isOperational ? QosNodeStatus.NORMAL : QosNodeStatus.DOWN;
        eventDispatcher.getDispatchingProxy().interfaceStatusChanged(router, interfaceNode, adminStatus, opStatus);
    }

    private void fireInterfaceInfoChanged(final RouterNode routerNode, final InterfaceNode interfaceNode) {
        LOGGER.info("{} Interface info updated {}",
                () -> (routerNode.getDeviceInfo() != null) ? routerNode.getDeviceInfo().getSystemNameAndAddress() : routerNode.getSerial().getSerialString(),
                () -> interfaceNode.toString());
        eventDispatcher.getDispatchingProxy().interfaceInfoChanged(routerNode, interfaceNode);
    }

    /**
     * Unlike the other fire methods this one does not log. Its caller may pass any GenericQosNode,
     * which is cast to RouterNode.
     */
    private void fireHierarchyStatusChanged(final GenericQosNode routerNode, final QosNodeStatus status) {
        final RouterNode router = (RouterNode) routerNode;
        eventDispatcher.getDispatchingProxy().hierarchyStatusChanged(router, status);
    }

    /**
     * Holds one name together with its previous and current ifIndex, and is used only to build the
     * warning text.
     */
    @Immutable
    private static final class InterfaceIndexChange {
        private final String interfaceName;
        private final int previousInterfaceIndex;
        private final int interfaceIndex;

        public InterfaceIndexChange(final String interfaceName, final int previousInterfaceIndex, final int interfaceIndex) {
            ValidationUtils.checkNull(interfaceName);
            this.interfaceName = interfaceName;
            this.previousInterfaceIndex = previousInterfaceIndex;
            this.interfaceIndex = interfaceIndex;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public int getPreviousInterfaceIndex() {
            return previousInterfaceIndex;
        }

        public int getInterfaceIndex() {
            return interfaceIndex;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[interfaceName=" + interfaceName + ", previousInterfaceIndex=" + previousInterfaceIndex + ", interfaceIndex=" + interfaceIndex + "]";
        }
    }
}
