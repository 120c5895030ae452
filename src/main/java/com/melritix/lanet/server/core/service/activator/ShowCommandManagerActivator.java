/*
 * Publishes a ShowCommandManager that has no local implementation. Calls on the registered object
 * are passed through InvocationSender to the actor the server actor system holds under
 * SERVER_SHOW_COMMAND_MANAGER_AID.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public final class ShowCommandManagerActivator extends AutoBundleActivator {

    public ShowCommandManagerActivator() {
        super(
                sids(
                        SERVER_ACTOR_SYSTEM_SID
                ),
                sids(
                        SHOW_COMMAND_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        ActorRef showCommandManagerActor = serverActorSystem.getService(ServerActorIds.SERVER_SHOW_COMMAND_MANAGER_AID);
        // The sender needs the underlying actor system to reach showCommandManagerActor;
        // ShowCommandManager.class is the interface the returned proxy implements.
        ShowCommandManager requester = new InvocationSender<>(serverActorSystem.getActorSystem(), showCommandManagerActor, ShowCommandManager.class).getSenderProxy();
        register(requester, SHOW_COMMAND_MANAGER_SID);
    }

    /**
     * This is empty because no field holds the proxy or anything else created in doStart.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
    }

}
