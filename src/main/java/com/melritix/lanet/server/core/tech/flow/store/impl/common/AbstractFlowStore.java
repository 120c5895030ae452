/*
 * Runs time-bounded queries against flow data held as per-exporter segments, and leaves the
 * storage lookups (nodes, band paths, segments, node-level packet ranges) to subclasses. Each
 * public query follows the same order. It validates the parameters, clips the time window, and
 * enters the shutdown guard. It then takes a concurrency permit and expands the query's node paths
 * into band paths. Finally it merges or aggregates the per-band results. Query methods that return
 * iterators hand the permit to the returned iterator, while list and count queries release it
 * before returning. All queries on one instance share the permit pool, the age limit, the iterator
 * tracker and a throttled packet error logger.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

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
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.util.PermitReleasingResourceIterator;
import com.melritix.epic.impl.util.ResourceIteratorTracker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.server.core.tech.flow.data.DataRecordProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.filter.CachingTemplateFilter;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared query skeleton for flow stores; subclasses supply storage access through the abstract
 * methods, and the template, record, range and count logic here is built on top of them.
 */
public abstract class AbstractFlowStore implements FlowStore {
  /**
   * A single logger for the class; each message is prefixed with the instance name so that several
   * stores can be told apart.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * How often the permit monitor checks for threads waiting on the semaphore when a concurrency
   * limit is configured.
   */
  private static final long CHECK_QUERY_PERMITS_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(20);
  /**
   * Size passed to each CachingTemplateFilter wrapper created per query by
   * getCachingTemplateFilter.
   */
  private static final int CACHING_TEMPLATE_FILTER_SIZE = 1_000;

  // flow packet error logging is throttled to one message each 5 minutes
  private static final long PACKET_ERROR_THROTTLE_INTERVAL_MILLIS = 5 * 60_000L;

  /**
   * Label used as the prefix of every log message and passed to the merge and read helpers.
   */
  private final String instanceName;
  /**
   * Volatile so that a value set through setMaxQueryAgeMillis on any thread is seen by the next
   * query's start-time resolution; Long.MAX_VALUE turns the age limit off.
   */
  private volatile long maxQueryAgeMillis;

  /**
   * Every iterator-returning query registers its result here, wrapped so that it still holds its
   * query permit.
   */
  protected final ResourceIteratorTracker trackedIterators = new ResourceIteratorTracker();
  /**
   * Handle to the periodic waiting-thread monitor; null when the store was built with no
   * concurrency limit.
   */
  protected final ScheduledFuture<?> checkQueryPermitsTask;
  /**
   * Source of query permits; every query takes one before touching storage and must release it
   * exactly once.
   */
  private final Supplier<Permit> queryPermits;

  /**
   * Guards every query against a closed store; acquire() returning false makes the query fail with
   * IllegalStateException, and each successful acquire is paired with release() in a finally
   * block.
   */
  protected final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

  /**
   * One throttled handler shared by all queries of this instance, so the throttle window covers
   * errors from every concurrent query together.
   */
  protected final PacketErrorHandler packetErrorHandler = new LoggingPacketErrorHandler();


