package com.melritix.lanet.server.core.tech.flow.store;

/**
 * DataSource carries a key only for MOUNT, and the other three types carry none.
 */
public enum DataSourceType {

    /**
     * Mounts and local storage.
     */
    ALL,

    /**
     * Local storage only.
     */
    LOCAL,

    /**
     * Remote mounts only.
     */
    ALL_MOUNTS,

    /**
     * Specific remote mount.
     */
    MOUNT
}
