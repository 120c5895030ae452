/*
 * Publishes VSOM REST access as a Java service by looking up the actor registered under
 * SERVER_VSOM_REST_SERVICE_AID and wrapping that ActorRef in an InvocationSender typed to
 * VsomRestService. The resulting proxy is registered under VSOM_REST_SERVICE_SID. No instance is
 * kept in a field.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class VsomRestServiceActivator extends AutoBundleActivator {

    public VsomRestServiceActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.VSOM_REST_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        ActorRef vsomRestService =
                serverActorSystem.getService(ServerActorIds.SERVER_VSOM_REST_SERVICE_AID);

        // The VsomRestService.class argument gives the proxy its type, so what is registered is a
        // VsomRestService rather than the bare ActorRef.
        VsomRestService requestor =
                new InvocationSender<>(serverActorSystem.getActorSystem(), vsomRestService, VsomRestService.class).getSenderProxy();
        register(requestor, ServerServicesSids.VSOM_REST_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
