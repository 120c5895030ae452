/*
 * Wraps a FlowStore so that its mounted directories survive restarts, by recording each mount in a
 * PropNodeStore config tree under the child named by propNodeName. The constructor reads the
 * recorded paths and remounts them; mount and unmount change the flow store first and the config
 * second. Every public method except close brackets its work with acquire and release on one
 * ShutdownSynchronizer, and a call refused by acquire throws IllegalStateException. Close waits on
 * that synchronizer before closing the flow store.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlowStoreManagerImpl implements FlowStoreManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final PropNodeStore configStore;
    private final FlowStore flowStore;

    /**
     * Shared by all public methods and close; a call goes ahead only while acquire returns true.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Name of the config child holding this manager's mounts; the layout is root, then
     * propNodeName, then mounts, then one child per directory path.
     */
    private final String propNodeName;

    public FlowStoreManagerImpl(PropNodeStore configStore, FlowStore flowStore, final String propNodeName) throws FlowStoreException, PropNodeStoreException {
        if (configStore == null) throw new IllegalArgumentException("configStore is null");
        if (flowStore == null) throw new IllegalArgumentException("flowStore is null");
        if (propNodeName == null || propNodeName.isEmpty()) throw new IllegalArgumentException("propNodeName is null or empty");

        this.configStore = configStore;
        this.flowStore = flowStore;
        this.propNodeName = propNodeName;

        // Remounts every directory recorded in the config. A directory that fails to mount is
        // logged and skipped, so one bad path doesn't stop construction, and its entry stays in
        // the config.
        List<File> mounts = readConfig();
        for (File mount: mounts) {
            try {
                flowStore.mount(mount);
            } catch (Exception e) {
                LOGGER.warn("mount failed: " + mount, e);
            }
        }
    }

    @Override
    public FlowStore getFlowStore() {
        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            return flowStore;
        } finally {
            shutdown.release();
        }
    }

    @Override
    public boolean isMountable(File dir) {
        if (dir == null) throw new IllegalArgumentException("dir is null");

        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            return flowStore.isMountable(dir);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void mount(final File dir) throws FlowStoreException {
        if (dir == null) throw new IllegalArgumentException("dir is null");

        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            // The config is written only after flowStore.mount returns, so a failed mount leaves
            // no record. A failed write is only logged, which leaves the directory mounted now but
            // absent from the list the constructor reads on the next start.
            flowStore.mount(dir);
            writeAddMount(dir);

        } finally {
            shutdown.release();
        }
    }

    @Override
    public void unmount(final File dir) throws FlowStoreException {
        if (dir == null) throw new IllegalArgumentException("dir is null");

        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            try {
                flowStore.unmount(dir);
            } finally {
                // In finally, so the config entry is removed even when flowStore.unmount throws;
                // that exception still propagates after the write.
                writeRemoveMount(dir);
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void setMountPriority(File dir, int priority) throws FlowStoreException {
        if (dir == null) throw new IllegalArgumentException("dir is null");
        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            // The priority goes only to the flow store and is not written to the config.
            flowStore.setMountPriority(dir, priority);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<File> getMounts() {
        if (! shutdown.acquire()) {
            throw new IllegalStateException("flow store manager is closed");
        }
        try {
            return flowStore.getMounts();
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void close() {
        // Only when shutdown returns true does close wait on the synchronizer and then close the
        // flow store; otherwise it does nothing.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
            flowStore.close();
        }
    }

    private List<File> readConfig() throws PropNodeStoreException {
        // Runs doReadConfig as a store operation. PropNodeStoreException propagates, so the
        // constructor fails if the config can't be read.
        return configStore.perform(this::doReadConfig);
    }

    private void writeAddMount(final File mount) {
        if (mount == null) throw new IllegalArgumentException("mount is null");

        // Any failure of the config operation is caught and logged, so mount never fails because
        // of persistence.
        try {
            configStore.perform(new PropNodeOp<Void>() {
                @Override
                public Void perform(PropNode root) throws Exception {
                    doWriteAddMount(root, mount);
                    return null;
                }
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mount);
        }
    }

    private void writeRemoveMount(final File mount) {
        if (mount == null) throw new IllegalArgumentException("mount is null");

        try {
            configStore.perform(root -> {
                doWriteRemoveMount(root, mount);
                return null;
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mount);
        }
    }

    private List<File> doReadConfig(PropNode root) {
        if (root == null) throw new IllegalArgumentException("root is null");

        // Returns an empty list when either the propNodeName child or its mounts child is absent.
        // Each child's name is the path itself: a child named /data/flows gives new
        // File("/data/flows").
        List<File> mounts = new ArrayList<>();
        if (root.hasChild(propNodeName)) {
            PropNode flowstoreNode = root.getChild(propNodeName);
            if (flowstoreNode.hasChild("mounts")) {
                PropNode mountsNode = flowstoreNode.getChild("mounts");
                for (PropNode mountNode: mountsNode.getChildren()) {
                    mounts.add(new File(mountNode.getName()));
                }
            }
        }
        return mounts;
    }

    private void doWriteAddMount(PropNode root, File mount) {
        if (root == null) throw new IllegalArgumentException("root is null");
        if (mount == null) throw new IllegalArgumentException("mount is null");

        // getOrAddChild creates missing levels and reuses existing ones, so adding a path that is
        // already recorded leaves a single entry. The key is File.getPath, and removal must use
        // the same path string to find it.
        root.getOrAddChild(propNodeName).getOrAddChild("mounts").getOrAddChild(mount.getPath());
    }

    private void doWriteRemoveMount(PropNode root, File mount) {
        if (root == null) throw new IllegalArgumentException("root is null");
        if (mount == null) throw new IllegalArgumentException("mount is null");

        if (root.hasChild(propNodeName)) {
            PropNode flowstoreNode = root.getChild(propNodeName);
            if (flowstoreNode.hasChild("mounts")) {
                PropNode mountsNode = flowstoreNode.getChild("mounts");
                final String path = mount.getPath();
                // Missing levels or an unknown path make removal a no-op.
                if (mountsNode.hasChild(path)) {
                    mountsNode.removeChild(path);
                }
            }
        }
    }
}
