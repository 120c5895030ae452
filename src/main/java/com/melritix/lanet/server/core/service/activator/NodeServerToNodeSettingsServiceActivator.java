/*
 * Creates the node-side settings service and registers it. The service stores server-to-node
 * settings in the node configuration store and forwards advisories. It is also exposed to actor
 * messaging: the service is wrapped in an InvocationActor, and that actor's reference goes into
 * the props of an AggRxServerToNodeSettingsServiceActor. That actor is started as a service under
 * NODE_SERVER_TO_NODE_SETTINGS_AID and holds the invoker as its route to the service.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.settings.AggRxServerToNodeSettingsServiceActor;
import com.melritix.lanet.node.settings.NodeServerToNodeSettingsServiceImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;

/**
 * Activator for the {@link com.melritix.lanet.node.settings.NodeServerToNodeSettingsServiceImpl},
 * dedicated to server to node settings sent from server to local Node.
 */
public class NodeServerToNodeSettingsServiceActivator extends AutoBundleActivator {

  public NodeServerToNodeSettingsServiceActivator() {
    super(
        sids(
            NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
            NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
            NodeServicesSids.ADVISORY_FORWARDER_SID),
        sids(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore nodePropNodeStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
    AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

    ServerToNodeSettingsService service =
        new NodeServerToNodeSettingsServiceImpl(nodePropNodeStore, advisoryForwarder);
    // Registration happens before any actor starts; the actors get the instance directly, not
    // through the registry.
    register(service, NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);

    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    // Akka actor names must be unique among siblings, so this fixed name allows one such invoker
    // under its parent.
    ActorRef invoker =
        nodeActorSystem.startActor(
            InvocationActor.props(service), "InvocationActor.NodeServerToNodeSettingsServiceImpl");
    Props props = AggRxServerToNodeSettingsServiceActor.props(invoker);
    nodeActorSystem.startService(
        NodeActorIds.NODE_SERVER_TO_NODE_SETTINGS_AID, props);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {}
}
