/*
 * Historical-mode factory that builds commands for state updates, available-data queries,
 * performance data counts and collector overflow status. Its getInstance checks that the
 * controller, model and request are not null and checks the request's type. It passes the sync and
 * async services from the base class to every command it builds.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFHistoricalUpdateStateCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFAvailableDataCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFCollectorOverflowStatusCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFHistoricalPerformanceDataCountCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.client.core.netflow.request.report.NFHistoricalStateUpdateRequest;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFHistoricalPerformanceDataCountRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFHistoricalCommandFactory extends NFCommandFactory<NFController, NFHistoricalModel, NFRequest> {
	private static final Logger LOGGER = LogManager.getLogger();

	public NFHistoricalCommandFactory(NFService nfService, NFServiceAsync nfServiceAsync, ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
		super(nfService, nfServiceAsync, clientStreamList);
	}

	@Override
	public NFCommand getInstance(final NFController controller, final NFHistoricalModel model, final NFRequest request) {
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(model);
		ValidationUtils.checkNull(request);

		// The parameter is already declared as an NFRequest, so this check passes for any request
		// that has reached this line.
		ValidationUtils.checkType(NFRequest.class, request);

		final NFService nfService = getNfService();
		NFServiceAsync nfServiceAsync = getNfServiceAsync();

		LOGGER.info("Executing Device Command: " + request.getType());

		NFRequest nfRequest = request;
		switch(nfRequest.getType()) {
			case HISTORICAL_UPDATE_STATE: {
				// The cast requires HISTORICAL_UPDATE_STATE requests to be
				// NFHistoricalStateUpdateRequest instances. HISTORICAL_PERFORMANCE_DATA_COUNTS
				// likewise needs its own request subclass, while the other two types take the
				// plain request.
				return new NFHistoricalUpdateStateCommand(controller, model, (NFHistoricalStateUpdateRequest) nfRequest, nfService, nfServiceAsync);
			}
			case HISTORICAL_AVAILABLE_DATA: {
				return new NFAvailableDataCommand(controller, model, nfRequest, nfService, nfServiceAsync);
			}
			case HISTORICAL_PERFORMANCE_DATA_COUNTS: {
				return new NFHistoricalPerformanceDataCountCommand(controller, model, (NFHistoricalPerformanceDataCountRequest)request, nfService, nfServiceAsync);
			}
			case COLLECTOR_OVERFLOW_STATUS: {
				return new NFCollectorOverflowStatusCommand(controller, model, request, nfService, nfServiceAsync);
			}

			// There is no fallback to super.getInstance, so general types such as BATCH or
			// CLEAN_SUBSCRIBERS are rejected by this factory.
			default: {
				throw new IllegalArgumentException("Unsupported command type: " + nfRequest.getType());
			}
		}
	}
}
