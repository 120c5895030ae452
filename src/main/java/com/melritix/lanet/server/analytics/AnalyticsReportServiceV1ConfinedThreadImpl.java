/*
 * Forwards report requests to a remote analytics request handler over gRPC and tracks each created
 * task until its outcome is known. Each supported run method builds a CreateReportTaskRequest and
 * passes it to runQuery. runQuery creates the task with the blocking stub, registers its id with
 * the state manager and returns a FutureReportResult whose get() reads the completion state, then
 * downloads the result metadata and every page of rows for each table. A streaming watch call
 * feeds existing tasks and task updates into the same state manager, and it is restarted after an
 * error or completion unless shutdown has begun. Every access to the state manager is posted to
 * one serializing executor, while public calls hold the shutdown synchronizer that close() waits
 * on before cancelling tracked tasks and stopping the executor.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v1.AggregationType;
import com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest;
import com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest;
import com.melritix.analytics_api.request_handler.v1.DataRequestFilterParameters;
import com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest;
import com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest;
import com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse;
import com.melritix.analytics_api.request_handler.v1.ReportId;
import com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse;
import com.melritix.analytics_api.request_handler.v1.ReportResultType;
import com.melritix.analytics_api.request_handler.v1.ReportTask;
import com.melritix.analytics_api.request_handler.v1.RequestHandlerGrpc;
import com.melritix.analytics_api.request_handler.v1.TableMetadata;
import com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse;
import com.melritix.commons.concurrent.ReferenceLatch;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.grpc.TableUtils;
import com.melritix.commons.grpc.TimestampUtils;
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

public class AnalyticsReportServiceV1ConfinedThreadImpl implements AnalyticsReportService {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Message of the IllegalStateException thrown by the entry points that check shutdown, once
   * acquire() on the shutdown synchronizer fails.
   */
  private static final String SHUTDOWN_MESSAGE = "AnalyticsReportServiceConfinedThreadImpl is shut down";

  /**
   * Executor that owns the state manager and the watch buffer; lambdas posted with execute run on
   * it, and runInExecutor makes the caller wait for its supplier to finish there.
   */
  private final SerializingExecutor executor = new SerializingExecutor("AnalyticsReportServiceConfinedThreadImpl");
  private final RequestHandlerGrpc.RequestHandlerBlockingStub blockingStub;
  private final ServiceControllerContext context;
  private final WatchReportTasksCaller watchReportTasksCaller;
  /**
   * Gates the entry points: each takes acquire() before doing work and calls release() in finally,
   * close() calls shutdownAndWait() on it, and setupWatcher reads its flags.
   */
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  /**
   * Touched only from tasks run on executor: the watch response handler, createTrackedTask through
   * runInExecutor, cancelTask and close().
   */
  @GuardedBy("executor")
  private final AnalyticsReportServiceStateManager stateManager = new AnalyticsReportServiceStateManager();

  /**
   * Both stubs share the given channel: the blocking one serves the create, metadata, row and
   * cancel calls, and the async one backs the watch stream. initCaller() comes last, after every
   * field is set, because the task it posts reads watchReportTasksCaller, context and
   * stateManager.
   */
  public AnalyticsReportServiceV1ConfinedThreadImpl(Channel channel, ServiceControllerContext context) {
    ValidationUtils.checkNull(channel);
    ValidationUtils.checkNull(context);
    this.blockingStub = RequestHandlerGrpc.newBlockingStub(channel);
    // withWaitForReady makes the streaming call wait for the channel to become ready instead of
    // failing at once while it is not yet connected.
    this.watchReportTasksCaller = new WatchReportTasksCaller(RequestHandlerGrpc.newStub(channel).withWaitForReady());
    this.context = context;
    initCaller();
  }

  @Override
  public FutureReportResult runTopAnalysis(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression expression) {
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(directionFilter);
    ValidationUtils.checkNull(expression);
    // Once close() has begun, acquire() returns false and the call fails before any request is
    // built; otherwise the permit is held until the task is created and tracked, and close() waits
    // for it before stopping the executor.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
          .setId(ReportId.TOP_ANALYSIS)
          .setAggregationType(AggregationType.TABLE_ONLY)
          .setStartTime(TimestampUtils.toTimestamp(startMillis))
          .setEndTime(TimestampUtils.toTimestamp(endMillis))
          .setParameters(DataRequestFilterParameters.newBuilder()
          .setEntityFilter(RequestHandlerV1GrpcUtils.createEntityFilter(entityFilter))
          .setDirectionFilter(RequestHandlerV1GrpcUtils.createDirectionFilter(directionFilter))
          .setFilterExpression(FilterExpressionV1GrpcUtils.createExpressionFilter(expression)))
          .build();
      // Only task creation and tracking happen under the permit; the blocking download of results
      // runs later in the returned result's get(), outside it.
      return runQuery(request);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public FutureReportResult runTopAnalysisAvc(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression expression)
      throws UnsupportedOperationException {
    // Throws at once, before any null check or shutdown check, so the call fails the same way
    // whether or not the service is closed.
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runTopAnalysisMedianet(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runTopConversations(ChartType chartType, String orderBy, long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter,
      Expression expression) {
    ValidationUtils.checkNull(chartType);
    ValidationUtils.checkNull(orderBy);
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(directionFilter);
    ValidationUtils.checkNull(expression);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      // A TIME_SERIES chart asks for TIME_SERIES_AND_TABLE aggregation and any other chart type
      // for TABLE_ONLY; the orderBy string is used as a column name and always wrapped as a
      // descending order.
      CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
          .setId(ReportId.TOP_CONVERSATIONS)
          .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ? AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
          .setOrderBy(RequestHandlerV1GrpcUtils.createOrderBy(OrderBy.descending(orderBy)))
          .setStartTime(TimestampUtils.toTimestamp(startMillis))
          .setEndTime(TimestampUtils.toTimestamp(endMillis))
          .setParameters(DataRequestFilterParameters.newBuilder()
          .setEntityFilter(RequestHandlerV1GrpcUtils.createEntityFilter(entityFilter))
          .setDirectionFilter(RequestHandlerV1GrpcUtils.createDirectionFilter(directionFilter))
          .setFilterExpression(FilterExpressionV1GrpcUtils.createExpressionFilter(expression)))
          .build();
      return runQuery(request);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public FutureReportResult runApplications(ChartType chartType, String orderBy, long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter,
      Expression expression) {
    ValidationUtils.checkNull(chartType);
    ValidationUtils.checkNull(orderBy);
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(directionFilter);
    ValidationUtils.checkNull(expression);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      // Same request shape as runTopConversations, differing only in the report id.
      CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
          .setId(ReportId.APPLICATIONS)
          .setAggregationType(ChartType.TIME_SERIES.equals(chartType) ? AggregationType.TIME_SERIES_AND_TABLE : AggregationType.TABLE_ONLY)
          .setOrderBy(RequestHandlerV1GrpcUtils.createOrderBy(OrderBy.descending(orderBy)))
          .setStartTime(TimestampUtils.toTimestamp(startMillis))
          .setEndTime(TimestampUtils.toTimestamp(endMillis))
          .setParameters(DataRequestFilterParameters.newBuilder()
          .setEntityFilter(RequestHandlerV1GrpcUtils.createEntityFilter(entityFilter))
          .setDirectionFilter(RequestHandlerV1GrpcUtils.createDirectionFilter(directionFilter))
          .setFilterExpression(FilterExpressionV1GrpcUtils.createExpressionFilter(expression)))
          .build();
      return runQuery(request);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public FutureReportResult runDscp(ChartType chartType, String orderBy, long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter,
      Expression expression) throws IllegalStateException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runApplicationThreshold(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter, Expression expression) {
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(directionFilter);
    ValidationUtils.checkNull(expression);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      // Always requests both time series and table, because this method takes no chart type to
      // choose from.
      CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
          .setId(ReportId.ANALYTICS_BASELINE)
          .setAggregationType(AggregationType.TIME_SERIES_AND_TABLE)
          .setStartTime(TimestampUtils.toTimestamp(startMillis))
          .setEndTime(TimestampUtils.toTimestamp(endMillis))
          .setParameters(DataRequestFilterParameters.newBuilder()
              .setEntityFilter(RequestHandlerV1GrpcUtils.createEntityFilter(entityFilter))
              .setDirectionFilter(RequestHandlerV1GrpcUtils.createDirectionFilter(directionFilter))
              .setFilterExpression(FilterExpressionV1GrpcUtils.createExpressionFilter(expression)))
          .build();
      return runQuery(request);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public FutureReportResult runNetworkDelayAnomalies(long startMillis, long endMillis, EntityFilter entityFilter, Expression expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runSnmpBandwidthAnomalies(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runTopApplicationInsights(long startMillis, long endMillis, EntityFilter entityFilter, Expression expression, OrderBy orderBy, int limit) {
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(orderBy);
    ValidationUtils.checkNull(expression);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      // Unlike the other reports, no direction filter is sent, and the caller's OrderBy and limit
      // are passed through unchanged, so limit is not validated here.
      CreateReportTaskRequest request = CreateReportTaskRequest.newBuilder()
          .setId(ReportId.TOP_APPLICATION_INSIGHTS)
          .setAggregationType(AggregationType.TABLE_ONLY)
          .setStartTime(TimestampUtils.toTimestamp(startMillis))
          .setEndTime(TimestampUtils.toTimestamp(endMillis))
          .setParameters(DataRequestFilterParameters.newBuilder()
              .setEntityFilter(RequestHandlerV1GrpcUtils.createEntityFilter(entityFilter))
              .setFilterExpression(FilterExpressionV1GrpcUtils.createExpressionFilter(expression)))
          .setOrderBy(RequestHandlerV1GrpcUtils.createOrderBy(orderBy))
          .setLimit(limit)
          .build();
      return runQuery(request);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public FutureReportResult runInsightsByDevice(ChartType chartType, long startMillis, long endMillis, EntityFilter entityFilter, Expression expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runInsightsByDeviceAndApplication(long startMillis, long endMillis, EntityFilter entityFilter, Expression expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runInsightsByApplication(long startMillis, long endMillis, EntityFilter entityFilter, Expression expression)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runTopPredictions(long startMillis, long endMillis, EntityFilter entityFilter, Expression expression, OrderBy orderBy, int limit)
      throws IllegalStateException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public FutureReportResult runSnmpBandwidthPrediction(long startMillis, long endMillis, EntityFilter entityFilter, DirectionFilter directionFilter)
      throws IllegalStateException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to run this report using the connected version of LiveNA");
  }

  @Override
  public void cancelReport(UUID id) {
    ValidationUtils.checkNull(id);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SHUTDOWN_MESSAGE);
    }
    try {
      // cancelTask logs remote failures and reports them to the context instead of throwing, so
      // only the null and shutdown checks can make this call fail.
      cancelTask(id);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void close() {
    // Shutdown is marked first so that no entry point is mid-way through tracking a task, and so
    // that an error or completion raised when stopCall() ends the stream finds the flag set in
    // setupWatcher and does not restart it.
    shutdownSynchronizer.shutdownAndWait();
    watchReportTasksCaller.stopCall();
    // Runs on the executor after the tasks already queued there; the tracked ids are read before
    // stateManager.close(), each id gets a remote cancel, and then the executor is told to shut
    // down from its own thread.
    executor.execute(() -> {
      Set<UUID> trackedIds = stateManager.getTrackedIds();
      stateManager.close();
      trackedIds.forEach(this::cancelTask);
      executor.shutdown();
    });
    // Keeps close() blocked until the executor has finished shutting down.
    executor.waitForShutdown();
  }

  /**
   * The task is created and tracked synchronously here; the returned object only captures the
   * tracked task, so each call to get() repeats the remote download of results.
   */
  private FutureReportResult runQuery(CreateReportTaskRequest createReportTaskRequest) {
    ValidationUtils.checkNull(createReportTaskRequest);
    TrackedAnalyticsReportTask trackedTask = createTrackedTask(createReportTaskRequest);
    return new FutureReportResult() {

      // Read once from the created task, so getId() needs no remote call and no executor hop.
      private final UUID id = trackedTask.getTask().getId();

      @Override
      public UUID getId() {
        return id;
      }

      @Override
      public ReportResult get() throws CancellationException, NoSuchObjectException {
        // Obtains the final state from the latch that stateManager.track returned for this id; the
        // download below depends on that state, and its exceptions reach the caller unchanged.
        CompletedReportState completedReportState = trackedTask.getCompletedState();
        List<GrpcReportResultRecordset> grpcReportResults = handleCompletedReportChunked(id, completedReportState);
        return toJavaReportResult(grpcReportResults);
      }

    };
  }

  /**
   * Maps the terminal state to an outcome: CANCELLED throws CancellationException, SHUTDOWN sends
   * a cancel for the task and then throws CancellationException, MISSING throws
   * NoSuchObjectException, and any other state has its results downloaded.
   */
  private List<GrpcReportResultRecordset> handleCompletedReportChunked(UUID id, CompletedReportState state) throws CancellationException, NoSuchObjectException {
    ValidationUtils.checkNull(id);
    ValidationUtils.checkNull(state);
    if (CompletedReportState.CANCELLED.equals(state)) {
      throw new CancellationException("Report was cancelled");
    }
    if (CompletedReportState.SHUTDOWN.equals(state)) {
      // cancelTask both posts the local state change to the executor and sends the cancel request
      // to the server before the exception is thrown.
      cancelTask(id);
      throw new CancellationException("Report was cancelled due to shutdown");
    }
    // A task is considered MISSING if it doesn't exist in the Analytics Server.
    if (CompletedReportState.MISSING.equals(state)) {
      throw new NoSuchObjectException("Report could not be found in the Analytics server");
    }
    return getReportResults(id.toString());
  }

  /**
   * The task is created on the server first, so a failure there throws before anything is tracked;
   * only then is the id registered on the executor, and the caller waits in runInExecutor until
   * the latch for that id comes back.
   */
  private TrackedAnalyticsReportTask createTrackedTask(CreateReportTaskRequest request) {
    ValidationUtils.checkNull(request);
    ReportTask reportTask = blockingStub.createReportTask(request);
    AnalyticsReportTask analyticsReportTask = RequestHandlerV1GrpcUtils.toJavaTask(reportTask);
    return runInExecutor(() -> {
      try {
        ReferenceLatch<CompletedReportState> completionFuture = stateManager.track(analyticsReportTask.getId());
        return new TrackedAnalyticsReportTask(analyticsReportTask, completionFuture);
      } catch (Throwable t) {
        if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
          context.onUnhandledError(t);
        }
        throw t;
      }
    });
  }

  /**
   * Fetches the metadata once, then handles one table at a time with all of its rows, keeping the
   * metadata's table order; metadata that lists no tables yields an empty list.
   */
  private List<GrpcReportResultRecordset> getReportResults(String reportTaskId) throws CancellationException {
    ValidationUtils.checkNull(reportTaskId);
    GetReportResultMetadataRequest getReportRequest = GetReportResultMetadataRequest.newBuilder()
        .setName(ResourceNameFormatters.REPORT_TASK_RESULT_METADATA.format(reportTaskId))
        .build();
    ReportResultMetadataResponse reportMetadata;
    try {
      reportMetadata = blockingStub.getReportResultMetadata(getReportRequest);
    } catch (Throwable t) {
      // A CANCELLED gRPC status is turned into the CancellationException that get() declares; any
      // other failure is rethrown as it is, after optional reporting.
      Status status = Status.fromThrowable(t);
      if (Status.Code.CANCELLED.equals(status.getCode())) {
        throw new CancellationException("Report with id " + reportTaskId + " was cancelled");
      }
      if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
        context.onUnhandledError(t);
      }
      throw t;
    }

    List<GrpcReportResultRecordset> resultRecordsets = new ArrayList<>();
    for (int i = 0; i < reportMetadata.getTablesCount(); i++) {
      TableMetadata tableMetadata = reportMetadata.getTablesList().get(i);
      Table.Builder tableBuilder = Table.newBuilder();
      // Columns are taken from the metadata and rows from the paged listing, then combined into
      // one Table for the recordset.
      tableBuilder.addAllColumns(tableMetadata.getColumnsList());
      List<Row> allRows = getRows(reportTaskId, tableMetadata.getId());
      tableBuilder.addAllRows(allRows);

      resultRecordsets.add(new GrpcReportResultRecordset(tableMetadata.getId(), tableMetadata.getType(), tableBuilder.build()));
    }
    return resultRecordsets;
  }

  /**
   * Pages through one table's rows: the first request carries no page token, and each later
   * request reuses the same builder with the previous response's token until a null or empty token
   * comes back. For example, a first page of 100 rows with a token and a second page of 40 rows
   * with an empty token make two calls and return 140 rows.
   */
  private List<Row> getRows(String reportTaskId, int tableId) {
    ValidationUtils.checkNull(reportTaskId);
    ValidationUtils.checkNull(tableId);
    ListReportRowsRequest.Builder builder = ListReportRowsRequest.newBuilder().setParent(
        ResourceNameFormatters.REPORT_TASK_RESULT_TABLE_ROWS.format(reportTaskId, Integer.toString(tableId)));
    try {
      ListReportRowsResponse response = blockingStub.listReportResultTableRows(builder.build());

      List<Row> allRows = new ArrayList<>(response.getRowsList());
      String nextPageToken = response.getNextPageToken();
      while (!StringUtils.isNullOrEmptyString(nextPageToken)) {
        response = blockingStub.listReportResultTableRows(builder.setPageToken(nextPageToken).build());
        allRows.addAll(response.getRowsList());
        nextPageToken = response.getNextPageToken();
      }
      return allRows;
    } catch (Throwable t) {
      if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
        context.onUnhandledError(t);
      }
      throw t;
    }
  }

  /**
   * The local state change is posted to the executor and not waited for, while the remote cancel
   * runs on the calling thread; because execute does not wait, close() can call this from inside
   * an executor task.
   */
  private void cancelTask(UUID id) {
    ValidationUtils.checkNull(id);
    executor.execute(() -> stateManager.cancelReport(id));
    try {
      blockingStub.cancelReportTask(CancelReportTaskRequest.newBuilder()
          .setName(ResourceNameFormatters.REPORT_TASK.format(id.toString()))
          .build());
    } catch (Throwable t) {
      // No failure escapes: NOT_FOUND, a task the server does not know, is only logged at info
      // level, and any other failure is logged as a warning and reported if unhandled.
      Status status = Status.fromThrowable(t);
      if (Status.Code.NOT_FOUND.equals(status.getCode())) {
        LOGGER.info("Could not cancel report {} since it not found", id);
      } else {
        LOGGER.warn("Problem cancelling report {}", id, t);
        if (GrpcControllerUtils.isUnhandledServiceThrowable(t)) {
          context.onUnhandledError(t);
        }
      }
    }
  }
  
  private void initCaller() {
    // Handlers are registered and the call is started inside one executor task, so the stream
    // starts only after its handlers are in place.
    executor.execute(() -> {
      // Both an error and a normal completion go through setupWatcher, which restarts the stream
      // unless shutdown has begun.
      watchReportTasksCaller.onError(t -> {
        LOGGER.warn("Issue with streaming report tasks", t);
        setupWatcher();
      });
      watchReportTasksCaller.onError(context::onUnhandledError);
      watchReportTasksCaller.onCompleted(() -> {
        LOGGER.info("Listening to report tasks stream completed/closed");
        setupWatcher();
      });
      watchReportTasksCaller.onResponse(new Consumer<WatchReportTasksResponse>() {
        
        // Buffer of existing tasks gathered across responses until the server signals that all
        // have been sent; it is read and changed only inside executor tasks.
        List existingTasks = new ArrayList<ReportTask>();

        @Override
        public void accept(WatchReportTasksResponse response) {
          // Each response is handed to the executor, so responses are applied one at a time and
          // the buffer and state manager are touched only on that executor.
          executor.execute(() -> {
            existingTasks.addAll(response.getExistingTasksList());
            // The sync runs only for a response with no more existing tasks and no task updates.
            // For example, pages of 50 and 20 existing tasks, where the second has
            // hasMoreExistingTasks false and no updates, sync the manager with all 70 and empty
            // the buffer. The updates of every response are applied afterwards, even when that
            // list is empty.
            if (!response.getHasMoreExistingTasks() && response.getReportTasksList().isEmpty()) {
              LOGGER.info("Synchronizing with the Analytics existing tasks");
              stateManager.sync(FunctionUtils.map(existingTasks, RequestHandlerV1GrpcUtils::toJavaTask));
              existingTasks.clear();
            }
            List<AnalyticsReportTask> tasks = FunctionUtils.map(response.getReportTasksList(), RequestHandlerV1GrpcUtils::toJavaTask);
            stateManager.updateTasks(tasks);
          });
        }
      });
      LOGGER.info("Starting synchronization with Analytics Reporting Service");
      watchReportTasksCaller.startCall();
    });
  }

  private void setupWatcher() {
    // Checks both flags so that a restart is skipped while close() is running as well as after it
    // has finished.
    if (!shutdownSynchronizer.isShuttingDown() && !shutdownSynchronizer.isShutDown()) {
      watchReportTasksCaller.restartCall();
    }
  }

  // Runs the supplier on the confined executor thread and waits for its result.
  private <T> T runInExecutor(Supplier<T> supplier) {
    // Waits through ThreadUtils.getUninterruptibly, so the calling thread stays blocked until the
    // supplier's result or exception is available.
    ValidationUtils.checkNull(supplier);
    CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier, executor);
    return FunctionUtils.unchecked(() -> ThreadUtils.getUninterruptibly(future));
  }

  /**
   * Converts each raw recordset in list order, so the recordsets of the ReportResult follow the
   * table order of the metadata.
   */
  private static ReportResult toJavaReportResult(List<GrpcReportResultRecordset> resultRecordsets) {
    ValidationUtils.checkNull(resultRecordsets);
    return ReportResult.newResult(FunctionUtils.map(resultRecordsets, AnalyticsReportServiceV1ConfinedThreadImpl::toJavaReportResultRecordset));
  }

  /**
   * The gRPC result type is mapped to the Java one and the protobuf table to a recordset, while
   * the numeric id stays as the server gave it.
   */
  private static ReportResultRecordset toJavaReportResultRecordset(GrpcReportResultRecordset resultRecordset) {
    ValidationUtils.checkNull(resultRecordset);
    return new ReportResultRecordset(
        resultRecordset.getId(),
        RequestHandlerV1GrpcUtils.toJavaResultType(resultRecordset.getType()),
        TableUtils.createRecordset(resultRecordset.getTable()));
  }

  /**
   * Pairs the created task with the latch from stateManager.track, so the FutureReportResult built
   * in runQuery can read both the task id and the completion state.
   */
  private static final class TrackedAnalyticsReportTask {

    private final AnalyticsReportTask task;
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

    public CompletedReportState getCompletedState() {
      return futureCompletedState.get();
    }

  }

  /**
   * Holds one downloaded table with its metadata id and result type until
   * toJavaReportResultRecordset converts it.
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

}
