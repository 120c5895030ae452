/*
 * Runs analytics reports on a remote gRPC request handler and tracks their progress locally. Each
 * public report method turns its filters into a CreateReportTaskRequest and passes it to runQuery.
 * runQuery creates the task on the server, registers its id with the state manager, and returns a
 * FutureReportResult. When the caller calls get, it reads the task's final state from a latch and
 * then downloads the result tables page by page. A server-streaming watch call, started from the
 * constructor, feeds task updates into the same state manager. Every access to the state manager
 * runs as a task on one serializing executor, and a shutdown synchronizer gates the public methods
 * until close.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v2.AggregationType;
import com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest;
import com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest;
import com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters;
import com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest;
import com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest;
import com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse;
import com.melritix.analytics_api.request_handler.v2.ReportId;
import com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse;
import com.melritix.analytics_api.request_handler.v2.ReportResultType;
import com.melritix.analytics_api.request_handler.v2.ReportTask;
import com.melritix.analytics_api.request_handler.v2.RequestHandlerGrpc;
import com.melritix.analytics_api.request_handler.v2.TableMetadata;
import com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest;
import com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse;
import com.melritix.commons.concurrent.ReferenceLatch;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.grpc.TableUtils;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;
import com.melritix.commons.grpc.controller.GrpcControllerUtils;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.lanet.commons.analytics.AnalyticsReportTask;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.analytics.AnalyticsReportServiceStateManager.CompletedReportState;
import com.melritix.protobuf.table.v1.Row;
import com.melritix.protobuf.table.v1.Table;

import io.grpc.Channel;
import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.grpc.TimestampUtils.toTimestamp;
import static com.melritix.commons.text.StringUtils.isNullOrEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.analytics.OrderBy.descending;
import static com.melritix.lanet.commons.grpc.ResourceNameFormatters.REPORT_TASK;
import static com.melritix.lanet.commons.grpc.ResourceNameFormatters.REPORT_TASK_RESULT_METADATA;
import static com.melritix.lanet.commons.grpc.ResourceNameFormatters.REPORT_TASK_RESULT_TABLE_ROWS;
import static com.melritix.lanet.server.analytics.FilterExpressionV1GrpcUtils.createExpressionFilter;
import static com.melritix.lanet.server.analytics.RequestHandlerV2GrpcUtils.createDirectionFilter;
import static com.melritix.lanet.server.analytics.RequestHandlerV2GrpcUtils.createEntityFilter;
import static com.melritix.lanet.server.analytics.RequestHandlerV2GrpcUtils.createOrderBy;
import static com.melritix.lanet.server.analytics.RequestHandlerV2GrpcUtils.toJavaTask;

/**
 * Four report methods are not backed by the remote handler: runDscp, runSnmpBandwidthAnomalies,
 * runTopPredictions and runSnmpBandwidthPrediction. They throw UnsupportedOperationException
 * straight away, before any null or shutdown check, so they throw even after close.
 */
