/*
 * On start it creates one NodeHeapDumpSupervisorImpl and passes it into the props of an
 * AggRxHeapDumpActor, which it starts under NODE_HEAP_DUMP_AID in the node actor system. The
 * activator keeps only the supervisor reference.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.heapdump.AggRxHeapDumpActor;
import com.melritix.lanet.server.heapdump.HeapDumpSupervisor;
import com.melritix.lanet.server.heapdump.NodeHeapDumpSupervisorImpl;

/**
 * Lets the server's AggTxHeapDumpActor ask this node for sanitized heap dumps of its own JVM. It
 * registers no service.
 */
public final class NodeHeapDumpSupervisorActivator extends AutoBundleActivator {

    private HeapDumpSupervisor heapDumpSupervisor;

    public NodeHeapDumpSupervisorActivator() {
        // Only the node actor system is read with get. The empty second set matches that doStart
        // registers nothing.
        super(sids(NODE_ACTOR_SYSTEM_SID), sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        heapDumpSupervisor = new NodeHeapDumpSupervisorImpl();

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The supervisor has to exist before this call, because the actor props are built from it.
        nodeActorSystem.startService(NodeActorIds.NODE_HEAP_DUMP_AID, AggRxHeapDumpActor.props(heapDumpSupervisor));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        heapDumpSupervisor = null;
    }
}
