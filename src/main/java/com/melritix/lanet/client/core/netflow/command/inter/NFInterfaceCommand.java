/*
 * Base for the interface commands: a remote command whose execution id is built once per instance
 * from a random UUID and the request type. Subclasses override execute, since the base version
 * throws. When their work ends, subclasses call fireCommandFinished, which publishes a
 * process-done event carrying that id through the controller. The three-argument constructor
 * passes null services and is used by the commands here that make no remote calls.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFProcessDoneEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.UUID;

public class NFInterfaceCommand<R extends NFRequest> extends NFRemoteCommand
		<NFInterfaceController, NFModel, R, CommandResult> {

	/**
	 * Fixed at construction, so every finish event and every getExecutionId call for one command
	 * carry the same id.
	 */
	private final NFCommandId commandId;
	
	public NFInterfaceCommand(
			NFInterfaceController controller, NFModel model, R request,
			NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
		
		// Reads the request's type, so the request must be non-null here.
		this.commandId = new NFCommandId(UUID.randomUUID(), request.getType());
	}

	public NFInterfaceCommand(NFInterfaceController controller,
			NFModel model, R request) {
		this(controller, model, request, null, null);
	}

	@Override
	public CommandResult execute() {
		// Calling execute on a plain NFInterfaceCommand fails; only subclasses provide real
		// behaviour.
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public void fireCommandFinished() {
		// The event carries this command's id so subscribers can match the finish to the command
		// they started.
		ModelEvent finishEvent = new NFProcessDoneEvent(this, commandId);
		getController().updateModelSubscribers(finishEvent);
	}
	
	@Override
	public NFCommandId getExecutionId() {
		return this.commandId;
	}

}
