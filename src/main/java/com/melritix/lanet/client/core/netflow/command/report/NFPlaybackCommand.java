/*
 * Generic base for commands that run under an NFPlaybackController, passing the controller, model,
 * request and remote services up to NFRemoteCommand. Its own execute throws, so a concrete
 * playback command must override it.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFPlaybackCommand<R extends NFRequest> extends NFRemoteCommand<NFPlaybackController, NFModel, R, CommandResult> {

	public NFPlaybackCommand(NFPlaybackController controller, NFModel model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	public NFPlaybackCommand(NFPlaybackController controller, NFModel model, R request) {
		// Passes null for both services to the full constructor.
		this(controller, model, request, null, null);
	}

	@Override
	public CommandResult execute() {
		// A playback command that does not override execute fails here at run time rather than
		// silently doing nothing.
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
