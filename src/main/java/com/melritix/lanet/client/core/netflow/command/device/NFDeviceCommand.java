/*
 * A base for device commands that run against an NFDeviceController and an NFModel and report a
 * CommandResult. It passes the NF service handles to NFRemoteCommand. execute is deliberately
 * unsupported here, and fireCommandFinished tells the controller's model subscribers that a
 * process has finished.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFProcessDoneEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFDeviceCommand<R extends NFRequest> extends NFRemoteCommand<NFDeviceController, NFModel, R, CommandResult> {
	public NFDeviceCommand(final NFDeviceController controller, final NFModel model, final R request, final NFService nfService, final NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	/**
	 * Passes null for both service handles, so commands built this way have neither the
	 * synchronous nor the asynchronous NF service set.
	 */
	public NFDeviceCommand(final NFDeviceController controller, final NFModel model, final R request) {
		this(controller, model, request, null, null);
	}

	/**
	 * Any caller that invokes execute on this class directly gets an
	 * UnsupportedOperationException.
	 */
	@Override
	public CommandResult execute() {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * The event carries this command and its execution id, so subscribers can tell which run has
	 * finished.
	 */
	public void fireCommandFinished() {
		final ModelEvent finishEvent = new NFProcessDoneEvent(this, getExecutionId());
		getController().updateModelSubscribers(finishEvent);
	}
}
