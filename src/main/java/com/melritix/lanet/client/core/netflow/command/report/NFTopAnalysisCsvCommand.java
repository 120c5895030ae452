/*
 * Re-runs a Top Analysis query for the cached page's device parameters, time range, filter and
 * display options, tagged with the CSV command id. The typed result is wrapped in an
 * NFTopAnalysisCsvEvent with this command as source and sent to model subscribers.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisCsvEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisForCsvGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

/**
 * This is a specific command that re-queries the Top Analysis page using the original start and end times and publishes
 * the result to the model subscribers, in preparation for generating CSV for the page.
 */
public class NFTopAnalysisCsvCommand extends NFTopAnalysisCommand<NFTopAnalysisGrabCachePageRequest> {

	public NFTopAnalysisCsvCommand(NFTopAnalysisController controller, NFModel model, NFTopAnalysisGrabCachePageRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {
		// Start and end markers are passed as null, so the query covers the whole start to end
		// range rather than one page, unlike the paging re-query. The 5000 matches the value used
		// there.
		NFTopAnalysisGrabRequest reQueryRequest = new NFTopAnalysisGrabRequest(this.getClass().getName(), NFCommands.HISTORICAL_GRAB_CSV_DATA,
				getRequest().getDeviceInfoRequestParameters(),
				getRequest().getStartTime(), null, getRequest().getEndTime(),
				null,
				getRequest().getNetflowDisplayFilter(),
				null,
				getRequest().getInterfaceType(),
				getRequest().getDirectionType(),
				getRequest().getFlowTechnologyTypeDefinition(),
				getRequest().getNFTopAnalysisDisplayType(),
				getRequest().getFlexSearchString(),
				getRequest().getShouldWaitForDnsResolution(),
				5000);

		// The cast assumes the remote service answers a CSV request with
		// NFTopAnalysisForCsvGrabCommandResult; any other type throws ClassCastException. A null
		// result passes the cast and reaches the event as null.
		NFTopAnalysisForCsvGrabCommandResult result = (NFTopAnalysisForCsvGrabCommandResult) this.getRemote(reQueryRequest);
		// Unlike the report commands, there is no cancel check or error branch; the event is
		// published whatever came back.
		NFTopAnalysisCsvEvent event = new NFTopAnalysisCsvEvent(this, result);
		this.getController().updateModelSubscribers(event);
		return null;
	}
}
