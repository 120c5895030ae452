/*
 * Groups incoming flow records into time bins of 300000 ms (five minutes), runs each bin's
 * aggregation on a shared, bounded thread pool, and hands finished bins to a dedicated writer
 * thread that stores their results in the long-term report store. Records arrive through accept,
 * which drops them until a snapshot of operational info has been loaded. That snapshot holds the
 * exporter filter, report configs, NBAR names, interface info and sampler ratios. After that,
 * accept routes each record into the current bin, or rolls over to a new bin when a record reaches
 * the bin's end. Snapshots are reloaded in the background, at most one at a time, and the latest
 * one is taken up at each rollover. close flushes the open bin, stops the writer and waits for it
 * to finish.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.PriorityThreadFactory;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.util.FlowSamplerUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterForProcessingResolved;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlowSamplerOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.dashboard.NodeFlowLongTermReportConfigOperationalInfo;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowLongTermReportConfigService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * accept, close and setServerNodeDistributionService are meant to be called from one feeding
 * thread. The only state crossing threads is the zero-capacity hand-off queue to the writer thread
 * and the two atomics used by background reloads.
 */
@NotThreadSafe
public class StreamingAggregationCoordinator implements Consumer<List<DataRecord>>
{
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Sizes everything from the CPU count. For example, with 8 processors the pool has 8 threads,
    * at most 32 tasks can wait in its queue, and each bin may have 8 tasks in flight.
    */
   private static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
   private static final int AGGREGATION_THREAD_POOL_SIZE = PROCESSOR_COUNT;
   private static final int MAX_ENQUEUED_AGGREGATION_TASKS = 4 * AGGREGATION_THREAD_POOL_SIZE;
   private static final int MAX_CONCURRENT_TASKS_PER_DISPATCHER = AGGREGATION_THREAD_POOL_SIZE;
   /**
    * Aggregation threads run one step below normal priority, so they yield to normal-priority work
    * under contention.
    */
   private static final int AGGREGATION_THREAD_PRIORITY = Thread.NORM_PRIORITY - 1;
   /**
    * Static, so one pool is shared by every coordinator instance. A full work queue makes
    * submitters block rather than have their tasks rejected (see createBlockingExecutor).
    */
   private static final Executor AGGREGATION_EXECUTOR = createBlockingExecutor(
         new SequentialNameThreadFactory(
               "StreamingAggregationTask",
               new PriorityThreadFactory(AGGREGATION_THREAD_PRIORITY)),
         AGGREGATION_THREAD_POOL_SIZE,
         MAX_ENQUEUED_AGGREGATION_TASKS);

   /**
    * Width of each bin. It is also the shift applied in createBin to the window computed by
    * NFUtils.
    */
   private static final long BIN_DURATION_MILLIS = 300000L;

   private static final int MAX_ENQUEUED_WRITE_PENDING_BINS = 0;

   private final NodeId nodeId;
   private final SdfConfigManager configManager;
   private final FlowStore flowStore;
   private final FlowLongTermReportConfigService longTermReportConfigService;
   private final FlexLongTermReportStore longTermStore;
   private final LiveActionPerformanceInfoService performanceInfoService;
   private final CountryLookup countryLookup;
   private final PortAssignmentsManager portAssignmentsManager;
   private final CustomApplicationResolver customApplicationResolver;
   private final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver;
   private final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver;
   private final DynamicCustomApplicationManager dynamicCustomApplicationManager;
   private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;
   private final UserDefinedEntityProperties userDefinedEntityProperties;
   private final SiteResolver siteResolver;
   private final WanService wanService;
   private final CapacityService capacityService;
   private final UserDefinedSampleRatioService userDefinedSampleRatioService;
   /**
    * Stays null until setServerNodeDistributionService is called. Bins created before that call
    * receive null.
    */
   private ServerNodeDistributionService serverNodeDistributionService = null;

