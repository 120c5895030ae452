/*
 * Creates the VxxId manager from the Influx manager and Influx client and registers it under
 * VXX_ID_MANAGER_SID. It then starts an AggTxVxxIdCollectorActor on the server actor system, built
 * from that same manager instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.common.core.vpn.VxxIdManagerImpl;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.vpn.AggTxVxxIdCollectorActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class VxxIdManagerActivator extends AutoBundleActivator {

  private VxxIdManager vxxIdManager;

  public VxxIdManagerActivator() {
    // Lists the three services doStart fetches with get, then the one service it registers.
    super(
        sids(
            ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
            ServerServicesSids.INFLUX_MANAGER_SID,
            ServerServicesSids.INFLUX_SID),
        sids(ServerServicesSids.VXX_ID_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    InfluxManager influxManager = get(ServerServicesSids.INFLUX_MANAGER_SID);
    Influx influx = get(ServerServicesSids.INFLUX_SID);
    vxxIdManager = new VxxIdManagerImpl(influxManager, influx);
    register(vxxIdManager, ServerServicesSids.VXX_ID_MANAGER_SID);

    ServerActorSystem actorSystem =
        get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    // The actor receives the registered manager itself through props, so the registry and the
    // actor under SERVER_VPN_ID_MANAGER_AID share one instance.
    actorSystem.startService(
        ServerActorIds.SERVER_VPN_ID_MANAGER_AID, AggTxVxxIdCollectorActor.props(vxxIdManager));
  }

  @Override
  public void doStop(BundleContext context) throws Exception {}
}
