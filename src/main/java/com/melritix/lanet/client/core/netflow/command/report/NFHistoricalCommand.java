/*
 * Base for commands that run on the historical model and send an NFRequest through the remote
 * services. It only passes its collaborators to NFRemoteCommand. Its own execute throws
 * UnsupportedOperationException, so a subclass that does not override execute fails when run.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFHistoricalCommand<R extends NFRequest> extends NFRemoteCommand<NFController, NFHistoricalModel, R, CommandResult> {

	public NFHistoricalCommand(NFController controller, NFHistoricalModel model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
