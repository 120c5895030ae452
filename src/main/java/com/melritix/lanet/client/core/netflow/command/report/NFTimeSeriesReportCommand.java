/*
 * Fetches time series report data through the remote service and turns the outcome into controller
 * events. A cancelled or null fetch publishes an empty time series event to model subscribers.
 * Each error in an error result goes to view subscribers. A successful grab result is stored on
 * the controller and then published to model subscribers.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;

public class NFTimeSeriesReportCommand extends NFReportCommand<NFTimeSeriesGrabRequest> {

	public NFTimeSeriesReportCommand(NFReportController controller, NFModel model, NFTimeSeriesGrabRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {

		// The request given at construction is sent as it stands; getRemote's result drives which
		// branch runs below.
		CommandResult result = getRemote(this.getRequest());

		// Cancellation is checked after the remote call returns, so a cancelled command still
		// waits for it but publishes nothing from its result.
		if (this.isCanceled() || result == null){
			// Empty maps, a fresh options manager, zero execution time, zero bin interval and a
			// null user message let subscribers clear their display instead of keeping stale data.
			NFTimeSeriesEvent event = new NFTimeSeriesEvent(this.getClass(),
					new HashMap<>(),
					new HashMap<>(),
					new HashMap<>(),
					new HashMap<>(),
					new FlexFlowOptionsManager(),
					0L,
					0L,
					null,
					new ArrayList<>(),
					new FlexMetadata());
			this.getController().updateModelSubscribers(event);
			return null;
		}

		if(result instanceof NFErrorResult) {
			NFErrorResult errorResult = (NFErrorResult) result;
			// An NFErrorResult whose isError is false falls through to the type check below and is
			// not treated as a failure.
			if(errorResult.isError()) {
				// One NFReportErrorEvent is sent for each throwable, so three errors give three
				// view updates. An empty error list sends none.
				for (Throwable error : errorResult.getErrorList()) {
					NFReportErrorEvent event = new NFReportErrorEvent(getClass().getName(), error);
					this.getController().updateViewSubscribers(event);
				}
				return null;
			}
		}

		if (result instanceof NFTimeSeriesGrabResult) {
			NFTimeSeriesGrabResult grabResult = (NFTimeSeriesGrabResult) result;
			// The controller keeps the result before subscribers are told, so a listener reacting
			// to the event can already read it back.
			this.getController().setResult(grabResult);

			NFTimeSeriesEvent event = new NFTimeSeriesEvent(this.getClass(),
					grabResult.getDataSets(),
					grabResult.getTotalDataSets(),
					grabResult.getTopNTotalData(),
					grabResult.getDatasetNameMap(),
					grabResult.getFlexFlowOptionsManager(),
					grabResult.getJobExecutionTime(),
					grabResult.getBinInterval(),
					grabResult.getUserMessage(),
					grabResult.getPivotReports(),
					grabResult.getMetadata());
			this.getController().updateModelSubscribers(event);
		}
		// A result that is neither an active error nor an NFTimeSeriesGrabResult ends here without
		// any event.
		return null;
	}
}
