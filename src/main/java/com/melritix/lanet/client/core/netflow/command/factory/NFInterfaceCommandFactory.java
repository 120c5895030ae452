/*
 * Maps an interface-view request to the command object that will carry it out for the interface
 * controller. getInstance reads the request's type, casts the request to the subtype that type
 * implies and builds the matching command around the same controller and model. Types it does not
 * handle go on to the base factory's getInstance. The service handles given to the constructor are
 * held by the base class and reach only the commands that take them.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFAddAllTopNKeysCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFInterfaceClearAllCachesCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFInterfaceFillCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFInterfaceInitialQueryCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFInterfaceTimerCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFInterfaceUpdateStateCommand;
import com.melritix.lanet.client.core.netflow.command.inter.NFRemoveAllTopNKeysCommand;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTimerRequest;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTopNRequest;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceCommandFactory extends NFCommandFactory<NFInterfaceController, NFModel, NFRequest> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Everything passed here is stored by the base class; this subclass keeps no fields of its own
     * besides the logger.
     */
    public NFInterfaceCommandFactory(final NFService nfService, final NFServiceAsync nfServiceAsync, final ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        super(nfService, nfServiceAsync, clientStreamList);
    }

    @Override
    public NFCommand getInstance(final NFInterfaceController controller, final NFModel model, final NFRequest request) {
        final NFService nfService = getNfService();
        final NFServiceAsync nfServiceAsync = getNfServiceAsync();

        LOGGER.info("Executing Interface Command: " + request.getType());
        // getType() returns an enum, so a null type still passes the log line above, printed as
        // the text null, but makes this switch throw NullPointerException.
        switch (request.getType()) {
            case INTERFACE_START_TIMER:
                return new NFInterfaceTimerCommand(controller, model, (NFInterfaceTimerRequest) request, nfService, nfServiceAsync);
            case INTERFACE_UPDATE_STATE:
                return new NFInterfaceUpdateStateCommand(controller, model, (NFInterfaceUpdateStateRequest) request);
            // The initial grab and the chart fill both take an NFInterfaceGrabRequest and both
            // services; only the command class differs, so the type alone decides which one runs.
            case INTERFACE_INITIAL_GRAB_DATA:
                return new NFInterfaceInitialQueryCommand(controller, model, (NFInterfaceGrabRequest) request, nfService, nfServiceAsync);
            case INTERFACE_FILL_CHART:
                return new NFInterfaceFillCommand(controller, model, (NFInterfaceGrabRequest) request, nfService, nfServiceAsync);
            // Adding and removing all top N keys share the NFInterfaceTopNRequest class and need
            // no service handles.
            case INTERFACE_ADD_ALL_TOP_N:
                return new NFAddAllTopNKeysCommand(controller, model, (NFInterfaceTopNRequest) request);
            case INTERFACE_REMOVE_ALL_TOP_N:
                return new NFRemoveAllTopNKeysCommand(controller, model, (NFInterfaceTopNRequest) request);
            // This branch passes the request uncast, so any NFRequest carrying this type is
            // accepted.
            case INTERFACE_CLEAR_ALL_CACHES:
                return new NFInterfaceClearAllCachesCommand(controller, model, request);
        }

        // Reached only for types with no case above, since every case returns.
        return super.getInstance(controller, model, request);
    }
}
