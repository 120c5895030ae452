/*
 * Builds the node's alert store from a range of registered services and wires it to the alerts
 * manager as both an alert listener and an options-record listener. It registers the store as
 * ALERT_STORE_MANAGER_SID. The same store is then exposed to the actor system: an InvocationActor
 * wraps it, and AggRxAlertStoreManagerActor is started as a node service with the
 * NODE_AGG_RX_HELPER_AID actor, that invoker and the server alert config manager id. As a result,
 * the store is reachable both directly as a service and through actor messages.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts.actor.AggRxAlertStoreManagerActor;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

public class NodeAlertStoreManagerActivator extends AutoBundleActivator {

    private AlertStoreImpl alertStoreManager;

    public NodeAlertStoreManagerActivator() {
        // The required list covers every service fetched with get in doStart, and the only
        // provided id is ALERT_STORE_MANAGER_SID.
        super(
                sids(
                        FILE_LOCATIONS_SID,
                        NODE_CONF_PROP_NODE_STORE_SID,
                        SNMP_TEMPLATE_ID_MANAGER_SID,
                        NODE_LICENSE_SERVICE_SID,
                        ALERTS_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID,
                        NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID,
                        HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ALERT_STORE_SID,
                        CUSTOM_APPLICATION_RESOLVER_SID,
                        NODE_VIPTELA_DPI_MANAGER_SID,
                        PORT_ASSIGNMENTS_MANAGER_SID),
                sids(
                        ALERT_STORE_MANAGER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final PropNodeStore configStore = get(NODE_CONF_PROP_NODE_STORE_SID);
        final TemplateIdManager snmpTemplateIdManager = get(SNMP_TEMPLATE_ID_MANAGER_SID);
        final AlertsManager alertsManager = get(ALERTS_MANAGER_SID);
        final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        // ALERT_STORE_SID is the store that NodeAlertStorePublisherActivator republishes from
        // INITIALIZED_ALERT_STORE_SID, so this activator depends on that one.
        final FlowStore initialZeroFlowStore = get(ALERT_STORE_SID);
        final PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);
        final CustomApplicationResolver customApplicationResolver = get(CUSTOM_APPLICATION_RESOLVER_SID);
        final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver = get(NODE_VIPTELA_DPI_MANAGER_SID);
        final NodeUpdatingDynamicCustomApplicationResolver nodeUpdatingDynamicCustomApplicationResolver = get(NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID);

        // The arguments follow the factory's parameter order, which differs from the order of the
        // get calls above: the flow store comes before the historical device info service.
        alertStoreManager = AlertStoreImpl.createAlertStore(configStore, snmpTemplateIdManager, alertsManager, initialZeroFlowStore, historicalDeviceInfoService, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver, nodeUpdatingDynamicCustomApplicationResolver);
        // Both listeners are added before registration, so the store already receives alerts and
        // options records once other services can see it.
        alertsManager.addAlertListener(alertStoreManager);
        alertsManager.addOptionsRecordListener(alertStoreManager);
        register(alertStoreManager, ALERT_STORE_MANAGER_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The invocation actor is started under a fixed name, "InvocationActor.AlertStoreImpl",
        // with the same store instance that was registered above.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(alertStoreManager), "InvocationActor.AlertStoreImpl");
        final ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        // The returned ActorRef is not kept; the actor is found through
        // NodeActorIds.NODE_ALERT_STORE_MANAGER_AID.
        nodeActorSystem.startService(NodeActorIds.NODE_ALERT_STORE_MANAGER_AID, AggRxAlertStoreManagerActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_ALERT_CONFIG_MANAGER_AID));
    }

    /**
     * The listeners and actors set up in doStart are left in place.
     */
    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Do Nothing
    }
}
