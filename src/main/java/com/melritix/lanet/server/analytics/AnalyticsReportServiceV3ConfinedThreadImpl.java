/*
 * Connects the analytics report service interface to a remote gRPC request handler. Each report
 * method builds a CreateReportTaskRequest, creates the task with a blocking call, and returns a
 * future. That future's get() waits for the task's completed state and then pages every result
 * table back into Java recordsets. The task state manager is touched only inside tasks submitted
 * to one SerializingExecutor, and that includes updates from a long-lived watch stream reporting
 * existing and changed remote tasks. Public calls are bracketed by a ShutdownSynchronizer, so
 * close() can refuse new work, wait for running calls, stop the stream, cancel every tracked task
 * and shut the executor down.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v3.AggregationType;
import com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest;
import com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest;
import com.melritix.analytics_api.request_handler.v3.DataRequestFilterParameters;
import com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest;
import com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest;
import com.melritix.analytics_api.request_handler.v3.ReportId;
import com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse;
import com.melritix.analytics_api.request_handler.v3.ReportResultType;
import com.melritix.analytics_api.request_handler.v3.ReportTask;
import com.melritix.analytics_api.request_handler.v3.RequestHandlerGrpc;
import com.melritix.analytics_api.request_handler.v3.TableMetadata;
import com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest;
import com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse;
import com.melritix.commons.concurrent.ReferenceLatch;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.grpc.TableUtils;
import com.melritix.commons.grpc.TimestampUtils;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;
import com.melritix.commons.grpc.controller.GrpcControllerUtils;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsReportTask;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.grpc.ResourceNameFormatters;
import com.melritix.lanet.server.analytics.AnalyticsReportServiceStateManager.CompletedReportState;
import com.melritix.protobuf.table.v1.Row;
import com.melritix.protobuf.table.v1.Table;

import io.grpc.Channel;
import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every report method follows the same shape: null checks, acquire the shutdown synchronizer,
 * build a request, hand it to runQuery, release in a finally block. Only the report id, the
 * aggregation type and the filters that are set differ between them.
 */
public class AnalyticsReportServiceV3ConfinedThreadImpl implements AnalyticsReportService {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Message of the IllegalStateException thrown by any public method once acquire() on the
     * shutdown synchronizer has failed.
     */
    private static final String SHUTDOWN_MESSAGE = "AnalyticsReportServiceV3ConfinedThreadImpl is shut down";
    /**
     * Single executor that owns the state manager; work that reads or changes tracked tasks is
     * submitted here instead of being guarded by locks.
     */
    private final SerializingExecutor executor = new SerializingExecutor("AnalyticsReportServiceV3ConfinedThreadImpl");
    /**
     * Used for every request/response call (create, cancel, result metadata, row pages); these
     * calls block the calling thread, not the executor.
     */
    private final RequestHandlerGrpc.RequestHandlerBlockingStub blockingStub;
    private final ServiceControllerContext context;
    /**
     * Long-lived server stream of report task changes; its handlers are registered in initCaller
     * and it is restarted by setupWatcher after errors or completion.
     */
    private final WatchReportTasksCaller watchReportTasksCaller;
    /**
     * Gates public calls; close() relies on it to stop new calls and to wait for ones already
     * inside an acquire/release bracket.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Accessed only from lambdas run on executor, which is what makes the unsynchronized state
     * manager usable from many caller threads.
     */
    @GuardedBy("executor")
    private final AnalyticsReportServiceStateManager stateManager;

    /**
     * Both arguments are required; the stubs for the blocking calls and for the watch stream are
     * built from the same channel.
     */
    public AnalyticsReportServiceV3ConfinedThreadImpl(Channel channel, ServiceControllerContext context) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(context);
        this.stateManager = new AnalyticsReportServiceStateManager();
        this.blockingStub = RequestHandlerGrpc.newBlockingStub(channel);
        // withWaitForReady makes the watch call wait for the channel to become ready instead of
        // failing at once while the server is unreachable.
        var asyncStub = RequestHandlerGrpc.newStub(channel).withWaitForReady();
        this.watchReportTasksCaller = new WatchReportTasksCaller(asyncStub);

