/*
 * Resets Top Analysis time paging for the controller's current device by placing a fresh state
 * object for that device serial into the model. It makes no remote call, and its request is not
 * read.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateImpl;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFTopAnalysisGrabClearModelCommand extends NFTopAnalysisCommand<NFRequest> {
	public NFTopAnalysisGrabClearModelCommand(NFTopAnalysisController controller, NFModel model, NFRequest request) {
		super(controller, model, request);
	}

	@Override
	public CommandResult execute() {
		// Taking the serial from the controller at execute time ties the new state to whatever
		// device the controller holds then, not when the command was built.
		NFTopAnalysisTimePagingDeviceState nfTopAnalysisTimePagingDeviceState = new NFTopAnalysisTimePagingDeviceStateImpl(getController().getDeviceSerial());
		getModel().setTopAnalysisTimePagingDeviceState(nfTopAnalysisTimePagingDeviceState);
		return null;
	}
}
