/*
 * Keeps a map from IP address to pending or finished DNS resolution futures, and copies finished
 * results to and from one file using Java serialization. Lookups and inserts go straight to the
 * synchronized map, while load merges the file's entries into it and save writes a snapshot of
 * completed results. The read-write lock orders file access: loads take the read lock and saves
 * the write lock, so loads may overlap one another but never a save. lastModifiedTime changes on
 * every put, and on putIfAbsent and load only when they insert a new entry.
 */
package com.melritix.lanet.server.core.dns;

import com.melritix.commons.collection.LruCacheMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a hook for loading and saving the dns cache to disk.
 */
@ThreadSafe
public class PersistableDnsNameCacheImpl implements PersistableDnsNameCache {

    /**
     * Values are futures so that a resolution still in flight can be cached and shared; only
     * completed, non-failed values ever reach the file.
     */
    private final Map<IpAddress, CompletableFuture<DnsResolutionResult>> cacheMap;

    /**
     * Guards only file reads and writes; the map has its own monitor through
     * Collections.synchronizedMap.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    @GuardedBy("readWriteLock")
    private final File persistenceFile;

    public PersistableDnsNameCacheImpl(int maxEntries, final File persistenceFile) {
        ValidationUtils.checkNull(persistenceFile);

        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }

        // Iterating this map needs a synchronized block on the map itself, as save does.
        cacheMap = Collections.synchronizedMap(new LruCacheMap<>(maxEntries));
        // Starts at construction time, so a fresh, empty cache still reports a timestamp.
        lastModifiedTime = System.currentTimeMillis();
        this.persistenceFile = persistenceFile;
    }

    @Override
    public CompletableFuture<DnsResolutionResult> get(final IpAddress address) {
        ValidationUtils.checkNull(address);
        return cacheMap.get(address);
    }

    @Override
    public CompletableFuture<DnsResolutionResult> put(final IpAddress address, CompletableFuture<DnsResolutionResult> dnsResolutionResultCompletableFuture) {
        ValidationUtils.checkAllNull(address, dnsResolutionResultCompletableFuture);
        // Updated before the insert, even when the new future replaces an equal one.
        lastModifiedTime = System.currentTimeMillis();
        return cacheMap.put(address, dnsResolutionResultCompletableFuture);
    }

    @Override
    public CompletableFuture<DnsResolutionResult> putIfAbsent(final IpAddress address, CompletableFuture<DnsResolutionResult> dnsResolutionResultCompletableFuture) {
        ValidationUtils.checkAllNull(address, dnsResolutionResultCompletableFuture);
        CompletableFuture<DnsResolutionResult> previousEntry = cacheMap.putIfAbsent(address, dnsResolutionResultCompletableFuture);
        // A null previous entry means this call inserted, so only then does the cache count as
        // modified.
        if (previousEntry == null) {
            lastModifiedTime = System.currentTimeMillis();
        }
        return previousEntry;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void load() {

        Map<IpAddress, DnsResolutionResult> mapToLoad = null;

        // The read lock is enough here because load reads the file, and it blocks while save holds
        // the write lock.
        readWriteLock.readLock().lock();
        ObjectInputStream objectInputStream = null;
        try {
            // A missing or unreadable file is treated as nothing to load rather than as an error;
            // the finally block still releases the lock.
            if (!persistenceFile.exists() || !persistenceFile.canRead()) {
                return;
            }
            objectInputStream = new ObjectInputStream(new FileInputStream(persistenceFile));
            // The unchecked cast matches the HashMap of IpAddress to DnsResolutionResult that save
            // writes; any other content fails here or later and is logged by the catch blocks.
            mapToLoad = (Map<IpAddress, DnsResolutionResult>) objectInputStream.readObject();
            objectInputStream.close();

            LOGGER.info("The dnsCache has been loaded from disk");
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to find cache file, if this the first run since this feature was introduced, that is okay: {}", e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Error while attempting to read file", e);
        } catch (Exception e) {
            LOGGER.error("Some other error occurred", e);
        } finally {
            // Closing a second time is harmless, and this also covers the paths where an exception
            // skipped the close above.
            IOUtils.closeQuietly(objectInputStream);
            readWriteLock.readLock().unlock();
        }

        // Return if there is no work to do.
        if (mapToLoad == null) {
            return;
        }

        // Load data
        boolean wasModified = false;
        for (Map.Entry<IpAddress, DnsResolutionResult> entry : mapToLoad.entrySet()) {
            // Entries already in memory win over the file's copies; loaded values are wrapped as
            // already completed futures so get callers see them as resolved at once.
            if (cacheMap.putIfAbsent(entry.getKey(), CompletableFuture.completedFuture(entry.getValue())) == null) {
                wasModified = true;
            }
        }
        if (wasModified) {
            lastModifiedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void save() {

        // The write lock keeps loads and other saves out while the file is being truncated and
        // rewritten.
        readWriteLock.writeLock().lock();
        ObjectOutputStream objectOutputStream = null;
        try {
            // Opening the stream truncates the file right away, before the snapshot below is
            // built.
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(persistenceFile));

            Map<IpAddress, DnsResolutionResult> mapToPersist = new HashMap<>();
            // The manual lock on the synchronized map is required while iterating its entry set,
            // or concurrent puts could break the iteration.
            synchronized (cacheMap) {
                for (Map.Entry<IpAddress, CompletableFuture<DnsResolutionResult>> entry : cacheMap.entrySet()) {
                    // If we cannot get the result, don't persist anything (will be null)
                    DnsResolutionResult dnsResolutionResult = null;
                    try {
                        // getNow(null) yields null for a future that has not finished, and throws
                        // for one that failed; both cases leave the entry out of the file.
                        dnsResolutionResult = entry.getValue().getNow(null);
                    } catch (Exception ignored) {}
                    if (dnsResolutionResult != null) {
                        mapToPersist.put(entry.getKey(), dnsResolutionResult);
                    }
                }
            }
            // Only plain results are written, not futures, which is why load rewraps each value.
            objectOutputStream.writeObject(mapToPersist);
            objectOutputStream.close();

            LOGGER.info("The dnsCache has been saved to disk");
        } catch (IOException e) {
            LOGGER.error("Error while writing file", e);
            try {
                // A write error may leave a half-written file, so it is removed and the next load
                // finds nothing instead of a corrupt stream.
                Files.deleteIfExists(persistenceFile.toPath());
            } catch (IOException couldNotDeleteReason) {
                LOGGER.error("Unable to delete possibly corrupted file: {}", couldNotDeleteReason.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(objectOutputStream);
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public Map<IpAddress, CompletableFuture<DnsResolutionResult>> asMap() {
        // Returns the live synchronized map, not a copy; changes through it skip lastModifiedTime.
        return cacheMap;
    }

    /**
     * Volatile so that readers calling getLastModifiedTime see the latest write without taking any
     * lock.
     */
    private volatile long lastModifiedTime;

    @Override
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    private static final Logger LOGGER = LogManager.getLogger();

}
