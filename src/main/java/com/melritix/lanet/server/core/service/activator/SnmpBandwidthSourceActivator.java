/*
 * Starts the SNMP bandwidth source actor in the server actor system and publishes it as an
 * SnmpBandwidthSource service. doStart reads the actor system service and looks up the shared
 * agg-tx helper actor. It then starts the source actor with that helper, wraps the returned
 * ActorRef in an interface proxy and registers the proxy.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.actor.AggTxSnmpBandwidthSourceActor;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class SnmpBandwidthSourceActivator extends AutoBundleActivator {

  public SnmpBandwidthSourceActivator() {
    // The first id list names the services read with get in doStart. The second names the service
    // registered there.
    super(sids(SERVER_ACTOR_SYSTEM_SID), sids(SNMP_BANDWIDTH_SOURCE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

    ActorRef aggTxHelper = serverActorSystem.getService(SERVER_AGG_TX_HELPER_AID);
    ActorRef snmpBandwidthSourceActor = serverActorSystem.startService(SERVER_SNMP_BANDWIDTH_SOURCE_AID, AggTxSnmpBandwidthSourceActor.props(aggTxHelper));

    // The proxy is typed by the SnmpBandwidthSource interface, so registered consumers call
    // methods on it instead of sending messages to the actor ref.
    SnmpBandwidthSource snmpBandwidthSource = new InvocationSender<>(
            serverActorSystem.getActorSystem(),
            snmpBandwidthSourceActor,
            SnmpBandwidthSource.class).getSenderProxy();
    register(snmpBandwidthSource, SNMP_BANDWIDTH_SOURCE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Nothing to do
  }

}
