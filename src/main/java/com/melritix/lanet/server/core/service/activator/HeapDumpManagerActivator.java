/*
 * Wires up the heap dump service. On start it reads the actor system and node manager, then starts
 * a heap dump actor as a service built around the aggregate-transaction helper actor. It wraps
 * that actor in a HeapDumpSupervisor proxy and registers a manager built from the proxy and the
 * node manager. On stop the manager is shut down and dropped.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.heapdump.AggTxHeapDumpActor;
import com.melritix.lanet.server.heapdump.HeapDumpManagerImpl;
import com.melritix.lanet.server.heapdump.HeapDumpSupervisor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class HeapDumpManagerActivator extends AutoBundleActivator {

  /** Bundle services */
  private HeapDumpManagerImpl heapDumpManager;

  /**
   * The first sid set lists the services get() may fetch in doStart, and the second lists the one
   * service this activator registers.
   */
  public HeapDumpManagerActivator() {
    super(
        sids(
            ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
            ServerServicesSids.NODE_MANAGER_SID),
        sids(
            ServerServicesSids.HEAP_DUMP_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    // Get services
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

    // The helper actor must already be running as a service, because the heap dump actor is
    // created with its reference.
    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    ActorRef heapDumpActor = serverActorSystem.startService(ServerActorIds.SERVER_HEAP_DUMP_AID, AggTxHeapDumpActor.props(aggTxHelper));

    /* Heap Dump supervisor */
    HeapDumpSupervisor supervisor = new InvocationSender<>(serverActorSystem.getActorSystem(), heapDumpActor, HeapDumpSupervisor.class).getSenderProxy();

    /* Heap Dump manager */
    heapDumpManager = new HeapDumpManagerImpl(supervisor, nodeManager);

    // Register manager
    register(heapDumpManager, ServerServicesSids.HEAP_DUMP_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown manager
    heapDumpManager.shutdown();
    // doStop relies on doStart having set this field, and the next start builds a fresh manager
    // rather than reusing this one.
    heapDumpManager = null;
  }
}
