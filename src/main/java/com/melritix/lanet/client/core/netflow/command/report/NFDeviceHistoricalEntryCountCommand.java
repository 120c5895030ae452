/*
 * Fetches entry-count data for a device from the remote service and publishes it as an event. The
 * event carries the requested date and time range, the entry count and the actual start and end
 * times of the stored data. Its source is this class's name. The command returns null, so the
 * event is the only place the counts go.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceHistoricalEntryCountResult;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

/**
 * Command for retrieving the entry count of the given date from a router.
 */
public class NFDeviceHistoricalEntryCountCommand extends NFRemoteCommand<NFController, NFModel, NFDeviceHistoricalEntryCountRequest, CommandResult> {

	public NFDeviceHistoricalEntryCountCommand(NFController controller, NFModel model, NFDeviceHistoricalEntryCountRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public CommandResult execute() {
		// The cast assumes the remote answer to this request is an
		// NFDeviceHistoricalEntryCountResult.
		final NFDeviceHistoricalEntryCountResult result = (NFDeviceHistoricalEntryCountResult) getRemote(getRequest());

		// The event copies both the requested range and the range of data actually found, so
		// subscribers can compare what was asked for with what exists.
		final NFDeviceHistoricalEntryCountEvent event = new NFDeviceHistoricalEntryCountEvent(this.getClass().getName(), result.getRequestedDate(), result.getRequestedStartTime(),
				result.getRequestedEndTime(), result.getEntryCount(), result.getActualStartTimeOfData(), result.getActualEndTimeOfData());

		getController().updateModelSubscribers(event);

		// No result is returned; callers must listen for the event.
		return null;
	}
}
