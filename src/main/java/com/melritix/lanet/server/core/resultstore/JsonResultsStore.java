package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;
import com.melritix.lanet.server.rest.reports.ResultsStorePurgingUtils;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implementation of the JsonResultsStore is backed with files/folders as the data is persisted.
 */
public class JsonResultsStore implements ResultsStore<BufferedResult>, Purgeable<Collection<UUID>> {
    /**
     * Layout on disk: one folder per queued day under the store directory, each holding an
     * index.json plus a metadata file and a body file per result id. storeIndexById and
     * storeIndexByFile must stay consistent: every id maps to the index of the folder that holds
     * its files, and that index is also registered under its own file.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DEFAULT_INDEX_FILE_NAME = "index.json";
    private static final String ERROR_JSON_RESULTS_STORE_CLOSED = "Results store is closed";
    /**
     * Bytes per gigabyte, used only for the error message. 1024 * 1024 * 1024 = 1,073,741,824,
     * which still fits in an int before widening. A 1.2 GB result is reported as needing "2.0 GB".
     */
    private static final long GB_TO_BYTES_RATE = 1024 * 1024 * 1024;

    //versions of the metadata/index structure

    public static final int INITIAL_VERSION = 0x1;
    public static final int VERSION_2 = 0x2;
    public static final int VERSION_3 = 0x3;
    public static final int VERSION_4 = 0x4;
    public static final int VERSION_5 = 0x5;

    /**
     * Alias for the newest index structure version. Adding a version constant means pointing this
     * at the new one.
     */
    public static final int CURRENT_VERSION = VERSION_5;



    private final File storeDirectory;
    /**
     * This cached value is not completely running in the strictest sense and is only 'approximate' since this value
     * is updating when files are inserted/removed from the results store. However, such file operations can occur
     * externally to the results store and therefore these adjustments to the disk size will not be accounted for.
     */
    private AtomicLong cachedStoreSize = new AtomicLong(-1L);

    /**
     * key: id
     * value: store index that contains information regarding the id
     */
    private final Map<UUID, StoreIndex> storeIndexById;

    /**
     * key: file that represents the store information
     * value: information regarding that store
     */
    private final Map<File, StoreIndex> storeIndexByFile;

    /**
     * This purge manager is for keeping track of the results' ids & expiration time and clean them when they expire
     */
    private final UuidPurgeManager purgeManager;

    /**
     * Every public operation acquires this before doing work and releases it in a finally block.
     * Once shutdown starts, acquire fails and the operation throws IllegalStateException.
     * shutdown() waits for in-flight holders to release.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Guards both index maps and the index files on disk. Operations below nest back into public
     * methods that take it again, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    //these are for the disk space monitor process
    private final long RERUN_PERIOD = Duration.ofHours(4).toMillis();
    /**
     * A zero delay means the first size walk runs as soon as the monitor is scheduled.
     */
    private final long INITIAL_DELAY = Duration.ofMinutes(0).toMillis();
    //the future that allows this monitor process to be stopped
    private ScheduledFuture<?> future;

    /**
     * @param parentDirectory The directory that contains the store
     * @param name            The name of the store to be created (this is the root directory for the store)
     */
    public JsonResultsStore(File parentDirectory, String name) {
        this.storeDirectory = new File(parentDirectory, name);
        this.storeIndexById = new HashMap<>();
        this.storeIndexByFile = new HashMap<>();
        this.purgeManager = new UuidPurgeManager();
    }


