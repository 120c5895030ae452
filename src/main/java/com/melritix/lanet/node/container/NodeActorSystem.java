/*
 * Builds a node's actor environment on top of a caller-supplied ActorSystem and starts a fixed set
 * of internal services. It creates a root services actor and wraps it in an ActorServicesBridge,
 * through which every start, lookup and registry request in this class is made. The bridge must
 * exist before startInternalServices runs. If any start fails with UnexpectedResponseException,
 * close() is called before the exception is rethrown. An AsyncActorBridge is also created and
 * handed out by a getter. After construction, the public start and lookup methods only delegate to
 * the bridge.
 */
package com.melritix.lanet.node.container;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.transport.LogConnectionStatsActor;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.nodeinfo.AggRxRemoteNodeInfoActor;
import com.melritix.lanet.node.nodeinfo.RemoteNodeInfoServiceState;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.util.ActorServicesActor;
import com.melritix.lanet.server.akka.util.ReferenceActor;
import com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge;
import com.melritix.lanet.server.akka.util.bridge.AsyncActorBridge;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.core.user.actor.AggRxUserConnectionSettingsResolver;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

public final class NodeActorSystem {

    /**
     * When true, a LogConnectionStatsActor is started under the name "LogConnectionStats" with the
     * five-minute interval below.
     */
    private static final boolean LOG_CONNECTION_STATS = true;
    private static final FiniteDuration LOG_CONNECTION_STATS_INTERVAL = new FiniteDuration(5, TimeUnit.MINUTES);

    // node services tree actor names
    public static final String NODE_SERVICES_ACTOR_NAME = "node-services";
    public static final String NODE_ANALYTICS_NODE_CONNECTION_ACTOR_NAME = "analytics-node-connection";

    private final ActorSystem actorSystem;
    private final ActorRef actorServices;
    private final ActorServicesBridge actorServicesBridge;
    private final AsyncActorBridge asyncActorBridge;

    public NodeActorSystem(ActorSystem actorSystem, String serverHostname) throws UnexpectedResponseException {
        // check params
        ValidationUtils.checkNull(actorSystem);
        ValidationUtils.checkNull(serverHostname);

        this.actorSystem = actorSystem;
        // Created as a top-level actor under a fixed name. A second NodeActorSystem on the same
        // ActorSystem would therefore fail here, because Akka rejects duplicate names among
        // siblings.
        actorServices = actorSystem.actorOf(ActorServicesActor.props(), NODE_SERVICES_ACTOR_NAME);
        actorServicesBridge = new ActorServicesBridge(actorSystem, actorServices);

        asyncActorBridge = new AsyncActorBridge(this.actorSystem, "async-actor-bridge", "edt-dispatcher");

        // If any internal service fails to start, close() releases the bridge and stops the
        // services actor, and then the original exception reaches the caller.
        try {
            startInternalServices(serverHostname);
        } catch (UnexpectedResponseException e) {
            close();
            throw e;
        }
    }

