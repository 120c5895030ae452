/*
 * Base for Top Analysis paging commands that keep their model and controller in protected fields.
 * It turns a cache page request into a data grab request and returns the raw remote result. It
 * publishes nothing itself, and its inherited execute still throws unless a subclass overrides it.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.common.core.netflow.command.NFTopAnalysisPagingQuery;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

/**
 * This <code>NFTopAnalysisPageCommand</code> is the base for commands handling the user's pagination requests for
 * Top Analysis data; it re-queries the remote service for a requested cache page.
 */
public class NFTopAnalysisPageCommand<R extends NFRequest> extends NFTopAnalysisCommand<R> implements NFTopAnalysisPagingQuery {
	/**
	 * Holds the same model given to the super constructor, kept here for direct subclass access.
	 */
	protected final NFModel model;
	/**
	 * Holds the same controller given to the super constructor.
	 */
	protected final NFTopAnalysisController controller;

	public NFTopAnalysisPageCommand(NFTopAnalysisController controller, NFModel model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
		this.model = model;
		this.controller = controller;
	}

	@Override
	public CommandResult executeReQuery(NFTopAnalysisGrabCachePageRequest cachePageRequest) {
		// Both start and end markers are copied, so the server is asked for the one page those
		// markers bound, unlike the CSV re-query, which nulls them.
		NFTopAnalysisGrabRequest reQueryRequest = new NFTopAnalysisGrabRequest(this.getClass().getName(), NFCommands.HISTORICAL_GRAB_DATA,
				cachePageRequest.getDeviceInfoRequestParameters(),
				cachePageRequest.getStartTime(), cachePageRequest.getStartMarker(), cachePageRequest.getEndTime(),
				cachePageRequest.getEndMarker(),
				cachePageRequest.getNetflowDisplayFilter(),
				null,
				cachePageRequest.getInterfaceType(),
				cachePageRequest.getDirectionType(),
				cachePageRequest.getFlowTechnologyTypeDefinition(),
				cachePageRequest.getNFTopAnalysisDisplayType(),
				cachePageRequest.getFlexSearchString(),
				cachePageRequest.getShouldWaitForDnsResolution(),
				5000);
		// The result is returned untouched, with no cancel, null or error handling, so callers
		// must deal with each of those themselves.
		return getRemote(reQueryRequest);
	}
}
