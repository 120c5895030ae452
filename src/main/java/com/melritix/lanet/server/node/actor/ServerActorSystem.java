/*
 * Wraps a caller-supplied Akka ActorSystem and starts the server-side service actors on it. The
 * constructor creates one top-level actor from ActorServicesActor and an ActorServicesBridge bound
 * to it. It then starts the internal services in a fixed order: a connection-stats logger, a
 * device-to-node map, node registries, a helper built from those two, and then many service actors
 * that each receive the helper. Every public start, stop and lookup method passes straight to the
 * bridge or the ActorSystem, so they rely on the bridge having been built in the constructor.
 * close tears down the bridge and the top-level actor but leaves the ActorSystem itself running.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.drawbridge.transport.LogConnectionStatsActor;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.distribution.qos.AggTxNbarPortManagerActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.util.ActorServicesActor;
import com.melritix.lanet.server.akka.util.RegistryActor;
import com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.core.alerts.actor.AggTxAlertStoreManagerActor;
import com.melritix.lanet.server.core.datamanagement.actor.AggTxDataManagementServiceActor;
import com.melritix.lanet.server.core.discoverymanager.actor.AggTxDiscoveryManagerActor;
import com.melritix.lanet.server.core.lan.actor.AggTxLanDetailedPollingManagerActor;
import com.melritix.lanet.server.core.lan.actor.AggTxLanResolverServiceActor;
import com.melritix.lanet.server.core.lan.actor.AggTxLanStpServiceActor;
import com.melritix.lanet.server.core.msi.distributed.actor.AggTxMsiDistributedServiceActor;
import com.melritix.lanet.server.core.node.services.SSPDeviceDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPIpslaChartDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPMiscPollingChartDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPQosClassDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPQosDataServiceImpl;
import com.melritix.lanet.server.core.qos.actor.AggTxQosQueryEngineActor;
import com.melritix.lanet.server.core.remote.properties.AggTxRemotePropertiesServiceActor;
import com.melritix.lanet.server.core.services.AggTxDeviceCacheManagerActor;
import com.melritix.lanet.server.core.services.AggTxDeviceConfigManagerActor;
import com.melritix.lanet.server.core.showcommand.actor.AggTxShowCommandManagerActor;
import com.melritix.lanet.server.core.tech.basic.actor.AggTxBandwidthServiceActor;
import com.melritix.lanet.server.core.tech.basic.actor.AggTxIpslaManagerServiceActor;
import com.melritix.lanet.server.core.tech.flow.actor.AggTxFlowCollectorBufferStatusManagerServiceActor;
import com.melritix.lanet.server.core.tech.qos.actor.AggTxDataServiceActor;
import com.melritix.lanet.server.core.tech.routing.actor.AggTxForwardingTableManagerActor;
import com.melritix.lanet.server.core.tech.routing.actor.AggTxRoutingNeighborServiceActor;
import com.melritix.lanet.server.core.user.actor.AggTxUserConnectionSettingsResolverActor;
import com.melritix.lanet.server.core.vsom.actor.AggTxVsomRestServiceActor;
import com.melritix.lanet.server.device.actor.AggTxHistoricalDeviceInfoServiceActor;
import com.melritix.lanet.server.model.cache.AggTxConfigModelCacheActor;
import com.melritix.lanet.server.model.cache.AggTxDeviceInfoCacheActor;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

public final class ServerActorSystem
{

    /**
     * Because this is a compile-time constant set to true, the branch in startInternalServices
     * always runs and the stats actor is always started.
     */
    private static final boolean LOG_CONNECTION_STATS = true;
    /**
     * Handed to LogConnectionStatsActor.props as its interval, here five minutes.
     */
    private static final FiniteDuration LOG_CONNECTION_STATS_INTERVAL = new FiniteDuration(5, TimeUnit.MINUTES);

    /**
     * The name given to the top-level services actor. Akka allows a name only once among siblings,
     * so a second instance built on the same ActorSystem while the first actor still exists fails
     * at actorOf.
     */
    public static final String SERVER_SERVICES_ACTOR_NAME = "server-services";

    private final ActorSystem actorSystem;
    /**
     * The top-level actor that the bridge talks to. close stops it.
     */
    private final ActorRef actorServices;
    /**
     * The bridge that every start and lookup method below delegates to.
     */
    private final ActorServicesBridge actorServicesBridge;

    /**
     * Any UnexpectedResponseException from a service start leaves the constructor. Actors started
     * before the failure are not stopped here.
     */
    public ServerActorSystem(ActorSystem actorSystem)
        throws UnexpectedResponseException
    {
        // Checked before any actor is created, so a null argument leaves nothing behind.
        if (actorSystem == null) {
            throw new IllegalArgumentException("actorSystem is null");
        }
        this.actorSystem = actorSystem;
        // Created before the bridge because the bridge constructor takes this reference.
        this.actorServices = actorSystem.actorOf(ActorServicesActor.props(), SERVER_SERVICES_ACTOR_NAME);
        this.actorServicesBridge = new ActorServicesBridge(actorSystem, actorServices);

        // Runs last because startService and startActor go through actorServicesBridge, which must
        // already be assigned.
        startInternalServices();
    }

    public void close() {
        // The bridge is closed before the actor it talks to is stopped. Akka's stop is
        // asynchronous, so the actor may still finish its current message after close returns.
        actorServicesBridge.close();
        actorSystem.stop(actorServices);
    }

    /**
     * The order of calls matters. The refs returned for the device-node map and the registries
     * feed the helper's props, and the helper's ref then feeds every later service, so these three
     * must start first.
     */
    private void startInternalServices()
        throws UnexpectedResponseException
    {
        if (LOG_CONNECTION_STATS) {
            // Uses startActor with a fixed name rather than startService, so this actor is started
            // without a server ActorId.
            startActor(LogConnectionStatsActor.props(LOG_CONNECTION_STATS_INTERVAL), "LogConnectionStats");
        }

        // The ref is kept because the helper and several cache, data and polling services take it
        // as a constructor argument.
        ActorRef deviceNodeMap = startService(ServerActorIds.SERVER_DEVICE_NODE_MAP_AID, DeviceNodeMapActor.props());
        ActorRef nodeRegistries = startService(ServerActorIds.SERVER_NODE_REGISTRIES_AID, RegistryActor.props());
        // The helper is built from both refs above. Every service started after this point gets
        // this helper ref.
        ActorRef aggTxHelper =
            startService(ServerActorIds.SERVER_AGG_TX_HELPER_AID, AggTxHelperActor.props(deviceNodeMap, nodeRegistries));
        // As its code shows, this actor asks the helper to watch nodes, then keeps a set of node
        // ids from the add and remove messages it receives.
        startService(ServerActorIds.SERVER_CURRENT_NODES_AID, ServerCurrentNodesActor.props(aggTxHelper));
        // Each service from here on takes the helper plus the NodeActorIds id of its node-side
        // counterpart, for example SERVER_SHOW_COMMAND_MANAGER_AID paired with
        // NODE_SHOW_COMMAND_MANAGER_AID.
        startService(
            ServerActorIds.SERVER_SHOW_COMMAND_MANAGER_AID,
            AggTxShowCommandManagerActor.props(aggTxHelper, NodeActorIds.NODE_SHOW_COMMAND_MANAGER_AID));
        // The same AggInvocationSenderActor class serves two server ids, here and in the next
        // call, told apart only by the node id passed in.
        startService(
            ServerActorIds.SERVER_SNMP_DATA_RETRIEVER_AID,
            AggInvocationSenderActor.props(aggTxHelper, NodeActorIds.NODE_SNMP_DATA_RETRIEVER_AID));
        startService(
            ServerActorIds.SERVER_MEDIATRACE_MANAGER_AID,
            AggInvocationSenderActor.props(aggTxHelper, NodeActorIds.NODE_MEDIATRACE_MANAGER_AID));
        startService(
            ServerActorIds.SERVER_ROUTING_NEIGHBOR_SERVICE_AID,
            AggTxRoutingNeighborServiceActor.props(aggTxHelper, NodeActorIds.NODE_ROUTING_NEIGHBOR_SERVICE_AID));
        startService(
            ServerActorIds.SERVER_BANDWIDTH_SERVICE_AID,
            AggTxBandwidthServiceActor.props(aggTxHelper, NodeActorIds.NODE_BANDWIDTH_SERVICE_AID));
        startService(
            ServerActorIds.SERVER_DISCOVERY_MANAGER_AID,
            AggTxDiscoveryManagerActor.props(aggTxHelper, NodeActorIds.NODE_DISCOVERY_MANAGER_AID));
        startService(
            ServerActorIds.SERVER_REMOTE_PROPERTIES_SERVICE_AID,
            AggTxRemotePropertiesServiceActor.props(aggTxHelper, NodeActorIds.NODE_REMOTE_PROPERTIES_SERVICE_AID));
        startService(
            ServerActorIds.SERVER_IPSLA_MANAGER_AID,
            AggTxIpslaManagerServiceActor.props(aggTxHelper, NodeActorIds.NODE_IPSLA_MANAGER_AID));
        startService(
            ServerActorIds.SERVER_LAN_STP_SERVICE_AID,
            AggTxLanStpServiceActor.props(aggTxHelper, NodeActorIds.NODE_LAN_STP_SERVICE_AID));
        startService(
            ServerActorIds.SERVER_FORWARDING_TABLE_MANAGER_AID,
            AggTxForwardingTableManagerActor.props(aggTxHelper, NodeActorIds.NODE_FORWARDING_TABLE_MANAGER_AID));
        startService(
            ServerActorIds.SERVER_QOS_QUERY_ENGINE_AID,
            AggTxQosQueryEngineActor.props(aggTxHelper, NodeActorIds.NODE_QOS_QUERY_ENGINE_AID));
        startService(
            ServerActorIds.SERVER_HISTORICAL_DEVICE_INFO_SERVICE_AID,
            AggTxHistoricalDeviceInfoServiceActor
                .props(aggTxHelper, NodeActorIds.NODE_HISTORICAL_DEVICE_INFO_SERVICE_AID));
        // This cache and the next one take deviceNodeMap in addition to the helper, with the
        // helper first and the map second.
        startService(
            ServerActorIds.SERVER_CONFIG_MODEL_CACHE_AID,
            AggTxConfigModelCacheActor.props(aggTxHelper, deviceNodeMap, NodeActorIds.NODE_CONFIG_MODEL_CACHE_AID));
        startService(
            ServerActorIds.SERVER_DEVICE_INFO_CACHE_AID,
            AggTxDeviceInfoCacheActor.props(aggTxHelper, deviceNodeMap, NodeActorIds.NODE_DEVICE_INFO_CACHE_AID));
        // Five AggTxDataServiceActor instances start here and below. They differ only in the node
        // id and the empty-data factory, which is device data here, then QoS class, QoS data,
        // IPSLA chart and misc polling data.
        startService(
            ServerActorIds.SERVER_DATASERVICE_DEVICE_AID,
            AggTxDataServiceActor.props(
                aggTxHelper,
                deviceNodeMap,
                NodeActorIds.NODE_DATASERVICE_DEVICE_AID,
                new SSPDeviceDataServiceImpl.DeviceDataServiceEmptyDataFactory()));
        startService(
            ServerActorIds.SERVER_DATASERVICE_QOSCLASS_AID,
            AggTxDataServiceActor.props(
                aggTxHelper,
                deviceNodeMap,
                NodeActorIds.NODE_DATASERVICE_QOSCLASS_AID,
                new SSPQosClassDataServiceImpl.QosClassDataServiceEmptyDataFactory()));
        startService(
            ServerActorIds.SERVER_DATASERVICE_QOSDATA_AID,
            AggTxDataServiceActor.props(
                aggTxHelper,
                deviceNodeMap,
                NodeActorIds.NODE_DATASERVICE_QOSDATA_AID,
                new SSPQosDataServiceImpl.QosDataServiceEmptyDataFactory()));
        startService(
            ServerActorIds.SERVER_DATASERVICE_IPSLADATA_AID,
            AggTxDataServiceActor.props(
                aggTxHelper,
                deviceNodeMap,
                NodeActorIds.NODE_DATASERVICE_IPSLADATA_AID,
                new SSPIpslaChartDataServiceImpl.IpslaChartDataServiceEmptyDataFactory()));
        startService(
            ServerActorIds.SERVER_DATASERVICE_MISCPOLLDATA_AID,
            AggTxDataServiceActor.props(
                aggTxHelper,
                deviceNodeMap,
                NodeActorIds.NODE_DATASERVICE_MISCPOLLDATA_AID,
                new SSPMiscPollingChartDataServiceImpl.MiscPollingChartDataServiceEmptyDataFactory()));
        startService(ServerActorIds.SERVER_NBAR_PORT_MANAGER_AID,AggTxNbarPortManagerActor
            .props(aggTxHelper, deviceNodeMap, NodeActorIds.NODE_NBAR_PORT_MANAGER_AID));
        startService(ServerActorIds.SERVER_VSOM_REST_SERVICE_AID,AggTxVsomRestServiceActor
            .props(aggTxHelper, NodeActorIds.NODE_VSOM_REST_SERVICE_AID));
        startService(ServerActorIds.SERVER_MSI_DISTRIBUTED_SERVICE_AID, AggTxMsiDistributedServiceActor
            .props(aggTxHelper, NodeActorIds.NODE_MSI_DISTRIBUTED_SERVICE_AID));
        startService(ServerActorIds.SERVER_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID,
                     AggTxFlowCollectorBufferStatusManagerServiceActor
                         .props(aggTxHelper, NodeActorIds.NODE_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID));
        // Here the argument order is deviceNodeMap first and then the helper, the reverse of the
        // cache services above. The same holds for the resolver, device cache manager and device
        // config manager below, so mind the order when editing.
        startService(ServerActorIds.SERVER_LAN_DETAILED_POLLING_MANAGER_AID,
                     AggTxLanDetailedPollingManagerActor
                         .props(deviceNodeMap, aggTxHelper, NodeActorIds.NODE_LAN_DETAILED_POLLING_MANAGER_AID));
        startService(ServerActorIds.SERVER_ALERT_STORE_AID,AggTxAlertStoreManagerActor
            .props(aggTxHelper, deviceNodeMap, NodeActorIds.NODE_ALERT_STORE_MANAGER_AID));
        startService(ServerActorIds.SERVER_LAN_RESOLVER_SERVICE_AID,
                AggTxLanResolverServiceActor.props(deviceNodeMap, aggTxHelper,
                        NodeActorIds.NODE_LAN_RESOLVER_SERVICE_AID));
        // The server data management id is paired with NODE_DATA_STORE_PROPERTIES_SERVICE_AID, not
        // with a node id of a matching name.
        startService(ServerActorIds.SERVER_DATA_MANAGEMENT_SERVICE_AID,AggTxDataManagementServiceActor.props(
            aggTxHelper, NodeActorIds.NODE_DATA_STORE_PROPERTIES_SERVICE_AID));
        startService(ServerActorIds.SERVER_DEVICE_CACHE_MANAGER_AID,
            AggTxDeviceCacheManagerActor.props(deviceNodeMap, aggTxHelper,
                NodeActorIds.NODE_DEVICE_CACHE_MANAGER_AID));
        // No node id is passed to this service, only the helper and the map.
        startService(ServerActorIds.SERVER_USER_CONNECTION_SETTINGS_RESOLVER_AID, AggTxUserConnectionSettingsResolverActor
            .props(aggTxHelper, deviceNodeMap));
        startService(ServerActorIds.SERVER_DEVICE_CONFIG_MANAGER_AID, AggTxDeviceConfigManagerActor
                .props(deviceNodeMap, aggTxHelper, NodeActorIds.NODE_DEVICE_CONFIG_MANAGER_AID));
        // The last service to start. If it throws, every service above is already running.
        startService(ServerActorIds.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_AID, AggTxSystemStatisticsInfoServiceActor
                .props(aggTxHelper, NodeActorIds.NODE_SYSTEM_STATISTICS_INFO_SERVICE_AID));

    }

    public ActorSystem getActorSystem() {
        // Returns the same ActorSystem passed to the constructor, which close never terminates.
        return actorSystem;
    }

    /**
     * Start an actor. This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#startActor(Props)}
     * 
     * @param props the props of the actor
     * @return a reference to the started actor
     */
    public ActorRef startActor(Props props)
        throws UnexpectedResponseException
    {
        return actorServicesBridge.startActor(props);
    }

    /**
     * Start an actor. This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#startActor(Props, String)}
     * 
     * @param props the props of the actor
     * @param proposedName the proposed name
     * @return a reference to the started actor
     */
    public ActorRef startActor(Props props, String proposedName)
        throws UnexpectedResponseException
    {
        // startInternalServices uses this overload for the stats actor and passes
        // "LogConnectionStats" as its name.
        return actorServicesBridge.startActor(props, proposedName);
    }

    /**
     * Stop an actor
     * 
     * @param actorRef a reference to the actor to stop
     */
    public void stop(ActorRef actorRef) {
        // Rejected here because ActorSystem.stop would otherwise receive null.
        if (actorRef == null) {
            throw new IllegalArgumentException("actorRef is null");
        }
        // Akka's stop is asynchronous. The actor ends after its current message, and its children
        // stop with it.
        actorSystem.stop(actorRef);
    }

    /**
     * This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#getRegistryActor()}
     */
    public ActorRef getServerRegistryActor()
        throws UnexpectedResponseException
    {
        // Goes through the bridge and not the nodeRegistries ref started in startInternalServices,
        // so the two may be different actors.
        return actorServicesBridge.getRegistryActor();
    }

    /**
     * This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#startCachingProxy(ActorId)}
     */
    public ActorRef startCachingProxy(ActorId actorId)
        throws UnexpectedResponseException
    {
        // Takes an ActorId and returns a ref to the started proxy, with the same failure type as
        // the other bridge calls.
        return actorServicesBridge.startCachingProxy(actorId);
    }

    /**
     * Start a service. Like for {@link #startActor(Props)}, this method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#startService(ActorId, Props)}
     */
    public ActorRef startService(ActorId actorId, Props props)
        throws UnexpectedResponseException
    {
        // startInternalServices calls this overload for every service it starts, giving the
        // ActorId and props to the bridge.
        return actorServicesBridge.startService(actorId, props);
    }

    /**
     * This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#startService(ActorId, Props, String)}
     */
    public ActorRef startService(ActorId actorId, Props props, String proposedName)
        throws UnexpectedResponseException
    {
        // Same as the two-argument form, with a proposed actor name also passed through.
        return actorServicesBridge.startService(actorId, props, proposedName);
    }

    /**
     * Lookup a service. This method delegates to
     * {@link com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge#lookupService(ActorId)}
     */
    public ActorRef getService(ActorId actorId)
        throws ServiceUnavailableException, UnexpectedResponseException
    {
        // The only method here that declares ServiceUnavailableException, which comes from the
        // bridge lookup.
        return actorServicesBridge.lookupService(actorId);
    }
}