  /**
   * maxConcurrentQueries equal to Integer.MAX_VALUE means no limit; any other value becomes the
   * size of a fair semaphore with a monitor task.
   */
  public AbstractFlowStore(final String instanceName, final long maxQueryAgeMillis, final int maxConcurrentQueries) {
    this.instanceName = instanceName;
    this.maxQueryAgeMillis = maxQueryAgeMillis;

    // With no limit, the permit supplier is a no-op and there is nothing to monitor, so no task is
    // scheduled.
    if (maxConcurrentQueries == Integer.MAX_VALUE) {
      queryPermits = new NullPermitSupplier();
      checkQueryPermitsTask = null;
    } else {  // semaphore size limit
      // The semaphore is fair, so waiting queries get permits in arrival order and no long wait
      // starves a caller behind later arrivals.
      final Semaphore semaphore = new Semaphore(maxConcurrentQueries, true);
      // Runs on the shared scheduled executor every 20 seconds, with the first check 20 seconds
      // after construction, and only logs when the semaphore's queue length is above zero.
      checkQueryPermitsTask = ThreadManagement.getSharedScheduledExecutorService().scheduleWithFixedDelay(
          () -> {
            // getQueueLength is an estimate of the threads blocked on the semaphore; a warning,
            // for example "3 waiting query threads, 0 available permits", means every permit is
            // busy.
            final int waitingThreads = semaphore.getQueueLength();
            if (waitingThreads > 0)
              LOGGER.warn(String.format("[%s] %,d waiting query threads, %,d available permits", instanceName, waitingThreads, semaphore.availablePermits()));
          },
          CHECK_QUERY_PERMITS_INTERVAL_MILLIS, CHECK_QUERY_PERMITS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
      // The name string labels the permit supplier; permits come from the same semaphore that the
      // monitor above inspects.
      queryPermits = new SemaphorePermitSupplier(semaphore, "FlowStore.queryPermits");
    }
  }


  /**
   * Gives a readable exporter label: the device serial string when the exporter id converts to
   * one, otherwise the id's own toString.
   */
  private static String formatExporterId(final ExporterId exporterId) {
    ValidationUtils.checkNull(exporterId);
    // Any exception from the serial conversion is caught, so an exporter id without a device
    // serial still yields a label instead of failing the caller.
    try {
      return exporterId.toDeviceSerial().getSerialString();
    } catch (final Exception e) {
      return exporterId.toString();
    }
  }


  /**
   * Takes effect for queries that resolve their start time after the write; queries already
   * running keep the value they read.
   */
  @Override
  public void setMaxQueryAgeMillis(final long maxQueryAgeMillis) {
    this.maxQueryAgeMillis = maxQueryAgeMillis;
  }


  /**
   * The caller owns the returned permit; synchronous queries release it in finally, and iterator
   * queries pass it to PermitReleasingResourceIterator.
   */
  private Permit acquireQueryPermit() {  // returned permit must be released to release query permit
    return queryPermits.get();
  }


  /**
   * Start of the effective window: the later of the query start and the time filter start, then
   * raised to now minus maxQueryAgeMillis, so no query reads older than the age limit allows.
   */
  protected long resolveQueryStartTime(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");

    final TimeFilter timeFilter = queryParams.getTimeFilter();
    // Example: a query start of 1,000 and a time filter start of 5,000 give 5,000; with no time
    // filter the query start is used as is.
    final long startMillis = timeFilter != null ? Math.max(timeFilter.getStartMillis(), queryParams.getStartTime()) : queryParams.getStartTime();

    // The field is copied to a local once so that the sentinel test and the arithmetic below use
    // the same value even if the setter runs concurrently.
    final long maxQueryAgeMillis = this.maxQueryAgeMillis;
    if (maxQueryAgeMillis == Long.MAX_VALUE)
      return startMillis;

    // Example: with now at 10,000,000 and an age limit of 3,600,000, minStartTime is 6,400,000, so
    // a requested start of 0 becomes 6,400,000.
    final long now = System.currentTimeMillis();
    final long minStartTime = now - maxQueryAgeMillis;
    // A result later than now happens only when the subtraction wrapped or the limit is negative;
    // the age limit is then ignored and the filtered start is returned.
    if (minStartTime > now) // overflow
      return startMillis;
    else
      return Math.max(startMillis, minStartTime);
  }


  /**
   * End of the effective window is the earlier of the query end and the time filter end; callers
   * then raise it to at least the resolved start, so the window is never negative.
   */
  protected long resolveQueryEndTime(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");

    final TimeFilter timeFilter = queryParams.getTimeFilter();
    // Example: a query end of 9,000 with a time filter ending at 7,000 gives 7,000.
    return timeFilter != null ? Math.min(timeFilter.getEndMillis(), queryParams.getEndTime()) : queryParams.getEndTime();
  }


  /**
   * A new wrapper is made per query call, so its cache lives only for that query; a null template
   * filter stays null, and null means "no template filtering" everywhere below.
   */
  private static TemplateFilter getCachingTemplateFilter(final FlowStoreQueryParams queryParams) {
    TemplateFilter filter = queryParams.getTemplateFilter();
    if (filter != null)
      filter = new CachingTemplateFilter(filter, CACHING_TEMPLATE_FILTER_SIZE);
    return filter;
  }


  /**
   * Lists the nodes found under each node path of the query within the clipped time window,
   * concatenating the per-path results in path order.
   */
  @Override
  public List<Path<String>> queryNodes(final FlowStoreQueryParams queryParams) throws FlowStoreException {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    // Only node paths are allowed here, because this method has no way to expand band paths into
    // node results.
    if (!queryParams.getQueryPath().getBandPaths().isEmpty())
      throw new IllegalArgumentException("query parameters for queryNodes() can't include band paths");

    final long startMillis = resolveQueryStartTime(queryParams);
    // If the age limit pushes the start beyond the requested end, the end is lifted to the start,
    // leaving an empty window instead of an inverted one.
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();

    // The shutdown guard is entered before the permit is taken, and the nested finally blocks
    // release them in reverse order.
    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      // The permit is released in finally, so a subclass exception still returns it to the
      // semaphore.
      try {
        final List<Path<String>> nodePaths = new ArrayList<>();
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          nodePaths.addAll(queryNodesImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        }
        return nodePaths;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Band paths come from two sources: every band under each node path, and the query's explicit
   * band paths, kept only if they exist under their parent node in the window.
   */
  @Override
  public List<BandPath<String, ExporterId>> queryBandPaths(final FlowStoreQueryParams queryParams) throws FlowStoreException {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>();
        // Each node path carries its own recursion flag, so one query can mix recursive and
        // single-level nodes.
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        } // for

        // An explicit band path is not trusted as given; it is checked against the store by
        // listing its parent node without recursion.
        if (!queryPath.getBandPaths().isEmpty()) {
          final Set<BandPath<String, ExporterId>> queryBandPaths = CollectionUtils.toImmutableSet(queryPath.getBandPaths());
          // distinct() makes each parent node be listed once; for example, explicit bands A/x and
          // A/y cause a single lookup of A.
          final List<Path<String>> parentNodePaths = queryBandPaths.stream().map(BandPath::getNodePath).distinct().collect(Collectors.toList());
          for (final Path<String> parentNodePath : parentNodePaths) {
            // The filter keeps only bands that were explicitly requested, so sibling bands under
            // the same parent are dropped.
            bandPaths.addAll(queryBandPathsImpl(dataSource, parentNodePath, startMillis, endMillis, timeFilter, false, queryTracer).stream().filter(queryBandPaths::contains).collect(Collectors.toList()));
          } // for
        } // if

        return bandPaths;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Sums approximate per-band structure counts for the requested structure types over the clipped
   * window.
   */
  @Override
  public long queryApproximateStructureCount(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final Set<StructureType> structureTypes = queryParams.getStructureTypes();
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {

        // Explicit band paths are counted as given, without the existence check done in
        // queryBandPaths; bands under node paths are appended after them.
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        } // for

        // A plain long accumulator; each band's count comes from
        // queryApproximateStructureCountImpl, which returns 0 for an empty window.
        long count = 0;
        for (final BandPath<String, ExporterId> bandPath : bandPaths) {
          final long c = queryApproximateStructureCountImpl(dataSource, structureTypes, bandPath, timeFilter, templateFilter, startMillis, endMillis, queryTracer);
          count += c;
        } // for

        return count;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Returns the smallest [first, second] pair covering the packet ranges of all matched paths, or
   * null when no path has packets.
   */
  @Override
  public ImmutablePair<Long, Long> queryPacketRange(final FlowStoreQueryParams queryParams) throws FlowStoreException {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {

        ImmutablePair<Long, Long> range = null;

        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> nodePair : queryPath.getNodePaths()) {
          final Path<String> nodePath = nodePair.getFirst();
          final boolean recurseNodes = nodePair.getSecond();

          // Node-level range lookups cannot apply time bounds or filters, so any bound or filter
          // forces expansion into band paths; only a fully unbounded, unfiltered query uses the
          // node shortcut.
          if ((startMillis != Long.MIN_VALUE) || (endMillis != Long.MAX_VALUE) || (timeFilter != null) || (templateFilter != null)) {
            bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
          } else {
            // Shortcut for unbounded queries: one node-level lookup per node path, without listing
            // its bands.
            final ImmutablePair<Long, Long> nextRange = queryPacketRangeImpl(dataSource, nodePath, recurseNodes, queryTracer);
            range = getNarrowestRangeContaining(range, nextRange);
          }
        } // for

        // Explicit band paths and the bands expanded above are each scanned with the bounds and
        // filters, and every result widens the running range.
        for (final BandPath<String, ExporterId> bandPath : bandPaths) {
          final ImmutablePair<Long, Long> nextRange = queryPacketRangeImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, queryTracer);
          range = getNarrowestRangeContaining(range, nextRange);
        } // for

        return range;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Treats each pair as an interval [first, second] and returns the hull of both; when both are
   * null the result is null.
   */
  private static ImmutablePair<Long, Long> getNarrowestRangeContaining(final ImmutablePair<Long, Long> range1, final ImmutablePair<Long, Long> range2) {
    // returns the narrowest range containing both range1 and range2; a null range is ignored
    if (range1 == null)
      return range2;
    if (range2 == null)
      return range1;

    // Example: (10, 20) and (15, 30) give (10, 30); disjoint (10, 20) and (40, 50) give (10, 50),
    // including the gap.
    return new ImmutablePair<>(Math.min(range1.getFirst(), range2.getFirst()), Math.max(range1.getSecond(), range2.getSecond()));
  }


  /**
   * Earliest packet time over all matched paths, or null when none has packets; it uses the same
   * node-level shortcut as queryPacketRange.
   */
  @Override
  public Long queryPacketRangeStart(final FlowStoreQueryParams queryParams) throws FlowStoreException {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {

        Long start = null;

        List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> nodePair : queryPath.getNodePaths()) {
          final Path<String> nodePath = nodePair.getFirst();
          final boolean recurseNodes = nodePair.getSecond();

          // Same rule as queryPacketRange: any time bound or filter sends the node through band
          // expansion instead of the node-level lookup.
          if ((startMillis != Long.MIN_VALUE) || (endMillis != Long.MAX_VALUE) || (timeFilter != null) || (templateFilter != null))
            bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
          else {
            final Long nextStart = queryPacketRangeStartImpl(dataSource, nodePath, recurseNodes, queryTracer);
            if (nextStart != null)
              start = (start != null) ? Math.min(start, nextStart) : nextStart;
          }
        } // for

        // Null results from bands without qualifying packets are skipped, and the minimum is kept
        // over the rest.
        for (final BandPath<String, ExporterId> bandPath : bandPaths) {
          final Long nextStart = queryPacketRangeStartImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, queryTracer);
          if (nextStart != null)
            start = (start != null) ? Math.min(start, nextStart) : nextStart;
        } // for

        return start;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Latest packet end over all matched paths, or null when none has packets; it uses the same
   * node-level shortcut as queryPacketRange.
   */
  @Override
  public Long queryPacketRangeEnd(final FlowStoreQueryParams queryParams) throws FlowStoreException {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {

        Long end = null;

        List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> nodePair : queryPath.getNodePaths()) {
          final Path<String> nodePath = nodePair.getFirst();
          final boolean recurseNodes = nodePair.getSecond();

          // Any time bound or filter forces band expansion, since only the band-level lookup
          // applies them.
          if ((startMillis != Long.MIN_VALUE) || (endMillis != Long.MAX_VALUE) || (timeFilter != null) || (templateFilter != null))
            bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
          else {
            final Long nextEnd = queryPacketRangeEndImpl(dataSource, nodePath, recurseNodes, queryTracer);
            if (nextEnd != null)
              end = (end != null) ? Math.max(end, nextEnd) : nextEnd;
          }
        } // for

        // The maximum over the bands is kept; band-level results are exclusive ends, one past the
        // last qualifying packet's time.
        for (final BandPath<String, ExporterId> bandPath : bandPaths) {
          final Long nextEnd = queryPacketRangeEndImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, queryTracer);
          if (nextEnd != null)
            end = (end != null) ? Math.max(end, nextEnd) : nextEnd;
        } // for

        return end;
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Streams raw packets of every structure type from all matched bands, as one merged iterator
   * that holds the query permit until it is disposed.
   */
  @Override
  public ResourceIterator<RawFlowPacket> queryRawPackets(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        // Explicit band paths come first, then the bands found under each node path in the window.
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        } // for

        // Each band gets its own raw packet reader, and the merge helper combines them, honouring
        // fuseSubqueries; the readers include packets earlier in each segment than the window
        // start.
        final ResourceIterator<RawFlowPacket> iterator = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryRawPacketsImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, true, true, true, true, false, false, false, queryTracer));


        // On success, responsibility for the permit passes to the returned iterator, so the permit
        // is not released here; the shutdown guard is released once construction is finished.
        return trackedIterators.track(new PermitReleasingResourceIterator<>(iterator, queryPermit));
      } catch (final RuntimeException | Error e) {  // ensure query permit is released if there was an exception
        queryPermit.release();
        throw e;
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Collects the distinct flow templates in effect for the matched bands and window into a list,
   * so the permit is released before the method returns.
   */
  @Override
  public List<Template> queryFlowTemplates(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          // Bands are listed without the time filter, because a template used inside the filtered
          // window may have been sent outside it; the time filter is applied later in
          // queryTemplatesImpl.
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, null, recurseNodes, queryTracer));
        } // for

