/*
 * Groups the routing services with the stream receiver and Camel context used on the client.
 * createStreamListenerList builds a new ClientStreamListenerList from the shared receiver and
 * context on every call. getInvoker builds a new RoutingSyncServiceInvoker from both routing
 * services on every call.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.RoutingServiceAsync;
import com.melritix.lanet.reporting.model.RoutingSyncServiceInvoker;

import org.apache.camel.CamelContext;

public class RoutingController {
    private final RoutingService service;
    private final RoutingServiceAsync serviceAsync;
    private final ClientStreamReceiver receiver;
    private final CamelContext context;

    public RoutingController(RoutingService service, RoutingServiceAsync serviceAsync, ClientStreamReceiver receiver, CamelContext context) {
        this.service = service;
        this.serviceAsync = serviceAsync;
        this.receiver = receiver;
        this.context = context;
    }

    public <E> ClientStreamListenerList<E> createStreamListenerList(Class<E> classType) {
        return new ClientStreamListenerList<E>(receiver, context, classType);
    }

    /**
     * Invokers from separate calls share only the two service objects.
     */
    public RoutingSyncServiceInvoker getInvoker() {
        return new RoutingSyncServiceInvoker(service, serviceAsync);
    }
}
