/*
 * Sends a historical performance data count request through the remote call inherited from
 * NFRemoteCommand and turns the answer into an NFHistoricalPerformanceDataCountEvent. The event
 * carries the outcome, not the return value: execute hands the event to model subscribers through
 * the controller and then returns null.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPerformanceDataCountEvent;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceResult;
import com.melritix.lanet.remote.netflow.request.NFHistoricalPerformanceDataCountRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Collections;

public class NFHistoricalPerformanceDataCountCommand extends NFRemoteCommand<NFController, NFHistoricalModel,
        NFHistoricalPerformanceDataCountRequest, CommandResult> {

    public NFHistoricalPerformanceDataCountCommand(final NFController controller, final NFHistoricalModel model, final NFHistoricalPerformanceDataCountRequest request,
                                                   final NFService nfService, final NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
    }

    /**
     * Grab the result and build appropriate event
     */
    @Override
    public CommandResult execute() {
        final NFHistoricalPerformanceDataCountRequest request = getRequest();
        // The inherited getRemote answer is cast to NFHistoricalPerformanceResult, so a non-null
        // answer of any other type raises ClassCastException.
        final NFHistoricalPerformanceResult result = (NFHistoricalPerformanceResult) this.getRemote(request);
        ModelEvent event;
        // A null answer still produces an event, so subscribers are updated on both paths.
        if (result != null) {
            event = new NFHistoricalPerformanceDataCountEvent(request.getSource(), result.getDeviceCounts(),
                    result.getNodeCounts(), result.getSystemCounts());
        } else {
            // Fallback event: empty device and node count lists and a system count built from 0
            // and 0.
            event = new NFHistoricalPerformanceDataCountEvent(request.getSource(), Collections.emptyList(),
                    Collections.emptyList(), NFHistoricalPerformanceDataCount.newSystemDataCount(0L, 0L));
        }
        // Subscribers receive the event before execute returns.
        getController().updateModelSubscribers(event);

        // Callers always get null here.
        return null;

    }

}
