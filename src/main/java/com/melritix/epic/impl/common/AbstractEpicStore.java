/*
 * Base class for an epic store that checks and clamps each public query, guards it with a shutdown
 * synchronizer and a concurrency permit, and then delegates to abstract per-node and per-band
 * hooks that subclasses implement. Every public query method follows the same order: reject null
 * params and an inverted time window, clamp the start to the maximum query age, acquire the
 * shutdown guard, acquire a query permit, run the work, then release permit and guard in reverse
 * order. Range, count and sample queries are built from band paths, either the caller's list or
 * one listed from the node, and from the band segments that queryBandSegmentsImpl returns for each
 * band. Iterator-returning queries hand their permit to the returned iterator instead of releasing
 * it, so the permit stays held until the caller disposes the iterator.
 */
package com.melritix.epic.impl.common;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.synchronizer.NullPermitSupplier;
import com.melritix.commons.concurrent.synchronizer.Permit;
import com.melritix.commons.concurrent.synchronizer.SemaphorePermitSupplier;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryParams;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStore;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.util.PermitReleasingResourceIterator;
import com.melritix.epic.impl.util.ResourceIteratorTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractEpicStore<N, B, V, M> implements EpicStore<N, B, V, M> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delay, in milliseconds, both before the first run and between runs of the task that logs
     * threads queued for a query permit; 20_000 means every 20 seconds.
     */
    private static final long CHECK_QUERY_PERMITS_INTERVAL_MILLIS = 20_000;

    /**
     * Identifies this store in log messages and is passed to the sample merge so that merged
     * iterators can name it too.
     */
    protected final String instanceName;
    /**
     * Maximum age of data a query may reach back to; Long.MAX_VALUE disables the start-time clamp
     * in resolveQueryStartTime.
     */
    private final long maxQueryAgeMillis;
    /**
     * Registry of the iterators returned by queryBandSegments and querySamples; each returned
     * iterator is passed through track before reaching the caller.
     */
    protected final ResourceIteratorTracker trackedIterators = new ResourceIteratorTracker();
    /**
     * Handle of the periodic wait-queue logger; null when concurrency is unlimited, because no
     * semaphore and no task exist then.
     */
    protected final ScheduledFuture<?> checkQueryPermitsTask;
    /**
     * Source of the permit every public query holds while it runs; acquireQueryPermit is its only
     * reader.
     */
    private final Supplier<Permit> queryPermits;
    /**
     * Guard whose acquire returns false once the store is closing; each query holds it for its
     * duration and releases it in a finally block.
     */
    protected final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * maxQueryConcurrency of Integer.MAX_VALUE selects the unlimited mode; any other value becomes
     * the size of a fair semaphore that bounds how many queries run at once.
     */
    public AbstractEpicStore(final String instanceName, final long maxQueryAgeMillis, final int maxQueryConcurrency) {
        this.instanceName = instanceName;
        this.maxQueryAgeMillis = maxQueryAgeMillis;
        // The unlimited mode builds no semaphore, so both the permit supplier and the monitor task
        // take their no-limit forms.
        if (maxQueryConcurrency == Integer.MAX_VALUE) {
            queryPermits = new NullPermitSupplier();
            checkQueryPermitsTask = null;
        } else {
            // Fair mode grants permits in the order threads asked for them, so a long queue of
            // waiting queries is served first-come first-served.
            final Semaphore semaphore = new Semaphore(maxQueryConcurrency, true);
            // The task only observes the semaphore; it never acquires or releases permits, so it
            // cannot change how many queries run.
            checkQueryPermitsTask = ThreadManagement.getSharedScheduledExecutorService()
                    .scheduleWithFixedDelay(() -> {
                        // getQueueLength is an estimate of threads blocked on the semaphore; zero
                        // produces no log line, so a quiet log means no one was waiting at that
                        // moment.
                        final int waitingThreads = semaphore.getQueueLength();
                        if (waitingThreads > 0) {
                            // The %,d pattern groups digits, so 1234 waiting threads is logged as
                            // "1,234 waiting query threads" after the bracketed instance name.
                            LOGGER.warn(String.format("[%s] %,d waiting query threads", instanceName, waitingThreads));
                        }
                    }, CHECK_QUERY_PERMITS_INTERVAL_MILLIS, CHECK_QUERY_PERMITS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            queryPermits = new SemaphorePermitSupplier(semaphore, "EpicStore.queryPermits");
        }
    }

    /**
     * Blocks or returns according to the supplier chosen in the constructor; callers must release
     * the returned permit exactly once.
     */
    private Permit acquireQueryPermit() {
        return queryPermits.get();
    }

    /**
     * Raises startMillis to the oldest time a query may reach, now minus maxQueryAgeMillis; it
     * never lowers it. Example: now 1,000,000 and max age 300,000 give a floor of 700,000, so a
     * requested start of 0 becomes 700,000 while 800,000 stays 800,000.
     */
    protected long resolveQueryStartTime(final long startMillis) {
        // Long.MAX_VALUE means no age limit; returning early here also avoids the subtraction
        // below.
        if (maxQueryAgeMillis == Long.MAX_VALUE) {
            return startMillis;
        }
        final long now = System.currentTimeMillis();
        final long minStartTime = now - maxQueryAgeMillis;
        // The floor can exceed now only when maxQueryAgeMillis is negative or the subtraction
        // wraps; in that case the requested start is kept unchanged.
        if (minStartTime > now) { // check for overflow
            return startMillis;
        } else {
            // The same clamp applies to Long.MIN_VALUE, so once an age limit is set an "unbounded"
            // start becomes the floor.
            return Math.max(startMillis, minStartTime);
        }
    }

    /**
     * Lists node paths under the requested node within the clamped window, as computed by
     * queryNodesImpl under the shutdown guard and a query permit.
     */
    @Override
    public List<Path<N>> queryNodes(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        // The check uses the requested values, before clamping, so only a window the caller
        // inverted is rejected.
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // Clamping may move the start past the requested end; the next line then collapses the
        // window to a single point instead of inverting it. Example: requested [100, 200] with a
        // floor of 500 becomes [500, 500], which the per-band helpers treat as empty.
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        // The guard is taken before the permit and released after it, so a closing store never
        // sees a query that still holds a permit without the guard.
        if (shutdown.acquire()) {
            try {
                // Acquired inside the guard's try so that the guard is still released if acquiring
                // the permit throws.
                final Permit queryPermit = acquireQueryPermit();
                try {
                    return queryNodesImpl(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
                } finally {
                    queryPermit.release();
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Lists band paths for the node and, when the params carry a band-path list, keeps only the
     * listed ones that the store also reports.
     */
    @Override
    public List<BandPath<N, B>> queryBandPaths(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                // Assigned inside the inner try so the permit can be released as soon as the store
                // call returns, before the in-memory filtering below.
                final List<BandPath<N, B>> bandPaths;
                try {
                    bandPaths = queryBandPathsImpl(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
                } finally {
                    queryPermit.release();
                }
                // Null means no filter; an empty list yields an empty result, since retainAll
                // against an empty collection removes everything.
                if (queryBandPaths != null) {
                    // Going through a HashSet removes duplicates and drops the order of
                    // queryBandPathsImpl's result; requested paths the store did not report are
                    // left out.
                    final Set<BandPath<N, B>> bandSet = new HashSet<BandPath<N, B>>(bandPaths);
                    bandSet.retainAll(queryBandPaths);
                    return new ArrayList<BandPath<N, B>>(bandSet);
                } else {
                    return bandPaths;
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Returns the earliest sample time and one past the latest sample time across the chosen
     * bands, or null when there is no data or the span would be empty.
     */
    @Override
    public ImmutablePair<Long, Long> queryBandTimeRange(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    // With an explicit band list each band is scanned within the window; the
                    // store's own band listing is not consulted, so unknown paths just contribute
                    // no range.
                    if (queryBandPaths != null) {
                        return queryBandTimeRangeImpl(queryBandPaths, startMillis, endMillis, timeFilter, queryTracer);
                    } else if (startMillis == Long.MIN_VALUE && endMillis == Long.MAX_VALUE && timeFilter == null) {
                        return queryBandTimeRangeImpl(nodePath, recurseNodes, queryTracer);
                    } else {
                        // Otherwise the bands are listed over the whole allowed age span, without
                        // the query's window or filter, and the window is applied per band by the
                        // scan.
                        return queryBandTimeRangeImpl(queryBandPathsImpl(nodePath, recurseNodes, queryTracer), startMillis, endMillis, timeFilter, queryTracer);
                    }
                } finally {
                    queryPermit.release();
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Same dispatch as queryBandTimeRange but returns only the earliest sample time, or null when
     * none is found.
     */
    @Override
    public Long queryBandTimeRangeStart(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    if (queryBandPaths != null) {
                        return queryBandTimeRangeStartImpl(queryBandPaths, startMillis, endMillis, timeFilter, queryTracer);
                    } else if (startMillis == Long.MIN_VALUE && endMillis == Long.MAX_VALUE && timeFilter == null) {
                        return queryBandTimeRangeStartImpl(nodePath, recurseNodes, queryTracer);
                    } else {
                        return queryBandTimeRangeStartImpl(queryBandPathsImpl(nodePath, recurseNodes, queryTracer), startMillis, endMillis, timeFilter, queryTracer);
                    }
                } finally {
                    queryPermit.release();
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Same dispatch as queryBandTimeRange but returns only the exclusive end, one past the latest
     * sample time, or null when none is found.
     */
    @Override
    public Long queryBandTimeRangeEnd(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    if (queryBandPaths != null) {
                        return queryBandTimeRangeEndImpl(queryBandPaths, startMillis, endMillis, timeFilter, queryTracer);
                    } else if (startMillis == Long.MIN_VALUE && endMillis == Long.MAX_VALUE && timeFilter == null) {
                        return queryBandTimeRangeEndImpl(nodePath, recurseNodes, queryTracer);
                    } else {
                        return queryBandTimeRangeEndImpl(queryBandPathsImpl(nodePath, recurseNodes, queryTracer), startMillis, endMillis, timeFilter, queryTracer);
                    }
                } finally {
                    queryPermit.release();
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Returns a lazily combined iterator over the segments of every chosen band; the caller owns
     * it and must dispose it to give back the query permit.
     */
    @Override
    public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final boolean reverse = queryParams.isReverse();
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    // An explicit band list is used as given, unlike queryBandPaths, which
                    // intersects it with the store's listing.
                    final List<BandPath<N, B>> bandPaths = (queryBandPaths != null) ? queryBandPaths
                            : queryBandPathsImpl(nodePath, recurseNodes, queryTracer);
                    // Each band's segments come from queryBandSegmentsImpl with the clamped
                    // window, direction and filter captured here, so later iteration uses these
                    // values.
                    final ResourceIterator<BandSegment<N, B, V, M>> bandSegmentIterator = EpicCommonUtils.flatMap(bandPaths,
                            bandPath -> queryBandSegmentsImpl(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer));
                    // On success the permit is not released here: the wrapping iterator receives
                    // it, and the iterator is registered with the tracker before it is returned.
                    return trackedIterators.track(
                            new PermitReleasingResourceIterator<BandSegment<N, B, V, M>>(bandSegmentIterator, queryPermit));
                } catch (final Throwable t) {
                    queryPermit.release();
                    throw t;
                }
            } finally {
                // The shutdown guard is released when this method returns even though the iterator
                // lives on; only the permit stays held by the iterator.
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Sums the segments' approximate sample counts for every chosen band; the result is an
     * estimate, not an exact count of samples.
     */
    @Override
    public long queryApproximateSampleCount(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    // Band listing and counting both run under the same permit, which the finally
                    // block below releases once the sum is known.
                    final List<BandPath<N, B>> bandPaths = (queryBandPaths != null) ? queryBandPaths
                            : queryBandPathsImpl(nodePath, recurseNodes, queryTracer);
                    return queryApproximateSampleCountImpl(bandPaths, startMillis, endMillis, timeFilter, queryTracer);
                } finally {
                    queryPermit.release();
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Returns a single iterator over the samples of all chosen bands, built from one per-band
     * iterator each; the permit is held until the caller disposes it.
     */
    @Override
    public ResourceIterator<Sample<N, B, V>> querySamples(final EpicQueryParams<N, B> queryParams) throws EpicStoreException {
        if (queryParams == null) {
            throw new IllegalArgumentException("queryParams is null");
        }
        final Path<N> nodePath = queryParams.getNodePath();
        final List<BandPath<N, B>> queryBandPaths = queryParams.getBandPaths();
        final long requestedStartMillis = queryParams.getStartTime();
        final long requestedEndMillis = queryParams.getEndTime();
        if (requestedStartMillis > requestedEndMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        final long startMillis = resolveQueryStartTime(requestedStartMillis);
        final long endMillis = Math.max(startMillis, requestedEndMillis);
        final boolean reverse = queryParams.isReverse();
        final TimeFilter timeFilter = queryParams.getTimeFilter();
        final boolean recurseNodes = queryParams.isRecurseNodes();
        // Passed unchanged to EpicCommonUtils.merge together with the reverse flag, which decides
        // how the per-band iterators are combined.
        final boolean fuseSubqueries = queryParams.isFuseSubqueries();
        final EpicQueryTracer queryTracer = queryParams.getQueryTracer();
        if (shutdown.acquire()) {
            try {
                final Permit queryPermit = acquireQueryPermit();
                try {
                    final List<BandPath<N, B>> bandPaths = (queryBandPaths != null) ? queryBandPaths
                            : queryBandPathsImpl(nodePath, recurseNodes, queryTracer);
                    // Each band's iterator is created through querySamplesImpl with the window
                    // values captured here; an empty window gives each band an empty iterator.
                    final ResourceIterator<Sample<N, B, V>> sampleIterator = EpicCommonUtils.merge(instanceName,
                            bandPaths, fuseSubqueries,
                            bandPath -> querySamplesImpl(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer),
                            reverse);
                    // Same ownership rule as queryBandSegments: the wrapper takes the permit, and
                    // the catch below releases it only when building the iterator failed.
                    return trackedIterators.track(new PermitReleasingResourceIterator<Sample<N, B, V>>(sampleIterator, queryPermit));
                } catch (final Throwable t) {
                    queryPermit.release();
                    throw t;
                }
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Called with startMillis not above endMillis, after the age clamp, while the caller holds
     * both the shutdown guard and a query permit.
     */
    protected abstract List<Path<N>> queryNodesImpl(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter,
                                                    boolean recurseNodes, EpicQueryTracer queryTracer) throws EpicStoreException;

    /**
     * Lists band paths over the whole span a query may reach: the start is clamped by max age, the
     * end is open and no time filter is applied. The public queries then narrow each band to their
     * own window.
     */
    protected List<BandPath<N, B>> queryBandPathsImpl(final Path<N> nodePath, final boolean recurseNodes, final EpicQueryTracer queryTracer) throws EpicStoreException {
        return queryBandPathsImpl(nodePath, resolveQueryStartTime(Long.MIN_VALUE), Long.MAX_VALUE, null, recurseNodes, queryTracer);
    }

    /**
     * Called by queryBandPaths with the query's own window and filter, and by the overload above
     * with the widest allowed window.
     */
    protected abstract List<BandPath<N, B>> queryBandPathsImpl(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter,
                                                               boolean recurseNodes, EpicQueryTracer queryTracer) throws EpicStoreException;

    /**
     * Combines the two node-level hooks; a null from either one, or a start that is not below the
     * end, yields null instead of a pair.
     */
    private ImmutablePair<Long, Long> queryBandTimeRangeImpl(final Path<N> nodePath, final boolean recurseNodes, final EpicQueryTracer queryTracer) {
        final Long start = queryBandTimeRangeStartImpl(nodePath, recurseNodes, queryTracer);
        if (start == null) {
            return null;
        }
        final Long end = queryBandTimeRangeEndImpl(nodePath, recurseNodes, queryTracer);
        if (end == null) {
            return null;
        }
        // An end is exclusive, so start equal to end would be an empty range; such a range is
        // reported as null.
        if (start >= end) {
            return null;
        }
        return new ImmutablePair<Long, Long>(start, end);
    }

    /**
     * Finds one band's range by a forward scan for the first sample and a reverse scan for the
     * last; a zero-length window returns null without touching the store.
     */
    private ImmutablePair<Long, Long> queryBandTimeRangeImpl(final BandPath<N, B> bandPath, final long startMillis, final long endMillis,
                                                             final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("band is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // Equal bounds describe an empty window, so no segments are queried.
        if (startMillis == endMillis) {
            return null;
        }
        final Long start = queryBandTimeRangeStartImpl(bandPath, startMillis, endMillis, timeFilter, queryTracer);
        if (start == null) {
            return null;
        }
        final Long end = queryBandTimeRangeEndImpl(bandPath, startMillis, endMillis, timeFilter, queryTracer);
        if (end == null) {
            return null;
        }
        if (start >= end) {
            return null;
        }
        return new ImmutablePair<Long, Long>(start, end);
    }

    /**
     * Merges per-band ranges into their smallest enclosing span and skips bands without data; null
     * is returned when no band has a range. Example: [10, 20) and [15, 30) merge to [10, 30), and
     * [10, 20) with [40, 50) merge to [10, 50) including the gap.
     */
    private ImmutablePair<Long, Long> queryBandTimeRangeImpl(final List<BandPath<N, B>> bandPaths, final long startMillis,
                                                             final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        ImmutablePair<Long, Long> range = null;
        for (final BandPath<N, B> bandPath : bandPaths) {
            final ImmutablePair<Long, Long> nextRange = queryBandTimeRangeImpl(bandPath, startMillis, endMillis, timeFilter, queryTracer);
            if (nextRange != null) {
                if (range == null) {
                    range = nextRange;
                } else {
                    // Each pair is immutable, so a new one is built for every widening step.
                    range = new ImmutablePair<Long, Long>(
                            Math.min(range.getFirst(), nextRange.getFirst()),
                            Math.max(range.getSecond(), nextRange.getSecond()));
                }
            }
        }
        return range;
    }

    /**
     * Earliest sample time for the node, or null when there is none; called only for a fully open
     * window without a time filter.
     */
    protected abstract Long queryBandTimeRangeStartImpl(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer);

    /**
     * Walks the band's segments oldest first and returns the time of the first sample found in the
     * window; segments that yield no sample are skipped. Returns null when no segment has one.
     */
    private Long queryBandTimeRangeStartImpl(final BandPath<N, B> bandPath, final long startMillis,
                                             final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("band is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (startMillis == endMillis) {
            return null;
        }
        // Both iterators are closed by try-with-resources, including on the early return below, so
        // leaving after the first hit leaks no open segment or sample iterator.
        try (final ResourceIterator<BandSegment<N, B, V, M>> bsIter = queryBandSegmentsImpl(bandPath, startMillis, endMillis, false, timeFilter, queryTracer)) {
            while (bsIter.hasNext()) {
                final BandSegment<N, B, V, M> bandSegment = bsIter.next();
                // The segment is asked again with the same window and filter, since a segment
                // returned for the window may still hold no sample inside it.
                try (final ResourceIterator<Sample<N, B, V>> sampleIter = bandSegment.querySamples(startMillis, endMillis, timeFilter, queryTracer)) {
                    if (sampleIter.hasNext()) {
                        // The first sample of the first non-empty segment is taken as the band's
                        // start; this relies on segments arriving in time order from the
                        // non-reversed query.
                        return Long.valueOf(sampleIter.next().getTime());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Earliest start across the bands, or null when none has a sample; it takes the shutdown guard
     * again, which inside the public queries nests within the guard they already hold.
     */
    private Long queryBandTimeRangeStartImpl(final List<BandPath<N, B>> bandPaths, final long startMillis,
                                             final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPaths == null) {
            throw new IllegalArgumentException("bands is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // A false result means the store is closing; the call then fails instead of scanning.
        if (shutdown.acquire()) {
            try {
                Long start = null;
                for (final BandPath<N, B> bandPath : bandPaths) {
                    final Long nextStart = queryBandTimeRangeStartImpl(bandPath, startMillis, endMillis, timeFilter, queryTracer);
                    if (nextStart != null) {
                        // The first non-null value seeds the minimum; later ones only lower it, so
                        // band order does not change the result.
                        start = start != null ? Math.min(start.longValue(), nextStart.longValue()) : nextStart.longValue();
                    }
                }
                return start;
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Exclusive end for the node, one past its latest sample time, or null when there is none;
     * called only for a fully open window without a time filter.
     */
    protected abstract Long queryBandTimeRangeEndImpl(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer);

    /**
     * Walks segments newest first, and in the first segment that has samples in the window reads
     * them all to find the last one; its time plus one is returned as the exclusive end.
     */
    private Long queryBandTimeRangeEndImpl(final BandPath<N, B> bandPath, final long startMillis,
                                           final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("band is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (startMillis == endMillis) {
            return null;
        }
        // The reverse flag is true here so that the first segment with any sample is the newest
        // one holding data in the window.
        try (final ResourceIterator<BandSegment<N, B, V, M>> bsIter = queryBandSegmentsImpl(bandPath, startMillis, endMillis, true, timeFilter, queryTracer)) {
            while (bsIter.hasNext()) {
                final BandSegment<N, B, V, M> bandSegment = bsIter.next();
                try (final ResourceIterator<Sample<N, B, V>> sampleIter = bandSegment.querySamples(startMillis, endMillis, timeFilter, queryTracer)) {
                    if (sampleIter.hasNext()) {
                        // The samples inside the segment are read forward, so the final value of
                        // time is the last sample the segment yields.
                        long time = sampleIter.next().getTime();
                        while (sampleIter.hasNext()) {
                            time = sampleIter.next().getTime();
                        }
                        // Long.MAX_VALUE is returned as is, because adding one would wrap to
                        // Long.MIN_VALUE. Example: a last sample at 1,000 gives an end of 1,001.
                        return Long.valueOf(time == Long.MAX_VALUE ? time : time + 1); // end of band is exclusive so add one
                    }
                }
            }
        }
        return null;
    }

    /**
     * Latest exclusive end across the bands, or null when none has a sample; it takes the shutdown
     * guard in the same nested way as the start overload.
     */
    private Long queryBandTimeRangeEndImpl(final List<BandPath<N, B>> bandPaths, final long startMillis,
                                           final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPaths == null) {
            throw new IllegalArgumentException("bands is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (shutdown.acquire()) {
            try {
                Long end = null;
                for (final BandPath<N, B> bandPath : bandPaths) {
                    final Long nextEnd = queryBandTimeRangeEndImpl(bandPath, startMillis, endMillis, timeFilter, queryTracer);
                    if (nextEnd != null) {
                        // The first non-null end seeds the maximum; later ones can only raise it.
                        end = end != null ? Math.max(end.longValue(), nextEnd.longValue()) : nextEnd.longValue();
                    }
                }
                return end;
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Segments of one band within the window, newest first when reverse is true; callers close or
     * dispose the returned iterator themselves.
     */
    protected abstract ResourceIterator<BandSegment<N, B, V, M>> queryBandSegmentsImpl(BandPath<N, B> bandPath, long startMillis, long endMillis,
                                                                                       boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer);

    /**
     * Adds up each segment's own estimate for the window; an empty window counts as zero without
     * querying the store.
     */
    private long queryApproximateSampleCountImpl(final BandPath<N, B> bandPath, final long startMillis, final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("band is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (startMillis == endMillis) {
            return 0;
        }
        // The iterator is opened before the try, so if opening it throws there is nothing to
        // dispose yet.
        final ResourceIterator<BandSegment<N, B, V, M>> iter = queryBandSegmentsImpl(bandPath, startMillis, endMillis, false, timeFilter, queryTracer);
        try {
            long sampleCount = 0;
            while (iter.hasNext()) {
                sampleCount += iter.next().getApproximateSampleCount(startMillis, endMillis);
            }
            return sampleCount;
        } finally {
            // Disposing in finally releases the segment iterator even when a segment's estimate
            // throws midway through the sum.
            iter.dispose();
        }
    }

    /**
     * Sums the per-band estimates under its own nested shutdown hold; a band with no segments adds
     * zero, and an empty list gives zero.
     */
    private long queryApproximateSampleCountImpl(final List<BandPath<N, B>> bandPaths, final long startMillis,
                                                 final long endMillis, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
        if (bandPaths == null) {
            throw new IllegalArgumentException("bands is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (shutdown.acquire()) {
            try {
                // A long accumulator matches the per-band return type; no overflow check is made
                // on the sum.
                long count = 0;
                for (final BandPath<N, B> band : bandPaths) {
                    count += queryApproximateSampleCountImpl(band, startMillis, endMillis, timeFilter, queryTracer);
                }
                return count;
            } finally {
                shutdown.release();
            }
        } else {
            throw new IllegalStateException("epic store is closed");
        }
    }

    /**
     * Builds a lazy iterator that visits the band's segments in order and yields every sample each
     * one has in the window, in the requested direction.
     */
    private ResourceIterator<Sample<N, B, V>> querySamplesImpl(final BandPath<N, B> bandPath,
                                                               final long startMillis, final long endMillis,
                                                               final boolean reverse, final TimeFilter timeFilter,
                                                               final EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("band is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // An empty window gets the shared empty iterator, so no segment query is issued for it.
        if (startMillis == endMillis) {
            return CollectionUtils.emptyResourceIterator();
        }
        // The segment iterator is opened when this object is constructed, not on the first call to
        // next, so opening it happens inside the caller's permit.
        return new AbstractResourceIterator<Sample<N, B, V>>(true) {

            // Owned by this iterator and disposed in dispose; the null checks below mean a missing
            // segment iterator behaves like one with no segments.
            private final ResourceIterator<BandSegment<N, B, V, M>> bandSegments = queryBandSegmentsImpl(bandPath,
                    startMillis, endMillis, reverse, timeFilter, queryTracer);
            // Holds a segment whose samples have not been opened yet; it is cleared as soon as its
            // sample iterator exists.
            private BandSegment<N, B, V, M> bandSegment;
            private ResourceIterator<Sample<N, B, V>> samples;

            // Loops until the current sample iterator has a next element, alternating two steps:
            // take the next segment, then open its samples. Example: segments A with two samples,
            // B with none and C with one yield A1, A2, then skip B, then C1, then null.
            @Override
            protected ImmutableSingleton<Sample<N, B, V>> fetchNext() {
                // A segment with no samples in the window leaves samples exhausted, so the loop
                // moves straight on to the next segment.
                while (samples == null || !samples.hasNext()) {
                    if (bandSegment == null) {
                        if (bandSegments != null && bandSegments.hasNext()) {
                            bandSegment = bandSegments.next();
                        } else {
                            // Returning null, rather than a wrapped value, marks the end of
                            // iteration for the base class.
                            return null;
                        }
                    } else {
                        // The previous segment's exhausted sample iterator is disposed before the
                        // next one replaces it, so at most one sample iterator is open at a time.
                        if (samples != null) {
                            samples.dispose();
                            samples = null;
                        }
                        samples = bandSegment.querySamples(startMillis, endMillis, reverse, timeFilter, queryTracer);
                        // Clearing the segment makes the next pass of the loop fetch a new one if
                        // these samples turn out to be empty.
                        bandSegment = null;
                    }
                }
                // The loop only exits when samples has a next element, so this next call cannot
                // run past the end.
                return new ImmutableSingleton<Sample<N, B, V>>(samples.next());
            }

            // Releases the current sample iterator first and then the segment iterator; it may be
            // called before iteration has finished.
            @Override
            public void dispose() {
                try {
                    if (samples != null) {
                        samples.dispose();
                        samples = null;
                    }
                    bandSegment = null;
                    if (bandSegments != null) {
                        bandSegments.dispose();
                    }
                } finally {
                    // The base class cleanup runs even if disposing the inner iterators throws.
                    super.dispose();
                }
            }

        };
    }

}
