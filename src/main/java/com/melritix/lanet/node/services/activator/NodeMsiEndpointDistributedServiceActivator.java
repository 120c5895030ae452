/*
 * Builds the endpoint service from the node configuration property store, the app data directory
 * and the alerts manager, then registers it. The service is wrapped in an InvocationActor, and
 * that actor's ref is handed to AggRxMsiDistributedServiceActor. On stop the service is closed,
 * and the actors are left as they are.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.ALERTS_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedImpl;
import com.melritix.lanet.server.core.msi.distributed.actor.AggRxMsiDistributedServiceActor;

import akka.actor.ActorRef;

/**
 * Runs the MSI (mediatrace service) endpoints assigned to this node and answers the server's
 * AggTxMsiDistributedServiceActor through the actor under NODE_MSI_DISTRIBUTED_SERVICE_AID.
 */
public final class NodeMsiEndpointDistributedServiceActivator extends AutoBundleActivator {

    private MsiEndpointDistributedImpl msiEndpointDistributedService;

    public NodeMsiEndpointDistributedServiceActivator() {
        super(
                sids(
                        NODE_CONF_PROP_NODE_STORE_SID,
                        FILE_LOCATIONS_SID,
                        ALERTS_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID
                ),
                sids(MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // FileLocations is used only for its app data directory, which the endpoint service
        // receives as a plain argument.
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        msiEndpointDistributedService = new MsiEndpointDistributedImpl(
                get(NODE_CONF_PROP_NODE_STORE_SID),
                fileLocations.getAppDataDir(),
                get(ALERTS_MANAGER_SID));
        // Registration comes before the actors start, so the service stays registered even if
        // actor setup below throws.
        register(msiEndpointDistributedService, MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // Calls from actors reach the service only through this invoker. The distributed service
        // actor is given the invoker, not the service.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(msiEndpointDistributedService),
                "InvocationActor.MsiEndpointDistributedImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_MSI_DISTRIBUTED_SERVICE_AID, AggRxMsiDistributedServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close is the only cleanup here. The actors started in doStart are not stopped by this
        // method.
        msiEndpointDistributedService.close();
        msiEndpointDistributedService = null;
    }
}
