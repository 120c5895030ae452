/*
 * Wraps a JSON-backed results store with a shutdown gate, one monitor lock, per-user permission
 * checks and a storage and retention configuration kept in a PropNodeStore. Most public operations
 * acquire the ShutdownSynchronizer and throw IllegalStateException once it refuses, work on the
 * store while holding `lock`, and release the permit in a finally block. Metadata queries build a
 * chain of lazy iterators over the store's records. Those iterators filter by visibility, result
 * type, queue, caller predicate and priority, cap the count, and are drained into a list before
 * the lock is released. The constructor loads the configuration, falling back to defaults, and
 * initialize then initializes the store and starts hourly purging; shutdown waits for in-flight
 * calls before stopping purging and then the store.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.collection.FilteredIterator;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.LimitResourceIterator;
import com.melritix.commons.collection.ResourceIteratorAdapter;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;
import com.melritix.lanet.server.rest.reports.ResultsStoreConfigPersistence;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobResultsServiceImpl implements JobResultsService {

    /**
     * Largest limit findMostRecentResults accepts; 101 or more is rejected by
     * validateLimitOrThrowIllegalArgumentException.
     */
    public static final int RECENT_RESULT_MAX_LIMIT = 100;
    /**
     * Limit findMostRecentResults uses when the caller passes null.
     */
    public static final int RECENT_RESULT_DEFAULT_LIMIT = 50;

    /**
     * Name handed to JsonResultsStore together with the parent directory.
     */
    private static final String JSON_STORE_NAME = "Result-Store";

    // default limit of 200GiB of disk
    private static final long DEFAULT_STORAGE_LIMIT = 200L * 1024 * 1024 * 1024;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Message of every IllegalStateException thrown when the shutdown gate refuses a permit.
     */
    private static final String ERROR_JSON_RESULTS_STORE_CLOSED = "Results store is closed";

    /**
     * Each gated call brackets its work in acquire/release so that shutdown can block until those
     * calls finish; a false acquire means the service is closed.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Serializes changeGroupOwnership calls among themselves; each owner change inside takes
     * `lock` separately, so other operations can run between two changes of one batch.
     */
    private final Object groupOwnershipChangeLock = new Object();

    /**
     * Monitor for the store, purging manager, permission manager and persistence; nested
     * synchronized blocks on it, such as changeGroupOwnership calling changeResultOwner, rely on
     * Java monitors being reentrant.
     */
    private final Object lock = new Object();
    @GuardedBy("lock")
    private final JsonResultsStore jsonStore;
    @GuardedBy("lock")
    private final PeriodicPurgingManager purgingManager;
    @GuardedBy("lock")
    private final PermissionManager permissionManager;
    @GuardedBy("lock")
    private final ResultsStoreConfigPersistence persistence;

    // written once during object creation, can be unsynchronized reads
    // after that. for write (serialized by themselves), read can return
    // either the older or newer object, however, both should be acceptable
    private volatile ResultsStoreStorageConfig storageConfig;
    /**
     * Handed unchanged to jsonStore.shareResult, so a share uses whichever policy was last
     * assigned.
     */
    private volatile ResultsRetentionPolicy retentionPolicy;


    /**
     * Period between runs of the purging manager.
     */
    private static final long PURGING_PERIOD_MILLIS = 60 * 60 * 1000;  // one hour

    /**
     * Builds the components in dependency order: the permission manager reads from the store, and
     * purging runs over a list holding only that store. Nothing is initialized or started here;
     * that waits for initialize.
     */
    public JobResultsServiceImpl(File parent, PropNodeStore configStore) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(configStore);

        this.persistence = new ResultsStoreConfigPersistence(configStore);
        this.jsonStore = new JsonResultsStore(parent, JSON_STORE_NAME);
        this.purgingManager = new PeriodicPurgingManager(Collections.singletonList(jsonStore),
                                                            PURGING_PERIOD_MILLIS);
        this.permissionManager = new PermissionManager(jsonStore);

        // Runs last so both volatile config fields are non-null before any other method can read
        // them.
        load();
    }

    /**
     * Called to initialize the JobResultService instance.
     */
    @Override
    public void initialize() throws Exception {
        // Starting purging only after jsonStore.initialize returns means a failing initialization
        // throws before purging starts, and the permit is still released in finally.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                jsonStore.initialize();
                purgingManager.start();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called to shutdown the JobResultService instance.
     * This method will block until all other store methods have completed.
     *
     * Calls made after this method will result in IllegalStateException.
     */
    @Override
    public void shutdown() {
        // Teardown happens only when shutdown() returns true; waitForShutdown blocks until
        // acquired permits are released, then purging is stopped before the store it works on.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            purgingManager.shutdown();
            jsonStore.shutdown();
        }
    }

    /**
     * Saves the input result to the store, then purges old results if the configured storage limit is exceeded.
     */
    @Override
    public void setResult(BufferedResult result, String username) throws IllegalArgumentException, IOException {
        // The insert and the disk check that follows run under one lock hold, so no other store
        // operation runs between them, and any purge it triggers happens before this call returns.
        ValidationUtils.checkNull(result);
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                ResultMetadata metadata = result.getMetadata();
                UUID id = metadata.getId();
                jsonStore.insertResult(id, result, storageConfig);
                monitorResultStoreDiskUtilization(storageConfig);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Compares the store's cached size with the limit and, if it is strictly greater, asks the
     * store to purge the excess. For example, a 200 GiB limit with 210 GiB in use requests 10 GiB.
     * The size is then re-read, and a warning is logged if the purge did not bring it under the
     * limit. The method itself takes neither the permit nor `lock`; setResult calls it with both
     * held.
     */
    @Override
    public void monitorResultStoreDiskUtilization(ResultsStoreStorageConfig storageConfig) {
        ValidationUtils.checkNull(storageConfig);
        long preferredStorage = storageConfig.getReportCacheStorageLimit();
        long currentDiskSizeInBytes = getResultStoreCachedSize();
        LOGGER.debug("current disk size: " + currentDiskSizeInBytes);
        LOGGER.debug("preferred disk size: " + preferredStorage);
        if (currentDiskSizeInBytes > preferredStorage) {
            jsonStore.purgeOldestExpiration(currentDiskSizeInBytes - preferredStorage);
        }
        if (getResultStoreCachedSize() > preferredStorage) {
            LOGGER.warn("Result Store is Exceeding the configured Storage.");
        }
    }

    /**
     * Reports the store's cached size directly, without the shutdown gate or `lock`.
     */
    @Override
    public long getResultStoreCachedSize() {
        return jsonStore.getCachedStoreSize();
    }

    /**
     * Fetch the un-buffered result corresponding to the input id.
     *
     * @param id The handle to the result.
     * @return   A {@link com.melritix.lanet.server.core.resultstore.UnbufferedResult} corresponding to the input id.
     * @throws AccessRightViolationException if the user is not allowed to access the result.
     */
    @Override
    public UnbufferedResult getUnbufferedResult(UUID id, String username) throws AccessRightViolationException {
        // The permission check and the read happen in one lock hold, so changeResultOwner, which
        // also needs `lock`, cannot change the owner between them; a refused check throws
        // AccessRightViolationException.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                if (!permissionManager.allowAccess(id, username, true)) {
                    throw new AccessRightViolationException(id);
                }
                return jsonStore.getUnbufferedResult(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same gate, lock and permission check as getUnbufferedResult, but returns the stored JSON
     * body as a string.
     */
    @Override
    public String getRawResult(UUID id, String username) throws IOException, AccessRightViolationException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                if (!permissionManager.allowAccess(id, username, true)) {
                    throw new AccessRightViolationException(id);
                }
                return jsonStore.queryJsonBody(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks permission with the same flag that shareResult and the user-visibility filter use,
     * then returns the store's own success flag.
     */
    @Override
    public boolean removeResult(UUID id, String username) throws AccessRightViolationException, IOException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                if (!permissionManager.allowAccess(id, username, false)) {
                    throw new AccessRightViolationException(id);
                }
                return jsonStore.removeResult(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Changes the owner of the result with the given id.
     */
    @Override
    public boolean changeResultOwner(UUID id, String newOwner) throws IOException {
        // Performs no permission check of its own. changeGroupOwnership calls this while already
        // holding a permit, so the acquire here nests inside that one.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(newOwner);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                return jsonStore.changeResultOwner(id, newOwner);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns 50 for null and passes 1 through 100 unchanged. Zero, negatives and values above 100
     * throw; for example, 150 gives "invalid limit: 150 Max:100".
     */
    private int validateLimitOrThrowIllegalArgumentException(Integer limit) throws IllegalArgumentException {
        if (limit == null) { return RECENT_RESULT_DEFAULT_LIMIT; }
        if (limit <= 0 || limit > RECENT_RESULT_MAX_LIMIT) {
            throw new IllegalArgumentException("invalid limit: " + limit + " Max:" + RECENT_RESULT_MAX_LIMIT);
        }
        return limit;
    }

    /**
     * Find and return the most recent results.
     *
     * If a username is provided, then only the results visible to that user will be returned.
     * Else only public ones are returned.
     *
     * If a filter is provided, the filter test needs to pass for each result.
     *
     * @param limit  Upper limit of number of results to get.
     * @param resultType If data type is provided, then only result with matching type are returned.
     * @param username  If provided, then only results visible to that user are in the query.
     * @param priorities If provided then only entries with a matching report priority value will be returned.
     * @return A list of {@link ResultMetadata} for results according to the input rules.
     */
    @Override
    public List<ResultMetadata> findMostRecentResults(Integer limit, ResultType resultType, String username,
                                                      String queueName,
                                                      Set<ReportExecutionPriority> priorities,
                                                      Predicate<ResultMetadata> filter) {

        // validate input: if valid save for later, else throw
        limit = validateLimitOrThrowIllegalArgumentException(limit);
        // The limit is checked before the gate, so a bad limit throws IllegalArgumentException
        // even on a closed service.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                // The iterators are lazy: no record is read until iterateToList drains the chain,
                // which happens while `lock` is still held.
                Iterator<UnbufferedMetadata> unbufferedMetadataIterator = jsonStore.getIteratorSortedByInsertTime();
                // A non-null username keeps only results that user may access; null keeps only
                // public results, and both paths apply the result-type filter.
                Iterator<ResultMetadata> resultIterator =
                        (username != null)
                                ? userVisibleMetadataIterator(unbufferedMetadataIterator, username, resultType)
                                : publicMetadataIterator(unbufferedMetadataIterator, resultType);
                // The limit wraps the chain last, so it counts only results that passed every
                // filter; with limit 50 and 200 visible records, the 50 first by insert-time order
                // that also pass the queue, predicate and priority checks are returned.
                resultIterator = queueFilteringIterator(resultIterator, queueName);
                resultIterator = filteringIterator(resultIterator, filter);
                resultIterator = priorityFilteringIterator(resultIterator, priorities);
                resultIterator = limitingIterator(resultIterator, limit);
                return CollectionUtils.iterateToList(resultIterator);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * @param updatedGroups A map of Ids to new owners
     */
    @Override
    public void changeGroupOwnership(Map<String, String> updatedGroups) {
        // The keys are saved group ids and the values are new owners; results whose saved group id
        // is a key get that owner.
        ValidationUtils.checkNull(updatedGroups);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            // Returning here still releases the permit through finally.
            if (updatedGroups.isEmpty()) { return; }

            synchronized (groupOwnershipChangeLock) {
                // locate the corresponding reports
                List<ResultMetadata> matchingMetadata = findAssociatedResults(updatedGroups.keySet());

                // Each result is handled on its own: a false return is logged at info, an
                // IOException at warn, and the loop goes on to the next result.
                for (ResultMetadata metadata : matchingMetadata) {
                    String associatedGroupId = metadata.getAdditionalMetadata().getSavedGroupId();
                    String newOwner = updatedGroups.get(associatedGroupId);

                    try {
                        if (!changeResultOwner(metadata.getId(), newOwner)) {
                            LOGGER.info("Unable to change ownership of {} to {}", metadata.getId(), newOwner);
                        }
                    } catch (IOException exception) {
                        LOGGER.warn("Error changing ownership of {} to {}", metadata.getId(), newOwner, exception);
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Walks every record in insert-time order and drops null metadata before dereferencing it. It
     * keeps results whose saved group id is in an immutable copy of the given ids and applies no
     * permission filtering.
     */
    private List<ResultMetadata> findAssociatedResults(Collection<String> groupIds) {
        ValidationUtils.checkNull(groupIds);
        ImmutableSet<String> lookupIds = CollectionUtils.toImmutableSet(groupIds);
        Iterator<UnbufferedMetadata> unbufferedIterator = jsonStore.getIteratorSortedByInsertTime();
        Iterator<ResultMetadata> nonNullMetadataIterator = filteringIterator(metadataIterator(unbufferedIterator),
                                                                             Objects::nonNull);
        Iterator<ResultMetadata> filteredIterator = filteringIterator(nonNullMetadataIterator, metadata -> lookupIds.contains(
                metadata.getAdditionalMetadata().getSavedGroupId()));
        return CollectionUtils.iterateToList(filteredIterator);
    }

    /**
     * Filters by user permission first, then by result type, then maps each record to its
     * ResultMetadata.
     */
    private Iterator<ResultMetadata> userVisibleMetadataIterator(Iterator<UnbufferedMetadata> iterator,
                                                                 String username,
                                                                 ResultType resultType) {
        ValidationUtils.checkNull(iterator);
        ValidationUtils.checkNull(username);

        return new ConvertingIterator<>(resultTypeIterator(userVisibleIterator(iterator, username), resultType),
                                        UnbufferedMetadata::getMetadata);
    }

    /**
     * Same chain as userVisibleMetadataIterator, but the first filter keeps only results
     * isPublicReport accepts.
     */
    private Iterator<ResultMetadata> publicMetadataIterator(Iterator<UnbufferedMetadata> iterator,
                                                            ResultType resultType) {
        ValidationUtils.checkNull(iterator);

        FilteredIterator<UnbufferedMetadata> unbufferedMetadataFilteredIterator = new FilteredIterator<>(iterator,
                                                                                                         this::isPublicReport);
        Iterator<UnbufferedMetadata> filteredResultTypeMetadataIterator = resultTypeIterator(
                unbufferedMetadataFilteredIterator, resultType);
        return new ConvertingIterator<>(filteredResultTypeMetadataIterator, UnbufferedMetadata::getMetadata);
    }

    /**
     * Only converts records to ResultMetadata; it applies no visibility or type filtering.
     */
    private Iterator<ResultMetadata> metadataIterator(Iterator<UnbufferedMetadata> iterator) {
        ValidationUtils.checkNull(iterator);
        return new ConvertingIterator<>(iterator, UnbufferedMetadata::getMetadata);
    }

    /**
     * Keeps records for which isUserAuthorized accepts the given user.
     */
    private Iterator<UnbufferedMetadata> userVisibleIterator(Iterator<UnbufferedMetadata> iterator,
                                                             String username) {
        ValidationUtils.checkNull(iterator);
        ValidationUtils.checkNull(username);
        return new FilteredIterator<>(iterator, unbufferedMetadata -> isUserAuthorized(unbufferedMetadata,
                                                                                       username));
    }

    /**
     * A null type disables the filter; otherwise equals is called on the requested type, so a
     * record whose type is null never matches.
     */
    private static Iterator<UnbufferedMetadata> resultTypeIterator(Iterator<UnbufferedMetadata> iterator,
                                                                   ResultType resultType) {
        ValidationUtils.checkNull(iterator);
        if (resultType == null) { return iterator; }

        return new FilteredIterator<>(iterator, unbufferedMetadata -> resultType.equals(unbufferedMetadata.getType()));
    }

    /**
     * Wraps the plain iterator so that LimitResourceIterator can cap it; a null limit returns the
     * input unchanged, which in findResultMetadata means no cap.
     */
    private static Iterator<ResultMetadata> limitingIterator(Iterator<ResultMetadata> iterator,
                                                             Integer limit) {
        ValidationUtils.checkNull(iterator);
        if (limit == null) { return iterator; }
        return new LimitResourceIterator<>(new ResourceIteratorAdapter<>(iterator), limit);
    }

    /**
     * A null queue name disables the filter.
     */
    private static Iterator<ResultMetadata> queueFilteringIterator(Iterator<ResultMetadata> iterator,
                                                            String queueName) {
        ValidationUtils.checkNull(iterator);
        if (queueName == null) { return iterator; }
        // Queue names match ignoring case. A result without a queue name passes any queue filter
        // only if its version is below 3; for example, version 2 with no queue passes, while
        // version 3 with no queue is dropped.
        return new FilteredIterator<>(iterator, resultMetadata -> (queueName.equalsIgnoreCase(resultMetadata.getQueueName())) ||
                (resultMetadata.getQueueName() == null && resultMetadata.getVersion() < 3));
    }

    // if the priorities set is provided, then the report metadata would need to match one of the priorities
    // in order to be visible.
    private static Iterator<ResultMetadata> priorityFilteringIterator(Iterator<ResultMetadata> iterator,
                                                                      Set<ReportExecutionPriority> priorities) {
        // A null set disables the filter, while an empty set drops every result that has a
        // priority.
        ValidationUtils.checkNull(iterator);
        if (priorities == null) { return iterator; }
        return new FilteredIterator<>(iterator,
                resultMetadata -> {
                    ReportExecutionPriority priority = resultMetadata.getPriority();
                    // returns true if the priority value set contains the report's priority value. OR, if the version
                    //   is less than the version when this field was introduced.
                    if (priority != null) {
                        return priorities.contains(priority);
                    }

                    // A result with no priority passes only if its version is below 5; for
                    // example, version 4 passes and version 5 is dropped.
                    return resultMetadata.getVersion() < 5;
                });
    }

    /**
     * A null filter returns the input unchanged; unlike the other helpers, this one does not
     * null-check the iterator.
     */
    private static Iterator<ResultMetadata> filteringIterator(Iterator<ResultMetadata> iterator,
                                                              Predicate<ResultMetadata> filter) {
        if (filter == null) { return iterator; }
        return new FilteredIterator<>(iterator, filter);
    }

    /**
     * Starts from the store's records for the time range and applies visibility, type, the
     * caller's predicate and then the limit. It has no queue or priority filter, and the limit is
     * not passed through validateLimitOrThrowIllegalArgumentException, so null returns every
     * match.
     */
    @Override
    public List<ResultMetadata> findResultMetadata(Instant startInstant, Instant endInstant, String username,
                                                   ResultType resultType, Predicate<ResultMetadata> filter,
                                                   Integer limit) throws RuntimeException {
        ValidationUtils.checkNull(startInstant);
        ValidationUtils.checkNull(endInstant);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                // filter down to the requested time range
                Iterator<UnbufferedMetadata> iterator = jsonStore.getIteratorForTimeRange(startInstant, endInstant);
                Iterator<ResultMetadata> resultMetadataIterator = (username != null)
                                                           ? userVisibleMetadataIterator(iterator, username, resultType)
                                                           : publicMetadataIterator(iterator, resultType);

                // filtering
                resultMetadataIterator = filteringIterator(resultMetadataIterator, filter);

                resultMetadataIterator = limitingIterator(resultMetadataIterator, limit);

                return CollectionUtils.iterateToList(resultMetadataIterator);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return true if the input result could be accessed by the input user.
     *
     * @return true if the input result could be accessed by the input user, false otherwise.
     */
    private boolean isUserAuthorized(UnbufferedMetadata unbufferedMetadata, String username) {
        // Used by the per-user visibility filter; it passes false, as removeResult and shareResult
        // do.
        ValidationUtils.checkNull(unbufferedMetadata);
        ValidationUtils.checkNull(username);

        return permissionManager.allowAccess(unbufferedMetadata.getId(), username, false);
    }

    /**
     * Return true if the input result is public and thus could be accessed by any user.
     *
     * @return true if the input result is public and thus could be accessed by any user, false otherwise.
     */
    private boolean isPublicReport(UnbufferedMetadata unbufferedMetadata) {
        // Asks the permission manager with a null username and the flag true, the flag also used
        // by the single-result reads.
        ValidationUtils.checkNull(unbufferedMetadata);

        return permissionManager.allowAccess(unbufferedMetadata.getId(), null, true);
    }

    /**
     * Shares the result with the specified result id.
     * @throws AccessRightViolationException if the user is not allowed to access the result.
     */
    @Override
    public UnbufferedResult shareResult(UUID id, String username) throws AccessRightViolationException {
        // Permission is checked with the same flag as removeResult. The store then shares the
        // result with the retention policy current at that moment.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }

        try {
            synchronized (lock) {
                if (!permissionManager.allowAccess(id, username, false)) {
                    throw new AccessRightViolationException(id);
                }
                return jsonStore.shareResult(id, retentionPolicy);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The exception to be thrown when a "non-owner" called to access a result.
     */
    public static class AccessRightViolationException extends Exception {

        /**
         * The %s receives the id's string form.
         */
        private static final String ERROR_NOT_AN_OWNER =
                "Access denied. The result with id %s could not be viewed because the provided user does not " +
                        "have access.";

        /**
         * The id must be non-null because toString is called on it.
         */
        public AccessRightViolationException(UUID id) {
            super(String.format(ERROR_NOT_AN_OWNER, id.toString()));
        }
    }

    /**
     * Both reads run in one try block, so if readStorageConfig throws, the retention policy is
     * never read and both values fall back to defaults. The exception is logged, not rethrown, so
     * construction still succeeds. The fields are assigned only after the fallbacks, so neither
     * ends up null.
     */
    private void load() {
        ResultsStoreStorageConfig storageConfig = null;
        ResultsRetentionPolicy retentionPolicy = null;
        try {
            synchronized (lock) {
                storageConfig = persistence.readStorageConfig();
                retentionPolicy = persistence.readRetentionPolicy();
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("failed to read configs", e);
        }

        if (storageConfig == null) {
            LOGGER.info("No storage configuration was set. Using default storage limit.");
            storageConfig = new ResultsStoreStorageConfig(DEFAULT_STORAGE_LIMIT);
        }
        if (retentionPolicy == null) {
            LOGGER.info("No retention policy was set. Using default retention policy.");
            retentionPolicy = ResultsRetentionPolicy.DEFAULT_RETENTION_POLICY;
        }

        this.storageConfig = storageConfig;
        this.retentionPolicy = retentionPolicy;
    }

    /**
     * Writes the current in-memory config; a PropNodeStoreException is logged and swallowed, so
     * callers are not told when persisting fails.
     */
    public void saveStorageConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                persistence.writeStorageConfig(storageConfig);
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("failed to store Results Store storage config", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Counterpart of saveStorageConfig for the retention policy, with the same
     * logged-and-swallowed write failure.
     */
    public void saveRetentionPolicy() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                persistence.writeRetentionPolicy(retentionPolicy);
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("failed to store Results Store retention policy", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ResultsStoreStorageConfig getStorageConfig() {
        // Reads the volatile field without `lock`; only the shutdown gate applies.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            return storageConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ResultsStoreStorageConfig updateStorageConfig(ResultsStoreStorageConfig storageConfig) {
        ValidationUtils.checkNull(storageConfig);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            this.storageConfig = storageConfig;
            saveStorageConfig();
            return this.storageConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ResultsRetentionPolicy getRetentionPolicy() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            return retentionPolicy;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ResultsRetentionPolicy updateRetentionPolicy(ResultsRetentionPolicy retentionPolicy) {
        ValidationUtils.checkNull(retentionPolicy);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_JSON_RESULTS_STORE_CLOSED);
        }
        try {
            this.retentionPolicy = retentionPolicy;
            saveRetentionPolicy();
            return this.retentionPolicy;
        } finally {
            shutdownSynchronizer.release();
        }
    }
}
