/*
 * Device-level factory that maps device request types to their commands, casting each request to
 * the subtype that command needs. Timer, report, refresh and empty-view commands receive the sync
 * and async services taken from the base class. The report command also receives the client
 * preferences held here. Types not listed are passed on to the base factory, which handles the
 * general commands or throws IllegalArgumentException.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFGrabEntryCommand;
import com.melritix.lanet.client.core.netflow.command.NFUpdateCacheCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddEndPointFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddFlowFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddInterfaceFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddMergedFlowsFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateEndPointFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateFlowFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateInterfaceFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateMergedFlowsFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceStateUpdateCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceViewEmptyCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceViewRefreshCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFTimerCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFDeviceReportCommand;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.device.NFDeviceStateUpdateRequest;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFGrabEntryRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateEndPointFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateInterfaceFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewRefreshRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCommandFactory extends NFCommandFactory<NFDeviceController, NFModel, NFRequest> {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * This is used only when building the device report command.
	 */
	private final ClientPreferences preferences;

	public NFDeviceCommandFactory(final NFService nfService, final NFServiceAsync nfServiceAsync, final ClientPreferences preferences, ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
		super(nfService, nfServiceAsync, clientStreamList);
		this.preferences = preferences;
	}

	@Override
	public NFCommand getInstance(NFDeviceController controller, NFModel model, NFRequest request) {
		final NFService nfService = getNfService();
		NFServiceAsync nfServiceAsync = getNfServiceAsync();

		LOGGER.info("Executing Device Command: " + request.getType());
		switch (request.getType()) {
			// Building the timer command also creates its scheduled executor, but nothing is
			// scheduled until the returned command's execute() is called.
			case START_FLOW_TIMER:
				return new NFTimerCommand(controller, model, (NFTimerRequest) request, nfService, nfServiceAsync);
			case UPDATE_CACHE:
				return new NFUpdateCacheCommand(controller, model, request);
			case GENERATE_DEVICE_REPORT:
				// Reports built through this factory are always tied to the DEVICE view id.
				return new NFDeviceReportCommand(NFViewId.getInstance(NFViewId.Type.DEVICE), controller, model, (NFDeviceReportRequest) request, nfService, nfServiceAsync, preferences);
			// All four refresh types produce the same command class. Any difference between
			// initial, cached and plain refreshes has to come from the request object itself.
			case DEVICE_VIEW_INITIAL_REFRESH:
			case DEVICE_VIEW_REFRESH:
			case DEVICE_VIEW_INITIAL_CACHED_REFRESH:
			case DEVICE_VIEW_CACHED_REFRESH:
				// The cast requires every request of these four types to be an
				// NFDeviceViewRefreshRequest.
				return new NFDeviceViewRefreshCommand(controller, model, (NFDeviceViewRefreshRequest) request, nfService, nfServiceAsync);
			case DEVICE_VIEW_EMPTY:
				return new NFDeviceViewEmptyCommand(controller, model, (NFDeviceViewEmptyRequest) request, nfService, nfServiceAsync);
			case DEVICE_UPDATE_STATE:
				return new NFDeviceStateUpdateCommand(controller, model, (NFDeviceStateUpdateRequest) request);
			case GRAB_NETFLOW_ENTRY:
				return new NFGrabEntryCommand(controller, model, (NFGrabEntryRequest) request);
			// Each create/add pair below takes the same request class, so the CREATE and ADD
			// variants of a filter type carry the same request data.
			case CREATE_FLOW_FILTER:
				return new NFDeviceCreateFlowFilterCommand(controller, model, (NFDeviceCreateFlowFilterRequest) request);
			case ADD_FLOW_FILTER:
				return new NFDeviceAddFlowFilterCommand(controller, model, (NFDeviceCreateFlowFilterRequest) request);
			case CREATE_MERGED_FLOW_FILTER:
				return new NFDeviceCreateMergedFlowsFilterCommand(controller, model, (NFDeviceCreateMergedFlowFilterRequest) request);
			case ADD_MERGED_FLOW_FILTER:
				return new NFDeviceAddMergedFlowsFilterCommand(controller, model, (NFDeviceCreateMergedFlowFilterRequest) request);
			case CREATE_INTERFACE_FILTER:
				return new NFDeviceCreateInterfaceFilterCommand(controller, model, (NFDeviceCreateInterfaceFilterRequest) request);
			case ADD_INTERFACE_FILTER:
				return new NFDeviceAddInterfaceFilterCommand(controller, model, (NFDeviceCreateInterfaceFilterRequest) request);
			case CREATE_END_POINT_FILTER:
				return new NFDeviceCreateEndPointFilterCommand(controller, model, (NFDeviceCreateEndPointFilterRequest) request);
			case ADD_END_POINT_FILTER:
				return new NFDeviceAddEndPointFilterCommand(controller, model, (NFDeviceCreateEndPointFilterRequest) request);
			// Unlisted types go to the base class, which handles clean and batch requests and
			// throws IllegalArgumentException for anything else.
			default:
				return super.getInstance(controller, model, request);
		}
	}

}
