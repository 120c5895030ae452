/*
 * Builds the server's alert-handling actors and publishes them as an AlertsManager service. The
 * config manager is wrapped in an invocation actor, whose ref is passed to a config-manager
 * service actor. That service's ref goes, with the looked-up agg tx helper service, the node alert
 * manager id and the loaded config, into the alert manager service actor. An InvocationSender then
 * exposes that actor as an AlertsManager proxy, which the config manager's dispatchers receive and
 * which is registered. Each step takes the ref made by the step before, so the order cannot
 * change.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.alerts.actor.AggTxAlertManagerActor;
import com.melritix.lanet.server.core.alerts.actor.AggTxServerAlertConfigManagerActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class AlertsManagerActivator extends AutoBundleActivator {

   public AlertsManagerActivator() {
     super(
        sids(
           ServerServicesSids.SERVER_SETTINGS_SID,
           ServerServicesSids.APP_PROP_NODE_STORE_SID,
           ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID,
           ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
        ),
        sids(
           ServerServicesSids.ALERTS_MANAGER_SID
        )
     );
   }

   @Override
   public void doStart(BundleContext context) throws Exception {
      ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
      AlertsServerConfigManager alertsServerConfigManager = get(ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID);
      // Lets actors reach the plain config manager object by message; the resulting ref is what
      // the config actor below is given.
      ActorRef invoker = serverActorSystem.startActor(InvocationActor.props(alertsServerConfigManager), "InvocationActor.AlertsServerConfigManager");
      ActorRef serverConfig = serverActorSystem.startService(ServerActorIds.SERVER_ALERT_CONFIG_MANAGER_AID, AggTxServerAlertConfigManagerActor.props(invoker));
      // This is a lookup, not a start, so the helper service must already be running on this actor
      // system.
      ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
      // The config is loaded once here, so the alert manager actor starts from the stored settings
      // as they are at bundle start.
      ActorRef alertManagerActor = serverActorSystem.startService(ServerActorIds.SERVER_ALERT_MANAGER_AID, AggTxAlertManagerActor.props(aggTxHelper, NodeActorIds.NODE_ALERT_MANAGER_AID, serverConfig, alertsServerConfigManager.loadConfig()));
      // Calls on the returned AlertsManager interface are turned into messages to
      // alertManagerActor.
      AlertsManager alertsManager = new InvocationSender<>(serverActorSystem.getActorSystem(), alertManagerActor, AlertsManager.class).getSenderProxy();
      // This needs the proxy from the step above.
      alertsServerConfigManager.initializeDispatchers(alertsManager);
      register(alertsManager, ServerServicesSids.ALERTS_MANAGER_SID);
   }

   @Override
   public void doStop(BundleContext context) throws Exception {

   }
}
