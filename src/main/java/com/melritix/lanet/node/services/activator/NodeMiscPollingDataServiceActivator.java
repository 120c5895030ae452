/*
 * Combines five registry services into a QosNodeDataServicesImpl, builds the chart data service on
 * top of it and registers that service. It then exposes the service through an InvocationActor and
 * an AggRxDataServiceActor started under NODE_DATASERVICE_MISCPOLLDATA_AID. The data service actor
 * also receives the helper actor found under NODE_AGG_RX_HELPER_AID and the matching server-side
 * id.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.NODE_AGG_RX_HELPER_AID;
import static com.melritix.lanet.node.actor.NodeActorIds.NODE_DATASERVICE_MISCPOLLDATA_AID;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.NSPMiscPollingChartDataServiceImpl;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServicesImpl;
import com.melritix.lanet.server.core.tech.qos.actor.AggRxDataServiceActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import akka.actor.ActorRef;

/**
 * Builds the miscellaneous polling chart data service from the config, SNMP store and
 * device-history services and serves it to the server's data service actor.
 */
public final class NodeMiscPollingDataServiceActivator extends AutoBundleActivator {

    private NSPMiscPollingChartDataServiceImpl miscPollingDataService;

    public NodeMiscPollingDataServiceActivator() {
        // Every id in the first set except the actor system is a constructor argument of
        // QosNodeDataServicesImpl. HISTORICAL_DEVICE_INFO_SERVICE_SID is the id
        // NodeHistoricalDeviceInfoServiceActivator registers.
        super(sids(NODE_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, SNMP_STORE_SID,
                        FLOW_STORE_NOTIFIER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID),
                sids(DATASERVICE_MISCPOLLDATA_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The QoS data services object stays local to doStart. Only the chart service built from
        // it is kept and registered.
        final QosNodeDataServices services = new QosNodeDataServicesImpl(get(CONFIG_MANAGER_SID), get(CONFIG_MODEL_CACHE_SID),
                get(SNMP_STORE_SID), get(FLOW_STORE_NOTIFIER_SID), get(HISTORICAL_DEVICE_INFO_SERVICE_SID));

        miscPollingDataService = new NSPMiscPollingChartDataServiceImpl(services);
        register(miscPollingDataService, DATASERVICE_MISCPOLLDATA_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The helper actor is only fetched here; this activator does not start it.
        final ActorRef aggRxHelper = nodeActorSystem.getService(NODE_AGG_RX_HELPER_AID);
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(miscPollingDataService),
                "InvocationActor.NSPMiscPollingChartDataServiceImpl");
        // The server-side id is paired with this node's service id in the props.
        nodeActorSystem.startService(NODE_DATASERVICE_MISCPOLLDATA_AID,
                AggRxDataServiceActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_DATASERVICE_MISCPOLLDATA_AID));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the reference is dropped. Nothing is closed or unregistered here, and the actors
        // started in doStart are not stopped by this method.
        miscPollingDataService = null;
    }
}
