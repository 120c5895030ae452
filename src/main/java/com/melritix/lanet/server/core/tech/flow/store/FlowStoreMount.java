/*
 * Declares the mount operations on flow stores, addressed by mount id, directory and MountType,
 * that FlowStoreMountImpl carries out through requests to the node distribution service.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.server.management.ui.mounts.ServerMountInfo;

import java.io.File;
import java.util.List;

public interface FlowStoreMount {
    boolean isMountable(File dir);

    void mount(final String mountId, final File dir, final boolean isLongTermStore) throws FlowStoreException;

    void unmount(final String mountId, final File dir, final MountInfo.MountType type) throws FlowStoreException;

    void setMountPriority(File dir, int priority, MountInfo.MountType type) throws FlowStoreException;

    List<File> getMounts(MountInfo.MountType mountType) throws FlowStoreException;

    List<ServerMountInfo> getAllMounts() throws FlowStoreException;

    void pushMountConfig();
}
