package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies a data source, e.g. local, all mounts etc.
 */

@Immutable
public final class DataSource implements Serializable {

    private final DataSourceType dataSourceType;
    /**
     * Null for ALL, LOCAL and ALL_MOUNTS, and the mount directory for MOUNT.
     */
    private final Object key;

    /**
     * Indicates that the source of the data is all mounts, including local storage.
     */
    public static final DataSource ALL = new DataSource(DataSourceType.ALL);

    /**
     * Indicates that the source of the data is all local storage.
     */
    public static final DataSource LOCAL = new DataSource(DataSourceType.LOCAL);

    /**
     * Indicates that the source of the data is all mounts, excluding local storage.
     */
    public static final DataSource ALL_MOUNTS = new DataSource(DataSourceType.ALL_MOUNTS);

    /**
     * Indicates that the source of the data is only a single mount
     *
     * @param mountDir Non-null mount directory
     * @return DataSource representing a single mount
     */
    public static DataSource forMount(File mountDir) {
        // Each call creates a new instance, so compare results with equals, not ==.
        ValidationUtils.checkNull(mountDir);
        return new DataSource(DataSourceType.MOUNT, mountDir);
    }

    protected DataSource(DataSourceType dataSourceType) {
        this(dataSourceType, null);
    }

    /**
     * Only the type is checked, and the key may be null.
     */
    protected DataSource(DataSourceType dataSourceType, Object key) {

        ValidationUtils.checkNull(dataSourceType);

        this.dataSourceType = dataSourceType;
        this.key = key;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public Object getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource ds = (DataSource) o;
        // Equal when type and key match. File equality compares path strings, so "a" and "./a" are
        // different mounts.
        return Objects.equals(dataSourceType, ds.dataSourceType) &&
                Objects.equals(key, ds.key);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null key that the shared constants carry.
        return Objects.hash(dataSourceType, key);
    }

    @Override
    public String toString() {
        return "DataSource[dataSourceType=" + dataSourceType + ",key=" + key + "]";
    }
}
