/*
 * Wraps a device report command so that it runs against the historical playback view instead of
 * being a command of its own. The constructor checks both remote services and builds an inner
 * NFDeviceReportCommand tagged with the HISTORICAL_PLAYBACK view id, passing on the same
 * controller, model, request and preferences. execute only forwards to that inner command.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFHistoricalDeviceReportCommand extends NFCommandImpl<NFController, NFModel, NFDeviceReportRequest, CommandResult> {

	/**
	 * Inner command that does the real work; it is built once in the constructor and reused on
	 * every execute call.
	 */
	private final NFDeviceReportCommand command;

	public NFHistoricalDeviceReportCommand(NFPlaybackController controller, NFModel model, NFDeviceReportRequest request, NFService nfService, NFServiceAsync nfServiceAsync, ClientPreferences preferences) {
		super(controller, model, request);

		// Only the two services are passed to checkNull; preferences go to the inner command
		// without any check here.
		ValidationUtils.checkNull(nfService);
		ValidationUtils.checkNull(nfServiceAsync);

		// The view id is fixed to HISTORICAL_PLAYBACK, so anything the inner command publishes is
		// tied to playback.
		this.command = new NFDeviceReportCommand(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), controller, model, request, nfService, nfServiceAsync, preferences);
	}

	@Override
	public CommandResult execute() {
		// Whatever the inner command returns is dropped, and this method always answers null.
		command.execute();
		return null;
	}
}
