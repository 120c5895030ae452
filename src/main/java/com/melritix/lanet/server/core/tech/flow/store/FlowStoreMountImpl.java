/*
 * Carries out flow store mount operations for this server: it sends data management requests
 * through the node distribution service and turns the NodeResults into return values or
 * FlowStoreExceptions. It also keeps its own record of mounts in three forms: a config tree where
 * each mount id child holds path and isLongTermStore, a list of MountFileInfo, and a map from
 * directory to mount id. The constructor migrates old entries and then loads the list and map.
 * After a successful request, mount and unmount update all three.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreGetMountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountableRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStorePushConfigRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreSetPriorityRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreUnmountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResultImpl;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.management.mounts.MountFileInfo;
import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.management.ui.mounts.ServerMountInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreMountImpl implements FlowStoreMount {
    private final ServerNodeDistributionService service;
    private final NodeManager nodeManager;
    private final PropNodeStore configStore;
    private final String propNodeName;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Mounts loaded from config plus those mounted since; pushMountConfig sends this list whole.
     */
    private final List<MountFileInfo> mounts;
    /**
     * Maps directory to mount id, filled by readConfig and kept in step by mount and unmount;
     * getAllMounts shows only directories found here. It is initialized at declaration, so it
     * exists before readConfig runs in the constructor.
     */
    private final Map<File, String> mountMap = new LinkedHashMap<>();

    public FlowStoreMountImpl(final ServerNodeDistributionService service, NodeManager nodeManager, PropNodeStore configStore, final String propNodeName) throws PropNodeStoreException {
        this.service = service;
        this.nodeManager = nodeManager;
        this.configStore = configStore;
        this.propNodeName = propNodeName;
        // updateConfig must run first, because readConfig reads the path string of every mounts
        // child, and entries in the old layout have none.
        updateConfig();
        this.mounts = readConfig();
    }

    /**
     * Migrates the old layout, where a mounts child was named by its directory path, to the
     * current one, where it is named by an id and stores the path. Example: a child named
     * /data/flows with no path string is replaced by a child named by a random UUID whose path is
     * /data/flows. isLongTermStore is left unset, so readConfig reads it as false.
     */
    private void updateConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Void>() {
            @Override
            public Void perform(PropNode root) throws Exception {
                if (root == null) throw new IllegalArgumentException("root is null");
                if (root.hasChild(propNodeName)) {
                    PropNode flowstoreNode = root.getChild(propNodeName);
                    if (flowstoreNode.hasChild("mounts")) {
                        PropNode mountsNode = flowstoreNode.getChild("mounts");
                        // Names are collected first and changed in a second loop, so the children
                        // aren't altered while being iterated.
                        List<String> oldNodes = new ArrayList<>();
                        for (PropNode mountNode : mountsNode.getChildren()) {
                            if (!mountNode.hasString("path")) {
                                oldNodes.add(mountNode.getName());
                            }
                        }
                        for (String oldNode : oldNodes) {
                            mountsNode.removeChild(oldNode);
                            mountsNode.addChild(UUID.randomUUID().toString()).putString("path", oldNode);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Builds one MountFileInfo per mounts child and, as a side effect, records the child's name in
     * mountMap as the mount id of its file. Missing levels give an empty list.
     */
    private List<MountFileInfo> readConfig() throws PropNodeStoreException {
        return configStore.perform(new PropNodeOp<List<MountFileInfo>>() {
            @Override
            public List<MountFileInfo> perform(PropNode root) throws Exception {
                if (root == null) throw new IllegalArgumentException("root is null");
                List<MountFileInfo> mounts = new ArrayList<>();
                if (root.hasChild(propNodeName)) {
                    PropNode flowstoreNode = root.getChild(propNodeName);
                    if (flowstoreNode.hasChild("mounts")) {
                        PropNode mountsNode = flowstoreNode.getChild("mounts");
                        for (PropNode mountNode: mountsNode.getChildren()) {
                            File file = new File(mountNode.getString("path"));
                            boolean isLongTermStore = mountNode.getBoolean("isLongTermStore", false);
                            mounts.add(new MountFileInfo(file, isLongTermStore));
                            mountMap.put(file, mountNode.getName());
                            LOGGER.info("FlowStoreMountImpl>readConfig: " + mountNode.getName());
                        }
                    }
                }
                return mounts;
            }
        });
    }

    @Override
    public boolean isMountable(File dir) {
        // The request goes out under a fresh random UUID. The answer is getSucceed of the first
        // DataManagementFlowStoreMountResult, and false when no result has that type, error
        // results included.
        DataManagementFlowStoreMountableRequest request = new DataManagementFlowStoreMountableRequest(getClass().toString(), nodeManager.getLocalNodeId(), dir);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementFlowStoreMountResult) {
                return ((DataManagementFlowStoreMountResult) result).getSucceed();
            }
        }
        return false;
    }

    @Override
    public void mount(final String mountId, final File dir, final boolean isLongTermStore) throws FlowStoreException {
        if (dir == null) throw new IllegalArgumentException("dir is null");

        // Local state changes only when a DataManagementResultImpl arrives with no exceptions;
        // then the config entry is written under mountId, and the list and map are updated. A
        // NodeExceptionNodeResult, or a DataManagementResultImpl carrying exceptions, throws.
        // Results of other types are skipped, so if none of these types arrives nothing is
        // recorded.
        DataManagementFlowStoreMountRequest request = new DataManagementFlowStoreMountRequest(getClass().toString(), nodeManager.getLocalNodeId(), dir, isLongTermStore);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementResultImpl) {
                if (((DataManagementResultImpl) result).getExceptions().size() > 0) {
                    // Each exception entry is an ImmutablePair whose second element is the
                    // Throwable. Only the first entry becomes the cause, and the rest are dropped.
                    throw new FlowStoreException((Throwable) ((ImmutablePair) ((DataManagementResultImpl) result).getExceptions().get(0)).getSecond());
                }

                // writeAddMount logs config failures and doesn't rethrow them, so the list and map
                // are updated even when the entry isn't persisted.
                writeAddMount(mountId, dir, isLongTermStore);
                mounts.add(new MountFileInfo(dir, isLongTermStore));
                mountMap.put(dir, mountId);
            } else if (result instanceof NodeExceptionNodeResult) {
                throw new FlowStoreException(((NodeExceptionNodeResult) result).getException());
            }
        }
    }

    @Override
    public void unmount(String mountId, final File dir, final MountInfo.MountType type) throws FlowStoreException {
        if (dir == null) throw new IllegalArgumentException("dir is null");
        if (type == null) throw new IllegalArgumentException("type is null");

        // Result handling matches mount. On success the entry is removed from the config by
        // mountId and from the map by dir.
        DataManagementFlowStoreUnmountRequest request = new DataManagementFlowStoreUnmountRequest(getClass().toString(), nodeManager.getLocalNodeId(), dir, type);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementResultImpl) {
                if (((DataManagementResultImpl) result).getExceptions().size() > 0) {
                    throw new FlowStoreException((Throwable) ((ImmutablePair) ((DataManagementResultImpl) result).getExceptions().get(0)).getSecond());
                }

                writeRemoveMount(mountId);
                // The list entry to remove is a new MountFileInfo built from dir and a flag that
                // is true only when type is LONG_TERM; for example, type ALL gives false.
                mounts.remove(new MountFileInfo(dir, type.equals(MountInfo.MountType.LONG_TERM)));
                mountMap.remove(dir);

            } else if (result instanceof NodeExceptionNodeResult) {
                throw new FlowStoreException(((NodeExceptionNodeResult) result).getException());
            }
        }
    }


    @Override
    public void setMountPriority(File dir, int priority, MountInfo.MountType type) throws FlowStoreException {
        // Only reports errors: no priority is kept in the config, list or map, and success returns
        // with nothing changed locally.
        DataManagementFlowStoreSetPriorityRequest request = new DataManagementFlowStoreSetPriorityRequest(getClass().toString(), nodeManager.getLocalNodeId(), dir, priority, type);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementResultImpl) {
                if (((DataManagementResultImpl) result).getExceptions().size() > 0) {
                    throw new FlowStoreException((Throwable) ((ImmutablePair) ((DataManagementResultImpl) result).getExceptions().get(0)).getSecond());
                }

            } else if (result instanceof NodeExceptionNodeResult) {
                throw new FlowStoreException(((NodeExceptionNodeResult) result).getException());
            }
        }
    }

    @Override
    public List<File> getMounts(MountInfo.MountType type) throws FlowStoreException{
        // Returns the mounts of the first DataManagementFlowStoreMountResult, and an error result
        // that comes before it throws. Null is returned when no mount result arrives, which
        // includes an empty result collection.
        DataManagementFlowStoreGetMountRequest request = new DataManagementFlowStoreGetMountRequest(getClass().toString(), nodeManager.getLocalNodeId(), type);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementFlowStoreMountResult) {
                return ((DataManagementFlowStoreMountResult) result).getMounts();
            } else if (result instanceof DataManagementResultImpl) {
                if (((DataManagementResultImpl) result).getExceptions().size() > 0) {
                    throw new FlowStoreException((Throwable) ((ImmutablePair) ((DataManagementResultImpl) result).getExceptions().get(0)).getSecond());
                }

            } else if (result instanceof NodeExceptionNodeResult) {
                throw new FlowStoreException(((NodeExceptionNodeResult) result).getException());
            }
        }
        return null;
    }

    @Override
    public void pushMountConfig() {
        // Sends the whole in-memory list, including mounts whose config write failed. The results
        // are ignored, so failures here are not reported.
        DataManagementFlowStorePushConfigRequest request = new DataManagementFlowStorePushConfigRequest(getClass().toString(), nodeManager.getLocalNodeId(), mounts);
        service.process(UUID.randomUUID(), request);
    }

    @Override
    public List<ServerMountInfo> getAllMounts() throws FlowStoreException {
        // Asks for every mount type and keeps only directories present in mountMap, adding their
        // mount id and a status of Available or Unavailable from isValidDir. Example: the nodes
        // report /data/a as valid and /data/b as invalid while mountMap holds only /data/a, giving
        // one entry with status Available. Without a mount result, null is returned.
        DataManagementFlowStoreGetMountRequest request = new DataManagementFlowStoreGetMountRequest(getClass().toString(), nodeManager.getLocalNodeId(), MountInfo.MountType.ALL);
        Collection<NodeResult> results = service.process(UUID.randomUUID(), request);
        for (NodeResult result : results) {
            if (result instanceof DataManagementFlowStoreMountResult) {
                List<MountInfo> mountInfos = ((DataManagementFlowStoreMountResult) result).getMounts();
                List<ServerMountInfo> serverMountInfoList = new ArrayList<>();
                for (MountInfo mountInfo : mountInfos) {
                    if (mountMap.containsKey(mountInfo.getMount())) {
                        serverMountInfoList.add(new ServerMountInfo(mountInfo.getMount(),
                                mountInfo.isValidDir(),
                                mountInfo.getType(),
                                mountMap.get(mountInfo.getMount()),
                                mountInfo.isValidDir() ? "Available" : "Unavailable"));
                    }
                }
                return serverMountInfoList;
            } else if (result instanceof DataManagementResultImpl) {
                // Here a DataManagementResultImpl with exceptions that comes before a mount result
                // is treated as an error.
                if (((DataManagementResultImpl) result).getExceptions().size() > 0) {
                    throw new FlowStoreException((Throwable) ((ImmutablePair) ((DataManagementResultImpl) result).getExceptions().get(0)).getSecond());
                }
            } else if (result instanceof NodeExceptionNodeResult) {
                throw new FlowStoreException(((NodeExceptionNodeResult) result).getException());
            }
        }
        return null;
    }

    private void writeAddMount(String mountId, final File mount, final boolean isLongTermStore) {
        if (mount == null) throw new IllegalArgumentException("mount is null");

        // Config failures are logged without rethrowing, so callers carry on as if the write
        // succeeded.
        try {
            configStore.perform(new PropNodeOp<Void>() {
                @Override
                public Void perform(PropNode root) throws Exception {
                    if (root == null) throw new IllegalArgumentException("root is null");

                    // Because getOrAddChild reuses an existing child, reusing a mountId overwrites
                    // that entry's path and flag rather than adding a second entry.
                    PropNode propNode = root.getOrAddChild(propNodeName)
                            .getOrAddChild("mounts")
                            .getOrAddChild(mountId);

                    propNode.putBoolean("isLongTermStore", isLongTermStore);
                    propNode.putString("path", mount.getPath());

                    return null;
                }
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mount);
        }
    }

    /**
     * Removes the mounts child named mountId. Missing levels or an unknown id make it a no-op, and
     * store failures are only logged.
     */
    private void writeRemoveMount(final String mountId) {
        if (mountId == null) throw new IllegalArgumentException("mount is null");

        try {
            configStore.perform(new PropNodeOp<Void>() {
                @Override
                public Void perform(PropNode root) throws Exception {
                    if (root == null) throw new IllegalArgumentException("root is null");
                    if (root.hasChild(propNodeName)) {
                        PropNode flowstoreNode = root.getChild(propNodeName);
                        if (flowstoreNode.hasChild("mounts")) {
                            PropNode mountsNode = flowstoreNode.getChild("mounts");
                            if (mountsNode.hasChild(mountId)) {
                                mountsNode.removeChild(mountId);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mountId);
        }
    }

}
