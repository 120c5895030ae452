/*
 * Tracks how a licensed total of cloud entities is split across the known nodes, and when each
 * node last queried its share. The totals live in memory and are mirrored to a property node
 * store. The constructor reads the license total and loads the stored split, trimming it to the
 * license and adding defaults for unlisted nodes. It then registers listeners for license changes
 * and for nodes being added or removed. One lock guards the total and two maps: the real split,
 * and a copy with every count zeroed that is served when the license total is not positive. Each
 * change resubmits the whole split for writing on a separate executor.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Logger;

public class CloudMonitorNodeConfigsManager {

    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    /**
     * Child of the store root holding one child per node, named by the node's UUID string, each
     * carrying the two properties below.
     */
    private static final String CLOUD_MONITOR_NODES_CONFIG_NODE_NAME = "cloudMonitorNodesConfig";
    private static final String CLOUD_ENTITY_COUNT_PROPERTY_NAME = "cloudEntityCount";
    private static final String LAST_QUERY_TIME_PROPERTY_NAME = "lastQueryTime";

    private final PropNodeStore propNodeStore;
    private final NodeManager nodeManager;

    /**
     * Store writes run as tasks on this executor rather than on the caller's thread. writeConfig
     * is called while holding the lock, so tasks are submitted in the same order as the in-memory
     * changes they reflect.
     */
    private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + "-PersistenceExecutor");

    /**
     * Guards cloudEntityCount and both maps; every read and write of them below happens inside
     * synchronized blocks on this object.
     */
    private final Object lock = new Object();

    /**
     * License total taken from the license features; isCloudMonitorSupported treats zero and
     * negative values alike as unsupported.
     */
    @GuardedBy("lock")
    private int cloudEntityCount;

    /**
     * Not final because setCloudMonitorNodeConfigs and the license listener replace the whole map
     * rather than editing it.
     */
    @GuardedBy("lock")
    private Map<NodeId, CloudMonitorNodeConfig> cloudMonitorNodeConfigsMap;

    /**
     * Holds the same nodes as the main map, but with counts of 0. It is built once in the
     * constructor. After that it changes only through node add and remove events and query-time
     * updates, never through setCloudMonitorNodeConfigs or license changes.
     */
    @GuardedBy("lock")
    private final Map<NodeId, CloudMonitorNodeConfig> noCecCloudMonitorNodeConfigsMap;

    public CloudMonitorNodeConfigsManager(PropNodeStore propNodeStore, NodeManager nodeManager, ServerLicensePropertiesService serverLicensePropertiesService) {
        ValidationUtils.checkNull(propNodeStore);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(serverLicensePropertiesService);

        this.propNodeStore = propNodeStore;
        this.nodeManager = nodeManager;

        // The total is read before loading so the stored split can be trimmed to it during
        // getCloudMonitorNodesConfigsMap.
        this.cloudEntityCount = serverLicensePropertiesService.getLicenseFeatures().getCloudEntityCount();

        serverLicensePropertiesService.addListener(new LicensePropertiesChangeListenerImpl());

        this.cloudMonitorNodeConfigsMap = getCloudMonitorNodesConfigsMap(propNodeStore, nodeManager, cloudEntityCount);

        // Keys come from each config's own NodeInfo. These match the keys of the loaded map,
        // because every entry there was put under the ID of the NodeInfo it holds. Counts are
        // zeroed but last query times are kept.
        this.noCecCloudMonitorNodeConfigsMap = cloudMonitorNodeConfigsMap.values().stream().map(cloudMonitorNodeConfig -> cloudMonitorNodeConfig.withCloudEntityCount(0))
                .collect(Collectors.toMap(cloudMonitorNodeConfig -> cloudMonitorNodeConfig.getNodeInfo().getNodeId(), Function.identity()));

        nodeManager.addNodeManagerListener(new NodeManagerListenerImpl());
    }

    /**
     * Returns a snapshot whose total is always the license total. The per-node list comes from the
     * real map only when the license supports cloud monitoring. For example, with a license total
     * of 0 and a stored allotment of 5 for a node, that node is reported with 0.
     */
    public CloudMonitorNodesConfig getCloudMonitorNodesConfig() {
        synchronized (this.lock) {
            if (isCloudMonitorSupported()) {
                return new CloudMonitorNodesConfig(cloudEntityCount, cloudMonitorNodeConfigsMap.values());
            } else {
                return new CloudMonitorNodesConfig(cloudEntityCount, noCecCloudMonitorNodeConfigsMap.values());
            }
        }
    }

    /**
     * Replaces every node's allotment. IDs not known to the node manager and negative counts are
     * rejected before the lock is taken. The sum is checked against the license total under the
     * lock, and the map is then rebuilt from the node manager's list. For example, with a total of
     * 10 and nodes A, B, C, the argument {A:4, B:6} yields A 4, B 6, C 0, while {A:7, B:6} throws
     * because 13 > 10.
     */
    public void setCloudMonitorNodeConfigs(Map<NodeId, CloudMonitorNodeConfig> nodeIdCloudMonitorNodeConfigsMap) throws IllegalArgumentException {
        ValidationUtils.checkNull(nodeIdCloudMonitorNodeConfigsMap);

        // The node list is fetched once, before the lock, and used both for validating the keys
        // and for rebuilding the map, so both steps see the same set of nodes.
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        List<NodeId> nodeIds = nodeInfos.stream().map(NodeInfo::getNodeId).collect(Collectors.toList());
        // Check that the node IDs are valid
        Set<NodeId> unknownNodeIds = CollectionUtils.setDifference(nodeIdCloudMonitorNodeConfigsMap.keySet(), nodeIds);
        if (!unknownNodeIds.isEmpty()) {
            throw new IllegalArgumentException("Unknown Node IDs: " + createCommaDelimitedNodeIdsString(unknownNodeIds));
        }

        // Only the argument's counts are summed; nodes left out of the argument contribute 0 here
        // and get 0 below.
        int summedCloudEntityCount = 0;
        for (CloudMonitorNodeConfig cloudMonitorNodeConfig : nodeIdCloudMonitorNodeConfigsMap.values()) {
            if (cloudMonitorNodeConfig.getCloudEntityCount() >= 0) {
                summedCloudEntityCount += cloudMonitorNodeConfig.getCloudEntityCount();
            } else {
                throw new IllegalArgumentException("Cloud entity count for node \"" + cloudMonitorNodeConfig.getNodeInfo().getName() +
                        "\" is less than zero: " + cloudMonitorNodeConfig.getCloudEntityCount());
            }
        }

        synchronized (this.lock) {
            // Check that the new aggregate cloud entity count does not exceed that of the license
            if (summedCloudEntityCount > cloudEntityCount) {
                throw new IllegalArgumentException("Sum of cloud monitor node config cloud entity counts exceeds the count supported by the license: " +
                        summedCloudEntityCount + " > " + cloudEntityCount);
            }
            // With a total of 0, any positive sum has already thrown above, so this branch is
            // reached with an all-zero argument and only logs.
            if (isCloudMonitorSupported()) {
                Map<NodeId, CloudMonitorNodeConfig> newCloudMonitorNodeConfigsMap = new HashMap<>();
                for (NodeInfo nodeInfo : nodeInfos) {
                    CloudMonitorNodeConfig newNodeConfig, existingNodeConfig;
                    // Set the Cloud entity count and last query time
                    newNodeConfig = nodeIdCloudMonitorNodeConfigsMap.get(nodeInfo.getNodeId());
                    existingNodeConfig = cloudMonitorNodeConfigsMap.get(nodeInfo.getNodeId());
                    int newCloudEntityCount = newNodeConfig != null ? newNodeConfig.getCloudEntityCount() : 0;
                    Instant lastQueryTime = existingNodeConfig != null ? existingNodeConfig.getLastQueryTime() : null;
                    // The NodeInfo stored comes from the node manager, not from the argument's
                    // config. The last query time is carried over from the existing entry, so
                    // callers cannot set it here.
                    newCloudMonitorNodeConfigsMap.put(nodeInfo.getNodeId(), new CloudMonitorNodeConfig(nodeInfo, newCloudEntityCount, lastQueryTime));
                }
                // Only the real map is replaced; the zeroed map keeps its entries and query times.
                this.cloudMonitorNodeConfigsMap = newCloudMonitorNodeConfigsMap;
                // Persist the config changes
                writeConfig(newCloudMonitorNodeConfigsMap.values());
            } else {
                CONFIG_LOGGER.info("setCloudMonitorNodeConfigs() called when the cloud entity count is 0");
            }
        }
    }

    // Records the current time as the node's last query time; returns the node's current config
    public CloudMonitorNodeConfig getCloudMonitorNodeConfig(NodeId nodeId) throws IllegalArgumentException {
        ValidationUtils.checkNull(nodeId);
        NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
        if (nodeInfo == null) {
            throw new IllegalArgumentException("Node ID " + nodeId.getUuid().toString() + " does not exist");
        }
        // Shared by both maps. An existing entry keeps its count and gets the current time, while
        // a node with no entry yet is added with count 0. Each map calls Instant.now() separately,
        // so their times can differ slightly.
        BiFunction<NodeId, CloudMonitorNodeConfig, CloudMonitorNodeConfig> computeFunction = (nId, nodeConfig) -> {
            if (nodeConfig != null) {
                return nodeConfig.withCurrentQueryTime();
            } else {
                return new CloudMonitorNodeConfig(nodeInfo, 0, Instant.now());
            }
        };
        synchronized (this.lock) {
            // compute both updates the map and returns the new value, so the time is recorded
            // before the config is returned.
            CloudMonitorNodeConfig cloudMonitorNodeConfig = this.cloudMonitorNodeConfigsMap.compute(nodeId, computeFunction);
            CloudMonitorNodeConfig noCecCloudMonitorNodeConfig = this.noCecCloudMonitorNodeConfigsMap.compute(nodeId, computeFunction);
            // Only the real map is persisted; the zeroed map's times are rebuilt from it when the
            // manager is next constructed.
            writeConfig(cloudMonitorNodeConfigsMap.values());
            return isCloudMonitorSupported() ? cloudMonitorNodeConfig : noCecCloudMonitorNodeConfig;
        }
    }

    private boolean isCloudMonitorSupported() {
        return cloudEntityCount > 0;
    }

    /**
     * Trims allotments so their sum is at most the new total. Entries are walked in the map's
     * iteration order; counts are kept while the running sum fits, the node that crosses the total
     * gets the remainder, and later ones get 0. For example, with a new total of 5 and A:3, B:4,
     * C:2 in that order, the result is A 3, B 2 (since 3+4 > 5), and C 0. Which nodes lose share
     * depends on HashMap order.
     */
    private static Map<NodeId, CloudMonitorNodeConfig> reduceCloudMonitorNodesConfigsMap(Map<NodeId, CloudMonitorNodeConfig> cloudMonitorNodeConfigsMap,
            int oldTotalCloudEntityCount, int newTotalCloudEntityCount) {
        ValidationUtils.checkNull(cloudMonitorNodeConfigsMap);

        Map<NodeId, CloudMonitorNodeConfig> reducedCloudMonitorNodeConfigsMap = new HashMap<>();

        int cloudEntityCountSum = 0;
        List<ReducedCloudMonitorNodeConfig> reducedCloudMonitorNodeConfigs = new ArrayList<>();
        for (Map.Entry<NodeId, CloudMonitorNodeConfig> entry : cloudMonitorNodeConfigsMap.entrySet()) {
            NodeId nodeId = entry.getKey();
            CloudMonitorNodeConfig cloudMonitorNodeConfig = entry.getValue();
            // A node with count 0 never takes this branch, since adding 0 cannot push the sum over
            // the total.
            if (cloudMonitorNodeConfig.getCloudEntityCount() + cloudEntityCountSum > newTotalCloudEntityCount) {
                // Once the sum equals the total, the remainder is 0, so every later node with a
                // positive count is zeroed.
                int cloudEntityCount = cloudEntityCountSum < newTotalCloudEntityCount ?
                        newTotalCloudEntityCount - cloudEntityCountSum : 0;
                reducedCloudMonitorNodeConfigs.add(new ReducedCloudMonitorNodeConfig(
                        cloudMonitorNodeConfig.getNodeInfo(), cloudMonitorNodeConfig.getCloudEntityCount(), cloudEntityCount));
                cloudMonitorNodeConfig = cloudMonitorNodeConfig.withCloudEntityCount(cloudEntityCount);
                cloudEntityCountSum += cloudEntityCount;
            } else {
                cloudEntityCountSum += cloudMonitorNodeConfig.getCloudEntityCount();
            }
            reducedCloudMonitorNodeConfigsMap.put(nodeId, cloudMonitorNodeConfig);
        }

        // Tests the result map, not the list of clipped nodes, so the warning is logged whenever
        // any node exists, with one "old -> new" part per clipped node.
        if (!reducedCloudMonitorNodeConfigsMap.isEmpty()) {
            StringBuilder sb = new StringBuilder("Total allocated cloud entity count changed from ")
                    .append(oldTotalCloudEntityCount).append(" to ").append(newTotalCloudEntityCount);
            for (CloudMonitorNodeConfigsManager.ReducedCloudMonitorNodeConfig reducedCloudMonitorNodeConfig : reducedCloudMonitorNodeConfigs) {
                sb.append("; Node \"").append(reducedCloudMonitorNodeConfig.getNodeInfo().getName()).append("\": ")
                        .append(reducedCloudMonitorNodeConfig.getOldCloudEntityCount()).append(" -> ")
                        .append(reducedCloudMonitorNodeConfig.getNewCloudEntityCount());
            }
            CONFIG_LOGGER.warn(sb.toString());
        }

        return reducedCloudMonitorNodeConfigsMap;
    }

    /**
     * Reads the stored subtree in one perform call and returns null when the subtree is absent. In
     * that case, or when the store throws, every known node gets a default of 0. Stored entries
     * for nodes the node manager no longer knows are dropped, and names that are not UUIDs are
     * skipped. A missing count becomes 0, and a missing or unparsable time becomes null.
     */
    private static Map<NodeId, CloudMonitorNodeConfig> getCloudMonitorNodesConfigsMap(PropNodeStore appPropNodeStore, NodeManager nodeManager,
            int totalCloudEntityCount) {
        ValidationUtils.checkNull(appPropNodeStore);
        ValidationUtils.checkNull(nodeManager);

        Map<NodeId, CloudMonitorNodeConfig> cloudMonitorNodeConfigMap = null;
        try {
            cloudMonitorNodeConfigMap = appPropNodeStore.perform(root -> {
                PropNode cloudMonitorNodesConfigRoot = root.hasChild(CLOUD_MONITOR_NODES_CONFIG_NODE_NAME) ?
                        root.getChild(CLOUD_MONITOR_NODES_CONFIG_NODE_NAME) : null;
                if (cloudMonitorNodesConfigRoot != null) {
                    Map<NodeId, CloudMonitorNodeConfig> localCloudMonitorNodeConfigMap = new HashMap<>();
                    if (cloudMonitorNodesConfigRoot.hasChildren()) {
                        Set<NodeId> removedNodeIds = new HashSet<>();
                        for (PropNode nodeIdNode : cloudMonitorNodesConfigRoot.getChildren()) {
                            try {
                                // UUID.fromString throws IllegalArgumentException on a name that
                                // is not a UUID; the catch below logs it and moves on to the next
                                // child.
                                NodeId nodeId = new NodeId(UUID.fromString(nodeIdNode.getName()));
                                NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
                                if (nodeInfo != null) {
                                    int cloudEntityCount = nodeIdNode.getInt(CLOUD_ENTITY_COUNT_PROPERTY_NAME, 0);
                                    String lastQueryTimeString = nodeIdNode.getString(LAST_QUERY_TIME_PROPERTY_NAME, null);
                                    Instant lastQueryTime;
                                    try {
                                        // Instant.toString, used by writeConfig, produces the
                                        // ISO-8601 form that Instant.parse reads back.
                                        lastQueryTime = lastQueryTimeString != null ? Instant.parse(lastQueryTimeString) : null;
                                    } catch (DateTimeParseException e) {
                                        CONFIG_LOGGER.warn("Unable to parse \"{}\" as a ISO-8601 time for node ID {}", lastQueryTimeString, nodeIdNode.getName());
                                        lastQueryTime = null;
                                    }
                                    localCloudMonitorNodeConfigMap.put(nodeId, new CloudMonitorNodeConfig(nodeInfo, cloudEntityCount, lastQueryTime));
                                } else {
                                    // Dropped entries are not removed from the store here; they
                                    // vanish the next time writeConfig rewrites the subtree.
                                    removedNodeIds.add(nodeId);
                                }
                            } catch (IllegalArgumentException e) {
                                CONFIG_LOGGER.warn("Unable to parse node ID " + nodeIdNode.getName());
                            } catch (NoSuchObjectException e) {
                                CONFIG_LOGGER.warn("Unexpected error when restoring a cloud monitor node configuration for node " + nodeIdNode.getName(), e);
                            }
                        }
                        if (!removedNodeIds.isEmpty()) {
                            CONFIG_LOGGER.warn("Cloud monitor configurations removed from the following nodes since they no longer exist: {}",
                                    removedNodeIds.stream().map(nodeId -> nodeId.getUuid().toString()).collect(Collectors.joining(", ")));
                        }
                    }
                    return localCloudMonitorNodeConfigMap;
                } else {
                    return null;
                }
            });
        } catch (PropNodeStoreException e) {
            CONFIG_LOGGER.warn("Unable to restore cloud monitor settings changes", e);
        }

        // Remains null either when the subtree was absent or when the store threw, and both cases
        // fall through to the defaults below.
        if (cloudMonitorNodeConfigMap != null) {
            // We need to make sure that the aggregate CEC count of the persisted data does not exceed the count allotted by the current license
            int summedCloudEntityCount = cloudMonitorNodeConfigMap.values().stream().mapToInt(CloudMonitorNodeConfig::getCloudEntityCount).sum();
            if (summedCloudEntityCount > totalCloudEntityCount) {
                // For example, with a license total of 4 and stored counts summing to 9, the
                // stored split is clipped by reduceCloudMonitorNodesConfigsMap so its sum is at
                // most 4.
                cloudMonitorNodeConfigMap = reduceCloudMonitorNodesConfigsMap(cloudMonitorNodeConfigMap, summedCloudEntityCount, totalCloudEntityCount);
            }
            // Add default configs for known nodes that are missing from the persisted data
            List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
            Map<NodeId, NodeInfo> nodeInfosMap = nodeInfos.stream().collect(Collectors.toMap(NodeInfo::getNodeId, Function.identity()));
            // Nodes the node manager knows but the store has no entry for; each is added with
            // count 0 and no query time.
            Set<NodeId> nodeIdsToAdd = CollectionUtils.setDifference(nodeInfosMap.keySet(), cloudMonitorNodeConfigMap.keySet());
            if (!nodeIdsToAdd.isEmpty()) {
                for (NodeId nodeIdToAdd : nodeIdsToAdd) {
                    NodeInfo nodeInfo = nodeInfosMap.get(nodeIdToAdd);
                    cloudMonitorNodeConfigMap.put(nodeIdToAdd, new CloudMonitorNodeConfig(nodeInfo, 0, null));
                }
                CONFIG_LOGGER.info("Cloud monitor configurations added for the following nodes: {}",
                        nodeIdsToAdd.stream().map(nodeId -> nodeId.getUuid().toString()).collect(Collectors.joining(", ")));
            }
        } else {
            cloudMonitorNodeConfigMap = createDefaultCloudMonitorNodesConfigMap(nodeManager.getNodeInfos());
        }
        return cloudMonitorNodeConfigMap;
    }

    /**
     * Each call replaces the whole config subtree with the given collection, so the collection
     * must hold every node's config, not only the changed ones. The collection is copied when the
     * task is submitted, not read when it runs.
     */
    private void writeConfig(Collection<CloudMonitorNodeConfig> cloudMonitorNodeConfigs) {
        ValidationUtils.checkNull(cloudMonitorNodeConfigs);
        // The collection passed in is usually a live map view, so it is copied here while the
        // caller still holds the lock.
        List<CloudMonitorNodeConfig> cloudMonitorNodeConfigsCopy = new ArrayList<>(cloudMonitorNodeConfigs);

        persistenceExecutor.execute(() -> {
            try {
                propNodeStore.perform(root -> {
                    // Always overwrite the existing config node as we replace the entire config each time
                    PropNode cloudMonitorNodesConfigRoot = root.addOrReplaceChild(CLOUD_MONITOR_NODES_CONFIG_NODE_NAME);
                    for (CloudMonitorNodeConfig cloudMonitorNodeConfig : cloudMonitorNodeConfigsCopy) {
                        // The child name is the node's UUID string, which is the form
                        // getCloudMonitorNodesConfigsMap parses back with UUID.fromString.
                        PropNode nodeIdNode = cloudMonitorNodesConfigRoot.addChild(cloudMonitorNodeConfig.getNodeInfo().getNodeId().getUuid().toString());
                        nodeIdNode.putInt(CLOUD_ENTITY_COUNT_PROPERTY_NAME, cloudMonitorNodeConfig.getCloudEntityCount());
                        // A null time is written as a missing property, which the loader reads
                        // back as null.
                        if (cloudMonitorNodeConfig.getLastQueryTime() != null) {
                            nodeIdNode.putString(LAST_QUERY_TIME_PROPERTY_NAME, cloudMonitorNodeConfig.getLastQueryTime().toString());
                        }
                    }
                    return null;
                });
            } catch (PropNodeStoreException e) {
                CONFIG_LOGGER.warn("Unable to persist cloud monitor settings changes", e);
            }
        });
    }

    /**
     * Gives every node in the list a count of 0 and no query time; an empty list yields an empty
     * map.
     */
    private static Map<NodeId, CloudMonitorNodeConfig> createDefaultCloudMonitorNodesConfigMap(List<NodeInfo> nodeInfos) {
        ValidationUtils.checkNull(nodeInfos);

        Map<NodeId, CloudMonitorNodeConfig> cloudMonitorNodesConfigMap = new HashMap<>();
        for (NodeInfo nodeInfo : nodeInfos) {
            CloudMonitorNodeConfig cloudMonitorNodeConfig = new CloudMonitorNodeConfig(nodeInfo, 0, null);
            cloudMonitorNodesConfigMap.put(nodeInfo.getNodeId(), cloudMonitorNodeConfig);
        }
        return cloudMonitorNodesConfigMap;
    }

    /**
     * Builds the ", "-joined UUID list used in error messages.
     */
    private static String createCommaDelimitedNodeIdsString(Collection<NodeId> nodeIds) {
        ValidationUtils.checkNull(nodeIds);
        return nodeIds.stream().map(nodeId -> nodeId.getUuid().toString()).collect(Collectors.joining(", "));
    }

    /**
     * Reacts only when the license total changes. It stores the new total and, if that total is
     * positive and the allotments exceed it, trims and persists them. When the total drops to 0 or
     * below, the real map is left as it is and readers see the zeroed copy instead. For example,
     * going from 10 to 4 with A:3 and B:5 trims the sum to 4.
     */
    private final class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {

        @Override
        public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties,
                LicenseMiscProperties newLicenseMiscProperties) {
            if (oldLicenseFeatures.getCloudEntityCount() != newLicenseFeatures.getCloudEntityCount()) {
                synchronized (lock) {
                    cloudEntityCount = newLicenseFeatures.getCloudEntityCount();
                    if (isCloudMonitorSupported()) {
                        // Reduce the cloudMonitorNodeConfigsMap count as necessary
                        int summedCloudEntityCount = cloudMonitorNodeConfigsMap.values().stream().mapToInt(CloudMonitorNodeConfig::getCloudEntityCount).sum();
                        // newLicenseFeatures.getCloudEntityCount() equals cloudEntityCount here,
                        // since it was assigned just above.
                        if (summedCloudEntityCount > newLicenseFeatures.getCloudEntityCount()) {
                            cloudMonitorNodeConfigsMap = reduceCloudMonitorNodesConfigsMap(cloudMonitorNodeConfigsMap, summedCloudEntityCount,
                                    newLicenseFeatures.getCloudEntityCount());
                            // Also write the change
                            writeConfig(cloudMonitorNodeConfigsMap.values());
                        }
                    }
                }
            }
        }
    }

    /**
     * A NODE_ADDED event gives the node count 0 and no query time in both maps, sharing one
     * immutable instance. This also resets any existing entry for that node. A NODE_REMOVED event
     * drops the node from both maps. In both cases the real map is then persisted, and other event
     * types are ignored.
     */
    private final class NodeManagerListenerImpl implements NodeManagerListener {

        @Override
        public void nodeManagerEvent(NodeManagerEvent event) {
            if (event.getType() == NodeManagerEvent.Type.NODE_ADDED) {
                NodeInfo nodeInfo = event.getNodeInfo();
                CloudMonitorNodeConfig cloudMonitorNodeConfig = new CloudMonitorNodeConfig(nodeInfo, 0, null);
                synchronized (lock) {
                    cloudMonitorNodeConfigsMap.put(nodeInfo.getNodeId(), cloudMonitorNodeConfig);
                    writeConfig(cloudMonitorNodeConfigsMap.values());
                    noCecCloudMonitorNodeConfigsMap.put(nodeInfo.getNodeId(), cloudMonitorNodeConfig);
                }
            } else if (event.getType() == NodeManagerEvent.Type.NODE_REMOVED) {
                synchronized (lock) {
                    cloudMonitorNodeConfigsMap.remove(event.getNodeId());
                    writeConfig(cloudMonitorNodeConfigsMap.values());
                    noCecCloudMonitorNodeConfigsMap.remove(event.getNodeId());
                }
            }
        }

    }

    /**
     * Value for one node: its NodeInfo, its allotted count, and its last query time, which is null
     * when never recorded. The with methods return new copies, so instances shared between the two
     * maps cannot be changed through either map.
     */
    @Immutable
    public static final class CloudMonitorNodeConfig {

        private final NodeInfo nodeInfo;
        private final int cloudEntityCount;
        private final Instant lastQueryTime;

        /**
         * The count is not checked here; negative counts are rejected only by
         * setCloudMonitorNodeConfigs.
         */
        public CloudMonitorNodeConfig(NodeInfo nodeInfo, int cloudEntityCount, Instant lastQueryTime) {
            ValidationUtils.checkNull(nodeInfo);
            this.nodeInfo = nodeInfo;
            this.cloudEntityCount = cloudEntityCount;
            this.lastQueryTime = lastQueryTime;
        }

        public NodeInfo getNodeInfo() {
            return nodeInfo;
        }

        public int getCloudEntityCount() {
            return cloudEntityCount;
        }

        public Instant getLastQueryTime() {
            return lastQueryTime;
        }

        public CloudMonitorNodeConfig withCloudEntityCount(int cloudEntityCount) {
            return new CloudMonitorNodeConfig(nodeInfo, cloudEntityCount, lastQueryTime);
        }

        public CloudMonitorNodeConfig withCurrentQueryTime() {
            return new CloudMonitorNodeConfig(nodeInfo, cloudEntityCount, Instant.now());
        }

        public CloudMonitorNodeConfig withLastQueryTime(Instant lastQueryTime) {
            return new CloudMonitorNodeConfig(nodeInfo, cloudEntityCount, lastQueryTime);
        }

    }

    /**
     * Snapshot returned by getCloudMonitorNodesConfig: the license total plus the node configs in
     * the source map's iteration order.
     */
    @Immutable
    public static final class CloudMonitorNodesConfig {

        private final int totalCloudEntityCount;
        private final ImmutableList<CloudMonitorNodeConfig> nodeConfigs;

        public CloudMonitorNodesConfig(int totalCloudEntityCount, Collection<CloudMonitorNodeConfig> cloudMonitorNodeConfigs) {
            ValidationUtils.checkNull(cloudMonitorNodeConfigs);
            this.totalCloudEntityCount = totalCloudEntityCount;
            this.nodeConfigs = CollectionUtils.toImmutableList(cloudMonitorNodeConfigs);
        }

        public int getTotalCloudEntityCount() {
            return totalCloudEntityCount;
        }

        public ImmutableList<CloudMonitorNodeConfig> getNodeConfigs() {
            return nodeConfigs;
        }

    }

    /**
     * Records one node's count before and after trimming, used only to build the warning message
     * in reduceCloudMonitorNodesConfigsMap.
     */
    @Immutable
    private static final class ReducedCloudMonitorNodeConfig {

        private final NodeInfo nodeInfo;
        private final int oldCloudEntityCount;
        private final int newCloudEntityCount;

        public ReducedCloudMonitorNodeConfig(NodeInfo nodeInfo, int oldCloudEntityCount, int newCloudEntityCount) {
            ValidationUtils.checkNull(nodeInfo);
            this.nodeInfo = nodeInfo;
            this.oldCloudEntityCount = oldCloudEntityCount;
            this.newCloudEntityCount = newCloudEntityCount;
        }

        public NodeInfo getNodeInfo() {
            return nodeInfo;
        }

        public int getOldCloudEntityCount() {
            return oldCloudEntityCount;
        }

        public int getNewCloudEntityCount() {
            return newCloudEntityCount;
        }

    }

}
