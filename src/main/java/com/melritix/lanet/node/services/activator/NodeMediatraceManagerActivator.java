/*
 * Creates the mediatrace manager, exposes it as an actor service and publishes it. doStart builds
 * MediatraceManagerImpl from the config manager, alerts manager, connection manager and server
 * settings. It starts an InvocationActor around the manager directly under
 * NODE_MEDIATRACE_MANAGER_AID and then registers the same instance. doStop closes the instance and
 * drops the reference.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.mediatrace.MediatraceManagerImpl;

public final class NodeMediatraceManagerActivator extends AutoBundleActivator {

    /**
     * Shared by the actor and the registry entry, and null outside the span from start to stop.
     */
    private MediatraceManagerImpl mediatraceManagerImpl;

    public NodeMediatraceManagerActivator() {
        // The five ids in the first set are exactly the ones doStart reads with get.
        super(sids(
                NodeServicesSids.SERVER_SETTINGS_SID,
                NodeServicesSids.CONNECTION_MANAGER_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ALERTS_MANAGER_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID
        ), sids(
                NodeServicesSids.MEDIATRACE_MANAGER_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerSettings serverSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        final ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        final SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        final AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        mediatraceManagerImpl = new MediatraceManagerImpl(configManager, alertsManager, connectionManager, serverSettings);

        // Here the InvocationActor itself is the service actor, with no AggRx actor wrapped around
        // an invoker as in the license and MIB viewer activators.
        nodeActorSystem.startService(
                NodeActorIds.NODE_MEDIATRACE_MANAGER_AID,
                InvocationActor.props(mediatraceManagerImpl));

        register(mediatraceManagerImpl, NodeServicesSids.MEDIATRACE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The close happens before the field is nulled, so the instance started in doStart is the
        // one that gets released.
        mediatraceManagerImpl.close();
        mediatraceManagerImpl = null;
    }
}
