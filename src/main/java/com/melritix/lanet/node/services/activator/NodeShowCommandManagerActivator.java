/*
 * Creates a show command manager from the configuration manager, the connection manager, the
 * alerts manager and the config model cache. It makes the manager reachable both through the
 * service registry and as a node actor service. The InvocationActor that wraps the manager is
 * itself started as the service under NODE_SHOW_COMMAND_MANAGER_AID, with no AggRx actor in front
 * of it. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.showcommand.ShowCommandManagerImpl;

public final class NodeShowCommandManagerActivator extends AutoBundleActivator {
    private ShowCommandManagerImpl showCommandManager;

    public NodeShowCommandManagerActivator() {
        // The five required ids are the five read in doStart, and SHOW_COMMAND_MANAGER_SID is the
        // id used in register.
        super(sids(NodeServicesSids.CONNECTION_MANAGER_SID, NodeServicesSids.CONFIG_MODEL_CACHE_SID, NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.CONFIG_MANAGER_SID, NodeServicesSids.ALERTS_MANAGER_SID), sids(NodeServicesSids.SHOW_COMMAND_MANAGER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        // The constructor takes the connection manager before the alerts manager, which is not the
        // order in which they are fetched.
        showCommandManager = new ShowCommandManagerImpl(configManager, connectionManager, alertsManager, configModelCache);
        // The actor service is started before the manager is registered.
        nodeActorSystem.startService(NodeActorIds.NODE_SHOW_COMMAND_MANAGER_AID, InvocationActor.props(showCommandManager));
        register(showCommandManager, NodeServicesSids.SHOW_COMMAND_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        showCommandManager.close();
        // Once cleared, a second doStop without a new doStart would call close on null.
        showCommandManager = null;
    }
}
