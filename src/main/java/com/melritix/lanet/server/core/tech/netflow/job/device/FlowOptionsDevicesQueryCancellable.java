/*
 * Runs one flow-options devices query across nodes through ServerNodeDistributionService and
 * condenses the per-node results into a single FlowOptionsDevicesQueryResult. The id of the
 * request in flight sits in an atomic reference that call and cancel share, so either side can
 * take that id and cancel the request on the nodes.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsDevicesQueryTaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class FlowOptionsDevicesQueryCancellable implements Cancellable<FlowOptionsDevicesQueryResult> {

    private final NodeFlowOptionsDevicesQueryTaskRequest nodeFlowOptionsQueryRequest;
    private final ServerNodeDistributionService serverNodeDistributionService;
    /**
     * Holds the id of the latest request started by call. It is null before any call and after
     * cancel, and call does not clear it when it finishes.
     */
    private final AtomicReference<UUID> requestIdOptionsQueryRequestRef = new AtomicReference<>();

    public FlowOptionsDevicesQueryCancellable(
            final NodeFlowOptionsDevicesQueryTaskRequest nodeFlowOptionsQueryRequest,
            final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull(nodeFlowOptionsQueryRequest);
        ValidationUtils.checkNull(serverNodeDistributionService);

        this.nodeFlowOptionsQueryRequest = nodeFlowOptionsQueryRequest;
        this.serverNodeDistributionService = serverNodeDistributionService;
    }

    @Override
    public void cancel() {
        // getAndSet(null) gives the id to only one cancelling thread, so it is cancelled once
        // here. A cancel before any call finds null, does nothing and does not stop a later call.
        final UUID requestIdOptionsQueryRequest = requestIdOptionsQueryRequestRef.getAndSet(null);
        cancelRequest(requestIdOptionsQueryRequest);
    }

    @Override
    public FlowOptionsDevicesQueryResult call() throws Exception {
        final UUID requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
        // Swapping in the new id and reading the old one in one atomic step means a repeated or
        // overlapping call cancels the earlier request before its own runs.
        final UUID oldRequestIdOptionsQueryRequest = requestIdOptionsQueryRequestRef.getAndSet(requestIdOptionsQueryRequest);

        cancelRequest(oldRequestIdOptionsQueryRequest);

        final List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(
                requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));

        return FlowOptionsQueryResultsUtils.condenseNodeDevicesResults(nodeResults);
    }

    private void cancelRequest(final UUID requestIdOptionsQueryRequest) {
        if (requestIdOptionsQueryRequest != null) {
            serverNodeDistributionService.cancelRequest(requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest);
        }
    }
}
