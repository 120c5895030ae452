/*
 * Loads the node's IP address properties from ipmapping.xml in the app data directory and
 * publishes them both as a service and through the node's actor system. doStart registers the
 * IpAddressProperties service, wraps an IpAddressPropertiesProcessor over the same object in an
 * InvocationActor, and starts an AggRxIpAddressPropertiesActor, given that invoker, as the node
 * service NODE_IP_ADDRESS_PROPERTIES_AID.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.client.core.service.processor.IpAddressPropertiesProcessor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.ip.properties.IpAddressPropertiesImpl;
import com.melritix.lanet.server.core.tech.ip.actor.AggRxIpAddressPropertiesActor;

import java.io.File;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

/**
 * Creates and registers the node's IpAddressProperties.
 */
public class NodeIpAddressPropertiesActivator extends AutoBundleActivator {

  private static final String XML_FILENAME = "ipmapping.xml";

  private IpAddressProperties ipAddressProperties;

  public NodeIpAddressPropertiesActivator() {
    super(sids(NODE_ACTOR_SYSTEM_SID, FILE_LOCATIONS_SID),
          sids(IP_ADDRESS_PROPERTIES_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
    final FileLocations fileLocations = get(FILE_LOCATIONS_SID);
    final File dataDir = fileLocations.getAppDataDir();
    // The same instance is registered and handed to the processor, so service callers and actor
    // calls share its state.
    ipAddressProperties = new IpAddressPropertiesImpl(new File(dataDir, XML_FILENAME));
    register(ipAddressProperties, IP_ADDRESS_PROPERTIES_SID);

    IpAddressPropertiesProcessor ipAddressPropertiesProcessor =
        new IpAddressPropertiesProcessor(ipAddressProperties);

    // The InvocationActor is started first because its ActorRef is needed to build the props of
    // the aggregate actor below.
    final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(ipAddressPropertiesProcessor),
        "InvocationActor.IpAddressPropertiesProcessor");

    nodeActorSystem.startService(NODE_IP_ADDRESS_PROPERTIES_AID,
        AggRxIpAddressPropertiesActor.props(invoker));
  }

  /**
   * Nothing is undone here: the field, the registration and the actors keep what doStart set up.
   */
  @Override
  public void doStop(BundleContext context) throws Exception {

  }
}
