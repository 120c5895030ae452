/*
 * Picks the command for a report-controller request. getInstance switches on the request type,
 * casts the request to the matching grab or count request and builds a command that receives the
 * controller, the model and both service handles. The two historical entry count types share one
 * command, and other types go to the base factory's getInstance.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFDeviceHistoricalEntryCountCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFTimeSeriesReportCommand;
import com.melritix.lanet.client.core.netflow.command.report.NFTopAggregationReportCommand;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFReportCommandFactory extends NFCommandFactory<NFReportController, NFModel, NFRequest> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Stores the services and stream list in the base class only; this factory adds no fields.
     */
    public NFReportCommandFactory(final NFService nfService, final NFServiceAsync nfServiceAsync, final ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        super(nfService, nfServiceAsync, clientStreamList);

    }

    @Override
    public NFCommand getInstance(final NFReportController controller, final NFModel model, final NFRequest request) {
        final NFService nfService = getNfService();
        final NFServiceAsync nfServiceAsync = getNfServiceAsync();

        LOGGER.info("Executing Report Command: " + request.getType());
        // A request whose class does not match its type fails the cast with ClassCastException,
        // and a null type makes this switch throw NullPointerException.
        switch (request.getType()) {
            // Both count types share one command and one request class, the same pairing the
            // playback and top analysis factories use.
            case HISTORICAL_ENTRY_COUNT:
            case HISTORICAL_ENTRY_COUNT_WITHIN_DAY:
                return new NFDeviceHistoricalEntryCountCommand(controller, model, (NFDeviceHistoricalEntryCountRequest) request, nfService, nfServiceAsync);
            case GRAB_TIME_SERIES_DATA:
                return new NFTimeSeriesReportCommand(controller, model, (NFTimeSeriesGrabRequest) request, nfService, nfServiceAsync);
            case GRAB_TOP_AGGREGATION_DATA:
                return new NFTopAggregationReportCommand(controller, model, (NFTopAggregationGrabRequest) request, nfService, nfServiceAsync);
        }

        // Reached only for types with no case above, since every case returns.
        return super.getInstance(controller, model, request);
    }
}