   /**
    * Bin receiving records right now. It is null before the first non-empty batch after
    * operational info is available, and again after close.
    */
   private StreamingAggregationBin currentBin;
   /**
    * Snapshot used by the current bin. Once set it never goes back to null, because
    * nextOperationalInfo is only ever replaced by a newly loaded, non-null snapshot.
    */
   private OperationalInfo currentOperationalInfo;
   /**
    * Most recently loaded snapshot, published by whichever thread ran refreshOperationalInfo. It
    * is read by accept at startup and at each rollover.
    */
   private final AtomicReference<OperationalInfo> nextOperationalInfo = new AtomicReference<>();
   /**
    * True while a background reload is queued or running. It keeps at most one reload in flight.
    */
   private final AtomicBoolean loadingOperationalInfo = new AtomicBoolean();

   private final Thread storeWriterThread;
   private boolean closed;

   /**
    * A SynchronousQueue has no capacity, so each put in accept or close waits until the writer
    * thread is ready to take the element. A rollover therefore blocks while the writer is still
    * storing the previous bin. Elements are wrapped in ImmutableSingleton because blocking queues
    * reject null; a singleton holding null is the stop signal.
    */
   private final BlockingQueue<ImmutableSingleton<StreamingAggregationBin>> writePendingBins
         = new SynchronousQueue<>();

   public StreamingAggregationCoordinator(NodeId nodeId,
                                          SdfConfigManager configManager,
                                          FlowStore flowStore,
                                          FlowLongTermReportConfigService longTermReportConfigService,
                                          FlexLongTermReportStore longTermStore,
                                          LiveActionPerformanceInfoService performanceInfoService,
                                          CountryLookup countryLookup,
                                          PortAssignmentsManager portAssignmentsManager,
                                          CustomApplicationResolver customApplicationResolver,
                                          ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                          NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                          DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                          KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                          UserDefinedEntityProperties userDefinedEntityProperties,
                                          SiteResolver siteResolver,
                                          WanService wanService,
                                          CapacityService capacityService,
                                          UserDefinedSampleRatioService userDefinedSampleRatioService)
   {
      ValidationUtils.checkNull(nodeId);
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(flowStore);
      ValidationUtils.checkNull(longTermReportConfigService);
      ValidationUtils.checkNull(longTermStore);
      ValidationUtils.checkNull(performanceInfoService);
      ValidationUtils.checkNull(countryLookup);
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(viptelaDpiApplicationResolver);
      ValidationUtils.checkNull(dynamicCustomApplicationResolver);
      ValidationUtils.checkNull(dynamicCustomApplicationManager);
      ValidationUtils.checkNull(appGroupProperties);
      ValidationUtils.checkNull(userDefinedEntityProperties);
      ValidationUtils.checkNull(siteResolver);
      ValidationUtils.checkNull(wanService);
      ValidationUtils.checkNull(capacityService);
      ValidationUtils.checkNull(userDefinedSampleRatioService);

      this.nodeId = nodeId;
      this.configManager = configManager;
      this.flowStore = flowStore;
      this.longTermReportConfigService = longTermReportConfigService;
      this.longTermStore = longTermStore;
      this.performanceInfoService = performanceInfoService;
      this.countryLookup = countryLookup;
      this.portAssignmentsManager = portAssignmentsManager;
      this.customApplicationResolver = customApplicationResolver;
      this.viptelaDpiApplicationResolver = viptelaDpiApplicationResolver;
      this.dynamicCustomApplicationResolver = dynamicCustomApplicationResolver;
      this.dynamicCustomApplicationManager = dynamicCustomApplicationManager;
      this.appGroupProperties = appGroupProperties;
      this.userDefinedEntityProperties = userDefinedEntityProperties;
      this.siteResolver = siteResolver;
      this.wanService = wanService;
      this.capacityService = capacityService;
      this.userDefinedSampleRatioService = userDefinedSampleRatioService;

      // Tries a first load synchronously, so if the operational info is ready at construction, the
      // first accept can use it immediately. Failure here is logged or suppressed, not thrown.
      refreshOperationalInfo();

      // Writer loop: takes bins one at a time and writes each one. A failure in one bin is logged
      // and the loop moves on to the next bin. The loop exits only when close sends the null
      // singleton.
      this.storeWriterThread = new Thread(
            () -> {
               StreamingAggregationBin bin;

               while ((bin = ThreadUtils.takeUninterruptibly(writePendingBins).get()) != null)
               {
                  try
                  {
                     writeToLongTermStore(bin);

                     LOGGER.info(String.format(
                           "wrote aggregation results for time range [%tT, %tT) to long-term store",
                           bin.getStartTimeMillis(),
                           bin.getEndTimeMillis()));
                  }
                  catch (Exception e)
                  {
                     LOGGER.info(String.format(
                           "failed to write aggregation results for time range [%tT, %tT) to long-term store!",
                           bin.getStartTimeMillis(),
                           bin.getEndTimeMillis()),
                           e);
                  }
               }
            },
            StreamingAggregationCoordinator.class.getSimpleName() + ".StoreWriter");

      this.storeWriterThread.start();
   }

