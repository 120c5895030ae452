/*
 * Creates the node's entity status manager from seven required services. It exposes the manager
 * only through the actor system: the provided sids list is empty and doStart registers nothing.
 * The manager is built from the alerting registration manager, user-defined tags, config, sites,
 * the status alert store and the hierarchy monitor model. It is then wrapped in an AggRx actor
 * started under the node entity status manager actor id. Stop closes the manager and drops the
 * reference.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.EntityStatusManagerImpl;
import com.melritix.lanet.common.core.status.StatusAlertStore;
import com.melritix.lanet.common.core.status.actors.AggRxEntityStatusManagerActor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;

public class NodeEntityStatusManagerActivator extends AutoBundleActivator {
    private EntityStatusManager entityStatusManager;

    public NodeEntityStatusManagerActivator() {
        super(
            sids(
                NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID,
                NodeServicesSids.NODE_SITES_MANAGER_SID,
                NodeServicesSids.NODE_STATUS_ALERT_STORE,
                NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID
            ),
            sids()
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserDefinedEntityProperties userTagStore = get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);
        // The actor system is not handed to the manager. It is used only below, to host the actor
        // that wraps the manager.
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        NodeAlertingRegistrationManager nodeAlertingRegistrationManager = get(NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID);
        SitesManager sitesManager = get(NodeServicesSids.NODE_SITES_MANAGER_SID);
        StatusAlertStore statusAlertStore = get(NodeServicesSids.NODE_STATUS_ALERT_STORE);
        HierarchyMonitorModel serviceHierarchyMonitorModel = (HierarchyMonitorModel) get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);

        // The constructor takes its arguments in the order alerting registration, tags, config,
        // sites, alert store, hierarchy model. This differs from the order of the lookups above,
        // so keep the two aligned when editing.
        entityStatusManager = new EntityStatusManagerImpl(
            nodeAlertingRegistrationManager,
            userTagStore,
            configManager,
            sitesManager,
            statusAlertStore,
            serviceHierarchyMonitorModel
        );

        // No registry entry is made, so other node code reaches the manager only through this
        // actor id. The actor holds the same instance that doStop later closes.
        nodeActorSystem.startService(NodeActorIds.NODE_ENTITY_STATUS_MANAGER_AID, AggRxEntityStatusManagerActor.props(entityStatusManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        entityStatusManager.close();

        entityStatusManager = null;
    }
}
