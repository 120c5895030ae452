/*
 * Starts a synchronizer actor that ties the device node map actor to the config manager. It
 * registers no service, since its second identifier list is empty. The actor system and the
 * synchronizer reference are kept in fields because doStop needs both to stop the actor it
 * started.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.DeviceNodeMapSynchronizerActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DeviceNodeMapActivator extends AutoBundleActivator  {
    private static final Logger LOGGER = LogManager.getLogger();

    private ServerActorSystem serverActorSystem;
    private ActorRef synchronizer;
    
    public DeviceNodeMapActivator() {
        super(
                sids(
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
                ),
                sids()
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef deviceNodeMap = serverActorSystem.getService(ServerActorIds.SERVER_DEVICE_NODE_MAP_AID);
        // The synchronizer receives the node map actor reference and the config manager.
        // startActor names it DeviceNodeMapSynchronizerActor and returns the reference that doStop
        // later passes to stop.
        synchronizer = serverActorSystem.startActor(DeviceNodeMapSynchronizerActor.props(deviceNodeMap, configManager), "DeviceNodeMapSynchronizerActor");
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        serverActorSystem.stop(synchronizer);
        serverActorSystem = null;
        synchronizer = null;
    }
}