   /**
    * Loads a fresh snapshot and publishes it via getAndSet. On failure the previously published
    * snapshot stays in place. The result is null only before the first success, so "INITIAL" is
    * logged once.
    */
   private void refreshOperationalInfo()
   {
      try
      {
         long startNanos = System.nanoTime();
         OperationalInfo operationalInfo = loadOperationalInfo(configManager,
                                                               userDefinedSampleRatioService,
                                                               flowStore,
                                                               longTermReportConfigService,
                                                               performanceInfoService);
         long elapsedNanos = System.nanoTime() - startNanos;

         OperationalInfo lastOperationalInfo = nextOperationalInfo.getAndSet(operationalInfo);

         if (lastOperationalInfo == null)
         {
            LOGGER.info("loaded INITIAL operational info");
         }

         LOGGER.info(String.format("loaded operational info in %,.1f ms", elapsedNanos / 1_000_000.0));
      }
      catch (OperationalInfoUnavailableException e)
      {
         //suppress exception
      }
      catch (Exception e)
      {
         LOGGER.error("failed to load operational info", e);
      }
   }

   /**
    * The compareAndSet lets only one caller start a reload. Calls made while a reload is in flight
    * are dropped, not queued. The finally block clears the flag even if the reload throws, so
    * later requests are not locked out.
    */
   private void refreshOperationalInfoAsync()
   {
      if (loadingOperationalInfo.compareAndSet(false, true))
      {
         ThreadManagement.getSharedExecutorService().execute(
               () ->
               {
                  try
                  {
                     refreshOperationalInfo();
                  }
                  finally
                  {
                     loadingOperationalInfo.set(false);
                  }
               });
      }
   }

   @Override
   public void accept(List<DataRecord> records)
   {
      // A null list throws before anything else. A closed coordinator throws
      // IllegalStateException. An empty list returns before the operational-info check, so it
      // triggers no reload request.
      ValidationUtils.checkNull(records);

      if (closed)
      {
         throw new IllegalStateException(StreamingAggregationCoordinator.class.getSimpleName() + " is closed!");
      }

      if (records.isEmpty())
      {
         return;
      }

      // Until a snapshot has ever loaded, whole batches are discarded, and each discarded batch
      // asks for another background load. Once promoted, this block is never entered again.
      if (currentOperationalInfo == null)
      {
         //has the operational info been loaded yet?

         OperationalInfo nextOperationalInfo = this.nextOperationalInfo.get();

         if (nextOperationalInfo == null)
         {
            //no, we'll have to skip this set of records

            //request another attempt to load the operational info, then leave early

            refreshOperationalInfoAsync();

            return;
         }
         else
         {
            //yes - let's promote it be the current operational info

            currentOperationalInfo = nextOperationalInfo;
         }
      }

      // The first bin is placed by the time of the first record in the first accepted batch.
      if (currentBin == null)
      {
         currentBin = createBin(currentOperationalInfo,
                                records.get(0).getTimeMillis());
      }

      for (int i = 0; i < records.size(); ++i)
      {
         DataRecord record = records.get(i);
         long recordTimeMillis = record.getTimeMillis();

         // Records are expected in non-decreasing time order. Anything older than the open bin is
         // logged and dropped, because that bin's predecessor may already be with the writer.
         if (recordTimeMillis < currentBin.getStartTimeMillis())
         {
            //this record is too old - ignore

            LOGGER.error(String.format(
                  "ignoring out-of-order record with time %tc before current bin with time range [%tc, %tc)",
                  recordTimeMillis,
                  currentBin.getStartTimeMillis(),
                  currentBin.getEndTimeMillis()));
         }
         else
         {
            // Rolls over when a record reaches the bin's end. The new bin is placed from this
            // record's own time, so a jump across several bin widths creates one bin at the
            // record's time, not the empty bins in between. The put blocks until the writer takes
            // the old bin. The new bin takes whatever snapshot is newest, then a reload is
            // requested so the following bin can pick up fresher info.
            if (recordTimeMillis >= currentBin.getEndTimeMillis())
            {
               //this record is in the next bin (or later) - need to close this bin and create a new one

               ThreadUtils.putUninterruptibly(writePendingBins, new ImmutableSingleton<>(currentBin));

               currentOperationalInfo =  nextOperationalInfo.get(); //always non-null at this point

               currentBin = createBin(currentOperationalInfo, recordTimeMillis);

               refreshOperationalInfoAsync();
            }

            // A record is aggregated only if its exporter passes the snapshot's filter and it is a
            // flow record. Other records still advance the bin timeline above.
            if (currentOperationalInfo.shouldProcess(record) && record.isFlowRecord())
            {
               currentBin.submit(record);
            }
         }
      }
   }

