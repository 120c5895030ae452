/*
 * Chooses the command for each playback-view request. getInstance logs the request type, casts the
 * request to the subtype its type calls for and wraps it, with the playback controller and the
 * shared model, in a new command object. Commands that fetch data also get the synchronous and
 * asynchronous service handles kept by the base factory, and the historical device report alone
 * also gets the client preferences stored here. Several types share one command or one request
 * class, and any type not listed is handed to the base factory's getInstance.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFGrabEntryCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddEndPointFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddFlowFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddInterfaceFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceAddMergedFlowsFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateEndPointFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateFlowFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateInterfaceFilterCommand;
import com.melritix.lanet.client.core.netflow.command.device.NFDeviceCreateMergedFlowsFilterCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFCachedPlaybackGrabCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFHistoricalPlaybackUpdateStateCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFPlaybackGrabCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFPlaybackTimerCommand;
import com.melritix.lanet.client.core.netflow.command.playback.NFPlaybackViewEmptyCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFDeviceHistoricalEntryCountCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFHistoricalDeviceReportCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.playback.NFHistoricalPlaybackUpdateStateRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackTimerRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewEmptyRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFGrabEntryRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateEndPointFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateInterfaceFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFPlaybackCommandFactory extends NFCommandFactory<NFPlaybackController, NFModel, NFRequest> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Set once in the constructor and read only by the GENERATE_HISTORICAL_DEVICE_REPORT branch.
     */
    private final ClientPreferences preferences;

    /**
     * The preferences argument sits between the async service and the stream list, unlike the
     * other factories here whose constructors take only the two services and the list, so callers
     * must match this order.
     */
    public NFPlaybackCommandFactory(final NFService nfService, final NFServiceAsync nfServiceAsync, final ClientPreferences preferences, final ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        super(nfService, nfServiceAsync, clientStreamList);
        this.preferences = preferences;
    }

    @Override
    public NFCommand getInstance(final NFPlaybackController controller, final NFModel model, final NFRequest request) {
        // Both handles are fetched before the switch, even for branches that never use them, so
        // the base class getters run on every call.
        final NFService nfService = getNfService();
        final NFServiceAsync nfServiceAsync = getNfServiceAsync();

        // The type is logged before the switch, so a request that later fails its cast still shows
        // up in the log.
        LOGGER.info("Executing Playback Command: " + request.getType());
        switch (request.getType()) {
            // The timer command gets no service handles and works only through the controller and
            // model.
            case START_PLAYBACK_TIMER:
                return new NFPlaybackTimerCommand(controller, model, (NFPlaybackTimerRequest) request);
            // Cached and live playback grabs both take an NFPlaybackViewRefreshRequest and both
            // services; the type alone decides which command runs.
            case GRAB_PLAYBACK_CACHED_DATA:
                return new NFCachedPlaybackGrabCommand(controller, model, (NFPlaybackViewRefreshRequest) request, nfService, nfServiceAsync);
            case PLAYBACK_GRAB_DATA:
                return new NFPlaybackGrabCommand(controller, model, (NFPlaybackViewRefreshRequest) request, nfService, nfServiceAsync);
            case PLAYBACK_UPDATE_STATE:
                return new NFHistoricalPlaybackUpdateStateCommand(controller, model, (NFHistoricalPlaybackUpdateStateRequest) request);
            // This is the only branch that receives the preferences field.
            case GENERATE_HISTORICAL_DEVICE_REPORT:
                return new NFHistoricalDeviceReportCommand(controller, model, (NFDeviceReportRequest) request, nfService, nfServiceAsync, preferences);
            // Both entry count types fall through to one command, which receives the request as an
            // NFDeviceHistoricalEntryCountRequest either way.
            case HISTORICAL_ENTRY_COUNT:
            case HISTORICAL_ENTRY_COUNT_WITHIN_DAY:
                return new NFDeviceHistoricalEntryCountCommand(controller, model, (NFDeviceHistoricalEntryCountRequest) request, nfService, nfServiceAsync);
            case DEVICE_VIEW_EMPTY:
                // The empty-view request is a playback request class but its command still
                // receives both service handles.
                return new NFPlaybackViewEmptyCommand(controller, model, (NFPlaybackViewEmptyRequest) request, nfService, nfServiceAsync);
            case GRAB_NETFLOW_ENTRY:
                return new NFGrabEntryCommand(controller, model, (NFGrabEntryRequest) request);
            // Each filter kind comes as a create and add pair sharing one request class, so an
            // NFDeviceCreateFlowFilterRequest is castable under both CREATE_FLOW_FILTER and
            // ADD_FLOW_FILTER and only the type picks the command; a wrong label would not be
            // caught by a cast failure.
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
        }

        // Only types without a case above reach this call, since each case returns.
        return super.getInstance(controller, model, request);
    }
}
