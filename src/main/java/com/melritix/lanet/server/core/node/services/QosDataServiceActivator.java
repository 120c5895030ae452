/*
 * Publishes the QoS chart data query service on top of a server actor: the constructor declares
 * the actor-system service it reads and the data service it offers, and doStart looks up the QoS
 * data actor and registers a DataStreamQueryService proxy bound to that actor under the offered
 * service id.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class QosDataServiceActivator extends AutoBundleActivator {

	public QosDataServiceActivator() {
		// The first set names the service that doStart fetches with get; the second names the one
		// that doStart registers.
		super(sids(new Sid[]{ServerServicesSids.SERVER_ACTOR_SYSTEM_SID}), sids(new Sid[]{ServerServicesSids.DATASERVICE_QOSDATA_SID}));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
		final ActorRef deviceDataServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_DATASERVICE_QOSDATA_AID);
		// The proxy is built from the raw DataStreamQueryService class, so its QosChartDataEvent
		// element type comes only from the variable it is assigned to.
		final DataStreamQueryService<QosChartDataEvent> requestor = new InvocationSender<>(serverActorSystem.getActorSystem(), deviceDataServiceActor, DataStreamQueryService.class).getSenderProxy();
		register(requestor, ServerServicesSids.DATASERVICE_QOSDATA_SID);
	}

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
