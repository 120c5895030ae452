/*
 * Runs flex-key aggregation in parallel for one report: each fill call wraps a batch of data
 * records for a time bin into a task on a fixed pool of ten workers. Each worker hands the
 * records, the bin's start and end times and the report settings captured at construction to a
 * shared aggregator task, which reports through the result processor. A monitor thread watches the
 * pool from construction onwards. The thread's own run method only blocks until terminateThread or
 * cancel releases it, so its lifetime marks how long the dispatcher is in use.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregationDispatcherThread extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Once set, fill stops accepting new batches.
	 */
	private final AtomicBoolean isTerminateRequested = new AtomicBoolean(false);
	private final AtomicBoolean isCanceled = new AtomicBoolean(false);
	private final ThreadFactory threadFactory;
	private final ExecutorService executorService;

	private final ThreadPoolMonitor threadPollMonitor;

	private final FlexKeyAggregatorTask flexKeyAggregatorTask;
	private final NodeId nodeId;
	private final LiveActionPerformanceInfoService performanceInfoService;
	private final ReportDefinition reportDefinition;
	private final boolean isOnlyUnknown;
	private final boolean isAndProcessing;
	private final boolean useReportFlowValidator;
	private final boolean isUsingLongTermStore;
	private final Filter filter;
	private final TimeFilter timeFilter;
	private final FlexKeyMakerFilterPairs flexKeyMakerPairs;
	private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
	private final DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter;

	/**
	 * Released by terminateThread or cancel; run waits on it, so the thread ends only after one of
	 * them is called.
	 */
	private final CountDownLatch runLatch;

	public FlexKeyAggregationDispatcherThread(final NodeId nodeId,
											  final FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor,
											  final String monitorName,
											  final int oneHundredMillisecondDelay,
											  final ReportDefinition reportDefinition,
											  final boolean isOnlyUnknown,
											  final boolean isAndProcessing,
											  final boolean useReportFlowValidator,
											  final boolean isUsingLongTermStore,
											  final Filter filter,
											  final TimeFilter timeFilter,
											  final FlexKeyMakerFilterPairs flexKeyMakerPairs,
											  final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
											  final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
											  final DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
											  final LiveActionPerformanceInfoService performanceInfoService) {
		// The latch is created before any validation so that it exists even if construction fails
		// partway.
		runLatch = new CountDownLatch(1);

		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
		ValidationUtils.checkNull(reportDefinition);
		ValidationUtils.checkNull(filter);
		ValidationUtils.checkNull(flexKeyMakerPairs);
		ValidationUtils.checkNull(flexIntervalDataInstanceFactory);
		ValidationUtils.checkNull(performanceInfoService);

		this.nodeId = nodeId;
		this.reportDefinition = reportDefinition;
		this.isOnlyUnknown = isOnlyUnknown;
		this.isAndProcessing = isAndProcessing;
		this.useReportFlowValidator = useReportFlowValidator;
		this.isUsingLongTermStore = isUsingLongTermStore;

		this.filter = filter;
		this.timeFilter = timeFilter;
		this.flexKeyMakerPairs = flexKeyMakerPairs;
		this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
		this.deviceToInterfaceInfoMapForFilter = deviceToInterfaceInfoMapForFilter;
		this.performanceInfoService = performanceInfoService;

		this.threadFactory = new SequentialNameThreadFactory("AggregationThreadTask", Executors.defaultThreadFactory());
		// Ten core and ten maximum threads with a bounded queue of 100 tasks; once the queue is
		// full, further submissions go to the rejection handler built with the report name.
		this.executorService = new ThreadPoolExecutor(10, 10,
				10000L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(100), threadFactory, new CallerRunsPolicyWithLog(reportDefinition.getReportName()));

		this.threadPollMonitor = new ThreadPoolMonitor(
				monitorName,
				(ThreadPoolExecutor) executorService,
				oneHundredMillisecondDelay);

		// The monitor thread starts here, in the constructor, not when this thread is started, so
		// it runs even if start is never called; terminateThread or cancel shuts it down.
		final Thread monitorThread = new Thread(threadPollMonitor, "ThreadPollMonitor");
		monitorThread.start();

		// A single aggregator task instance is shared by all pool workers, so every batch
		// aggregates into the same result processor.
		flexKeyAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor, flowSamplerMap);

		setName(this.getClass().getSimpleName());
	}

	public FlexKeyAggregationDispatcherThread(NodeId nodeId, FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor,
											  ReportDefinition reportDefinition, boolean isOnlyUnknown,
											  boolean isAndProcessing, boolean useReportFlowValidator,
											  boolean isUsingLongTermStore, Filter filter, TimeFilter timeFilter,
											  FlexKeyMakerFilterPairs flexKeyMakerPairs,
											  ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
											  FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
											  DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
											  final LiveActionPerformanceInfoService performanceInfoService) {
		// Uses a fixed monitor name and passes 500 as the monitor's delay argument.
		this(nodeId, flexKeyAggregatorResultProcessor,
				"FlexKeyAggregationDispatcherThread",
				500,
				reportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator, isUsingLongTermStore, filter, timeFilter,
				flexKeyMakerPairs, flowSamplerMap, flexIntervalDataInstanceFactory, deviceToInterfaceInfoMapForFilter,
				performanceInfoService);
	}

	/**
	 * Batches arriving after termination is requested are dropped without logging. A failure to
	 * submit is logged and the batch is lost, because the exception is not rethrown to the caller.
	 */
	public void fill(final AggregatorTaskQueueEntry aggregatorTaskQueueEntry) {
		if (!isTerminateRequested.get()) {
			try {
				executorService.execute(new RunAggregation(aggregatorTaskQueueEntry.getBinId(),
						aggregatorTaskQueueEntry.getDataRecords(),
						aggregatorTaskQueueEntry.getFilter(),
						aggregatorTaskQueueEntry.getTemplateFilter()));
			} catch (Exception e) {
				LOGGER.error("Unable to submit aggregation task to executor service", e);
			}
		}
	}

	/**
	 * Blocks new batches first, then lets queued and running tasks finish, waiting without
	 * interruption, before releasing the latch, so run returns only after all accepted work is
	 * done.
	 */
	public void terminateThread() {
		isTerminateRequested.set(true);
		executorService.shutdown();
		if (threadPollMonitor != null) {
			threadPollMonitor.shutdown();
		}
		ThreadUtils.awaitTerminationUninterruptibly(executorService);
		runLatch.countDown();
	}

	/**
	 * Unlike terminateThread, cancel tells the aggregator task to cancel and releases the latch at
	 * once. It shuts the pool down without waiting, so tasks may still be running after it
	 * returns.
	 */
	public void cancel() {
		isCanceled.set(true);
		flexKeyAggregatorTask.cancel();
		runLatch.countDown();
		executorService.shutdown();
		if (threadPollMonitor != null) {
			threadPollMonitor.shutdown();
		}
	}

	/**
	 * One batch of records for one time bin, with any per-batch filters; it runs on a pool thread.
	 */
	private class RunAggregation implements Runnable {

		private final List<DataRecord> dataRecords;
		private final Filter filter;
		private final TemplateFilter templateFilter;
		private final TimeFilter timeFilter;
		private final FlexKeyAggregatorBinId binId;

		private RunAggregation(FlexKeyAggregatorBinId binId, List<DataRecord> dataRecords, Filter filter,
							   TemplateFilter templateFilter) {
			this.dataRecords = dataRecords;
			// A batch without its own filter falls back to the dispatcher-wide filter, while the
			// time filter is always the dispatcher's.
			if (filter == null) {
				this.filter = FlexKeyAggregationDispatcherThread.this.filter;
			} else {
				this.filter = filter;
			}
			this.timeFilter = FlexKeyAggregationDispatcherThread.this.timeFilter;
			this.templateFilter = templateFilter;
			this.binId = binId;
		}

		@Override
		public void run() {
			// The bin supplies both the identity used to group results and the start and end times
			// that bound the aggregation.
			flexKeyAggregatorTask.aggregate(FlexKeyAggregationDispatcherThread.this.nodeId,
					dataRecords,
					binId,
					binId.getStartTime(),
					binId.getEndTime(),
					flexKeyMakerPairs,
					templateFilter,
					filter,
					timeFilter,
					deviceToInterfaceInfoMapForFilter,
					reportDefinition,
					isOnlyUnknown,
					isAndProcessing,
					useReportFlowValidator,
					isUsingLongTermStore,
					flexIntervalDataInstanceFactory,
					performanceInfoService);
		}
	}

	@Override
	public void run() {
		try {
			// If interrupted, the error is logged and the thread exits without the latch having
			// been released.
			runLatch.await();
		} catch (InterruptedException e) {
			LOGGER.error("count down latch interrupted", e);
		}
	}

}
