/*
 * Generic base for report commands bound to an NFReportController, passing every argument straight
 * to NFRemoteCommand. Unlike the playback base, it has no constructor without services.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFReportCommand<R extends NFRequest> extends NFRemoteCommand<NFReportController, NFModel, R, CommandResult> {

	public NFReportCommand(NFReportController controller, NFModel model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {
		// A subclass that does not override execute throws UnsupportedOperationException here.
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
