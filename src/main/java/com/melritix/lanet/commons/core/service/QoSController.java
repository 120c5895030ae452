/*
 * Holds a report service, its async counterpart, a client stream receiver and a Camel context, all
 * fixed at construction, and builds helper objects from them on demand.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.remote.service.QoSServiceAsync;
import com.melritix.lanet.commons.remote.service.QosReportService;

import org.apache.camel.CamelContext;

/**
 * Controller for QoS; manages all necessary instances.
 */
public class QoSController {

    private final QosReportService service;
    private final QoSServiceAsync serviceAsync;
    private final ClientStreamReceiver receiver;
    private final CamelContext context;

    public QoSController(
            final QosReportService service,
            final QoSServiceAsync serviceAsync,
            final ClientStreamReceiver receiver,
            final CamelContext context) {
        super();
        this.service = service;
        this.serviceAsync = serviceAsync;
        this.receiver = receiver;
        this.context = context;
    }

    /**
     * Each call builds a new list from the same receiver and context, typed by classType; lists
     * are not cached or shared.
     */
    public <E> ClientStreamListenerList<E> createStreamListenerList(final Class<E> classType) {
        return new ClientStreamListenerList<>(receiver, context, classType);
    }

    /**
     * Returns a fresh invoker per call, each wrapping the same sync and async services.
     */
    public QoSSyncServiceInvoker getInvoker() {
        return new QoSSyncServiceInvoker(service, serviceAsync);
    }
}