   /**
    * Repeated calls do nothing. The open bin, if any, is handed off first. Then the null stop
    * signal is put, which waits until the writer has finished that bin and is taking again. The
    * join then waits for the writer thread to exit, so every bin queued before close has been
    * written, or its failure logged, when close returns.
    */
   public void close()
   {
      if (!closed)
      {
         closed = true;

         if (currentBin != null)
         {
            ThreadUtils.putUninterruptibly(writePendingBins, new ImmutableSingleton<>(currentBin));

            currentBin = null;
         }

         ThreadUtils.putUninterruptibly(writePendingBins, new ImmutableSingleton<>(null)); //terminate writer thread

         ThreadUtils.joinUninterruptibly(storeWriterThread);
      }
   }

   /**
    * Rejects null. The value is read only when a bin is created, so it affects later bins only.
    */
   public void setServerNodeDistributionService(
         ServerNodeDistributionService serverNodeDistributionService)
   {
      ValidationUtils.checkNull(serverNodeDistributionService);

      this.serverNodeDistributionService = serverNodeDistributionService;
   }

   /**
    * Builds a bin bound to the given snapshot. The bin's time range is the window NFUtils returns
    * for timeMillis, shifted forward by one bin width. For example, if that window is [600000,
    * 900000), the bin covers [900000, 1200000).
    */
   private StreamingAggregationBin createBin(OperationalInfo operationalInfo,
                                             long timeMillis)
   {
      ValidationUtils.checkNull(operationalInfo);

      long executionStartNanos = System.nanoTime();

      Pair<Long, Long> lastStartAndEndTime = NFUtils.getStartAndEndTime(timeMillis, BIN_DURATION_MILLIS);
      long startTimeMillis = lastStartAndEndTime.getFirst() + BIN_DURATION_MILLIS;
      long endTimeMillis = lastStartAndEndTime.getSecond() + BIN_DURATION_MILLIS;

      // A null accept-set means every configured exporter passes, and an empty set is passed to
      // the bin in that case. Otherwise each exporter id is converted to a device serial, and ids
      // whose conversion yields null are dropped.
      Set<DeviceSerial> deviceSerials = operationalInfo.exporterIdsToAccept != null
            ? operationalInfo.exporterIdsToAccept.stream()
            .map(ExporterId::toDeviceSerialNoException)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet())
            : CollectionUtils.emptyImmutableSet();

