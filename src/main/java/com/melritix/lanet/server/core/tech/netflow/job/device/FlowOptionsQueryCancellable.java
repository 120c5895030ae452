/*
 * Sends one flow-options query to the nodes via ServerNodeDistributionService and condenses the
 * per-node results into one FlowOptionsQueryResults. The current request id is kept in an atomic
 * reference so that cancel, possibly from another thread, can stop that request on the nodes.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class FlowOptionsQueryCancellable implements Cancellable<FlowOptionsQueryResults> {

    private final NodeFlowOptionsQueryTaskRequest nodeFlowOptionsQueryRequest;
    private final ServerNodeDistributionService serverNodeDistributionService;
    /**
     * Stores the id of the most recent request from call. It is null before the first call and
     * after cancel, and it is left set once call completes.
     */
    private final AtomicReference<UUID> requestIdOptionsQueryRequestRef = new AtomicReference<>();

    public FlowOptionsQueryCancellable(
            final NodeFlowOptionsQueryTaskRequest nodeFlowOptionsQueryRequest,
            final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull(nodeFlowOptionsQueryRequest);
        ValidationUtils.checkNull(serverNodeDistributionService);

        this.nodeFlowOptionsQueryRequest = nodeFlowOptionsQueryRequest;
        this.serverNodeDistributionService = serverNodeDistributionService;
    }

    @Override
    public void cancel() {
        // Taking and clearing the id in one step means concurrent cancels cannot both cancel it.
        // Calling cancel before call has stored an id has no effect, and a later call still runs.
        final UUID requestIdOptionsQueryRequest = requestIdOptionsQueryRequestRef.getAndSet(null);
        cancelRequest(requestIdOptionsQueryRequest);
    }

    @Override
    public FlowOptionsQueryResults call() throws Exception {
        final UUID requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
        // The atomic swap returns any id left by an earlier or concurrent call, which is cancelled
        // before this call's request is processed.
        final UUID oldRequestIdOptionsQueryRequest = requestIdOptionsQueryRequestRef.getAndSet(requestIdOptionsQueryRequest);

        cancelRequest(oldRequestIdOptionsQueryRequest);

        final List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(
                requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));

        return FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);
    }

    private void cancelRequest(final UUID requestIdOptionsQueryRequest) {
        if (requestIdOptionsQueryRequest != null) {
            serverNodeDistributionService.cancelRequest(requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest);
        }
    }
}
