package com.melritix.lanet.server.core.dns;

/**
 * Interface for {@link DnsNameCache} instances that can be saved and re-loaded.
 */
public interface PersistableDnsNameCache extends DnsNameCache {
    /**
     * Loads existing file, if present, and adds the entries to the internal cache.
     */
    void load();

    /**
     * Persist current content of the cache, synchronously.
     */
    void save();

    /**
     * Returns the millisecond value of the last time the cache was modified. This can be used to trigger saving of data if and only if it has
     * changed, indicating presence of new data.
     *
     * @return time in milliseconds since this cache has been modified, same Unix convention as {@link java.io.File#lastModified()}
     */
    long getLastModifiedTime();
}