        this.context = context;

        // Runs last so that every field the stream handlers use is already assigned; the handler
        // registration itself is queued on the executor, so the constructor does not wait for the
        // stream to start.
        initCaller();
    }

    /**
     * Table-only top analysis over [startMillis, endMillis] with entity, direction and expression
     * filters; the three filter arguments must be non-null.
     */
    @Override
    public FutureReportResult runTopAnalysis(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        // A failed acquire means close() has begun; the call is refused before any remote task is
        // created.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            // Both millisecond bounds are converted to protobuf timestamps and the three Java
            // filters to their gRPC forms before the request is built.
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_ANALYSIS)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            // Returns once the remote task exists and is tracked; the report itself is fetched
            // only when get() is called on the returned future.
            return runQuery(request);
        } finally {
            // Released in finally so a failed create call still lets close() finish waiting; the
            // returned future's get() runs later, outside this bracket.
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same request shape as runTopAnalysis but with the AVC report id; always table-only
     * aggregation.
     */
    @Override
    public FutureReportResult runTopAnalysisAvc(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_ANALYSIS_AVC)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same request shape as runTopAnalysis but with the Medianet report id; always table-only
     * aggregation.
     */
    @Override
    public FutureReportResult runTopAnalysisMedianet(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_ANALYSIS_MEDIANET)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Top conversations sorted descending by the column named in orderBy; chartType picks whether
     * a time series is produced in addition to the table.
     */
    @Override
    public FutureReportResult runTopConversations(ChartType chartType, String orderBy, long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(chartType);
        ValidationUtils.checkNull(orderBy);
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            // Chart type mapping: ChartType.TIME_SERIES gives TIME_SERIES_AND_TABLE, any other
            // chart type gives TABLE_ONLY. For example, a non-time-series chart type requests only
            // the table; the sort is always descending on orderBy.
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_CONVERSATIONS)
                    .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ?
                            AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                    .setOrderBy(RequestHandlerV3GrpcUtils.createOrderBy(OrderBy.descending(orderBy)))
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();

            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Applications report; same chart type mapping and descending orderBy as runTopConversations,
     * with entity, direction and expression filters.
     */
    @Override
    public FutureReportResult runApplications(
            ChartType chartType, String orderBy, long startMillis, long endMillis,
            EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(chartType);
        ValidationUtils.checkNull(orderBy);
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.APPLICATIONS)
                    .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ?
                            AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                    .setOrderBy(RequestHandlerV3GrpcUtils.createOrderBy(OrderBy.descending(orderBy)))
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * DSCP report; same chart type mapping and descending orderBy as runTopConversations.
     */
    @Override
    public FutureReportResult runDscp(
            ChartType chartType, String orderBy, long startMillis, long endMillis,
            EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression)
            throws IllegalStateException {
        ValidationUtils.checkNull(chartType);
        ValidationUtils.checkNull(orderBy);
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.DSCP)
                    .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ?
                            AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                    .setOrderBy(RequestHandlerV3GrpcUtils.createOrderBy(OrderBy.descending(orderBy)))
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Baseline report; the aggregation is always TIME_SERIES_AND_TABLE regardless of any chart
     * choice, and all three filters are sent.
     */
    @Override
    public FutureReportResult runApplicationThreshold(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.ANALYTICS_BASELINE)
                    .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Network delay anomalies take no direction filter, so the parameters carry only the entity
     * filter and the filter expression.
     */
    @Override
    public FutureReportResult runNetworkDelayAnomalies(long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.NETWORK_DELAY_ANOMALIES)
                    .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * SNMP bandwidth anomalies take no filter expression; only entity and direction filters are
     * sent, with time series and table aggregation.
     */
    @Override
    public FutureReportResult runSnmpBandwidthAnomalies(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter) throws UnsupportedOperationException {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.SNMP_BANDWIDTH_ANOMALIES)
                    .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Table-only top insights; unlike the chart-based reports, orderBy is passed through as given
     * (not forced descending) and limit caps the rows requested.
     */
    @Override
    public FutureReportResult runTopApplicationInsights(long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression, OrderBy orderBy, int limit) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(orderBy);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_INSIGHTS)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .setOrderBy(RequestHandlerV3GrpcUtils.createOrderBy(orderBy))
                    .setLimit(limit)
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Insights by device; chartType maps to TIME_SERIES_AND_TABLE only for ChartType.TIME_SERIES,
     * otherwise TABLE_ONLY. No direction filter is sent.
     */
    @Override
    public FutureReportResult runInsightsByDevice(ChartType chartType, long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression) {
        ValidationUtils.checkNull(chartType);
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.INSIGHTS_BY_DEVICE)
                    .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ?
                            AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Table-only insights by device and application, filtered by entity and expression.
     */
    @Override
    public FutureReportResult runInsightsByDeviceAndApplication(long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.INSIGHTS_BY_DEVICE_AND_APPLICATION)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Table-only insights by application, filtered by entity and expression.
     */
    @Override
    public FutureReportResult runInsightsByApplication(long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression) {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(filterExpression);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.INSIGHTS_BY_APPLICATION)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Table-only top predictions with caller-supplied order and limit; the arguments are passed to
     * the gRPC converters without prior null checks here.
     */
    @Override
    public FutureReportResult runTopPredictions(long startMillis, long endMillis, EntityFilter entityFilter, Expression filterExpression, OrderBy orderBy, int limit) throws IllegalStateException, UnsupportedOperationException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.TOP_PREDICTIONS)
                    .setAggregationType(AggregationType.TABLE_ONLY)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setFilterExpression(FilterExpressionV2GrpcUtils.createExpressionFilter(filterExpression))
                    )
                    .setOrderBy(RequestHandlerV3GrpcUtils.createOrderBy(orderBy))
                    .setLimit(limit)
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * SNMP bandwidth prediction with entity and direction filters and time series plus table
     * aggregation.
     */
    @Override
    public FutureReportResult runSnmpBandwidthPrediction(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter) throws IllegalStateException, UnsupportedOperationException {
        ValidationUtils.checkNull(entityFilter);
        ValidationUtils.checkNull(directionFilter);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            var request = CreateReportTaskRequest.newBuilder()
                    .setId(ReportId.SNMP_BANDWIDTH_PREDICTION)
                    .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)
                    .setStartTime(TimestampUtils.toTimestamp(startMillis))
                    .setEndTime(TimestampUtils.toTimestamp(endMillis))
                    .setParameters(
                            DataRequestFilterParameters.newBuilder()
                                    .setEntityFilter(RequestHandlerV3GrpcUtils.createEntityFilter(entityFilter))
                                    .setDirectionFilter(RequestHandlerV3GrpcUtils.createDirectionFilter(directionFilter))
                    )
                    .build();
            return runQuery(request);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Cancels a report by id, both in local tracking and on the remote server; refused with
     * IllegalStateException after close() has begun.
     */
    @Override
    public void cancelReport(UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            // Remote failures are logged and reported inside cancelTask, not thrown, so this
            // returns normally even when the server cannot cancel.
            cancelTask(id);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Shutdown order matters: block new calls and drain running ones first, then stop the stream
     * so no more task updates arrive, then clean up state on the executor, and finally wait for
     * the executor to end.
     */
    @Override
    public void close() {
        // Do not accept new requests and wait for in-flight requests to complete
        shutdownSynchronizer.shutdownAndWait();
        // Stopping before the cleanup task runs keeps stream handlers from restarting the watch;
        // setupWatcher also checks the synchronizer for the same reason.
        watchReportTasksCaller.stopCall();
        // The cleanup runs on the executor because it reads and closes the state manager, which is
        // confined to that thread.
        executor.execute(() -> {
            // Ids are captured before the state manager is closed, so the list of tasks to cancel
            // remotely is taken while tracking is still intact.
            var trackedIds = stateManager.getTrackedIds();
            // Closing the state manager happens before the cancellations; tasks waiting in get()
            // are expected to see a completed state from this and fail fast, as the comment below
            // notes.
            stateManager.close();

            // Cancel all requests and those in-flight will fail fast
            trackedIds.forEach(this::cancelTask);
            // Shutting down from inside the executor's own task places it after every task queued
            // earlier, including the stream handlers' work.
            executor.shutdown();
        });
        // Blocks the closing thread until the executor has processed its shutdown, so close()
        // returns only after cleanup.
        executor.waitForShutdown();
    }

    /**
     * Creates and tracks the remote task immediately, then wraps it in a future that defers result
     * retrieval until get().
     */
    private FutureReportResult runQuery(CreateReportTaskRequest createReportTaskRequest) {
        ValidationUtils.checkNull(createReportTaskRequest);
        // Throws here, before any future exists, if the create call or the tracking step fails.
        var trackedTask = createTrackedTask(createReportTaskRequest);
        return new FutureReportResult() {
            // Id comes from the task returned by the server, so it is the id used in every later
            // metadata, rows and cancel call.
            private final UUID id = trackedTask.getTask().getId();

            @Override
            public UUID getId() {
                return id;
            }

            // Obtains the completed state from the latch set up when the task was tracked, then
            // turns a finished state into results or an exception.
            @Override
            public ReportResult get() throws CancellationException, NoSuchObjectException {
                var completedReportState = trackedTask.getCompletedState();
                // Fetches all result tables from the server with blocking calls on the caller's
                // thread; repeated get() calls repeat the remote fetch.
                List<GrpcReportResultRecordset> grpcReportResults = handleCompletedReportChunked(id, completedReportState);
                return toJavaReportResult(grpcReportResults);
            }
        };
    }

    /**
     * Maps a completed state to an outcome: CANCELLED and SHUTDOWN give CancellationException,
     * MISSING gives NoSuchObjectException, and any other state proceeds to download the results.
     */
    private List<GrpcReportResultRecordset> handleCompletedReportChunked(UUID id, CompletedReportState state) throws CancellationException, NoSuchObjectException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(state);

        if (CompletedReportState.CANCELLED.equals(state)) {
            throw new CancellationException("Report was cancelled");
        } else if (CompletedReportState.SHUTDOWN.equals(state)) {
            // On SHUTDOWN the task is still cancelled locally and remotely before the exception,
            // so the server stops work that nobody will collect.
            cancelTask(id);
            throw new CancellationException("Report was cancelled due to shutdown");
        } else if (CompletedReportState.MISSING.equals(state)) {
            throw new NoSuchObjectException("Report could not be found in the Analytics server");
        }

        // The UUID's string form is the task id used to format every resource name for the result
        // calls.
        return getReportResults(id.toString());
    }


    /**
     * Creates the task remotely with a blocking call on the caller's thread, then registers its id
     * with the state manager on the executor and waits for that registration.
     */
    private TrackedAnalyticsReportTask createTrackedTask(CreateReportTaskRequest request) {
        ValidationUtils.checkNull(request);
        // Runs outside the executor so a slow create call does not hold up stream updates or other
        // tracking work.
        var reportTask = blockingStub.createReportTask(request);
        var analyticsReportTask = RequestHandlerV3GrpcUtils.toJavaTask(reportTask);
        // Registration must happen on the executor because the state manager is confined to it;
        // runInExecutor blocks until the tracking step returns its latch.
        return runInExecutor(() -> {
            try {
                // The returned latch is what get() later reads to learn how the task ended.
                var completionFuture = stateManager.track(analyticsReportTask.getId());
                return new TrackedAnalyticsReportTask(analyticsReportTask, completionFuture);
            } catch (Throwable t) {
                // Only throwables classified as unhandled service errors are passed to the
                // controller context; every throwable is rethrown either way.
                if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
                    context.onUnhandledError(t);
                }
                throw t;
            }
        });
    }

    /**
     * Downloads the result metadata and then every table it lists, building one
     * GrpcReportResultRecordset per table in metadata order.
     */
    private List<GrpcReportResultRecordset> getReportResults(String reportTaskId) throws CancellationException {
        ValidationUtils.checkNull(reportTaskId);
        // Resource name for the task's result metadata, built from the task id string.
        var getReportRequest = GetReportResultMetadataRequest.newBuilder()
                .setName(ResourceNameFormatters.REPORT_TASK_RESULT_METADATA.format(reportTaskId))
                .build();
        ReportResultMetadataResponse reportMetadata;
        try {
            // A CANCELLED gRPC status here becomes CancellationException, matching the cancelled
            // outcomes of handleCompletedReportChunked; other failures are rethrown after optional
            // reporting.
            reportMetadata = blockingStub.getReportResultMetadata(getReportRequest);
        } catch (Throwable t) {
            var status = Status.fromThrowable(t);
            // Status.fromThrowable yields UNKNOWN for throwables that carry no gRPC status, so
            // only real gRPC cancellations take this branch.
            if (status.getCode() == Status.Code.CANCELLED) {
                throw new CancellationException("Report with id " + reportTaskId + " was cancelled");
            }
            if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
                context.onUnhandledError(t);
            }
            throw t;
        }

        // When the metadata lists no tables, the loop is skipped and an empty list is returned,
        // giving a result with no recordsets.
        List<GrpcReportResultRecordset> resultRecordsets = new ArrayList<>();
        for (TableMetadata tableMetadata : reportMetadata.getTablesList()) {
            var tableBuilder = Table.newBuilder();
            tableBuilder.addAllColumns(tableMetadata.getColumnsList());
            // Columns come from the metadata and rows from the paged listing, so a table is
            // complete only after all of its pages are read.
            var allRows = getRows(reportTaskId, tableMetadata.getId());
            tableBuilder.addAllRows(allRows);
            // Table id and result type are kept alongside the table so the Java recordset can be
            // labelled later in toJavaReportResultRecordset.
            resultRecordsets.add(new GrpcReportResultRecordset(tableMetadata.getId(), tableMetadata.getType(), tableBuilder.build()));
        }

        return resultRecordsets;
    }

    /**
     * Reads every row of one result table by following page tokens until the server returns an
     * empty one.
     */
    private List<Row> getRows(String reportTaskId, int tableId) {
        ValidationUtils.checkNull(reportTaskId);
        ValidationUtils.checkNull(tableId);

        // The builder is reused across pages; only the page token changes between requests, and
        // the parent stays the same.
        var builder = ListReportRowsRequest.newBuilder()
                .setParent(ResourceNameFormatters.REPORT_TASK_RESULT_TABLE_ROWS.format(
                        reportTaskId, Integer.toString(tableId)));

        try {
            // The first request has no page token set and so asks for the first page.
            var response = blockingStub.listReportResultTableRows(builder.build());
            var allRows = new ArrayList<>(response.getRowsList());
            var nextPageToken = response.getNextPageToken();
            // Example: a first page of 3 rows with token "a", then a page of 2 rows with an empty
            // token, gives 5 rows from two calls. A first response without a token ends after one
            // call.
            while (!StringUtils.isNullOrEmptyString(nextPageToken)) {
                response = blockingStub.listReportResultTableRows(builder.setPageToken(nextPageToken).build());
                allRows.addAll(response.getRowsList());
                nextPageToken = response.getNextPageToken();
            }
            return allRows;
        } catch (Throwable t) {
            // Any failure on any page discards the rows collected so far and is rethrown to the
            // caller after optional reporting.
            if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
                context.onUnhandledError(t);
            }
            throw t;
        }
    }

    /**
     * Marks the task cancelled locally and asks the server to cancel it; remote failures are
     * logged, not thrown.
     */
    private void cancelTask(UUID id) {
        ValidationUtils.checkNull(id);
        // Queued without waiting, so the local cancel may run after the remote call below has
        // returned.
        executor.execute(() -> stateManager.cancelReport(id));
        try {
            // Runs on the calling thread; inside close() that is the executor thread itself.
            blockingStub.cancelReportTask(CancelReportTaskRequest.newBuilder()
                    .setName(ResourceNameFormatters.REPORT_TASK.format(id.toString())).build());
        } catch (Throwable t) {
            var status = Status.fromThrowable(t);
            // NOT_FOUND means the server has no such task, for example one already removed, so it
            // is logged at info level only.
            if (status.getCode() == Status.Code.NOT_FOUND) {
                LOGGER.info("Could not cancel report {} since it not found", id);
            } else {
                // Other failures are logged as warnings and reported to the context only when
                // classified as unhandled service errors.
                LOGGER.warn("Problem cancelling report {}", id, t);
                if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
                    context.onUnhandledError(t);
                }
            }
        }
    }

    /**
     * Registers the stream handlers and starts the watch call inside one executor task, so no
     * response can be processed before the handlers are in place.
     */
    private void initCaller() {
        executor.execute(() -> {
            // After a stream error this handler logs it and restarts the watch through
            // setupWatcher, unless shutdown has begun.
            watchReportTasksCaller.onError(t -> {
                LOGGER.warn("Issue with streaming report tasks", t);
                setupWatcher();
            });

            // A second error handler is registered that passes the same throwable to the context's
            // unhandled error callback.
            watchReportTasksCaller.onError(context::onUnhandledError);

            // A normal end of the stream is also followed by a restart, so tracking keeps
            // receiving task updates for as long as the service is open.
            watchReportTasksCaller.onCompleted(() -> {
                LOGGER.info("Listening to report tasks stream completed/closed");
                setupWatcher();
            });
            // The anonymous consumer holds a buffer of existing tasks that builds up across
            // several stream responses.
            watchReportTasksCaller.onResponse(new Consumer<>() {
                // Touched only inside tasks queued on executor, so the buffer needs no other
                // synchronization.
                List<ReportTask> existingTasks = new ArrayList<>();
                @Override
                public void accept(WatchReportTasksResponse response) {
                    // Each response is handed to the executor so buffering, sync and updates run
                    // in arrival order on the thread that owns the state manager.
                    executor.execute(() -> {
                        existingTasks.addAll(response.getExistingTasksList());
                        // Sync fires on a response with no more existing tasks and no task
                        // changes. Example: existing [A,B] with more pending, then existing [C]
                        // with none pending and no changes, syncs [A,B,C] and clears the buffer.
                        if (!response.getHasMoreExistingTasks() && response.getReportTasksList().isEmpty()) {
                            LOGGER.info("Synchronizing with the Analytics existing tasks");
                            // Syncs the state manager against the full set of existing tasks
                            // reported by the server since the last sync.
                            stateManager.sync(FunctionUtils.map(existingTasks, RequestHandlerV3GrpcUtils::toJavaTask));
                            // Clearing lets a restarted stream, which again includes existing
                            // tasks, build a fresh list for its own sync.
                            existingTasks.clear();
                        }
                        // Task changes are applied on every response, after any sync; with no
                        // changes listed an empty list is passed.
                        List<AnalyticsReportTask> tasks = FunctionUtils.map(response.getReportTasksList(), RequestHandlerV3GrpcUtils::toJavaTask);
                        stateManager.updateTasks(tasks);
                    });
                }
            });
            LOGGER.info("Starting synchronization with Analytics Reporting Service");
            // Started on the executor as the last step, after all handlers are set.
            watchReportTasksCaller.startCall();
        });
    }

    /**
     * Restarts the watch stream unless shutdown is under way or done, so handlers firing during
     * close() do not reopen it.
     */
    private void setupWatcher() {
        if (!shutdownSynchronizer.isShuttingDown() && !shutdownSynchronizer.isShutDown()) {
            watchReportTasksCaller.restartCall();
        }
    }

    /**
     * Runs the supplier on the executor and blocks the caller until it finishes, returning its
     * value or rethrowing its failure.
     */
    private <T> T runInExecutor(Supplier<T> supplier) {
        ValidationUtils.checkNull(supplier);
        // Using the executor as the CompletableFuture's executor places the supplier in the same
        // queue as every other state manager task.
        CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier, executor);
        // The wait ignores interrupts, so a caller interrupted while tracking is in progress still
        // receives the tracked task.
        return FunctionUtils.unchecked(() -> ThreadUtils.getUninterruptibly(future));
    }

    /**
     * Converts each gRPC recordset in list order into a Java recordset and wraps them in one
     * ReportResult.
     */
    private static ReportResult toJavaReportResult(List<GrpcReportResultRecordset> resultRecordsets) {
        ValidationUtils.checkNull(resultRecordsets);
        return ReportResult.newResult(FunctionUtils.map(resultRecordsets, AnalyticsReportServiceV3ConfinedThreadImpl::toJavaReportResultRecordset));
    }

    /**
     * Keeps the table id, converts the gRPC result type to the Java one, and turns the protobuf
     * table into a recordset.
     */
    private static ReportResultRecordset toJavaReportResultRecordset(GrpcReportResultRecordset resultRecordset) {
        ValidationUtils.checkNull(resultRecordset);
        return new ReportResultRecordset(resultRecordset.getId(),
                RequestHandlerV3GrpcUtils.toJavaResultType(resultRecordset.getType()),
                TableUtils.createRecordset(resultRecordset.getTable()));
    }

    /**
     * Pairs a created task with the latch that receives its completed state from the state
     * manager.
     */
    private static final class TrackedAnalyticsReportTask {
        private final AnalyticsReportTask task;
        /**
         * Filled in by the state manager on the executor and read by the caller's thread in get().
         */
        private final ReferenceLatch<CompletedReportState> futureCompletedState;

        private TrackedAnalyticsReportTask(AnalyticsReportTask task, ReferenceLatch<CompletedReportState> referenceLatch) {
            ValidationUtils.checkNull(task);
            ValidationUtils.checkNull(referenceLatch);
            this.task = task;
            this.futureCompletedState = referenceLatch;
        }

        public AnalyticsReportTask getTask() {
            return task;
        }

        /**
         * Returns whatever the latch's get yields; this is the value handleCompletedReportChunked
         * switches on.
         */
        public CompletedReportState getCompletedState() {
            return futureCompletedState.get();
        }
    }

    /**
     * Holds one downloaded table with its id and type between fetching and conversion to Java
     * types.
     */
    @Immutable
    private static final class GrpcReportResultRecordset {
        private final int id;
        private final ReportResultType type;
        private final Table table;

        private GrpcReportResultRecordset(int id, ReportResultType type, Table table) {
            this.id = id;
            this.type = type;
            this.table = table;
        }

        public int getId() {
            return id;
        }

        public ReportResultType getType() {
            return type;
        }

        public Table getTable() {
            return table;
        }
    }

    /**
     * Server-streaming caller for report task changes; its start, stop and restart come from
     * ServerStreamingCaller.
     */
    static class WatchReportTasksCaller extends ServerStreamingCaller<WatchReportTasksResponse> {
        /**
         * Requests existing tasks as well, which is what fills the buffer used by the initial sync
         * in initCaller.
         */
        private static final WatchReportTasksRequest REQUEST =  WatchReportTasksRequest.newBuilder()
                .setIncludeExistingTasks(true) .build();

        public WatchReportTasksCaller(RequestHandlerGrpc.RequestHandlerStub stub) {
            // Each start or restart issues a new watch call with the same request and the observer
            // supplied by the base class.
            super(responseObserver -> stub.watchReportTasks(REQUEST, responseObserver));
        }
    }
}
