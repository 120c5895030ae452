/*
 * Sends its request to the remote service, treats the answer as available-data information, and
 * publishes it to the controller's model subscribers in an NFAvailableDataEvent before returning
 * it.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFAvailableDataEvent;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.remote.netflow.dto.report.NFAvailableDataResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFAvailableDataCommand extends NFHistoricalCommand<NFRequest> {

	public NFAvailableDataCommand(NFController controller, NFHistoricalModel model, NFRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public NFAvailableDataResult execute() {
		// The cast assumes the remote service answers this request with an NFAvailableDataResult.
		final NFAvailableDataResult result = (NFAvailableDataResult) getRemote(getRequest());

		final NFAvailableDataEvent event = new NFAvailableDataEvent(this, result);
		// Subscribers are updated before execute returns, so they see the result even when the
		// caller ignores it.
		getController().updateModelSubscribers(event);

		return result;
	}
}
