/*
 * Fetches top aggregation report data through the remote service and publishes the outcome through
 * the controller. A cancelled or null fetch sends an empty aggregation event to model subscribers.
 * Each error in an active error result goes to view subscribers as its own event. A matching grab
 * result is stored on the controller and then published as an aggregation event.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFTopAggregationReportCommand extends NFReportCommand<NFTopAggregationGrabRequest> {
	public NFTopAggregationReportCommand(NFReportController controller, NFModel model,
										 NFTopAggregationGrabRequest grabRequest, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, grabRequest, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {

		// Cancellation is only looked at once this call has returned, so the remote call always
		// runs to the end.
		CommandResult result = getRemote(this.getRequest());

		if (this.isCanceled() || result == null) {
			// The empty event carries no device serials, no entries, zero execution time and a
			// null message. RAW_FLOW_STORE is named only because the event requires some flow
			// store.
			Map<Integer, List<FlexDataEntry>> emptyEntryMap = new HashMap<>();
			NFTopAggregationEvent event = new NFTopAggregationEvent(this.getClass(),
					new ArrayList<>(),
					emptyEntryMap,
					new HashMap<>(),
					new FlexMetadata(),
					new FlexFlowOptionsManager(),
					0L,
					null,
					FlowStoreName.RAW_FLOW_STORE,
					new ArrayList<>());

			this.getController().updateModelSubscribers(event);
			return null;
		}

		if (result instanceof NFErrorResult) {
			NFErrorResult errorResult = (NFErrorResult) result;
			// If isError is false, the result goes on to the grab result check instead of
			// returning here.
			if (errorResult.isError()) {
				// Each throwable becomes a separate view event; an empty list publishes nothing
				// yet still returns.
				for (Throwable error : errorResult.getErrorList()) {
					NFReportErrorEvent event = new NFReportErrorEvent(getClass().getName(), error);
					this.getController().updateViewSubscribers(event);
				}
				return null;
			}
		}

		if (result instanceof NFTopAggregationGrabResult) {
			NFTopAggregationGrabResult grabResult = (NFTopAggregationGrabResult) result;
			// The uncast result is stored; it is the same object as grabResult, so either
			// reference gives the controller the same data.
			this.getController().setResult(result);

			NFTopAggregationEvent event = new NFTopAggregationEvent(this.getClass(),
					grabResult.getDeviceSerialsQueried(),
					grabResult.getTopNFlexDataEntries(),
					grabResult.getDatasetNameMap(),
					grabResult.getMetadata(),
					grabResult.getFlexFlowOptionsManager(),
					grabResult.getJobExecutionTime(),
					grabResult.getUserMessage(),
					grabResult.getFlowStoreName(),
					new ArrayList<>());

			this.getController().updateModelSubscribers(event);
		}
		// Every path, including an unrecognised result type, returns null; results reach callers
		// only through events and the controller.
		return null;
	}
}
