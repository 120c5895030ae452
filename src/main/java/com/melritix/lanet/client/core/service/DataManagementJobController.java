/*
 * Holds both forms of the data management job service together with a client stream receiver and a
 * Camel context. It does no work itself, only handing out new helper objects built from those four
 * references.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobServiceAsync;

import org.apache.camel.CamelContext;

public class DataManagementJobController {

    private final DataManagementJobService service;
    private final DataManagementJobServiceAsync serviceAsync;
    private final ClientStreamReceiver receiver;
    private final CamelContext context;

    /**
     * No argument is checked for null here; each is stored exactly as given.
     */
    public DataManagementJobController(DataManagementJobService service, DataManagementJobServiceAsync serviceAsync, ClientStreamReceiver receiver, CamelContext context) {
        this.service = service;
        this.serviceAsync = serviceAsync;
        this.receiver = receiver;
        this.context = context;
    }

    /**
     * Each call builds a new list bound to the shared receiver and context for the given element
     * type. Nothing keeps or reuses it, so two calls with the same class give two separate lists.
     */
    public <E> ClientStreamListenerList<E> createStreamListenerList(Class<E> classType) {
        return new ClientStreamListenerList<E>(receiver, context, classType);
    }

    /**
     * A new invoker is created on every call, each wrapping the same two service objects.
     */
    public DataManagementServiceInvoker getInvoker() {
        return new DataManagementServiceInvoker(service, serviceAsync);
    }
}