      StreamingAggregationBin bin = new StreamingAggregationBin(
            AGGREGATION_EXECUTOR,
            MAX_CONCURRENT_TASKS_PER_DISPATCHER,
            startTimeMillis,
            endTimeMillis,
            deviceSerials,
            operationalInfo.resolvedLongTermReportConfigsAndFilters,
            countryLookup,
            portAssignmentsManager,
            customApplicationResolver,
            viptelaDpiApplicationResolver,
            dynamicCustomApplicationResolver,
            dynamicCustomApplicationManager,
            appGroupProperties,
            userDefinedEntityProperties,
            siteResolver,
            wanService,
            serverNodeDistributionService,
            operationalInfo.combinedNbarIdIntToNameMap,
            operationalInfo.deviceToInterfaceInfoMap,
            operationalInfo.flowSamplerMap,
            performanceInfoService,
            capacityService);

      double executionElapsedSeconds = (System.nanoTime() - executionStartNanos) / 1_000_000_000.0;

      LOGGER.info(String.format("created bin for time range [%tT, %tT) in %,.1f s",
                                startTimeMillis,
                                endTimeMillis,
                                executionElapsedSeconds));

      return bin;
   }

   /**
    * Builds a fixed-size pool whose core and maximum sizes are equal, so no extra threads are ever
    * added. Because the queue's offer blocks when full, execute waits for space instead of
    * rejecting the task. The keep-alive time has no effect, since core threads are not timed out
    * by default.
    */
   private static Executor createBlockingExecutor(ThreadFactory threadFactory,
                                                  int threadPoolSize,
                                                  int workQueueCapacity)
   {
      ValidationUtils.checkNull(threadFactory);

      BlockingQueue<Runnable> workQueue = new BlockOnOfferQueue<>(workQueueCapacity);

      return new ThreadPoolExecutor(threadPoolSize,
                                    threadPoolSize,
                                    0, TimeUnit.MILLISECONDS,
                                    workQueue,
                                    threadFactory);
   }

   /**
    * Assembles a snapshot from the long-term config service, the configured devices and two
    * flow-store queries. It throws OperationalInfoUnavailableException if the config service has
    * no operational info yet. Any other failure propagates to refreshOperationalInfo, which logs
    * it.
    */
   private static OperationalInfo loadOperationalInfo(SdfConfigManager configManager,
                                                      UserDefinedSampleRatioService userDefinedSampleRatioService,
                                                      FlowStore flowStore,
                                                      FlowLongTermReportConfigService longTermReportConfigService,
                                                      LiveActionPerformanceInfoService performanceInfoServiceImpl) throws OperationalInfoUnavailableException
   {
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(userDefinedSampleRatioService);
      ValidationUtils.checkNull(flowStore);
      ValidationUtils.checkNull(longTermReportConfigService);
      ValidationUtils.checkNull(performanceInfoServiceImpl);

      // Taken once, so the NBAR and sampler queries both run against the same instant.
      long now = System.currentTimeMillis();

      NodeFlowLongTermReportConfigOperationalInfo operationalInfo = longTermReportConfigService.getOperationalInfo();

      if (operationalInfo == null)
      {
         throw new OperationalInfoUnavailableException();
      }

      ResolvedLongTermReportConfigFilterForProcessingResolved resolvedLongTermReportConfigFilterForProcessingResolved
            = operationalInfo.getResolvedLongTermReportConfigFilterForProcessingResolved();
      DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = operationalInfo.getDeviceToInterfaceInfoMap();

      List<ResolvedLongTermReportConfigFilter> resolvedLongTermReportConfigsAndFilters
            = operationalInfo.getResolvedLongTermReportConfigFilterForProcessingResolved().getLongTermReportConfigFilters();
      Set<ExporterId> allExporterIds = configManager.getDeviceSerials().stream()
            .map(ExporterId::fromDeviceSerial)
            .collect(Collectors.toSet());

      Set<ExporterId> filteredExporterIds = new HashSet<>();
      // Builds the union of exporters that any config needs. A config without a filter contributes
      // every configured exporter. For example, with devices {A, B, C}, configs filtered to {A}
      // and {B} give {A, B}. Adding one unfiltered config gives {A, B, C}.
      for (ResolvedLongTermReportConfigFilter resolvedLongTermReportConfigFilter : resolvedLongTermReportConfigFilterForProcessingResolved.getLongTermReportConfigFilters())
      {
         if (resolvedLongTermReportConfigFilter.hasFilter())
         {
            filteredExporterIds.addAll(resolvedLongTermReportConfigFilter.getFilterExporterIds());
         }
         else
         {
            filteredExporterIds.addAll(allExporterIds);
         }
      }

      // Scopes both option queries below to the exporters that some config needs.
      QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevicesAsExporterIds(filteredExporterIds);

      // If the union covers every configured exporter, no filter is applied (null). With no
      // configs at all and at least one device, the union is empty and not null, so shouldProcess
      // rejects every record.
      Set<ExporterId> exporterIdsToAccept = filteredExporterIds.containsAll(allExporterIds)
            ? null
            : filteredExporterIds;

      Map<ByteBuffer, String> combinedNbarIdIntToNameMap;

      {
         long startNanos = System.nanoTime();

         // Fetches NBAR id-to-name mappings for the scoped exporters. These are used by the bins
         // to name applications.
         NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(flowStore, now, queryPath, performanceInfoServiceImpl);

         NFNbarQueryResult nbarQueryResult = nfNbarQueryTask.call();

         combinedNbarIdIntToNameMap = nbarQueryResult.getCombinedNbarIdToNameMap();

         long elapsedNanos = System.nanoTime() - startNanos;

         LOGGER.info(String.format("performed nbar options query in %,.1f ms", elapsedNanos / 1_000_000.0));
      }

      ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;

      {
         long startNanos = System.nanoTime();

         // Sampler ratios reported by devices are merged with user-defined per-device ratio
         // settings by FlowSamplerUtils to give the map passed to bins.
         NFFlowSamplerOptionsQueryTask nfFlowSamplerOptionsQueryTask = new NFFlowSamplerOptionsQueryTask(flowStore, now, queryPath);

         ImmutableMap<FlowSampler, Integer> flowSampleMapFromDevice = nfFlowSamplerOptionsQueryTask.call();

         ImmutableMap<DeviceSerial, Integer> userDefinedSamplerRatioSettingsMap = userDefinedSampleRatioService.getSettings();

         flowSamplerMap = FlowSamplerUtils.getFlowSamplerMap(flowSampleMapFromDevice, userDefinedSamplerRatioSettingsMap);

         long elapsedNanos = System.nanoTime() - startNanos;

         LOGGER.info(String.format("performed flow sampler options query in %,.1f ms", elapsedNanos / 1_000_000.0));
      }

      return new OperationalInfo(exporterIdsToAccept,
                                 resolvedLongTermReportConfigsAndFilters,
                                 combinedNbarIdIntToNameMap,
                                 deviceToInterfaceInfoMap,
                                 flowSamplerMap);
   }

   /**
    * Runs on the writer thread. It blocks until the bin's aggregation tasks finish, then stores
    * each report config's result in the path-resolution cache, stamped with the bin's end time.
    * Any exception propagates to the writer loop's catch block.
    */
   private void writeToLongTermStore(StreamingAggregationBin bin)
   {
      ValidationUtils.checkNull(bin);

      try
      {
         for (ImmutablePair<ResolvedLongTermReportConfig, AggregationResult> pair : bin.waitForCompletion())
         {
            ResolvedLongTermReportConfig reportConfig = pair.getFirst();
            AggregationResult aggregationResult = pair.getSecond();

            // Converts cumulative processing nanoseconds to milliseconds with truncation. For
            // example, 1999999 ns logs as 1 ms.
            long aggregationTimeMillis = Duration
                  .ofNanos(aggregationResult.getProcessingTimeNanos())
                  .toMillis();

            ReportDefinition reportDefinition = reportConfig.getReportDefinition();
            // Uses the first path-resolution key maker's template when one exists, and otherwise
            // the first flex key maker's. If a definition has neither, the array access throws and
            // the remaining configs of this bin are skipped.
            Template keyTemplate = (reportDefinition.getPathResolutionFlexKeyMakers().length > 0)
                  ? reportDefinition.getPathResolutionFlexKeyMakers()[0].getKeyTemplate()
                  : reportDefinition.getFlexKeyMakers()[0].getKeyTemplate();

            long executionStartTimeNanos = System.nanoTime();

            long cachedEntries = longTermStore.addToPathResolutionCache(reportDefinition,
                                                                        reportConfig.getFlowTechnologyType(),
                                                                        bin.getEndTimeMillis(),
                                                                        keyTemplate,
                                                                        aggregationResult.getAggregateDataList(),
                                                                        aggregationResult.getMetadata());

            long executionElapsedTimeMillis = Duration
                  .ofNanos(System.nanoTime() - executionStartTimeNanos)
                  .toMillis();

            LOGGER.info(String.format(
                  "wrote aggregation results for report type: %s, " +
                  "flow tech type: %s, " +
                  "cached entries: %,d, " +
                  "cumulative aggregation time: %,d ms, " +
                  "insertion time: %,d ms",
                  reportDefinition.getReportType(),
                  reportConfig.getFlowTechnologyType().getDisplayName(),
                  cachedEntries,
                  aggregationTimeMillis,
                  executionElapsedTimeMillis));
         }
      }
      finally
      {
         // Records the bin's end time as processed even when waiting or writing failed, so the
         // processed mark always advances past a bin once the writer has taken it.
         longTermReportConfigService.setLastEndTimeProcessed(nodeId, bin.getEndTimeMillis());
      }
   }

   /**
    * Immutable snapshot shared by one or more bins. It is replaced as a whole, never modified. A
    * null exporterIdsToAccept means every exporter is accepted.
    */
   private static class OperationalInfo
   {
      private final ImmutableSet<ExporterId> exporterIdsToAccept;
      private final ImmutableList<ResolvedLongTermReportConfigFilter> resolvedLongTermReportConfigsAndFilters;
      private final ImmutableMap<ByteBuffer, String> combinedNbarIdIntToNameMap;
      private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;
      private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;

      public OperationalInfo(Set<ExporterId> exporterIdsToAccept,
                             List<ResolvedLongTermReportConfigFilter> resolvedLongTermReportConfigsAndFilters,
                             Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                             DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                             ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap)
      {
         ValidationUtils.checkNull(resolvedLongTermReportConfigsAndFilters);
         ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
         ValidationUtils.checkNull(deviceToInterfaceInfoMap); //exporterIdsToAccept can be null

         this.exporterIdsToAccept = (exporterIdsToAccept != null)
               ? CollectionUtils.toImmutableSet(exporterIdsToAccept)
               : null;
         this.resolvedLongTermReportConfigsAndFilters = CollectionUtils.toImmutableList(resolvedLongTermReportConfigsAndFilters);
         this.combinedNbarIdIntToNameMap = CollectionUtils.toImmutableMap(combinedNbarIdIntToNameMap);
         this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
         this.flowSamplerMap = flowSamplerMap;
      }

      /**
       * Accepts every record when no exporter filter is set. Otherwise it accepts only records
       * whose exporter id is in the set.
       */
      public boolean shouldProcess(DataRecord record)
      {
         ValidationUtils.checkNull(record);

         return exporterIdsToAccept == null
               || exporterIdsToAccept.contains(record.getExporterId());
      }
   }

   //makes the executor block the submitting thread when the work queue is full instead of rejecting the task
   private static class BlockOnOfferQueue<E> extends ArrayBlockingQueue<E>
   {
      public BlockOnOfferQueue(int capacity)
      {
         super(capacity);
      }

      /**
       * ThreadPoolExecutor hands tasks to the queue through offer, so blocking on put here
       * throttles submitters. On interrupt it restores the flag and returns false. The executor
       * then tries to add a thread beyond its maximum, fails, and passes the task to its rejection
       * handler.
       */
      @Override
      public boolean offer(E e)
      {
         try
         {
            put(e);

            return true;
         }
         catch (InterruptedException ie)
         {
            Thread.currentThread().interrupt();

            return false;
         }
      }
   }

   /**
    * Signals that the config service has no operational info yet. It carries no message because
    * refreshOperationalInfo discards it without logging.
    */
   private static class OperationalInfoUnavailableException extends Exception
   {
   }
}
