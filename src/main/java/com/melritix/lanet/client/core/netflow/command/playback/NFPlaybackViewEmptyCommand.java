/*
 * Puts the playback views into an empty state. If the request asks for it, the playback device
 * cache is cleared. Subscribers then get an empty event carrying the request's message. They then
 * get playback and device topology events that pair the selected interfaces with a new, empty flow
 * segment batch. The interfaces come from the request when it holds a map; otherwise they are
 * fetched from the remote service for the request's time, and an error result gives an empty map.
 */
package com.melritix.lanet.client.core.netflow.command.playback;

import com.melritix.lanet.client.core.netflow.command.report.NFPlaybackCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewEmptyRequest;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowDeviceTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowPlaybackTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFSelectedInterfacesResult;
import com.melritix.lanet.remote.netflow.request.NFGetSelectedInterfacesRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFPlaybackViewEmptyCommand extends NFPlaybackCommand<NFPlaybackViewEmptyRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	public NFPlaybackViewEmptyCommand(NFPlaybackController controller, NFModel model, NFPlaybackViewEmptyRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);
	}

	@Override
	public NFGrabCommandResult execute() {

		final NFDeviceViewEmptyRequest request = getRequest();

		// The cache is kept unless the request asks for it to be cleared, and it is only cleared
		// when the model reports that it holds one for PLAYBACK_DEVICE.
		if (request.shouldClearCache() == true) {
			LOGGER.debug("Clearing the cache.");
			final NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
			if (getModel().hasCache(cacheTypeKey) == true) {
				getModel().clearCache(cacheTypeKey);
			}
		} else {
			LOGGER.debug("Not clearing the cache.");
		}

		// The empty event goes out before the interface lookup, so subscribers get the message
		// even while the remote call below is still pending.
		final NFEmptyEvent event = new NFEmptyEvent(this, request.getMessage());
		getController().updateModelSubscribers(event);

		final InterfaceInfoMap interfaceInfoMap = executeRetriveSelectedInterfaceInfoMap(request.getTime());
		// One new batch is shared by both topology events, so both views are redrawn with the same
		// empty set of flows.
		final FlowSegmentBatch flowSegmentBatch = FlowSegmentBatchImpl.newInstance();

		// The playback event is given the same interface map for both of its interface arguments,
		// and the device event gets it once.
		getController().updateModelSubscribers(new NetflowPlaybackTopologySegmentEvent(this.getClass(), this.getExecutionId().getId(), interfaceInfoMap, interfaceInfoMap, flowSegmentBatch));
		getController().updateModelSubscribers(new NetflowDeviceTopologySegmentEvent(this.getClass(), this.getExecutionId().getId(), interfaceInfoMap, flowSegmentBatch));

		// The command returns no grab result; its effects reach the views only through the events
		// published above.
		return null;
	}

	/**
	 * Returns the interface map to draw with the empty view: the request's own map if it has one,
	 * otherwise a remote lookup at queryTime.
	 */
	private InterfaceInfoMap executeRetriveSelectedInterfaceInfoMap(long queryTime) {
		final NFDeviceViewEmptyRequest grabRequest = getRequest();
		if (grabRequest.hasSelectedInterfaceMap() == true) {
			return grabRequest.getSelectedInterfaceMap();
		}

		InterfaceInfoMap interfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
		final NFGetSelectedInterfacesRequest request = new NFGetSelectedInterfacesRequest(this.getClass().getName(), NFCommands.GET_SELECTED_INTERFACES, queryTime, grabRequest.getDeviceInfoRequestParameters().getDeviceSerial());
		// The cast assumes the remote call answers with an NFSelectedInterfacesResult; any other
		// result type would raise a ClassCastException here.
		final NFSelectedInterfacesResult result = (NFSelectedInterfacesResult) getRemote(request);
		// On an error result the empty instance from above is kept, so callers always receive a
		// map to draw.
		if (result.isError() == false) {
			interfaceInfoMap = result.getInterfaceInfoMap();
		}

		return interfaceInfoMap;
	}
}