        // options=false in queryTemplatesImpl makes each band yield flow templates only.
        final ResourceIterator<Template> templates = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryTemplatesImpl(dataSource, bandPath, timeFilter, templateFilter, startMillis, endMillis, false, queryTracer));

        // The merged iterator is drained fully while the permit is held, so all storage reads
        // finish before the permit is released.
        return CollectionUtils.iterateToList(templates);
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Same as queryFlowTemplates, but with options=true, so only options templates are returned.
   */
  @Override
  public List<Template> queryOptionsTemplates(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, null, recurseNodes, queryTracer));
        } // for

        // Bands are again listed without the time filter; queryTemplatesImpl applies it per
        // segment.
        final ResourceIterator<Template> templates = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryTemplatesImpl(dataSource, bandPath, timeFilter, templateFilter, startMillis, endMillis, true, queryTracer));

        return CollectionUtils.iterateToList(templates);
      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Streams decoded flow records from all matched bands; the returned iterator keeps the permit
   * until it is disposed.
   */
  @Override
  public ResourceIterator<DataRecord> queryFlowRecords(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);
    final RecordFilter recordFilter = queryParams.getRecordFilter();
    final DataRecordProcessor optionsProcessor = queryParams.getOptionsRecordProcessor();
    TemplateCache templateCache = queryParams.getTemplateCache();
    // Cached options records are included only when there is an options processor to receive them;
    // without one the flag is forced to false.
    final boolean includeCachedOptionsRecords = (optionsProcessor != null) && queryParams.isIncludeCachedOptionsRecords();

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        } // for

        // Every band reader shares the caller's TemplateCache when one is given;
        // queryFlowRecordsImpl creates a fresh cache for a band when it is null.
        final ResourceIterator<DataRecord> records = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryFlowRecordsImpl(dataSource, bandPath, timeFilter, templateFilter, recordFilter, optionsProcessor, templateCache, startMillis, endMillis, includeCachedOptionsRecords, queryTracer));

        // The permit passes to the returned iterator; the catch below releases it only when
        // construction throws.
        return trackedIterators.track(new PermitReleasingResourceIterator<>(records, queryPermit));
      } catch (final RuntimeException | Error e) {  // ensure query permit is released if there was an exception
        queryPermit.release();
        throw e;
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Streams options records from all matched bands; with includeCachedOptionsRecords it also
   * reaches options records from before the window.
   */
  @Override
  public ResourceIterator<DataRecord> queryOptionsRecords(final FlowStoreQueryParams queryParams) {
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final RecordFilter recordFilter = queryParams.getRecordFilter();
    TemplateCache templateCache = queryParams.getTemplateCache();
    final boolean includeCachedOptionsRecords = queryParams.isIncludeCachedOptionsRecords();

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        // Read start of the options query is never earlier than the time filter start.
        final long queryStart = timeFilter != null ? Math.max(startMillis, timeFilter.getStartMillis()) : startMillis;
        // The end is clipped to the time filter end but never below queryStart, so an out-of-range
        // filter gives an empty window rather than an inverted one, and queryOptionsRecordsImpl
        // returns an empty iterator for it.
        final long queryEnd = timeFilter != null ? Math.max(queryStart, Math.min(endMillis, timeFilter.getEndMillis())) : endMillis;

        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          // With cached options records, bands are listed with no time filter so that a band whose
          // options data all came before the window is still found.
          final TimeFilter queryTimeFilter = includeCachedOptionsRecords ? null : timeFilter;
          // Long.MIN_VALUE widens band discovery back to the earliest data, for the same reason.
          final long queryStartTime = includeCachedOptionsRecords ? Long.MIN_VALUE : queryStart;
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, queryStartTime, queryEnd, queryTimeFilter, recurseNodes, queryTracer));
        } // for

        final ResourceIterator<DataRecord> records = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryOptionsRecordsImpl(dataSource, bandPath, timeFilter, templateFilter, recordFilter, templateCache, queryStart, queryEnd, includeCachedOptionsRecords, queryTracer));

        return trackedIterators.track(new PermitReleasingResourceIterator<>(records, queryPermit));
      } catch (final RuntimeException | Error e) {  // ensure query permit is released if there was an exception
        queryPermit.release();
        throw e;
      }
    } finally {
      shutdown.release();
    }
  }


  /**
   * Pushes the matched packets through the given processor synchronously and returns only when
   * processing has finished or failed.
   */
  @Override
  public void processPackets(final FlowStoreProcessor processor, final FlowStoreQueryParams queryParams) {
    if (processor == null)
      throw new IllegalArgumentException("processor is null");
    if (queryParams == null)
      throw new IllegalArgumentException("queryParams is null");
    if (queryParams.getStartTime() > queryParams.getEndTime())
      throw new IllegalArgumentException("startMillis is greater than endMillis");

    final long startMillis = resolveQueryStartTime(queryParams);
    final long endMillis = Math.max(startMillis, resolveQueryEndTime(queryParams));

    final boolean fuseSubqueries = queryParams.isFuseSubqueries();

    final FlowStoreQueryTracer queryTracer = queryParams.getQueryTracer();
    final DataSource dataSource = queryParams.getDataSource();
    final QueryPath queryPath = queryParams.getQueryPath().simplify();  // ensure no unnecessary overlap
    final Set<StructureType> structureTypes = queryParams.getStructureTypes();
    final TimeFilter timeFilter = queryParams.getTimeFilter();
    final TemplateFilter templateFilter = getCachingTemplateFilter(queryParams);
    final RecordFilter recordFilter = queryParams.getRecordFilter();
    TemplateCache templateCache = queryParams.getTemplateCache();

    // Either template structure type enables the template packets of that kind; both the TEMPLATE
    // and TEMPLATE_RECORD variants are needed to read and then report templates.
    final boolean includeFlowTemplates = structureTypes.contains(StructureType.FLOW_TEMPLATE_RECORD) || structureTypes.contains(StructureType.FLOW_TEMPLATE);
    final boolean includeFlowRecords = structureTypes.contains(StructureType.FLOW_RECORD);
    final boolean includeOptionsTemplates = structureTypes.contains(StructureType.OPTIONS_TEMPLATE_RECORD) || structureTypes.contains(StructureType.OPTIONS_TEMPLATE);
    final boolean includeOptionsRecords = structureTypes.contains(StructureType.OPTIONS_RECORD);

    if (!shutdown.acquire())
      throw new IllegalStateException("flow store is closed");
    try {
      // acquire query permit in order to throttle incoming requests
      final Permit queryPermit = acquireQueryPermit();
      try {
        // Explicit band paths come first, then the bands found under each node path in the window.
        final List<BandPath<String, ExporterId>> bandPaths = new ArrayList<>(queryPath.getBandPaths());
        for (final ImmutablePair<Path<String>, Boolean> pair : queryPath.getNodePaths()) {
          final Path<String> nodePath = pair.getFirst();
          final boolean recurseNodes = pair.getSecond();
          bandPaths.addAll(queryBandPathsImpl(dataSource, nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        } // for

        // Packets earlier in each segment than startMillis are included, so the templates needed
        // to decode records in the window are available; FlowStoreCommonOps.process receives
        // startMillis to tell them apart.
        final ResourceIterator<RawFlowPacket> iterator = FlowStoreCommonUtils.merge(
            instanceName, bandPaths, fuseSubqueries,
            (BandPath<String, ExporterId> bandPath) -> queryRawPacketsImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, includeFlowTemplates, includeFlowRecords, includeOptionsTemplates, includeOptionsRecords, true, false, false, queryTracer));

        // The iterator is disposed in an inner finally so that storage resources close before the
        // outer finally releases the permit and shutdown guard.
        try {
          FlowStoreCommonOps.process(instanceName, iterator, templateFilter, recordFilter, templateCache, startMillis, processor, structureTypes, true, true, packetErrorHandler);
        } finally {
          iterator.dispose();
        }

      } finally {
        queryPermit.release();
      }
    } finally {
      shutdown.release();
    }
  }


  // methods to be implemented by sub-classes


  protected abstract List<Path<String>> queryNodesImpl(DataSource dataSource, Path<String> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, FlowStoreQueryTracer queryTracer);


  /**
   * Must return the bands under nodePath that have data in [startMillis, endMillis) and pass
   * timeFilter, descending into child nodes only when recurseNodes is true.
   */
  protected abstract List<BandPath<String, ExporterId>> queryBandPathsImpl(DataSource dataSource, Path<String> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, FlowStoreQueryTracer queryTracer);


  /**
   * Segment lookup used by the count and range methods; the flags choose which structure kinds a
   * segment must contain, and includeAll is set when raw packets are counted.
   */
  protected abstract ResourceIterator<ExporterSegment> queryExporterSegmentsImpl(
      DataSource dataSource, BandPath<String, ExporterId> bandPath, long startMillis, long endMillis, TimeFilter timeFilter, TemplateFilter templateFilter,
      boolean includeFlowTemplates, boolean includeFlowRecords, boolean includeOptionsTemplates, boolean includeOptionsRecords, boolean includeAll, boolean preserveLastSegmentPerMount,
      FlowStoreQueryTracer queryTracer);


  /**
   * Segment lookup used by the readers; usePrecedingSegmentIfNoMatchingSegments and
   * preserveLastSegmentPerMount let the search reach back to earlier segments for templates and
   * cached options records.
   */
  protected abstract ResourceIterator<ExporterSegment> queryExporterSegmentsImpl2(
      DataSource dataSource, BandPath<String, ExporterId> bandPath, long startMillis, long endMillis, TimeFilter timeFilter, TemplateFilter templateFilter,
      boolean includeFlowTemplates, boolean includeFlowRecords, boolean includeOptionsTemplates, boolean includeOptionsRecords, boolean usePrecedingSegmentIfNoMatchingSegments,
      boolean preserveLastSegmentPerMount, FlowStoreQueryTracer queryTracer);


  // implementation methods


  private long queryApproximateStructureCountImpl(
      final DataSource dataSource,
      final Set<StructureType> structureTypes,
      final BandPath<String, ExporterId> bandPath,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final long startMillis,
      final long endMillis,
      final FlowStoreQueryTracer queryTracer) {
    // Only the first three arguments are checked; timeFilter and templateFilter may be null,
    // meaning no filtering.
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (structureTypes == null)
      throw new IllegalArgumentException("structureTypes is null");
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    // An empty window, which the public methods produce when the age limit passes the requested
    // end, counts as zero without any storage lookup.
    if (startMillis == endMillis)
      return 0;

    final boolean includeFlowTemplates = structureTypes.contains(StructureType.FLOW_TEMPLATE_RECORD) || structureTypes.contains(StructureType.FLOW_TEMPLATE);
    final boolean includeFlowRecords = structureTypes.contains(StructureType.FLOW_RECORD);
    final boolean includeOptionsTemplates = structureTypes.contains(StructureType.OPTIONS_TEMPLATE_RECORD) || structureTypes.contains(StructureType.OPTIONS_TEMPLATE);
    final boolean includeOptionsRecords = structureTypes.contains(StructureType.OPTIONS_RECORD);
    // RAW_FLOW_PACKET sets the includeAll flag of the segment lookup instead of any single
    // structure kind.
    final boolean includeAll = structureTypes.contains(StructureType.RAW_FLOW_PACKET);

    // preserveLastSegmentPerMount is false here, because counting looks only at segments that
    // overlap the window.
    final ResourceIterator<ExporterSegment> iter = queryExporterSegmentsImpl(
        dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, includeFlowTemplates, includeFlowRecords, includeOptionsTemplates, includeOptionsRecords, includeAll, false, queryTracer);
    try {
      long recordCount = 0;
      while (iter.hasNext()) {
        final ExporterSegment exporterSegment = iter.next();
        // Each segment estimates its own count using the same types, filter and window, and the
        // per-segment estimates are added together.
        recordCount += exporterSegment.getApproximateStructureCount(structureTypes, templateFilter, startMillis, endMillis);
      } // while
      return recordCount;
    } finally {
      iter.dispose();
    }
  }


  /**
   * Node-level range built from the subclass's node-level start and end lookups; null if either is
   * missing.
   */
  private ImmutablePair<Long, Long> queryPacketRangeImpl(
      final DataSource dataSource,
      final Path<String> nodePath,
      final boolean recurseNodes,
      final EpicQueryTracer queryTracer)
      throws FlowStoreException {
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (nodePath == null)
      throw new IllegalArgumentException("nodePath is null");

    // The end lookup is skipped when there is no start, avoiding a second storage call for a node
    // with no packets.
    final Long start = queryPacketRangeStartImpl(dataSource, nodePath, recurseNodes, queryTracer);
    if (start == null)
      return null;

    final Long end = queryPacketRangeEndImpl(dataSource, nodePath, recurseNodes, queryTracer);
    if (end == null)
      return null;

    // The pair is always returned in ascending order; for example, start 500 and end 300 give
    // (300, 500), and equal values give a zero-width pair.
    if (start >= end)
      return new ImmutablePair<>(end, start);
    else
      return new ImmutablePair<>(start, end);
  }


  /**
   * Band-level range found by scanning packets, with bounds and filters applied; unlike the
   * node-level version, an empty or inverted result becomes null.
   */
  private ImmutablePair<Long, Long> queryPacketRangeImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final long startMillis,
      final long endMillis,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final FlowStoreQueryTracer queryTracer)
      throws FlowStoreException {
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");

    // Zero-width windows return null before any segment is opened.
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis is greater than endMillis");
    else if (startMillis == endMillis)
      return null;

    final Long start = queryPacketRangeStartImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, queryTracer);
    if (start == null)
      return null;

    final Long end = queryPacketRangeEndImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, queryTracer);
    if (end == null)
      return null;

    // A start that is not below the exclusive end means nothing qualifies in the window, so the
    // band adds nothing to the caller's range.
    if (start >= end)
      return null;
    else
      return new ImmutablePair<>(start, end);
  }


  /**
   * Node-level earliest packet time under nodePath without time bounds or filters, or null when
   * there is none.
   */
  protected abstract Long queryPacketRangeStartImpl(
      DataSource dataSource, Path<String> nodePath, boolean recurseNodes,
      EpicQueryTracer queryTracer);


  /**
   * Returns the time of the first packet that is at or after startMillis, passes the time filter
   * and, when a template filter is given, matches it; null if none.
   */
  private Long queryPacketRangeStartImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final long startMillis,
      final long endMillis,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final FlowStoreQueryTracer queryTracer) {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");

    // Zero-width windows have no packets, so null is returned at once.
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis is greater than endMillis");
    else if (startMillis == endMillis)
      return null;

    // query exporter segments in order to filter for time filter
    final ResourceIterator<ExporterSegment> esIter = queryExporterSegmentsImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, true, true, true, true, true, false, queryTracer);
    // Segments are opened lazily, and the iterator is closed in finally even when a match returns
    // early.
    try {
      if (!esIter.hasNext())
        return null;

      // a template filter needs the preceding templates, so read from the start of each segment
      final ExporterTemplateCache templateCache = templateFilter != null ? new ExporterTemplateCache() : null;
      // With a template filter, every segment is read from its beginning with no time filter, so
      // templates sent before the window still reach the template cache.
      final long queryStart = (templateFilter != null) ? Long.MIN_VALUE : startMillis;
      final TimeFilter queryTimeFilter = (templateFilter != null) ? null : timeFilter;

      while (esIter.hasNext()) {
        final ExporterSegment exporterSegment = esIter.next();
        // try-with-resources closes each segment's packet iterator, including when the method
        // returns from inside the loop.
        try (final ResourceIterator<RawFlowPacket> packetIter = exporterSegment.queryRawFlowPackets(queryStart, endMillis, queryTimeFilter, queryTracer)) {
          while (packetIter.hasNext()) {
            final RawFlowPacket packet = packetIter.next();

            if (templateFilter != null) {
              if (!matches(packet, templateFilter, templateCache))
                continue;
            }

            // Packets read before startMillis only feed the template cache; the time check below
            // keeps them from being returned.
            final long time = packet.getTimeMillis();
            // The time filter is tested on the one-millisecond interval [t, t+1); for example, a
            // packet at 1,000 must be accepted as the interval 1,000 to 1,001.
            if ((time >= startMillis) && ((timeFilter == null) || timeFilter.accept(time, time + 1))) {
              return time;
            }
          } // while
        }
      } // while
      return null;
    } finally {
      esIter.close();
    }
  }


  /**
   * Node-level exclusive end of the packet data under nodePath without time bounds or filters, or
   * null when there is none.
   */
  protected abstract Long queryPacketRangeEndImpl(
      DataSource dataSource, Path<String> nodePath, final boolean recurseNodes,
      final EpicQueryTracer queryTracer);


  /**
   * Returns one past the time of the last qualifying packet in the first segment, in delivery
   * order, that contains one; null if no segment does.
   */
  private Long queryPacketRangeEndImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final long startMillis,
      final long endMillis,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final FlowStoreQueryTracer queryTracer) {
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");

    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis is greater than endMillis");
    else if (startMillis == endMillis)
      return null;

    // query exporter segments in order to filter for time filter
    final ResourceIterator<ExporterSegment> esIter = queryExporterSegmentsImpl(dataSource, bandPath, startMillis, endMillis, timeFilter, templateFilter, true, true, true, true, true, true, queryTracer);
    try {
      if (!esIter.hasNext())
        return null;

      // a template filter needs the preceding templates, so read from the start of each segment
      final ExporterTemplateCache templateCache = templateFilter != null ? new ExporterTemplateCache() : null;
      // As in the start lookup, a template filter forces reading from each segment's beginning so
      // that the template cache fills.
      final long queryStart = (templateFilter != null) ? Long.MIN_VALUE : startMillis;
      // The segment read drops the time filter when a template filter is present, so the time
      // filter's end is applied here as an upper bound and the filter is checked per packet below.
      final long queryEnd = (templateFilter != null && timeFilter != null) ? Math.min(endMillis, timeFilter.getEndMillis()) : endMillis;
      // With a template filter, the time filter is left out of the segment read and checked per
      // packet in the loop below.
      final TimeFilter queryTimeFilter = (templateFilter != null) ? null : timeFilter;

      while (esIter.hasNext()) {
        final ExporterSegment exporterSegment = esIter.next();
        try (final ResourceIterator<RawFlowPacket> packetIter = exporterSegment.queryRawFlowPackets(queryStart, queryEnd, queryTimeFilter, queryTracer)) {
          // time holds the latest qualifying packet so far, and found separates "no match" from a
          // real match at time 0.
          long time = 0;
          boolean found = false;
          while (packetIter.hasNext()) {
            final RawFlowPacket packet = packetIter.next();

            if (templateFilter != null) {
              if (!matches(packet, templateFilter, templateCache))
                continue;
            }

            final long t = packet.getTimeMillis();
            // Every packet in the segment is scanned, so the last qualifying one wins; the rules
            // are the same as in the start lookup.
            if ((t >= startMillis) && ((timeFilter == null) || timeFilter.accept(t, t + 1))) {
              found = true;
              time = t;
            }
          } // while

          // A segment with no qualifying packet does not decide the result, and the next segment
          // is tried.
          if (!found)
            continue;

          // The end is exclusive: a last packet at 1,000 gives 1,001, while Long.MAX_VALUE is
          // returned unchanged, since adding one would wrap to Long.MIN_VALUE.
          return (time == Long.MAX_VALUE) ? time : time + 1;
        }
      } // while

      return null;
    } finally {
      esIter.close();
    }
  }


  /**
   * Decodes a raw packet and tests it against the template filter, using templates collected from
   * earlier packets in the same scan.
   */
  private boolean matches(
      final RawFlowPacket rawFlowPacket,
      final TemplateFilter templateFilter,
      final ExporterTemplateCache templateCache) {
    if (rawFlowPacket == null)
      throw new IllegalArgumentException("rawFlowPacket is null");
    if (templateFilter == null)
      throw new IllegalArgumentException("templateFilter is null");

    try {
      // Errors found while interpreting the packet are reported through the throttled handler.
      final FlowPacket packet = FlowPackets.interpret(rawFlowPacket.getPacketData(), packetErrorHandler);
      return packet.matches(templateFilter, templateCache, packetErrorHandler);
    } catch (final InvalidDataException ide) {
      // Packet data that cannot be interpreted counts as a non-match, so the scan goes on with the
      // next packet.
      return false;
    }
  }


  /**
   * Lazily chains the raw packets of every segment found for one band into one iterator, opening
   * one segment at a time.
   */
  private ResourceIterator<RawFlowPacket> queryRawPacketsImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final long startMillis,
      final long endMillis,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      boolean includeFlowTemplates,
      boolean includeFlowRecords,
      boolean includeOptionsTemplates,
      boolean includeOptionsRecords,
      final boolean includePrecedingPacketsInSegment,
      final boolean usePrecedingSegmentIfNoMatchingSegments,
      final boolean preserveLastSegmentPerMount,
      final FlowStoreQueryTracer queryTracer) {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis must not be greater than endMillis");
    else if (startMillis == endMillis)
      return CollectionUtils.emptyResourceIterator();

    // With preceding packets requested, each segment is read from its start with no time filter;
    // callers must then drop the earlier packets by time themselves.
    final TimeFilter segmentQueryTimeFilter = includePrecedingPacketsInSegment ? null : timeFilter;
    final long segmentQueryStartTime = includePrecedingPacketsInSegment ? Long.MIN_VALUE : startMillis;
    // Still capped at the time filter's end, so for example a window of 1,000 to 5,000 with a
    // filter ending at 3,000 reads each segment up to 3,000.
    final long segmentQueryEndMillis = includePrecedingPacketsInSegment ? ((timeFilter != null) ? Math.min(endMillis, timeFilter.getEndMillis()) : endMillis) : endMillis;

    // The start and end, and both filters, are passed to the segment lookup unchanged; only the
    // per-segment packet reads are widened.
    final ResourceIterator<ExporterSegment> exporterSegments = queryExporterSegmentsImpl2(
        dataSource, bandPath,
        startMillis, endMillis,
        timeFilter, templateFilter,
        includeFlowTemplates, includeFlowRecords, includeOptionsTemplates, includeOptionsRecords,
        usePrecedingSegmentIfNoMatchingSegments, preserveLastSegmentPerMount, queryTracer);

    // Nothing is read until the first fetchNext call, which opens the first segment.
    final ResourceIterator<RawFlowPacket> packets = new AbstractResourceIterator<RawFlowPacket>(true) {
      private ResourceIterator<RawFlowPacket> packets;

      @Override
      protected ImmutableSingleton<RawFlowPacket> fetchNext() {
        // Moves past segments whose packet iterator is empty until one has a packet; returning
        // null tells AbstractResourceIterator that the data has ended.
        while ((packets == null) || !packets.hasNext()) {
          if (!exporterSegments.hasNext())
            return null;

          final ExporterSegment exporterSegment = exporterSegments.next();
          packets = exporterSegment.queryRawFlowPackets(segmentQueryStartTime, segmentQueryEndMillis, segmentQueryTimeFilter, queryTracer);  // may include packets preceding start millis
        } // while

        return new ImmutableSingleton<>(packets.next());
      }

      // Disposes the open packet iterator and the segment iterator, and still runs the base
      // dispose if either of those throws.
      @Override
      public void dispose() {
        try {
          if (packets != null) {
            packets.dispose();
            packets = null;
          }
          exporterSegments.dispose();
        } finally {
          super.dispose();
        }
      }
    };
    return packets;
  }


  /**
   * Yields the templates from one band's segments, either flow or options templates chosen by
   * options, dropping repeats with the same id and content.
   */
  private ResourceIterator<Template> queryTemplatesImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final long startMillis,
      final long endMillis,
      final boolean options,
      final FlowStoreQueryTracer queryTracer) {
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis must not be greater than endMillis");
    else
      if (startMillis == endMillis)
        return CollectionUtils.emptyResourceIterator();

    // The lookup may reach back to earlier segments and keep each mount's last segment, since a
    // template in use during the window may have been sent before it.
    final ResourceIterator<ExporterSegment> exporterSegments = queryExporterSegmentsImpl2(
        dataSource,
        bandPath,
        startMillis,
        endMillis,
        timeFilter,
        templateFilter,
        !options,  // flow templates
        false,     // flow records
        options,   // options templates
        false,     // options records
        true,      // use preceding segments to find matching templates
        true,      // preserve last segments for each mount
        queryTracer);

    // A new iterator is created for each band, so template deduplication applies within one band
    // only.
    return new AbstractResourceIterator<Template>(true) {
      // Maps a template id to the last template source seen with that id in this iterator.
      private final Map<Integer, TemplateSource> seenTemplateSourcesMap = new HashMap<>();

      private ResourceIterator<TemplateSource> templateSources;

      @Override
      protected ImmutableSingleton<Template> fetchNext() {
        while (true) {
          // Opens the template sources of the next segment whenever the current segment's sources
          // run out; the null return ends the iteration.
          while ((templateSources == null) || !templateSources.hasNext()) {  // move on to the next ExporterSegment while no template sources remain
            if (!exporterSegments.hasNext())  // if there is no next ExporterSegment then return null
              return null;

            final ExporterSegment exporterSegment = exporterSegments.next();
            templateSources = FlowStoreCommonOps.readTemplateSources(instanceName, exporterSegment, startMillis, endMillis, timeFilter, templateFilter, options, queryTracer, packetErrorHandler);
          } // while

          try {
            final TemplateSource templateSource = templateSources.next();
            // Checked before the template is built, so repeated identical sources skip
            // construction.
            if (!isNewTemplate(templateSource))  // check if similar template has already been seen
              continue;

            final Template template = templateSource.createTemplate();
            // The filter is applied to the bare template; a rejected template has already been
            // recorded as seen, so an identical later copy is also skipped.
            if ((templateFilter != null) && !templateFilter.accept(template.getBareTemplate()))  // if filter rejects template
              continue;  // skip and get the next candidate

            return new ImmutableSingleton<>(template);  // input template from ExporterSegment is new and unrejected so construct it and return
          } catch (final InvalidDataException ide) {
            // Invalid template data is logged and skipped without ending the iteration, and the
            // outer loop moves on to the next candidate.
            LOGGER.warn(String.format("[%s] skipping invalid template", instanceName), ide);  // log error and continue searching for next template
          }
        } // while loop
      }

      // True when the template id is new, or when its source differs from the one last seen for
      // that id.
      private boolean isNewTemplate(final TemplateSource templateSource)
          throws InvalidDataException {
        if (templateSource == null)
          throw new IllegalArgumentException("templateSource is null");

        final Integer templateId = templateSource.getTemplateId();

        // put always records the newest source. For example, for id 256 the sequence A, A, B, A
        // yields A, skips the second A, yields B, then yields A again because the last one seen is
        // B.
        final TemplateSource old = seenTemplateSourcesMap.put(templateId, templateSource);
        return (old == null) || !old.equals(templateSource);
      }

      @Override
      public void dispose() {
        try {
          if (templateSources != null) {
            templateSources.dispose();
            templateSources = null;
          }
          exporterSegments.dispose();
        } finally {
          super.dispose();
        }
      }
    };
  }


  /**
   * Builds the flow record reader for one band from its raw flow template and flow record packets.
   */
  private ResourceIterator<DataRecord> queryFlowRecordsImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final RecordFilter recordFilter,
      final DataRecordProcessor optionsProcessor,
      TemplateCache templateCache,
      final long startMillis,
      final long endMillis,
      final boolean includeCachedOptionsRecords,
      final FlowStoreQueryTracer queryTracer) {
    if (dataSource == null)
      throw new IllegalArgumentException("dataSource is null");
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis must not be greater than endMillis");
    else
      if (startMillis == endMillis)
        return CollectionUtils.emptyResourceIterator();

    // A band without a shared cache gets a new TemplateCache, which only this band's reader uses.
    if (templateCache == null)
      templateCache = new TemplateCache();

    // The search reaches back past the matching segments when cached options records are wanted or
    // a time filter may skip the segment holding the needed templates.
    final boolean includePrecedingPacketsInSegment = includeCachedOptionsRecords || (timeFilter != null);  // may include preceding options records

    final ResourceIterator<RawFlowPacket> iter =
        queryRawPacketsImpl(
            dataSource,
            bandPath,
            startMillis,
            endMillis,
            timeFilter,
            templateFilter,
            true,  // flow templates
            true,  // flow records
            false, // options templates
            false, // options records
            true,  // include preceding packets in segment
            includePrecedingPacketsInSegment, // use preceding segment for segments with no matches and preserve last segment for each mount
            includePrecedingPacketsInSegment,
            queryTracer);

    // Receives startMillis, so packets read from before the window can supply templates while
    // their records are excluded.
    return FlowStoreCommonOps.readFlowRecords(instanceName, iter, timeFilter, templateFilter, recordFilter, optionsProcessor, templateCache, startMillis, packetErrorHandler);
  }


  /**
   * Builds the options record reader for one band from the segments that hold options templates
   * and options records.
   */
  private ResourceIterator<DataRecord> queryOptionsRecordsImpl(
      final DataSource dataSource,
      final BandPath<String, ExporterId> bandPath,
      final TimeFilter timeFilter,
      final TemplateFilter templateFilter,
      final RecordFilter recordFilter,
      TemplateCache templateCache,
      final long startMillis,
      final long endMillis,
      final boolean includeCachedOptionsRecords,
      final FlowStoreQueryTracer queryTracer) {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    if (startMillis > endMillis)
      throw new IllegalArgumentException("startMillis must not be greater than endMillis");
    else if (startMillis == endMillis)
      return CollectionUtils.emptyResourceIterator();

    // A band without a shared cache gets a new TemplateCache, which only this band's reader uses.
    if (templateCache == null)
      templateCache = new TemplateCache();

    // With cached options records requested, the lookup may return earlier segments and each
    // mount's last segment, so options data sent before the window is still found.
    final ResourceIterator<ExporterSegment> exporterSegments = queryExporterSegmentsImpl2(
        dataSource, bandPath,
        startMillis, endMillis,
        timeFilter, templateFilter,
        false, // flow templates
        false, // flow records
        true,  // options templates
        true,  // options records
        includeCachedOptionsRecords, // use preceding segment if no segments match
        includeCachedOptionsRecords, // preserve last segment for each mount
        queryTracer);

    // Unlike the flow record reader, this one receives the segment iterator itself and reads the
    // segments directly.
    return FlowStoreCommonOps.readOptionsRecords(instanceName, bandPath, exporterSegments, timeFilter, templateFilter, recordFilter, templateCache, startMillis, endMillis, includeCachedOptionsRecords, queryTracer, packetErrorHandler);
  }


  /**
   * Logs packet processing errors at most once per throttle interval and counts the errors that
   * were suppressed.
   */
  @ThreadSafe
  private class LoggingPacketErrorHandler implements PacketErrorHandler {
    /**
     * Human-readable form of the throttle interval, computed once and reused in every log message.
     */
    private final String formattedInterval = new TimeIntervalFormat().format(PACKET_ERROR_THROTTLE_INTERVAL_MILLIS);
    /**
     * Starts at Long.MIN_VALUE, so the first error is always logged: Long.MIN_VALUE plus 300,000
     * is below any current time.
     */
    private final AtomicLong lastLoggedTime = new AtomicLong(Long.MIN_VALUE);
    /**
     * Number of errors suppressed since the last logged message.
     */
    private final AtomicInteger throttledCount = new AtomicInteger();

    /**
     * Only errors that pass the throttle are logged, each with the exception attached.
     */
    @Override
    public void handleError(final String message, final Exception exception) {
      if (shouldLog()) {
        // Reads and resets the suppressed count in one atomic step, so each suppressed error is
        // reported in at most one message.
        final long count = throttledCount.getAndSet(0);
        LOGGER.warn(String.format("[%s] error in flow packet processing: %s (flow packet error logging was throttled %,d times in within the last %s)", instanceName, message, count, formattedInterval), exception);
      }
    }

    /**
     * Decides whether this error may be logged now; a false result counts it as suppressed.
     */
    private boolean shouldLog() {
      final long now = System.currentTimeMillis();
      final long last = lastLoggedTime.get();
      // The interval must have passed since the last log, and the compare-and-set lets only one of
      // several racing threads claim the slot, so two threads seeing the same old value log once
      // between them.
      if ((last + PACKET_ERROR_THROTTLE_INTERVAL_MILLIS < now) && lastLoggedTime.compareAndSet(last, now))
        return true;
      else {  // throttled
        // Covers both an error inside the interval and a thread that lost the compare-and-set
        // race.
        throttledCount.incrementAndGet();
        return false;
      }
    }
  }

}
