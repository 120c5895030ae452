/*
 * Bundles the LAN services, the resolver service, the stream receiver and the Camel context into
 * one client-side entry point. Each dependency passes through ValidationUtils.checkNull before it
 * is stored. createStreamListenerList and getInvoker build a new object on every call from the
 * stored references. The resolver listener methods pass straight through to the wrapped
 * LanResolverService.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanServiceAsync;
import com.melritix.lanet.remote.lan.LanSyncServiceInvoker;

import org.apache.camel.CamelContext;

public class LanController implements LanResolverService {
    private final LanService service;
    private final LanServiceAsync serviceAsync;
    private final LanResolverService lanResolverService;
    private final ClientStreamReceiver receiver;
    private final CamelContext context;

    public LanController(LanService service, LanServiceAsync serviceAsync, LanResolverService lanResolverService, ClientStreamReceiver receiver, CamelContext context) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(serviceAsync);
        ValidationUtils.checkNull(lanResolverService);
        ValidationUtils.checkNull(receiver);
        ValidationUtils.checkNull(context);

        this.service = service;
        this.serviceAsync = serviceAsync;
        this.lanResolverService = lanResolverService;
        this.receiver = receiver;
        this.context = context;
    }

    /**
     * Every list made here shares the same receiver and Camel context; only the element type
     * differs.
     */
    public <E> ClientStreamListenerList<E> createStreamListenerList(Class<E> classType) {
        return new ClientStreamListenerList<E>(receiver, context, classType);
    }

    /**
     * Each call returns a fresh invoker, so invokers obtained separately hold nothing in common
     * beyond the two services.
     */
    public LanSyncServiceInvoker getInvoker() {
        return new LanSyncServiceInvoker(service, serviceAsync);
    }

    @Override
    public void addResolverServiceListener(LanResolverServiceListener listener) {
        lanResolverService.addResolverServiceListener(listener);
    }

    @Override
    public void removeResolverServiceListener(LanResolverServiceListener listener) {
        lanResolverService.removeResolverServiceListener(listener);
    }
}
