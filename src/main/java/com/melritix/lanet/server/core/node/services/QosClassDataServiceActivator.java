/*
 * Bundle activator that publishes the QoS class data stream service as a proxy. The proxy forwards
 * each call to an actor in the server actor system. It needs the server actor system service and
 * provides the DATASERVICE_QOSCLASS service. doStart looks up the actor and wraps it in an
 * InvocationSender proxy for DataStreamQueryService, then registers the proxy.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class QosClassDataServiceActivator extends AutoBundleActivator {


    public QosClassDataServiceActivator() {
        // The first id set names the service doStart reads with get, and the second names the one
        // it registers.
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID), sids(ServerServicesSids.DATASERVICE_QOSCLASS_SID));

    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The actor is looked up by its id in the server actor system; calls on the proxy below
        // are sent to it.
        final ActorRef deviceDataServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_DATASERVICE_QOSCLASS_AID);

        // The cast is unchecked because the proxy is built from the raw DataStreamQueryService
        // class; nothing here checks the event type.
        final DataStreamQueryService<QosClassChartDataEvent> requestor = (DataStreamQueryService<QosClassChartDataEvent>) new InvocationSender(serverActorSystem.getActorSystem(), deviceDataServiceActor, DataStreamQueryService.class).getSenderProxy();


        // The proxy is registered under the same id that the constructor declares as provided.
        register(requestor, ServerServicesSids.DATASERVICE_QOSCLASS_SID);

    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