    @Override
    public void initialize() throws Exception {
        // The synchronizer is acquired before the lock so that a closed store fails fast without
        // waiting on the lock.
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);

        }
        try {
            synchronized (lock) {
                // Cleared first so a repeated initialize rebuilds the maps from disk instead of
                // merging with stale entries.
                storeIndexById.clear();
                storeIndexByFile.clear();

                if (storeDirectory.exists()) {
                    if (!storeDirectory.isDirectory()) {
                        final String errorMessage = "The store directory is not actually a directory: " + storeDirectory.toString();
                        LOGGER.error(errorMessage);
                        throw new Exception(errorMessage);
                    }

                    // Indexes are loaded before the size walk, and both run while the lock is
                    // held.
                    readExistingStore();
                    updateStoreCachedDiskSize();

                } else if (!storeDirectory.mkdirs()) {
                    final String errorMessage = "Unable to create the directory for the story: " + storeDirectory.toString();
                    LOGGER.error(errorMessage);
                    throw new Exception(errorMessage);
                }

            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    @Override
    public void shutdown() {
        if(shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * This method starts the calculation of the size on disk for this store at 4 hour increments. As it is a fairly
     * expensive task, it is not running all the time. The idea that with incremental file operations to this store,
     * the size of the store will only need adjusting.
     */
    private void startDiskSpaceUsageMonitor() {
        // The executor is shared, so only this store's own future is ever cancelled, never the
        // executor.
        ScheduledExecutorService scheduledExecutorService = ThreadManagement
            .getSharedScheduledExecutorService();

        this.future = scheduledExecutorService
            .scheduleAtFixedRate(this::updateStoreCachedDiskSize, INITIAL_DELAY, RERUN_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * This method stops the calculation of the size on disk for this store at 4 hour increments.
     */
    private void stopDiskSpaceUsageMonitor() {
        if(this.future != null) {
            // true interrupts a size walk that is already running.
            this.future.cancel(true);
            this.future = null;
        }
    }

    /**
     * This method updates the cached store size of all of the undeleted bytes of the store.
     */
    private void updateStoreCachedDiskSize() {
        // Walks every file under the store, so the cost grows with the number of stored results.
        // That is why it only runs at initialize or on the 4 hour schedule.
        final long currentSize = FileUtils.getSizeRecursively(storeDirectory);
        //setting the size even if remove/insert ops modified the cached size in order to guarantee accuracy
        this.cachedStoreSize.set(currentSize);
    }

    /**
     * Checks if the results store has the desired results by id
     *
     * @param id The unique identifier for the result to check
     * @return true if the results store has the results that match the unique identifier
     * @throws NullPointerException If the passed unique id is null
     */
    @Override
    public boolean hasResult(UUID id) {
        ValidationUtils.checkNull(id);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                return storeIndexById.containsKey(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * This method inserts a result into the results store with a unique identifier
     *
     * @param id     A unique identifier associated with the result. This allows lookup of the
     *               results by this unique id
     * @param result The result to store in the in the results store mapped to this id
     * @param storageConfig contains info on how much storage to allow for the results
     *                      and whether to allow for results to be spooled to disk or not
     * @throws NullPointerException      If the passed unique id OR the result is null
     * @throws IOException               If there was an error accessing the hard disk to save the result
     */
    @Override
    public void insertResult(UUID id, BufferedResult result, ResultsStoreStorageConfig storageConfig) throws IOException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(result);
        ValidationUtils.checkNull(storageConfig);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {

                //determine the location of the result
                UnbufferedResult unbufferedResult = determineResultLocation(id, result);

                File metadataFile = unbufferedResult.getMetadata();
                File bodyFile = unbufferedResult.getBody();
                File parentDirectory = unbufferedResult.getParent();

                //check to see if the parentDirectory where the results are to be saved exists
                if (!parentDirectory.exists()) {
                    if (!parentDirectory.mkdirs()) {
                        final String errorMessage = "Unable to create the parent directory '" + parentDirectory.toString()
                                                    + "' while inserting the data for '" + id + "'";
                        LOGGER.error(errorMessage);
                        throw new IOException(errorMessage);
                    }

                    //the parent directory did not exist, but we created it successfully.
                    //create the new store index
                    File indexFile = new File(parentDirectory, DEFAULT_INDEX_FILE_NAME);
                    StoreIndex newStoreIndex = new StoreIndex(indexFile);
                    storeIndexByFile.put(indexFile, newStoreIndex);
                    storeIndexById.put(id, newStoreIndex);
                } else {
                    //the parent directory exists, locate and use the index for it
                    File indexFile = new File(parentDirectory, DEFAULT_INDEX_FILE_NAME);

                    // An existing day folder must already be known, either loaded at startup or
                    // created by an earlier insert. A folder made outside the store makes this
                    // throw.
                    StoreIndex storeIndex = storeIndexByFile.get(indexFile);
                    if (storeIndex == null) {
                        final String error = "Unable to find index file that should exist: " + indexFile;
                        LOGGER.error(error);
                        throw new IllegalArgumentException(error);
                    }
                    // The id is mapped before the files are written so that getStoreIndexToUpdate
                    // below can find it.
                    storeIndexById.put(id, storeIndex);
                }

                try {

                    // createNewFile leaves an existing file in place and returns false, so
                    // reinserting an id does not fail here.
                    metadataFile.createNewFile();
                    bodyFile.createNewFile();

                    ResultsStorePersistence.write(result, bodyFile, metadataFile);

                    //commit information for this result into the store index
                    StoreIndex storeIndex = getStoreIndexToUpdate(id);
                    StoreIndex.KeyResultInformation keyInformation = parseOutKeyResultInformation(result);
                    //give this result to the purge manager
                    purgeManager.addOrUpdateId(id, keyInformation.getExpirationTime());
                    storeIndex.update(keyInformation);
                    storeIndex.commitChanges();

                    //validate the result getting saved fits within the allocation
                    validateResultSizeOnDisk(id, storageConfig);

                } catch (IOException e) {
                    final String errorMsg = "Error happened when writing meta/result files";
                    LOGGER.error(errorMsg, e);
                    //roll back so the id no longer points at a missing or partial result
                    try {
                        purgeManager.removeIds(removeResults(id));
                    } catch (IOException rollbackException) {
                        e.addSuppressed(rollbackException);
                    }
                    throw e;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * This method acquires the amount of the disk space the file is using
     *
     * @param id A unique identifier associated with the result. This allows lookup of the
     *           results by this unique id
     * @return The amount of space on disk (in bytes) that this result is currently using
     * @throws NullPointerException If the passed unique id is null
     */
    @Override
    public long getResultSizeOnDisk(UUID id) {
        ValidationUtils.checkNull(id);

        UnbufferedResult unbufferedResult;
        synchronized (lock) {
            unbufferedResult = determineResultLocation(id);
        }
        File meta = null;
        File body = null;

        if(unbufferedResult != null) {
            meta = unbufferedResult.getMetadata();
            body = unbufferedResult.getBody();
        }

        // Missing files report a length of 0, and an unknown id yields 0. Reads the index map
        // under the lock.
        return (meta != null ? meta.length() : 0) + (body != null ? body.length() : 0);
    }

    /**
     * This method purges any result with given expiration time, oldest to newest, to free the allocated bytes for storing new results.
     *
     * @param bytesToDelete The amount of diskspace to free
     */
    @Override
    public void purgeOldestExpiration(long bytesToDelete) {

        // Zero or a negative amount does nothing, and in that case the closed-store check is
        // skipped.
        if(bytesToDelete > 0) {
            if (shutdownSynchronizer.acquire()) {
                try {
                    Iterator<UnbufferedMetadata> iteratorSortedByExpirationTime = getIteratorSortedByExpirationTime();
                    long bytesMarkedforDeletion = 0L;
                    List<UUID> purgeList = new ArrayList<>();
                    // Build the purge list
                    while (iteratorSortedByExpirationTime.hasNext() && bytesMarkedforDeletion < bytesToDelete) {
                        UnbufferedMetadata unbufferedMetadata = iteratorSortedByExpirationTime.next();
                        purgeList.add(unbufferedMetadata.getId());
                        bytesMarkedforDeletion += getResultSizeOnDisk(unbufferedMetadata.getId());
                    }
                    // Purge all old results
                    LOGGER.debug("bytesMarkedforDeletion: " + bytesMarkedforDeletion);
                    for (UUID purgeId : purgeList) {
                        // Each removal takes the lock separately and commits its index on its own.
                        // Other operations may interleave between removals.
                        removeResult(purgeId);
                    }
                    LOGGER.info("List of purged request ids" + purgeList);
                } catch (IOException e) {
                    LOGGER.error("failed to purge report results", e);
                } finally {
                    shutdownSynchronizer.release();
                }

            } else {
                throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
            }
        }

    }

    /**
     * This method gets an object that allows access to the local metadata and the actual data of the result without
     * loading the result into memory.
     *
     * @param id The unique identifier of the result located in the results store
     * @return The Unbuffered way to access the results stored in the results store
     * @throws NullPointerException If the passed unique id is null
     * @throws IllegalArgumentException If no result can be found for the id
     */
    @Override
    public UnbufferedResult getUnbufferedResult(UUID id) {
        ValidationUtils.checkNull(id);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {

            synchronized (lock) {
                UnbufferedResult unbufferedResult = determineResultLocation(id);
                if (unbufferedResult == null) {
                    throw new IllegalArgumentException("No result was found for given id '" + id + "'");
                }

                return unbufferedResult;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }


    /**
     * This method replaces the current username/owner in the result with the the one passed in.
     *
     * @param id    The unique identifier of the result located in the results store
     * @param owner The new user/owner to change this result's metadata to
     * @return True if the results store modified the result specified by the id to the updated owner name. false otherwise
     *
     * @throws NullPointerException If the passed unique id is null
     * @throws IllegalArgumentException If the passed owner is a null or empty
     */
    public boolean changeResultOwner(UUID id, String owner) throws IOException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(owner);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {

            synchronized (lock) {
                return updateResultFromDisk(id, owner);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * This method makes the result public and renews its expiration time according to the retention policy
     *
     * @param id                         The unique identifier of the result located in the results store
     * @param retentionPolicy            How long should this new shared result be persisted
     * @return the shared result
     * @throws IllegalArgumentException If the result cannot be found or its metadata cannot be updated
     */
    public UnbufferedResult shareResult(UUID id, ResultsRetentionPolicy retentionPolicy) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(retentionPolicy);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {

            synchronized (lock) {
                UnbufferedResult unbufferedResult = determineResultLocation(id);

                if (unbufferedResult == null) {
                    throw new IllegalArgumentException("No result was found for given id '" + id + "'");
                }

                try {
                    ResultMetadata readMetadata = unbufferedResult.readMetadata();

                    // Scheduled reports get a different lifetime from the retention policy than
                    // other result types.
                    boolean isScheduled = readMetadata.getType().equals(ResultType.SCHEDULED_REPORT);
                    ResultMetadata sharedMetadata = new ResultMetadata(
                            readMetadata.getVersion(),
                            readMetadata.getId(),
                            readMetadata.getName(),
                            readMetadata.getQueuedTime(),
                            readMetadata.getExecutionStartTime(),
                            readMetadata.getInsertionTime(),
                            Instant.now().plusMillis(ResultsStorePurgingUtils.generateLifetimeMilliseconds(isScheduled, true, retentionPolicy)),
                            readMetadata.getUsername(),
                            ResultVisibility.PUBLIC,
                            readMetadata.getState(),
                            readMetadata.getQueueName(),
                            readMetadata.getPriority(),
                            readMetadata.getType(),
                            readMetadata.getAdditionalMetadata()
                    );

                    // The metadata file is rewritten before the index. If the index commit fails,
                    // the file on disk already says PUBLIC.
                    ResultsStorePersistence.overwriteMeta(sharedMetadata, unbufferedResult.getMetadata());

                    StoreIndex storeIndex = getStoreIndexToUpdate(id);
                    StoreIndex.KeyResultInformation keyInformation = parseOutKeyResultInformation(sharedMetadata);
                    //give this result to the purge manager
                    purgeManager.addOrUpdateId(id, keyInformation.getExpirationTime());
                    storeIndex.update(keyInformation);
                    storeIndex.commitChanges();

                } catch (IllegalArgumentException | IOException e) {
                    LOGGER.error("Unable to update metadata for sharing", e);
                    // IOExceptions are rethrown as IllegalArgumentException, so callers see one
                    // unchecked type for every failure to share.
                    throw new IllegalArgumentException(e);
                }

                return unbufferedResult;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     *
     * @return iterator sorted by insertion time, newest first
     */
    @Override
    public Iterator<UnbufferedMetadata> getIteratorSortedByInsertTime() {
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        //this synchronized method needs a deep copy for its own iterator
        try {
            synchronized (lock) {
                // The entries are copied into a fresh list under the lock, so later inserts or
                // removals do not change what this iterator returns.
                Collection<StoreIndex> indexes = storeIndexByFile.values();
                List<StoreIndex.KeyResultInformation> totalList = new ArrayList<>();
                for (StoreIndex index : indexes) {
                    Collection<StoreIndex.KeyResultInformation> keyInfoList =
                        index.getKeyResultInformationMap().values();
                    totalList.addAll(keyInfoList);
                }

                List<StoreIndex.KeyResultInformation> sortedKeyResultInformation = totalList.stream()
                    .sorted((keyInfo1, keyInfo2) -> keyInfo2.getInsertionTime().compareTo(keyInfo1.getInsertionTime()))
                    .collect(Collectors.toList());

                return new UnbufferedMetadataIterator(sortedKeyResultInformation);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     *
     * @return iterator sorted by expiration time, earliest first
     */
    public Iterator<UnbufferedMetadata> getIteratorSortedByExpirationTime() {
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        //this synchronized method needs a deep copy for its own iterator
        try {
            synchronized (lock) {
                Collection<StoreIndex> indexes = storeIndexByFile.values();
                List<StoreIndex.KeyResultInformation> totalList = new ArrayList<>();
                for (StoreIndex index : indexes) {
                    totalList.addAll(index.getKeyResultInformationMap().values());
                }

                List<StoreIndex.KeyResultInformation> sortedKeyResultInformation = totalList.stream()
                    .sorted(Comparator.comparing(StoreIndex.KeyResultInformation::getExpirationTime))
                    .collect(Collectors.toList());

                return new UnbufferedMetadataIterator(sortedKeyResultInformation);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }


    @Override
    public long getCachedStoreSize() {
        return cachedStoreSize.get();
    }

    /**
     *
     * @param startInstant Start time of the requests (inclusive)
     * @param endInstant End time of the requests (exclusive)
     * @return iterator sorted by the date the request was queued, newest first
     */
    @Override
    public Iterator<UnbufferedMetadata> getIteratorForTimeRange(Instant startInstant, Instant endInstant) throws IllegalArgumentException {
        ValidationUtils.checkNull(startInstant);
        ValidationUtils.checkNull(endInstant);

        // Equal start and end are allowed, but because the end is exclusive they match nothing.
        if(startInstant.isAfter(endInstant)) {
            final String error = String.format("Start instant %s needs to be before end instant %s", startInstant.toString(), endInstant.toString());
            LOGGER.error(error);
            throw new IllegalArgumentException(error);
        }

        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        //this synchronized method needs a deep copy for its own iterator
        try {
            synchronized (lock) {
                Collection<StoreIndex> indexes = storeIndexByFile.values();
                List<StoreIndex.KeyResultInformation> totalList = new ArrayList<>();
                for (StoreIndex index : indexes) {
                    // Skips whole day folders that cannot overlap the range, before any per-entry
                    // check.
                    if(isStoreIndexInRange(index, startInstant, endInstant)) {
                        Collection<StoreIndex.KeyResultInformation> keyInfoList =
                                index.getKeyResultInformationMap().values();
                        totalList.addAll(keyInfoList);
                    }
                }

                List<StoreIndex.KeyResultInformation> sortedKeyResultInformation = totalList.stream()
                        .filter(keyInfo -> {
                            Instant queuedTime = keyInfo.getQueuedTime();
                            // Half-open range [start, end). An entry queued exactly at start is
                            // kept, and one queued exactly at end is dropped.
                            return (queuedTime.equals(startInstant) || queuedTime.isAfter(startInstant)) && queuedTime.isBefore(endInstant);
                        })
                        .sorted((keyInfo1, keyInfo2) -> keyInfo2.getQueuedTime().compareTo(keyInfo1.getQueuedTime()))
                        .collect(Collectors.toList());

                return new UnbufferedMetadataIterator(sortedKeyResultInformation);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }



    @Override
    public String queryJsonBody(UUID id) throws IOException {
        ValidationUtils.checkNull(id);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                // Re-enters the synchronizer and the lock. An unknown id surfaces as
                // IllegalArgumentException rather than null.
                UnbufferedResult unbufferedResult = getUnbufferedResult(id);
                return unbufferedResult.readBodyAsJson();

            }
        } finally {
            shutdownSynchronizer.release();
        }

    }


    @Override
    public boolean removeResult(UUID id) throws NoSuchFileException, IOException {
        ValidationUtils.checkNull(id);
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                final Collection<UUID> removedResults = removeResults(id);
                // removeResults adds every id it is given to its result, so this compares against
                // that set's size.
                return removedResults.size() == 1;
            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * This method purges expired results from the store.
     * The purge manager determines what results to remove.
     *
     * @return The list of results that were purged/removed
     */
    @Override
    public Collection<UUID> purge() throws NoSuchFileException, IOException {
        if(!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                //the time that by now has past and must now be purged
                final Instant now = Instant.now();
                //get a collection of ids that are past their 'prime' and need removal
                final Collection<UUID> expiredIds = purgeManager.getExpiredIds(now);
                //remove those results from their location
                final Collection<UUID> removedResults = removeResults(expiredIds);
                //remove those successful IDs from the manager
                purgeManager.removeIds(removedResults);

                return removedResults;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * This method checks if a disk size is valid inside its preferred limit
     *
     * @param id                        The id of the result
     * @param resultsStoreStorageConfig contains info on how much storage to allow for the results
     *                                  and whether to allow for results to be spooled to disk or not
     * @throws NullPointerException     If the passed unique id or the results store storage config is null
     * @throws IOException              if there is not enough storage in the results store cache
     */
    private void validateResultSizeOnDisk(UUID id, ResultsStoreStorageConfig resultsStoreStorageConfig) throws IOException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(resultsStoreStorageConfig);

        long preferredStorageSize = resultsStoreStorageConfig.getReportCacheStorageLimit();
        long resultSizeOnDisk = getResultSizeOnDisk(id);
        // The limit is compared with this one result's size in bytes, not with the store's total.
        if (resultSizeOnDisk > preferredStorageSize) {
            //if not enough give back no space error
            removeResult(id);
            final String errorMessage = "Not enough space to store result. Increase Result Store Cache Limit at least to " + Math.ceil((double) resultSizeOnDisk / GB_TO_BYTES_RATE) + " GB.";
            LOGGER.error(errorMessage);
            throw new IOException(errorMessage);
        } else {
            // The cached size grows only for results that pass the limit check.
            cachedStoreSize.getAndAdd(resultSizeOnDisk);
        }
    }

    /**
     * This method extracts the key sorting information from a BufferedResult into a KeyResultInformation object.
     *
     * @param result The buffered result to extract the information from
     * @return information regarding the key 'descriptors' of a certain result
     * @throws NullPointerException If the BufferedResult is null or if their metadata is null/missing
     */
    private StoreIndex.KeyResultInformation parseOutKeyResultInformation(BufferedResult result) {
        ValidationUtils.checkNull(result);
        ResultMetadata metadata = result.getMetadata();
        return parseOutKeyResultInformation(metadata);
    }

    /**
     * This method extracts the key sorting information from a result's metadata into a KeyResultInformation object.
     * <p>
     * This metadata contains the information that is read from a metadata file within an
     * UnbufferedResult/UnbufferedResultError (that represents user data for a specific
     * simulation request, network packet capture request)
     *
     * @param metadata The result's metadata from a metadata file
     * @return information regarding the key 'descriptors' of a certain result
     * @throws NullPointerException If the metadata is null
     */
    private StoreIndex.KeyResultInformation parseOutKeyResultInformation(ResultMetadata metadata) {
        ValidationUtils.checkNull(metadata);

        return new StoreIndex.KeyResultInformation(
                metadata.getId(),
                metadata.getQueuedTime(),
                metadata.getInsertionTime(),
                metadata.getExpirationTime(),
                metadata.getUsername(),
                metadata.getVisibility(),
                metadata.getType(),
                metadata.getState()
        );
    }


    /**
     * Gets the store index that will be used to record information for a particular request id in the event of insert
     * or existing document already found in the results store.
     *
     * @param id The request id which the result is mapped to
     * @return The store index which will store information regarding a specific request's result type, queued time, etc.
     * @throws NullPointerException     If passed parameters are null
     * @throws IllegalArgumentException If the result store index is not found from the id that is looked up
     */
    private StoreIndex getStoreIndexToUpdate(UUID id) {
        ValidationUtils.checkNull(id);

        // An id must have been mapped during insert, startup loading or an earlier operation.
        // Otherwise this throws.
        if (storeIndexById.containsKey(id)) {
            return storeIndexById.get(id);
        } else {
            throw new IllegalArgumentException("Unable to find the store index for id: " + id);
        }
    }

    /**
     * This method takes the id of a result and determines the location of the result
     *
     * @param id     The unique id of the result in which to get the result
     * @param result The result to save in the results store. Information on the result is persisted
     * @return the result object pointing to the location of the metadata/data for the result
     */
    private UnbufferedResult determineResultLocation(UUID id, BufferedResult result) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(result);

        ResultMetadata metadata = result.getMetadata();
        Instant queuedTime = metadata.getQueuedTime();

        //bucket the parentDirectory into days
        String dayFolderName = ResultsStoreDirectoryUtils.getDayFolderName(queuedTime);

        File resultDirectory = new File(storeDirectory, dayFolderName);
        File metadataFile = new File(resultDirectory, ResultsStoreDirectoryUtils.getMetadataFileName(id));
        File bodyFile = new File(resultDirectory, ResultsStoreDirectoryUtils.getResultFileName(id));
        return new UnbufferedResult(metadataFile, bodyFile);
    }

    /**
     * This method takes the id of a result and determines the location of the result
     *
     * @param id The unique id of the result in which to get the result
     * @return the result object pointing to the location of the metadata/data for the result or null if result cannot
     * be found
     */
    private UnbufferedResult determineResultLocation(UUID id) {
        ValidationUtils.checkNull(id);

        // The location comes from the folder of the id's current index, not from its queued time.
        // This matches where the files were actually written.
        if (storeIndexById.containsKey(id)) {
            StoreIndex storeIndex = storeIndexById.get(id);
            File file = storeIndex.getFile();
            File resultDirectory = file.getParentFile();

            File metadataFile = new File(resultDirectory, ResultsStoreDirectoryUtils.getMetadataFileName(id));
            File bodyFile = new File(resultDirectory, ResultsStoreDirectoryUtils.getResultFileName(id));
            return new UnbufferedResult(metadataFile, bodyFile);
        } else {
            return null;
        }
    }

    /**
     * This method removes the specified result from the file system
     *
     * @param id The unique id of the result to remove its results from the hard disk
     * @return the uuid that was successfully removed since its possible not to delete all the results requested
     * @throws NullPointerException If any of the passed params are null or if they are empty
     * @throws IOException          If removing from the hard disk causes an IOException with hard disk access
     */
    private Collection<UUID> removeResults(UUID id) throws IOException {
        ValidationUtils.checkNull(id);

        return removeResults(Collections.singletonList(id));
    }

    /**
     * This method removes the specified result from the file system
     *
     * @param ids The collection of unique ids of the result to remove its results from the hard disk
     * @return the uuid that was successfully removed since its possible not to delete all the results requested
     * @throws NullPointerException If any of the passed params are null or if they are empty
     * @throws IOException          If removing from the hard disk causes an IOException with hard disk access
     */
    private Collection<UUID> removeResults(Collection<UUID> ids) throws IOException {
        ValidationUtils.checkNull(ids);

        //the results that actually end up deleted from disk and store index
        final Set<UUID> removedResults = new HashSet<>();
        //the index from which the results came from
        final Set<StoreIndex> storeIndexesToUpdate = new HashSet<>();

        //remove each id from the file store
        for (UUID id : ids) {
            // Only ids known to an index have their files deleted.
            if (removeResultFromDisk(id)) {
                // if we couldn't find the store index for the id, it was probably already deleted - we don't want it back
                StoreIndex storeIndex = storeIndexById.remove(id);
                if(storeIndex != null) {
                    storeIndex.removeKeyInformation(id);

                    // Each affected index is collected once so it is committed a single time after
                    // all ids are processed.
                    storeIndexesToUpdate.add(storeIndex);
                }
            }
            //go ahead and mark this result as successfully removed from this store.
            removedResults.add(id);
        }

        //update the appropriate store indexes
        for (StoreIndex storeIndex : storeIndexesToUpdate) {
            try {
                // Commit failures are handled by type. A RuntimeException is logged and the
                // remaining indexes are still committed. An IOException is rethrown and stops the
                // remaining commits.
                storeIndex.commitChanges();

                //remove the index and its directory once no results remain in it
                if (!storeIndex.hasKeyInformation()) {
                    removeStoreAndDirectoryFromDisk(storeIndex);
                }

            } catch (RuntimeException e) {
                LOGGER.error("Unable to commit changes to the index: " + storeIndex, e);
            } catch (IOException e) {
                LOGGER.error("Unable to commit changes to the index: " + storeIndex, e);
                throw e;
            }
        }

        return removedResults;
    }

    /**
     * This method removes the directory that has no results in it and should now be removed.
     *
     * @param storeIndex The store index from which to delete the directory
     * @throws NullPointerException If the passed store index is null
     */
    private void removeStoreAndDirectoryFromDisk(StoreIndex storeIndex) {
        ValidationUtils.checkNull(storeIndex);

        final File storeIndexFile = storeIndex.getFile();
        final File parentFile = storeIndexFile.getParentFile();

        try {
            //delete the index file that exists in this empty directory
            storeIndexFile.delete();
            //remove the reference to this result from the store index
            storeIndexByFile.remove(storeIndexFile);

            //the directory now contains NO index file, but should contain NO files, so it is safe to delete
            org.apache.commons.io.FileUtils.deleteDirectory(parentFile);
        } catch (IOException e) {
            // A failed folder delete is only logged. The index is already unregistered, so a later
            // insert for that day sees an existing folder with no known index.
            LOGGER.warn("Unable to remove directory " + parentFile.getAbsolutePath(), e);
        }
    }

    /**
     * This method removes the specified result from the file system
     *
     * @param id The unique id of the result to remove its results from the hard disk
     * @return true if the result was known to the store and its files were deleted
     * @throws NullPointerException If any of the passed params are null or if they are empty
     */
    private boolean removeResultFromDisk(UUID id) {
        ValidationUtils.checkNull(id);

        UnbufferedResult unbufferedResult = determineResultLocation(id);
        // The size is read before deleting, because afterwards both files report 0 bytes.
        long resultSize = getResultSizeOnDisk(id);

        if (unbufferedResult != null) {
            // The boolean results of delete are ignored. Success is judged only by the id being
            // known to an index.
            unbufferedResult.getBody().delete();
            unbufferedResult.getMetadata().delete();
            cachedStoreSize.getAndAdd(-resultSize);
            return true;
        }
        return false;
    }

    /**
     * This method replaces the current username/owner in the result with the the one passed in.
     *
     * @param id The unique identifier of the result located in the results store
     * @param newOwner The new user/owner to change this result's metadata to
     * @return True if the results store modified the result specified by the id to the updated owner name. False otherwise
     *
     * @throws NullPointerException If the passed unique id is null
     * @throws IllegalArgumentException If the passed owner is a null or empty
     */
    private boolean updateResultFromDisk(UUID id, String newOwner) throws IOException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(newOwner);

        UnbufferedResult unbufferedResult = determineResultLocation(id);

        if (unbufferedResult != null) {
            // Only the owner changes. The expiration is re-registered with the purge manager
            // unchanged.
            ResultMetadata newMetadata = unbufferedResult.readMetadata().withOwner(newOwner);
            ResultsStorePersistence.overwriteMeta(newMetadata, unbufferedResult.getMetadata());

            StoreIndex storeIndex = getStoreIndexToUpdate(id);
            StoreIndex.KeyResultInformation keyInformation = parseOutKeyResultInformation(newMetadata);
            //give this result to the purge manager
            purgeManager.addOrUpdateId(id, keyInformation.getExpirationTime());
            storeIndex.update(keyInformation);
            storeIndex.commitChanges();

            return true;

        } else {
            return false;
        }
    }

    /**
     * This method locates existing 'stores' that already exist and can be read into memory.
     */
    private void readExistingStore() throws IOException {
        // Only subdirectories are treated as day stores. Plain files directly under the store
        // directory are ignored.
        File[] childDirectories = storeDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        for (File childDirectory : childDirectories) {
            File indexFile = new File(childDirectory, DEFAULT_INDEX_FILE_NAME);

            StoreIndex storeIndex = new StoreIndex(indexFile);

            try {
                // A day folder without an index file is still registered, with an empty index.
                if (indexFile.exists()) {
                    storeIndex.read();
                }

            } catch (RuntimeException re) {
                try {
                    LOGGER.error("Failed to read existing store from: " + indexFile.getCanonicalPath(), re);

                    //Backup file
                    File newFile = new File(childDirectory, indexFile.getName() + ".bak");
                    //Back up the corrupted file to avoid deletion and for debugging purposes in the future
                    LOGGER.info("Backing up corrupted file to: " + newFile.getCanonicalPath());
                    // commons-io copyFile replaces an existing .bak file, so only the latest
                    // corrupted copy is kept.
                    org.apache.commons.io.FileUtils.copyFile(indexFile, newFile);
                    // delete corrupted result store index in prep for creating a new index to replace it
                    indexFile.delete();
                    //Build new index based off existing existing results in day directory
                    storeIndex = buildStoreIndexFromMetaDataFiles(childDirectory);

                } catch (IOException ioe) {
                    LOGGER.error("Failed to attempt to restore existing result store from : "
                            + childDirectory.getCanonicalPath());
                    LOGGER.warn("As a result of failure to restore existing result store, results contained in : " +
                            childDirectory.getCanonicalPath() + " may not be available.");
                }

            }

            final Map<UUID, StoreIndex.KeyResultInformation> keyResultInformationMap =
                storeIndex.getKeyResultInformationMap();

            storeIndexByFile.put(storeIndex.getFile(), storeIndex);
            // Effectively final copy so the lambda can capture the index, which may have been
            // reassigned during recovery.
            final StoreIndex finalStoreIndex = storeIndex;
            keyResultInformationMap
                .forEach((key, value) -> storeKeyResultInformation(key, value, finalStoreIndex));
        }
    }

    /**
     * Creates new index file based off existing metadata files that are present in the day directory
     * @param parentDirectory day directory used to store metadata files
     * @return the rebuilt store index
     * @throws IOException
     */
    private StoreIndex buildStoreIndexFromMetaDataFiles(File parentDirectory) throws IOException {

        // Rebuilds an index for one day folder from its metadata files and writes it once at the
        // end.
        StoreIndex storeIndex = new StoreIndex(new File(parentDirectory, DEFAULT_INDEX_FILE_NAME));
        final List<File> metaDataFiles = ResultsStoreDirectoryUtils.getAllMetaDataFilesFromDirectory(parentDirectory);
        ResultMetadata resultMetadata;

        for (File metaDataFile : metaDataFiles) {

            try {
               resultMetadata = ResultsStorePersistence.readMetadata(metaDataFile);
            } catch (Exception e) {
               LOGGER.error("Metadata file :" + metaDataFile.getCanonicalPath() + " could not be read, and may be corrupted");
               //skip the unreadable metadata file; the remaining files are still recovered
               continue;
            }

            final StoreIndex.KeyResultInformation keyResultInformation =
                    parseOutKeyResultInformation(resultMetadata);

            // Entries are only added to the index here. The id maps and purge manager are filled
            // by the caller.
            storeIndex.update(keyResultInformation);

        }

        //Commit changes once all information for metadata files are collected after recovery
        storeIndex.commitChanges();

        return storeIndex;
    }

    /**
     * Registers an id loaded from disk: maps it to its index and schedules its expiry.
     */
    private void storeKeyResultInformation(UUID id, StoreIndex.KeyResultInformation keyInfo, StoreIndex storeIndex) {
        storeIndexById.put(id, storeIndex);
        //give this result to the purge manager
        purgeManager.addOrUpdateId(id, keyInfo.getExpirationTime());
    }

    /**
     * Gets the the metadata/user data file from the results provided a parent directory that contains such data
     *
     * @param parent The parent directory that contains the metadata/user data file
     * @param id     The id that is mapped to the result and its stored data/metadata.
     * @return The file of the metadata/user data
     * @throws NullPointerException If passed parameters null
     */
    private File getMetadataFile(File parent, UUID id) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(id);

        String metadataName = ResultsStoreDirectoryUtils.getMetadataFileName(id);
        File metadata = new File(parent, metadataName);
        return metadata;
    }


    /**
     * Checks to see if a StoreIndex object contains results within a time range
     *
     * @param index The store index of results organized by day
     * @param start The beginning instant (inclusive) to search for results in index
     * @param end The ending instant (exclusive) to search for results in index
     * @return True if instant range overlaps the StoreIndex day folder or the folder name cannot be parsed
     * False otherwise
     */
    private boolean isStoreIndexInRange (StoreIndex index, Instant start, Instant end) {
        ValidationUtils.checkNull(index);
        ValidationUtils.checkNull(start);
        ValidationUtils.checkNull(end);

        String date = index.getFile().getParentFile().getName();
        try {
            Instant indexStoreStart = ResultsStoreDirectoryUtils.parseDateToInstant(date);
            // A day folder covers one day starting at the instant parsed from its name, up to but
            // not including the next day.
            Instant indexStoreEnd = indexStoreStart.plus(1, ChronoUnit.DAYS);

            // Check if Index Store day and Range overlap
            return indexStoreStart.isBefore(end) && (start.isBefore(indexStoreEnd));
        } catch (DateTimeParseException e) {
            LOGGER.warn(String.format("%s has a malformed file name", index.getFile().getParentFile().getAbsolutePath()),e);
            //given that that this problem is not critical to correct operation,
            //process the folder in any case.
            return true;
        }
    }


    @Override
    public StoreIndex.KeyResultInformation getKeyResultInformation(UUID id) {
        // Reads the index maps under the lock, without the synchronizer. Returns null for an unknown
        // id.
        synchronized (lock) {
            StoreIndex storeIndex = storeIndexById.get(id);
            if (storeIndex != null) {
                return storeIndex.getKeyResultInformationMap().get(id);
            } else {
                return null;
            }
        }
    }

    /**
     * This class takes in a SORTED list of key result information and iterates through it, returning ONLY the
     * metadata location of each result without reading the result itself
     */
    public class UnbufferedMetadataIterator implements Iterator<UnbufferedMetadata> {

        private final List<StoreIndex.KeyResultInformation> sortedKeyResultInformation;

        /**
         * Creates the UnbufferedMetadataIterator around information regarding results (type, queued time, insertion time etc.)
         *
         * @param sortedKeyResultInformation The sorted key result information to iterate over; it is copied
         * @throws NullPointerException If list of metadata for iteration is null
         */
        public UnbufferedMetadataIterator(List<StoreIndex.KeyResultInformation> sortedKeyResultInformation) {
            ValidationUtils.checkNull(sortedKeyResultInformation);
            // The copy lets next() consume entries with remove(0), which is cheap on a LinkedList,
            // without changing the caller's list.
            this.sortedKeyResultInformation = new LinkedList<>(sortedKeyResultInformation);
        }


        /**
         * Returns the id, result type and metadata file of the next result. The metadata file is null if the
         * result is no longer in the store.
         *
         * @return the unbuffered metadata from the iterator that contains only information that is relevant to the user without reading in the user
         * data that can potentially be large in size
         */
        @Override
        public UnbufferedMetadata next() {
            // Calling this when no entries remain throws the list's IndexOutOfBoundsException.
            final StoreIndex.KeyResultInformation keyInformation = sortedKeyResultInformation.remove(0);

            File metadataFile = null;
            // The id is looked up when next() is called, not when the iterator was built. A result
            // removed in between yields a null metadata file.
            final StoreIndex storeIndex = storeIndexById.get(keyInformation.getId());
            if (storeIndex != null) {
                final File resultFolder = storeIndex.getFile().getParentFile();
                metadataFile = getMetadataFile(resultFolder, keyInformation.getId());
            }

            return new UnbufferedMetadata(
                keyInformation.getId(),
                //optional result type
                keyInformation.getResultType(),
                metadataFile
            );
        }

        /**
         * @return true if there are more ids
         */
        @Override
        public boolean hasNext() {
            // True while any copied entries remain, whether or not their results still exist in
            // the store.
            return !sortedKeyResultInformation.isEmpty();
        }
    }
}