public class AnalyticsReportServiceV2ConfinedThreadImpl implements AnalyticsReportService
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Message of the IllegalStateException thrown by every gated method once
     * shutdownSynchronizer.acquire() refuses entry.
     */
    private static final String SHUTDOWN_MESSAGE = "AnalyticsReportServiceV2ConfinedThreadImpl is shut down";

    /**
     * Single queue that the code relies on to run submitted tasks one at a time. The stream
     * handling, task registration, local cancellation and close-time cleanup are all submitted
     * here, so none of them can touch stateManager at the same time.
     */
    private final SerializingExecutor executor = new SerializingExecutor("AnalyticsReportServiceV2ConfinedThreadImpl");

    /**
     * Used for the unary calls: create, result metadata, row paging and cancel. These calls block
     * whichever thread makes them, which is the caller's thread except during close.
     */
    private final RequestHandlerGrpc.RequestHandlerBlockingStub blockingStub;
    private final ServiceControllerContext context;

    /**
     * Long-lived stream of task updates. Its callbacks restart it through setupWatcher unless
     * shutdown has begun.
     */
    private final WatchReportTasksCaller watchReportTasksCaller;

    /**
     * Each gated public method acquires it on entry and releases it in a finally block. close
     * calls shutdownAndWait before anything else, and setupWatcher reads its state to stop stream
     * restarts.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Holds one completion latch per tracked task id. It is read and changed only inside tasks
     * running on executor, which is what the GuardedBy annotation records.
     */
    @GuardedBy(value = "executor")
    private final AnalyticsReportServiceStateManager stateManager = new AnalyticsReportServiceStateManager();

    /**
     * Both arguments are checked before use. The stubs are built before initCaller runs because
     * the task queued by initCaller uses watchReportTasksCaller and context.
     */
    public AnalyticsReportServiceV2ConfinedThreadImpl(Channel managedChannel, ServiceControllerContext context)
    {
        checkNull(managedChannel);
        checkNull(context);

        blockingStub = RequestHandlerGrpc.newBlockingStub(managedChannel);
        // withWaitForReady makes the streaming call wait for the channel to become ready instead
        // of failing at once when the server is not yet reachable.
        watchReportTasksCaller = new WatchReportTasksCaller(RequestHandlerGrpc.newStub(managedChannel)
                .withWaitForReady());
        this.context = context;

        // Only queues the stream setup on executor; the constructor returns without waiting for
        // the stream to start.
        initCaller();
    }

    /**
     * Shared pattern for the supported report methods: check arguments for null, acquire the
     * synchronizer, build the request, call runQuery, and release the synchronizer in finally. The
     * release comes after runQuery returns, so close also waits for the blocking create call and
     * the executor registration. The later get() on the returned future is outside that window.
     */
    @Override
    public FutureReportResult runTopAnalysis(long startTimeInMillis,
                                             long endTimeInMillis,
                                             EntityFilter entityFilter,
                                             DirectionFilter directionFilter,
                                             Expression expression)
    {
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        // acquire is called outside the try block, so release only runs when acquire succeeded. A
        // refused acquire means shutdown has started.
        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            // The times are converted to protobuf timestamps as given, with no check that start is
            // before end. This report asks for the table aggregation only.
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.TOP_ANALYSIS)
                .setAggregationType(AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same as runTopAnalysis except that the request carries the TOP_ANALYSIS_AVC report id.
     */
    @Override
    public FutureReportResult runTopAnalysisAvc(long startTimeInMillis,
                                                long endTimeInMillis,
                                                EntityFilter entityFilter,
                                                DirectionFilter directionFilter,
                                                Expression expression)
    {
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.TOP_ANALYSIS_AVC)
                .setAggregationType(AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same as runTopAnalysis except that the request carries the TOP_ANALYSIS_MEDIANET report id.
     */
    @Override
    public FutureReportResult runTopAnalysisMedianet(long startTimeInMillis,
                                                     long endTimeInMillis,
                                                     EntityFilter entityFilter,
                                                     DirectionFilter directionFilter,
                                                     Expression expression)
    {
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.TOP_ANALYSIS_MEDIANET)
                .setAggregationType(AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds chart-dependent aggregation and a sort order to the top-analysis pattern.
     */
    @Override
    public FutureReportResult runTopConversations(ChartType chartType,
                                                  String orderBy,
                                                  long startTimeInMillis,
                                                  long endTimeInMillis,
                                                  EntityFilter entityFilter,
                                                  DirectionFilter directionFilter,
                                                  Expression expression)
    {
        checkNull(chartType);
        checkNull(orderBy);
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            // ChartType.TIME_SERIES selects TIME_SERIES_AND_TABLE, and every other chart type
            // selects TABLE_ONLY. The orderBy column name is always wrapped in a descending
            // OrderBy. For example, TIME_SERIES with column "x" asks for both series and table,
            // sorted on x descending.
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.TOP_CONVERSATIONS)
                .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ? AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                .setOrderBy(createOrderBy(descending(orderBy)))
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds the same request as runTopConversations, including the chart-based aggregation choice
     * and the descending sort, but with the APPLICATIONS report id.
     */
    @Override
    public FutureReportResult runApplications(ChartType chartType,
                                              String orderBy,
                                              long startTimeInMillis,
                                              long endTimeInMillis,
                                              EntityFilter entityFilter,
                                              DirectionFilter directionFilter,
                                              Expression expression)
    {
        checkNull(chartType);
        checkNull(orderBy);
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.APPLICATIONS)
                .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ? AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                .setOrderBy(createOrderBy(descending(orderBy)))
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Always throws; no request is sent and the synchronizer is not touched.
     */
    @Override
    public FutureReportResult runDscp(ChartType chartType, String orderBy, long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression expression) throws IllegalStateException
    {
        throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
    }

    /**
     * Sends the ANALYTICS_BASELINE report id. It always asks for both time series and table,
     * whatever the caller wants to chart.
     */
    @Override
    public FutureReportResult runApplicationThreshold(long startTimeInMillis,
                                                      long endTimeInMillis,
                                                      EntityFilter entityFilter,
                                                      DirectionFilter directionFilter,
                                                      Expression expression)
    {
        checkNull(entityFilter);
        checkNull(directionFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.ANALYTICS_BASELINE)

                .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)

                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setDirectionFilter(createDirectionFilter(directionFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Takes no direction filter, so the request parameters carry only the entity filter and the
     * filter expression. It always asks for both time series and table.
     */
    @Override
    public FutureReportResult runNetworkDelayAnomalies(long startTimeInMillis,
                                                       long endTimeInMillis,
                                                       EntityFilter entityFilter,
                                                       Expression expression)
    {
        checkNull(entityFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.NETWORK_DELAY_ANOMALIES)

                .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)

                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Always throws; no request is sent and the synchronizer is not touched.
     */
    @Override
    public FutureReportResult runSnmpBandwidthAnomalies(long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, DirectionFilter expression) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
    }

    /**
     * Unlike the conversation reports, the caller's OrderBy is converted as it stands, so the
     * caller chooses the direction. The limit is passed to the request unchanged. There is no
     * direction filter.
     */
    @Override
    public FutureReportResult runTopApplicationInsights(long startTimeInMillis,
                                                        long endTimeInMillis,
                                                        EntityFilter entityFilter,
                                                        Expression expression,
                                                        OrderBy orderBy,
                                                        int limit)
    {
        checkNull(entityFilter);
        checkNull(orderBy);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.TOP_APPLICATION_INSIGHTS)
                .setAggregationType(AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .setOrderBy(createOrderBy(orderBy))
                .setLimit(limit)
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The chart type picks the aggregation in the same way as runTopConversations, but no sort
     * order is set and no direction filter is sent.
     */
    @Override
    public FutureReportResult runInsightsByDevice(ChartType chartType,
                                                  long startTimeInMillis,
                                                  long endTimeInMillis,
                                                  EntityFilter entityFilter,
                                                  Expression expression)
    {
        checkNull(chartType);
        checkNull(entityFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.INSIGHTS_BY_DEVICE)
                .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ? AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Table-only request with the entity filter and the expression, and no direction filter.
     */
    @Override
    public FutureReportResult runInsightsByDeviceAndApplication(long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, Expression expression)
    {
        checkNull(entityFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.INSIGHTS_BY_DEVICE_AND_APPLICATION)
                .setAggregationType(AggregationType.TABLE_ONLY)
                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same shape as runInsightsByDeviceAndApplication but with the INSIGHTS_BY_APPLICATION report
     * id.
     */
    @Override
    public FutureReportResult runInsightsByApplication(long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, Expression expression)
    {
        checkNull(entityFilter);
        checkNull(expression);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
                .setId(ReportId.INSIGHTS_BY_APPLICATION)

                .setAggregationType(AggregationType.TABLE_ONLY)

                .setStartTime(toTimestamp(startTimeInMillis))
                .setEndTime(toTimestamp(endTimeInMillis))
                .setParameters(DataRequestFilterParameters.newBuilder()
                                   .setEntityFilter(createEntityFilter(entityFilter))
                                   .setFilterExpression(createExpressionFilter(expression)))
                .build();

            return runQuery(request);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Always throws; no request is sent and the synchronizer is not touched.
     */
    @Override
    public FutureReportResult runTopPredictions(long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, Expression expression, OrderBy orderBy, int limit) throws IllegalStateException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
    }

    /**
     * Always throws; no request is sent and the synchronizer is not touched.
     */
    @Override
    public FutureReportResult runSnmpBandwidthPrediction(long startTimeInMillis, long endTimeInMillis, EntityFilter entityFilter, DirectionFilter directionFilter) throws IllegalStateException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
    }

    /**
     * Gated like the report methods. cancelTask does not rethrow server errors, so the method
     * throws only on a null id or after shutdown.
     */
    @Override
    public void cancelReport(UUID id)
    {
        checkNull(id);

        if(!shutdownSynchronizer.acquire())
            throw new IllegalStateException(SHUTDOWN_MESSAGE);

        try
        {
            cancelTask(id);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Order matters here. Public entry is closed first and in-flight calls are waited for. The
     * stream is stopped next; at that point setupWatcher already sees shutdown and will not
     * restart it. Finally a single executor task cleans up the tracked reports and shuts the
     * executor down.
     */
    @Override
    public void close()
    {
        shutdownSynchronizer.shutdownAndWait();

        watchReportTasksCaller.stopCall();

        executor.execute(() ->
                         {
                             // The ids are captured before stateManager.close(). Each id then goes
                             // through cancelTask from this executor thread, so every blocking
                             // server cancel delays the executor's shutdown.
                             Set<UUID> trackedIds = stateManager.getTrackedIds();
                             stateManager.close();

                             trackedIds.forEach(this::cancelTask);

                             executor.shutdown();
                         });

        // Blocks the closing thread until the executor has finished shutting down, so close
        // returns only after the cleanup task has run.
        executor.waitForShutdown();
    }

    /**
     * Creates and registers the task before returning, so a server error during creation is thrown
     * here rather than from get(). The returned object keeps the tracked task so that get() can
     * wait on its latch.
     */
    private FutureReportResult runQuery(CreateReportTaskRequest createReportTaskRequest)
    {
        checkNull(createReportTaskRequest);

        TrackedAnalyticsReportTask trackedTask = createTrackedTask(createReportTaskRequest);

        return new FutureReportResult()
        {
            // Captured once when the object is created, so getId does not depend on later state.
            private final UUID id = trackedTask.getTask().getId();

            @Override
            public UUID getId()
            {
                return id;
            }

            // Runs on the caller's thread. It reads the final state from the latch, which may mean
            // waiting for the watch stream to report completion. Each call then fetches the
            // metadata and all rows from the server again; nothing is cached.
            @Override
            public ReportResult get()
                throws CancellationException, NoSuchObjectException
            {
                CompletedReportState completedReportState = trackedTask.getCompletedState();

                List<AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset> grpcReportResults = handleCompletedReportChunked(id, completedReportState);

                return toJavaReportResult(grpcReportResults);
            }
        };
    }

    /**
     * Maps the final state to an outcome. CANCELLED becomes a CancellationException. SHUTDOWN also
     * asks the server to cancel the task before throwing. MISSING becomes NoSuchObjectException.
     * Any other state downloads the results.
     */
    private List<AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset> handleCompletedReportChunked(UUID id, CompletedReportState state)
        throws CancellationException, NoSuchObjectException
    {
        checkNull(id);
        checkNull(state);

        if(CompletedReportState.CANCELLED.equals(state))
            throw new CancellationException("Report was cancelled");

        if(CompletedReportState.SHUTDOWN.equals(state))
        {
            cancelTask(id);
            throw new CancellationException("Report was cancelled due to shutdown");
        }

        if(CompletedReportState.MISSING.equals(state))
            throw new NoSuchObjectException("Report could not be found in the Analytics server");

        return getReportResults(id.toString());
    }

    /**
     * The create call runs on the caller's thread. Only the stateManager.track registration is
     * moved to the executor, and the caller waits for it. The task therefore exists on the server
     * before it is tracked.
     */
    private TrackedAnalyticsReportTask createTrackedTask(CreateReportTaskRequest request)
    {
        checkNull(request);

        ReportTask reportTask = blockingStub.createReportTask(request);

        AnalyticsReportTask analyticsReportTask = toJavaTask(reportTask);

        return runInExecutor(() ->
                             {
                                 try
                                 {
                                     ReferenceLatch<CompletedReportState> completionFuture = stateManager.track(analyticsReportTask.getId());
                                     return new TrackedAnalyticsReportTask(analyticsReportTask, completionFuture);
                                 }
                                 catch(Throwable t)
                                 {
                                     // Throwables are passed to context only when
                                     // GrpcControllerUtils classes them as unhandled. They are
                                     // rethrown either way so that runInExecutor's caller sees the
                                     // failure.
                                     if(GrpcControllerUtils.isUnhandledServiceThrowable(t))
                                         context.onUnhandledError(t);

                                     throw t;
                                 }
                             });
    }

    /**
     * Builds one recordset per table listed in the metadata, in the order of the metadata list.
     * For example, metadata listing tables 0 and 1 leads to two getRows calls and two recordsets,
     * each holding that table's columns and every row of that table.
     */
    @SuppressWarnings("Duplicates")
    private List<AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset> getReportResults(String reportTaskId)
        throws CancellationException
    {
        checkNull(reportTaskId);

        GetReportResultMetadataRequest getReportRequest = GetReportResultMetadataRequest.newBuilder()
            .setName(REPORT_TASK_RESULT_METADATA.format(reportTaskId))
            .build();

        ReportResultMetadataResponse reportMetadata;
        try
        {
            reportMetadata = blockingStub.getReportResultMetadata(getReportRequest);
        }
        catch(Throwable t)
        {
            // Status.fromThrowable searches the cause chain for a gRPC status and yields UNKNOWN
            // when there is none, so non-gRPC failures reach the rethrow below.
            Status status = Status.fromThrowable(t);

            // A CANCELLED status becomes a CancellationException, matching how get() reports
            // cancelled reports that were caught locally.
            if(Status.Code.CANCELLED.equals(status.getCode()))
                throw new CancellationException("Report with id " + reportTaskId + " was cancelled");

            if(GrpcControllerUtils.isUnhandledServiceThrowable(t))
                context.onUnhandledError(t);

            // Rethrowing a Throwable compiles without a throws clause because the try block can
            // only throw unchecked exceptions and t is never reassigned.
            throw t;
        }

        List<AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset> resultRecordsets = new ArrayList<>();

        for(TableMetadata tableMetadata : reportMetadata.getTablesList())
        {
            Table.Builder tableBuilder = Table.newBuilder();
            tableBuilder.addAllColumns(tableMetadata.getColumnsList());

            List<com.melritix.protobuf.table.v1.Row> allRows = getRows(reportTaskId, tableMetadata.getId());

            tableBuilder.addAllRows(allRows);

            resultRecordsets.add(new AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset(tableMetadata.getId(), tableMetadata.getType(), tableBuilder.build()));
        }
        return resultRecordsets;
    }

    /**
     * Pages through a table's rows. The first request has no token. Each later request reuses the
     * builder, so the parent stays fixed and only the page token is replaced. Paging stops when
     * the response token is null or empty. For example, pages of 100 and 40 rows, where only the
     * first carries a token, give 140 rows from two calls.
     */
    @SuppressWarnings("Duplicates")
    private List<com.melritix.protobuf.table.v1.Row> getRows(String reportTaskId, int tableId)
    {
        checkNull(reportTaskId);
        checkNull(tableId);

        ListReportRowsRequest.Builder builder = ListReportRowsRequest.newBuilder()
            .setParent(REPORT_TASK_RESULT_TABLE_ROWS.format(reportTaskId, Integer.toString(tableId)));

        try
        {
            ListReportRowsResponse response = blockingStub.listReportResultTableRows(builder.build());
            List<com.melritix.protobuf.table.v1.Row> allRows = new ArrayList<>(response.getRowsList());

            String nextPageToken = response.getNextPageToken();

            while(!isNullOrEmptyString(nextPageToken))
            {
                response = blockingStub.listReportResultTableRows(builder.setPageToken(nextPageToken).build());
                allRows.addAll(response.getRowsList());

                nextPageToken = response.getNextPageToken();
            }

            return allRows;
        }
        catch(Throwable t)
        {
            if(GrpcControllerUtils.isUnhandledServiceThrowable(t))
                context.onUnhandledError(t);

            throw t;
        }
    }

    /**
     * Updates local state and server state independently. The local cancel is queued on the
     * executor without waiting for it. The server cancel then blocks the calling thread. Failures
     * are logged and never rethrown: NOT_FOUND at info level, anything else at warn level, with
     * unhandled throwables also reported to context.
     */
    private void cancelTask(UUID id)
    {
        checkNull(id);

        // Queued before the server call, so the local latch is marked cancelled whether or not the
        // server request succeeds.
        executor.execute(() ->
                         stateManager.cancelReport(id));

        try
        {
            blockingStub.cancelReportTask(CancelReportTaskRequest.newBuilder()
                                              .setName(REPORT_TASK.format(id.toString()))
                                              .build());
        }
        catch(Throwable t)
        {
            // An abnormal situation but we just log and continue
            Status status = Status.fromThrowable(t);
            if(Status.Code.NOT_FOUND.equals(status.getCode()))
                LOGGER.info("Could not cancel report {} since it not found", id);
            else
            {
                LOGGER.warn("Problem cancelling report {}", id, t);

                if(GrpcControllerUtils.isUnhandledServiceThrowable(t))
                    context.onUnhandledError(t);
            }
        }
    }

    /**
     * Registers the stream callbacks and starts the call inside an executor task, so the stream is
     * set up only after any earlier executor work. The error and completion callbacks both restart
     * the stream through setupWatcher. A second error handler passes the throwable to context.
     */
    private void initCaller()
    {
        executor.execute(() ->
                         {
                             watchReportTasksCaller.onError(t ->
                                                            {
                                                                LOGGER.warn("Issue with streaming report tasks", t);

                                                                setupWatcher();
                                                            });
                             watchReportTasksCaller.onError(context::onUnhandledError);

                             watchReportTasksCaller.onCompleted(() ->
                                                                {
                                                                    LOGGER.info("Listening to report tasks stream completed/closed");

                                                                    setupWatcher();
                                                                });

                             // existingTasks gathers the startup snapshot across several
                             // responses. It is read and changed only inside executor tasks, like
                             // stateManager.
                             watchReportTasksCaller.onResponse(new Consumer<>()
                             {
                                 List existingTasks = new ArrayList<>();

                                 @Override
                                 public void accept(WatchReportTasksResponse response)
                                 {
                                     // Stream responses arrive on a thread of the gRPC library.
                                     // Moving the handling onto executor keeps stateManager and
                                     // existingTasks confined to it and applies responses in the
                                     // order they arrive.
                                     executor.execute(() ->
                                                      {
                                                          existingTasks.addAll(response.getExistingTasksList());

                                                          // The snapshot is synced only on a response that has
                                                          // no more existing tasks and carries no task
                                                          // updates. For example, 50 existing tasks with more
                                                          // to come, followed by 20 with none to come and no
                                                          // updates, leads to one sync of 70 tasks. The buffer
                                                          // is then cleared, ready for a later snapshot after
                                                          // a restart.
                                                          if(!response.getHasMoreExistingTasks() && response.getReportTasksList().isEmpty())
                                                          {
                                                              LOGGER.info("Synchronizing with the Analytics existing tasks");
                                                              stateManager.sync(FunctionUtils.map(existingTasks, RequestHandlerV2GrpcUtils::toJavaTask));

                                                              existingTasks.clear();
                                                          }

                                                          // Every response's task updates are applied,
                                                          // including an empty list after a sync. The updates
                                                          // come after any sync from the same response.
                                                          List<AnalyticsReportTask> tasks = FunctionUtils.map(response.getReportTasksList(), RequestHandlerV2GrpcUtils::toJavaTask);

                                                          stateManager.updateTasks(tasks);
                                                      });
                                 }
                             });

                             LOGGER.info("Starting synchronization with Analytics Reporting Service");
                             // Started last, after all callbacks are registered, so no response or
                             // error can arrive before its handler exists.
                             watchReportTasksCaller.startCall();
                         });
    }

    /**
     * Called from the stream's error and completion callbacks. It stops the restart once shutdown
     * has begun, so the call stopped by close stays stopped.
     */
    private void setupWatcher()
    {
        if(shutdownSynchronizer.isShuttingDown() || shutdownSynchronizer.isShutDown())
            return;

        watchReportTasksCaller.restartCall();
    }

    /**
     * Queues the supplier on executor and makes the caller wait for its result. Because the
     * executor runs one task at a time, this must not be called from a task already running on
     * executor: the caller would then wait on a task queued behind itself.
     */
    private <T> T runInExecutor(Supplier<T> supplier)
    {
        checkNull(supplier);

        CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier, executor);

        return FunctionUtils.unchecked(() -> ThreadUtils.getUninterruptibly(future));
    }

    /**
     * Binds the server-streaming caller to the watchReportTasks RPC. Every start or restart sends
     * the same fixed request.
     */
    static class WatchReportTasksCaller extends ServerStreamingCaller<WatchReportTasksResponse>
    {
        /**
         * Asks for the existing tasks as well as later updates, which is what fills the snapshot
         * buffer used for stateManager.sync.
         */
        private static final WatchReportTasksRequest REQUEST = WatchReportTasksRequest.newBuilder()
            .setIncludeExistingTasks(true)
            .build();

        public WatchReportTasksCaller(RequestHandlerGrpc.RequestHandlerStub stub)
        {
            super(responseObserver -> stub.watchReportTasks(REQUEST, responseObserver));
        }
    }

    /**
     * Converts each gRPC recordset with toJavaReportResultRecordset and wraps the resulting list
     * in a ReportResult.
     */
    private static ReportResult toJavaReportResult(List<AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset> resultRecordsets)
    {
        checkNull(resultRecordsets);

        return ReportResult.newResult(FunctionUtils.map(resultRecordsets, AnalyticsReportServiceV2ConfinedThreadImpl::toJavaReportResultRecordset));
    }

    /**
     * Keeps the table id, converts the result type with RequestHandlerV2GrpcUtils, and turns the
     * protobuf Table into a recordset with TableUtils.
     */
    private static ReportResultRecordset toJavaReportResultRecordset(AnalyticsReportServiceV2ConfinedThreadImpl.GrpcReportResultRecordset resultRecordset)
    {
        checkNull(resultRecordset);

        return new ReportResultRecordset(resultRecordset.getId(), RequestHandlerV2GrpcUtils.toJavaResultType(resultRecordset.getType()), TableUtils.createRecordset(resultRecordset.getTable()));
    }

    /**
     * Pairs a created task with the latch that stateManager.track returned for its id. Both are
     * set once and both must be non-null.
     */
    private static final class TrackedAnalyticsReportTask
    {
        private final AnalyticsReportTask task;
        private final ReferenceLatch<CompletedReportState> futureCompletedState;

        private TrackedAnalyticsReportTask(AnalyticsReportTask task, ReferenceLatch<CompletedReportState> referenceLatch)
        {
            checkNull(task);
            checkNull(referenceLatch);

            this.task = task;

            futureCompletedState = referenceLatch;
        }

        public AnalyticsReportTask getTask()
        {
            return task;
        }

        /**
         * Delegates to the latch. The value it returns decides which branch
         * handleCompletedReportChunked takes.
         */
        public CompletedReportState getCompletedState()
        {
            return futureCompletedState.get();
        }
    }

    /**
     * Carries one result table between getReportResults and the Java conversion. It holds the
     * table's id and type taken from the metadata and a Table that combines the metadata columns
     * with every row fetched for that table.
     */
    @Immutable
    private static final class GrpcReportResultRecordset
    {
        private final int id;
        private final ReportResultType type;
        private final Table table;

        private GrpcReportResultRecordset(int id, ReportResultType type, Table table)
        {
            this.id = id;
            this.type = type;
            this.table = table;
        }

        public int getId()
        {
            return id;
        }

        public ReportResultType getType()
        {
            return type;
        }

        public Table getTable()
        {
            return table;
        }
    }
}
