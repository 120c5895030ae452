/*
 * Sets up alert storage and retrieval on the server and publishes it as the alerting storage
 * manager. It builds one Mongo-backed store over the alerts collection and starts two actors over
 * it, one for retrieval and one for user status, each paired with a node-side actor id. Calls
 * reach those actors through invocation proxies. It also starts a receiving forwarding actor and a
 * timer that uses the published manager, the store and a forwarding consumer together with the
 * Viptela alarms manager.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDtoConsumer;
import com.melritix.lanet.server.core.alerts2.AlertQueryConversion;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.AlertUserStatusManager;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerSDWANAlarmTimer;
import com.melritix.lanet.server.core.alerts2.actor.AggRxAlertForwardingSourceActor;
import com.melritix.lanet.server.core.alerts2.actor.AggTxAlertRetrievalActor;
import com.melritix.lanet.server.core.alerts2.actor.AggTxAlertUserStatusManagerActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.database.MongoManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;

/**
 * Bundle activator for the alert store; AlertingRegistrationManagerActivator depends on the
 * service it registers.
 */
public class AlertingStorageManagerActivator extends AutoBundleActivator {

    private ServerAlertRetrievalAndUserStatusManager manager;
    /**
     * Started at the end of doStart and stopped in doStop, so it runs only while the bundle is
     * active.
     */
    private ServerSDWANAlarmTimer sdwanAlarmTimer;

    /**
     * The first list names the services fetched with get in doStart, and the second names the
     * service this activator registers.
     */
    public AlertingStorageManagerActivator() {
        super(sids(ServerServicesSids.MONGO_MANAGER_SID,
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.ALERT_DEFINITION_MANAGER_SID,
                ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID),

                sids(ServerServicesSids.ALERTING_STORAGE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        MongoManager mongoManager = get(ServerServicesSids.MONGO_MANAGER_SID);
        AlertDefinitionManager alertDefinitionManager = get(ServerServicesSids.ALERT_DEFINITION_MANAGER_SID);
        ViptelaAlarmsManager viptelaAlarmsManager = get(ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID);

        AlertQueryConversion alertQueryConversion = new AlertQueryConversion(alertDefinitionManager);
        // The same store instance is shared by both actors, the published manager and the timer,
        // so all of them read and write one collection through one object.
        MongoAlertingStorageAndStatusManager serverStorageAndStatusManager = new MongoAlertingStorageAndStatusManager(mongoManager.getAlertsCollection(), alertQueryConversion);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // Each actor serves its own server id and is linked through the aggregation helper to the
        // matching node-side id; the helper must already be running.
        ActorRef alertRetrievalActor =
                serverActorSystem.startService(ServerActorIds.SERVER_ALERT_RETRIEVAL_SERVICE_AID, AggTxAlertRetrievalActor.props(aggTxHelper, NodeActorIds.NODE_ALERT_RETRIEVAL_SERVICE_AID, serverStorageAndStatusManager));
        // The proxy implements AlertRetrievalManager by sending each call to the retrieval actor,
        // which gives callers actor-mediated access to the store.
        AlertRetrievalManager alertRetrievalProxy = new InvocationSender<>(serverActorSystem.getActorSystem(), alertRetrievalActor, AlertRetrievalManager.class).getSenderProxy();
        ActorRef alertUserStatusManagerActor = serverActorSystem.startService(ServerActorIds.SERVER_ALERT_USER_STATUS_SERVICE_AID, AggTxAlertUserStatusManagerActor.props(aggTxHelper, NodeActorIds.NODE_ALERT_USER_STATUS_MANAGER_AID, serverStorageAndStatusManager));
        AlertUserStatusManager userStatusManagerProxy = new InvocationSender<>(serverActorSystem.getActorSystem(), alertUserStatusManagerActor, AlertUserStatusManager.class).getSenderProxy();

        // The published manager holds the direct store and both proxies.
        manager = new ServerAlertRetrievalAndUserStatusManager(serverStorageAndStatusManager, alertRetrievalProxy, userStatusManagerProxy);
        register(manager, ServerServicesSids.ALERTING_STORAGE_MANAGER_SID);

        // Started with startActor rather than startService, and aimed at the forwarding-source id
        // that AlertingRegistrationManagerActivator starts its own actor under.
        ActorRef serverAlertForwardingActor = serverActorSystem.startActor(AggRxAlertForwardingSourceActor.props(aggTxHelper, ServerActorIds.SERVER_ALERT_FORWARDING_SOURCE_AID));

        // Asynchronous proxy through which AlertDtoConsumer calls are delivered as messages to the
        // forwarding actor.
        AlertDtoConsumer forwardingConsumer =
          AsyncInvocationSender.builder(serverAlertForwardingActor, AlertDtoConsumer.class).build();

        sdwanAlarmTimer = new ServerSDWANAlarmTimer(manager, serverStorageAndStatusManager, forwardingConsumer, viptelaAlarmsManager);
        // The timer starts as soon as it is built, after the manager is registered.
        sdwanAlarmTimer.beginTimer();
    }

    /**
     * Drops the manager reference and stops the SD-WAN alarm timer.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        manager = null;

        sdwanAlarmTimer.stopTimer();
    }
}
