/*
 * Publishes the miscellaneous polling data actor as a DataStreamQueryService of QosChartDataEvent
 * under DATASERVICE_MISCPOLLDATA_SID. The actor reference comes from getService, not startService,
 * so SERVER_DATASERVICE_MISCPOLLDATA_AID must be available in the server actor system. The
 * activator registers the proxy from an InvocationSender built over that actor.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class MiscPollingDataServiceActivator extends AutoBundleActivator {

    public MiscPollingDataServiceActivator() {
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.DATASERVICE_MISCPOLLDATA_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = this.get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef deviceDataServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_DATASERVICE_MISCPOLLDATA_AID);
        // The raw DataStreamQueryService.class literal means the QosChartDataEvent type argument
        // is checked by the compiler only, not at run time.
        final DataStreamQueryService<QosChartDataEvent> requestor = new InvocationSender<>(serverActorSystem.getActorSystem(), deviceDataServiceActor, DataStreamQueryService.class)
                .getSenderProxy();
        this.register(requestor, ServerServicesSids.DATASERVICE_MISCPOLLDATA_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }

}
