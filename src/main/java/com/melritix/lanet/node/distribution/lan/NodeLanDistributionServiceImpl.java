/*
 * Runs STP query and LAN report requests on a thread pool and delivers their results to registered
 * listeners instead of returning them. process chooses a task by request type, wraps it so it can
 * be cancelled and reports its outcome, records it in processCancelMap under the request id,
 * submits it and returns an empty collection at once. cancelRequest removes and cancels the
 * recorded task, and a finished task removes its own entry. Callers must add a listener to receive
 * results, and shutDown stops the pool.
 */
package com.melritix.lanet.node.distribution.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.server.core.lan.LanReportQueryTask;
import com.melritix.lanet.server.core.lan.query.StpQueryRequest;
import com.melritix.lanet.server.core.lan.query.StpQueryTask2;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.nodedistro.ExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLanDistributionServiceImpl extends NodeServiceDistributionService implements NodeLanDistributionService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowStore snmpStore;
    private final HierarchyMonitorModel monitorModel;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    /**
     * Maps each request id to the wrapper of its pending or running task; it is concurrent because
     * caller threads and worker threads both write to it.
     */
    private final Map<UUID, Cancellable<?>> processCancelMap = new ConcurrentHashMap<>();
    @SuppressWarnings("unchecked")
    private final EventDispatcher<AsyncNodeDistributionResultsListener> listeners = EventDispatcher.makeDispatcher(AsyncNodeDistributionResultsListener.class);
    private final ExecutorService taskExecutor;

    public NodeLanDistributionServiceImpl(FlowStore snmpStore, HierarchyMonitorModel monitorModel, HistoricalDeviceInfoService historicalDeviceInfoService,
                                          SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager) {
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);

        this.snmpStore = snmpStore;
        this.monitorModel = monitorModel;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        // run all tasks in their own thread
        ThreadFactory threadFactory = new SequentialNameThreadFactory(getClass().getSimpleName() + " Task Executor");
        // A cached pool starts new threads as needed, so concurrent requests do not wait for each
        // other.
        this.taskExecutor = Executors.newCachedThreadPool(threadFactory);
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    /**
     * The progress listener is ignored, so no progress is reported for either request type.
     */
    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
        return process(requestId, nodeRequest);
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
        // Any exception, including an unsupported request type, is returned as a single
        // ExceptionNodeResult instead of propagating to the caller.
        try {
            if (nodeRequest instanceof StpQueryRequest) {
                logDebugMessage(() -> "Processing StpQueryRequest with requestId=" + requestId.toString());
                StpQueryRequest request = (StpQueryRequest) nodeRequest;
                return processRequest(requestId, request);
            } else if (nodeRequest instanceof LanReportRequest) {
                logDebugMessage(() -> "Processing LanReportRequest with requestId=" + requestId.toString());
                LanReportRequest request = (LanReportRequest) nodeRequest;
                return processRequest(requestId, request);
            } else {
                throw new IllegalArgumentException("NodeRequest type of " + nodeRequest.getClass() + " not currently supported.");
            }
        } catch (Exception e) {
            LOGGER.error("", e);
            logDebugMessage(() -> "An exception occurred while processing request " + nodeRequest + " with requestId=" + requestId.toString() + ": " + e);
            return Collections.singleton(new ExceptionNodeResult(e));
        }
    }

    @Override
    public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
        logDebugMessage(() -> "Canceling request " + nodeRequest + " with requestId=" + requestId.toString());
        // Removing before cancelling means a repeated cancel for the same id finds nothing; an
        // unknown or already finished id is only logged.
        Cancellable<?> cancelable = processCancelMap.remove(requestId);
        if (cancelable != null) {
            cancelable.cancel();
        } else {
            logDebugMessage(() -> "Cannot cancel request " + nodeRequest + " with requestId=" + requestId.toString() + " because it is missing from the map");
        }
    }

    @Override
    public void handleServerAdded() {
        // No-op
    }

    @Override
    public void handleServerRemoved() {
        // No-op
    }

    /**
     * The wrapper lets cancelRequest stop the task before it starts, and makes every run end with
     * one resultsFired call for the request id.
     */
    private Cancellable<Collection<NodeResult>> getAsyncCancelableWrapper(final UUID requestId,
                                                                          final Cancellable<Collection<NodeResult>> cancelable) {
        return new Cancellable<Collection<NodeResult>>() {
            // Volatile because cancel runs on a caller thread while call reads the flag on a
            // worker thread.
            private volatile boolean canceled = false;

            @Override
            public void cancel() {
                canceled = true;
                cancelable.cancel();
            }

            @Override
            public Collection<NodeResult> call() throws Exception {
                // The flag is read only once at the start; cancelling after that relies on the
                // inner task's own cancel.
                if (!canceled) {
                    Collection<NodeResult> nodeResults = null;
                    try {
                        // make the blocking call
                        nodeResults = cancelable.call();
                    } catch (Exception e) {
                        LOGGER.error("An error occurred while querying for LAN report results", e);
                        // An exception from either task type becomes a single failure result built
                        // by LanReportQueryTask, so listeners still get a response.
                        nodeResults = Collections.singletonList(LanReportQueryTask.LanReportQueryResult.createFailureResult(e));
                    }
                    // The two-argument remove deletes the entry only if it still maps to this
                    // wrapper, so a newer entry under the same id is left alone.
                    processCancelMap.remove(requestId, this);
                    logDebugMessage(() -> "Sending process() response for request with ID " + requestId);

                    // Listeners are called on the worker thread that ran the task.
                    listeners.getDispatchingProxy().resultsFired(requestId, nodeResults);
                    return nodeResults;

                } else {
                    // A task cancelled before it started still notifies listeners, with an empty
                    // collection; cancelRequest has already removed its map entry.
                    Collection<NodeResult> nodeResults = Collections.emptyList();
                    listeners.getDispatchingProxy().resultsFired(requestId, nodeResults);
                    return nodeResults;
                }
            }
        };
    }

    private Collection<NodeResult> processRequest(UUID requestId, StpQueryRequest stpQueryRequest) throws Exception {
        Cancellable<Collection<NodeResult>> cancelable = new StpQueryTask2(stpQueryRequest, monitorModel,
                historicalDeviceInfoService, snmpStore);
        cancelable = getAsyncCancelableWrapper(requestId, cancelable);
        // The entry is stored before submission so the task's own remove at the end finds it; a
        // duplicate request id overwrites the earlier entry, leaving only the latest cancellable.
        processCancelMap.put(requestId, cancelable);
        taskExecutor.submit(cancelable);
        // The empty return only acknowledges the request, and the real results arrive through
        // resultsFired.
        return Collections.emptyList();
    }

    private Collection<NodeResult> processRequest(UUID requestId, LanReportRequest lanReportRequest) throws Exception {
        Cancellable<Collection<NodeResult>> cancelable = new LanReportQueryTask(lanReportRequest, snmpStore, snmpStoreSchemaVersionManager);
        cancelable = getAsyncCancelableWrapper(requestId, cancelable);
        processCancelMap.put(requestId, cancelable);
        taskExecutor.submit(cancelable);
        return Collections.emptyList();
    }

    public void shutDown() {
        // shutdownNow interrupts running tasks, and tasks that never start neither notify
        // listeners nor leave processCancelMap.
        taskExecutor.shutdownNow();
    }

    @Override
    public void addListener(AsyncNodeDistributionResultsListener listener) {
        listeners.addListener(listener);
        logDebugMessage(() -> "addListener() invoked");
    }

    @Override
    public void removeListener(AsyncNodeDistributionResultsListener listener) {
        listeners.removeListener(listener);
        logDebugMessage(() -> "removeListener() invoked");
    }

    public interface AsyncNodeDistributionResultsListener {
        /**
         * Called once for each wrapped task run, with either its results, a failure result or an
         * empty collection after cancellation.
         */
        void resultsFired(UUID requestId, Collection<NodeResult> nodeResultCollection);
    }

}
