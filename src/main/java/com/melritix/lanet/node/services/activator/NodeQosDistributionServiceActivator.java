/*
 * Creates the node QoS distribution service from nine registry services and exposes it both in the
 * registry and as an actor service. doStart fetches the node actor system and the nine services,
 * passes the nine to NodeQosDistributionService and registers the result. It then wraps the same
 * instance in an InvocationActor and starts an AggRxNodeBasicDistributionServiceActor around that
 * invoker. doStop does nothing, so the actors and the registration stay in place.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.AggRxNodeBasicDistributionServiceActor;
import com.melritix.lanet.node.distribution.qos.NodeQosDistributionService;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public final class NodeQosDistributionServiceActivator extends AutoBundleActivator
{
    /**
     * Holds the instance that is registered and that the invocation actor wraps.
     */
    private NodeQosDistributionService qosDistributionService;

    public NodeQosDistributionServiceActivator()
    {
        // Each of the ten ids in this list is read by get in doStart;
        // NODE_QOS_DISTRIBUTION_SERVICE_SID is the one id published.
        super(sids(SNMP_STORE_SID, CONFIG_MODEL_CACHE_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, CONFIG_MANAGER_SID,
                PERFORMANCE_INFO_SERVICE, NODE_ACTOR_SYSTEM_SID, SNMP_STORE_SCHEMA_VERSION_MANAGER_SID, NODE_L2_QOS_MANAGER, CAPACITY_SERVICE_SID,
                SERVER_TO_NODE_SETTINGS_SID),
                sids(NODE_QOS_DISTRIBUTION_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {
        // The actor system is fetched first but used only after the service is registered.
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        final FlowStore snmpStore = get(SNMP_STORE_SID);
        final HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final LiveActionPerformanceInfoService liveActionPerformanceInfoService = get(PERFORMANCE_INFO_SERVICE);
        final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
        final Layer2QosManager layer2QosManager = get(NODE_L2_QOS_MANAGER);
        final CapacityService capacityService = get(CAPACITY_SERVICE_SID);
        final ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // The constructor takes the nine services in this fixed order; the actor system is not
        // among them.
        qosDistributionService = new NodeQosDistributionService(snmpStore, historicalDeviceInfoService,
                configModelCache, configManager, liveActionPerformanceInfoService, snmpStoreSchemaVersionManager,
                layer2QosManager, capacityService, serverToNodeSettingsService);

        // Registering before the actors start means the registry and the invoker share one already
        // built instance.
        register(qosDistributionService, NODE_QOS_DISTRIBUTION_SERVICE_SID);

        // The actor name carries the service class name, so each name used by startActor in these
        // activators is distinct.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(qosDistributionService), "InvocationActor.NodeQosDistributionService");
        // Unlike the QoS data activators, this actor gets no agg-rx helper; it receives only the
        // invoker and the name "QosDistributionService".
        nodeActorSystem.startService(NodeActorIds.NODE_QOS_DISTRIBUTION_SERVICE_AID, AggRxNodeBasicDistributionServiceActor.props(invoker, "QosDistributionService"));
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // Do nothing
    }
}
