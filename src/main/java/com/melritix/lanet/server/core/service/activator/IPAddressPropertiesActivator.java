/*
 * Provides the replicated IP address properties service. On start it creates the implementation
 * backed by ipmapping.xml in the app data directory and registers it. It then wraps the same
 * object in an invocation actor and starts an aggregate-transaction service actor that delegates
 * to that wrapper. The helper actor must already be running, and on stop the properties object is
 * shut down and cleared.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateIpAddressPropertiesImpl;
import com.melritix.lanet.server.core.tech.ip.actor.AggTxIpAddressPropertiesActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;

public final class IPAddressPropertiesActivator extends AutoBundleActivator {

  /**
   * Resolved against the app data directory in doStart.
   */
  private static final String XML_FILENAME = "ipmapping.xml";

  /**
   * ReplicateIpAddressProperties instance
   */
  private ReplicateIpAddressProperties ipAddressProperties;

  public IPAddressPropertiesActivator() {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.FILE_LOCATIONS_SID),
        sids(ServerServicesSids.IP_ADDRESS_PROPERTIES_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

    File dataDir = fileLocations.getAppDataDir();

    ipAddressProperties = new ReplicateIpAddressPropertiesImpl(new File(dataDir, XML_FILENAME));

    // The instance registered here is also the one wrapped by the invocation actor below, so
    // direct callers and actor messages reach the same object.
    register(ipAddressProperties, ServerServicesSids.IP_ADDRESS_PROPERTIES_SID);

    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);

    // InvocationActor turns messages into calls on the properties object, and the string gives the
    // actor its name in the system.
    ActorRef delegateIpAddressProperties = serverActorSystem.startActor(InvocationActor.props(ipAddressProperties), "InvocationActor.ReplicateIpAddressPropertiesImpl");

    // The service actor is given the helper, the node-side actor id for IP address properties, and
    // the invocation actor to delegate to.
    serverActorSystem.startService(ServerActorIds.SERVER_IP_ADDRESS_PROPERTIES_AID, AggTxIpAddressPropertiesActor.props(aggTxHelper, NodeActorIds.NODE_IP_ADDRESS_PROPERTIES_AID, delegateIpAddressProperties));
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown manager
    ipAddressProperties.shutdown();
    // The next doStart creates a new properties object from the same file.
    ipAddressProperties = null;
  }
}
