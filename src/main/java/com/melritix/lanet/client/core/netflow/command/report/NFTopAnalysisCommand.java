package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

/**
 * <code>NFTopAnalysisCommand</code> is extended by specific commands used when managing the Top Analysis Service.
 */
public class NFTopAnalysisCommand<R extends NFRequest> extends NFRemoteCommand<NFTopAnalysisController, NFModel, R, CommandResult> {

	/**
	 * Creates the <code>NFTopAnalysisCommand</code> with the controller, model, and remote service.
	 *
	 * @param controller   the controller
	 * @param model        the model
	 * @param nfService    the remote service
	 */
	public NFTopAnalysisCommand(NFTopAnalysisController controller, NFModel model, R request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	/**
	 * Passes null for both services, so only subclasses whose execute never goes to the remote
	 * service should use it.
	 */
	public NFTopAnalysisCommand(NFTopAnalysisController controller, NFModel model, R request) {
		this(controller, model, request, null, null);
	}

	/**
	 * Always throws, so every concrete Top Analysis command must override execute.
	 */
	@Override
	public CommandResult execute() {
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
