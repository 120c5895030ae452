/*
 * Builds the command for each top analysis request. getInstance logs the type, casts the request
 * to the subtype that type requires and returns a new command tied to the top analysis controller
 * and shared model; only the CSV, cache page and entry count commands receive the service handles.
 * The entry lookup and the create and add filter cases repeat those of the playback factory with
 * the same command and request classes, so a change to one set may need the same change in the
 * other. Types without a case fall through to the base factory's getInstance.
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
import com.melritix.lanet.client.core.netflow.command.report.NFDeviceHistoricalEntryCountCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFTopAnalysisCsvCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFTopAnalysisGrabClearModelCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFTopAnalysisTimeGrabCacheForPageCommand;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFGrabEntryRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateEndPointFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateInterfaceFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTopAnalysisCommandFactory extends NFCommandFactory<NFTopAnalysisController, NFModel, NFRequest> {

    private final static Logger LOGGER = LogManager.getLogger();

    public NFTopAnalysisCommandFactory(final NFService nfService, final NFServiceAsync nfServiceAsync, final ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        super(nfService, nfServiceAsync, clientStreamList);
    }

    @Override
    public NFCommand getInstance(final NFTopAnalysisController controller, final NFModel model, final NFRequest request) {
        // Both handles are read on every call even though several branches below never use them.
        final NFService nfService = getNfService();
        final NFServiceAsync nfServiceAsync = getNfServiceAsync();

        // Logging happens before the switch, so a request that later fails its cast or carries a
        // null type still leaves a log line.
        LOGGER.info("Executing Top Analysis Command: " + request.getType());
        switch (request.getType()) {
            // Clearing the model passes the request uncast, so it accepts any NFRequest with this
            // type.
            case HISTORICAL_TOP_ANALYSIS_CLEAN_MODEL:
                return new NFTopAnalysisGrabClearModelCommand(controller, model, request);
            // CSV export and cache paging both read an NFTopAnalysisGrabCachePageRequest and both
            // services; the type alone picks between them.
            case HISTORICAL_GRAB_CSV_DATA:
                return new NFTopAnalysisCsvCommand(controller, model, (NFTopAnalysisGrabCachePageRequest) request, nfService, nfServiceAsync);
            case HISTORICAL_GRAB_CACHE_DATA:
                return new NFTopAnalysisTimeGrabCacheForPageCommand(controller, model, (NFTopAnalysisGrabCachePageRequest) request, nfService, nfServiceAsync);
            // Both entry count types share one command, as in the report and playback factories.
            case HISTORICAL_ENTRY_COUNT:
            case HISTORICAL_ENTRY_COUNT_WITHIN_DAY:
                return new NFDeviceHistoricalEntryCountCommand(controller, model, (NFDeviceHistoricalEntryCountRequest) request, nfService, nfServiceAsync);
            // The entry grab and all filter commands below take no service handles, only the
            // controller, model and cast request.
            case GRAB_NETFLOW_ENTRY:
                return new NFGrabEntryCommand(controller, model, (NFGrabEntryRequest) request);
            // Create and add cases for each filter kind share a request class, so swapping a case
            // label here changes which command runs without any cast failing.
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

        // Only reached for types with no case above, since each case returns.
        return super.getInstance(controller, model, request);
    }
}