    /**
     * Null is rejected. The empty string maps to "_" because Akka does not accept empty actor
     * names. Any other name goes through StringUtils.urlEncode.
     */
    public static String getValidActorName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return name.isEmpty() ? "_" : StringUtils.urlEncode(name);
    }

    /**
     * Closes the bridge first, then stops the services actor. The ActorSystem passed to the
     * constructor is not terminated here and stays with the caller.
     */
    public void close() {
        actorServicesBridge.close();
        actorSystem.stop(actorServices);
    }

    /**
     * Services are started in dependency order. Each ReferenceActor starts before the actor that
     * receives its ActorRef: the agg-rx helper and the analytics remote-service actor. The agg-rx
     * helper starts before the user-connection-settings resolver that is given it. A failed start
     * throws and skips every later start.
     */
    private void startInternalServices(String serverHostname) throws UnexpectedResponseException {
        ValidationUtils.checkNull(serverHostname);

        if (LOG_CONNECTION_STATS) {
            startActor(LogConnectionStatsActor.props(LOG_CONNECTION_STATS_INTERVAL), "LogConnectionStats");
        }

        ActorRef serverRegistryReference = startService(NodeActorIds.NODE_SERVER_REGISTRY_REFERENCE_AID, ReferenceActor.props());
        // AggRxHelperActor is given the reference actor rather than a registry ActorRef, since no
        // server registry is known at this point.
        ActorRef aggRxHelper = startService(NodeActorIds.NODE_AGG_RX_HELPER_AID, AggRxHelperActor.props(serverRegistryReference));

        ActorRef analyticsNodeRegistryReference = startService(NodeActorIds.NODE_ANALYTICS_NODE_REGISTRY_REFERENCE_AID, ReferenceActor.props());
        ActorRef analyticsNodeServicesActor = startService(NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID,
                RemoteServiceActor.props(analyticsNodeRegistryReference));

        // Started with startActor rather than startService, so no ActorId is attached to it.
        startActor(AggRxRemoteNodeInfoActor.props(analyticsNodeServicesActor, new RemoteNodeInfoServiceState(serverHostname)));

        // The ids below get caching proxies through the bridge. Within this list, only the
        // user-connection-settings resolver is started with local Props.
        startCachingProxy(NodeActorIds.NODE_SHOW_COMMAND_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_SNMP_DATA_RETRIEVER_AID);

        startCachingProxy(NodeActorIds.NODE_MEDIATRACE_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_ROUTING_NEIGHBOR_SERVICE_AID);

        startCachingProxy(NodeActorIds.NODE_BANDWIDTH_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_DISCOVERY_MANAGER_AID);

        startCachingProxy(NodeActorIds.NODE_LAN_STP_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_QOS_QUERY_ENGINE_AID);

        startCachingProxy(NodeActorIds.NODE_IPSLA_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_HIERARCHY_MONITOR_MODEL_AID);
        startCachingProxy(NodeActorIds.NODE_HISTORICAL_DEVICE_INFO_SERVICE_AID);

        startCachingProxy(NodeActorIds.NODE_CONFIG_MODEL_CACHE_AID);
        startCachingProxy(NodeActorIds.NODE_DEVICE_INFO_CACHE_AID);
        startCachingProxy(NodeActorIds.NODE_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_LAN_DETAILED_POLLING_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_SDF_CONFIG_MANAGER_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_DATA_STORE_PROPERTIES_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_LICENSE_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_DEVICE_CACHE_MANAGER_AID);
        startService(NodeActorIds.NODE_USER_CONNECTION_SETTINGS_RESOLVER_AID, AggRxUserConnectionSettingsResolver.props(aggRxHelper));
        startCachingProxy(NodeActorIds.NODE_DEVICE_CONFIG_MANAGER_AID);
        startCachingProxy(NodeActorIds.NODE_GROUP_SERVICE_AID);
        startCachingProxy(NodeActorIds.NODE_ADVISORY_FORWARDER_AID);
        startCachingProxy(NodeActorIds.NODE_ALERTING_REGISTRATION_MANAGER_AID);
    }

    public ActorSystem getActorSystem() {
        return actorSystem;
    }

    /**
     * Fetched through the bridge on every call, so each call can fail with
     * UnexpectedResponseException.
     */
    public ActorRef getNodeRegistryActor() throws UnexpectedResponseException {
        return actorServicesBridge.getRegistryActor();
    }

    public ActorRef startActor(Props props) throws UnexpectedResponseException {
        return actorServicesBridge.startActor(props);
    }
    public ActorRef startActor(Props props, String proposedName) throws UnexpectedResponseException {
        return actorServicesBridge.startActor(props, proposedName);
    }

    public void startCachingProxy(ActorId actorId) throws UnexpectedResponseException {
        actorServicesBridge.startCachingProxy(actorId);
    }

    public ActorRef startService(ActorId actorId, Props props) throws UnexpectedResponseException {
        return actorServicesBridge.startService(actorId, props);
    }
    public ActorRef startService(ActorId actorId, Props props, String proposedName) throws UnexpectedResponseException {
        return actorServicesBridge.startService(actorId, props, proposedName);
    }

    public ActorRef lookupService(ActorId actorId) throws ServiceUnavailableException, UnexpectedResponseException {
        return actorServicesBridge.lookupService(actorId);
    }
    /**
     * Behaves exactly like lookupService; both delegate to actorServicesBridge.lookupService.
     */
    public ActorRef getService(ActorId actorId) throws ServiceUnavailableException, UnexpectedResponseException {
        return actorServicesBridge.lookupService(actorId);
    }

    /**
     * Gets actor bridge service.
     */
    public AsyncActorBridge getAsyncActorBridge() {
        return asyncActorBridge;
    }
}
