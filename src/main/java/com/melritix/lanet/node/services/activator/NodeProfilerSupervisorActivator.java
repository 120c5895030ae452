/*
 * Starts the profiler supervisor actor inside the node actor system. It reads only that actor
 * system and registers no registry service, so the second sids list is empty and doStop does
 * nothing.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.profiler.AggRxProfilerSupervisorActor;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeProfilerSupervisorActivator extends AutoBundleActivator
{
    public NodeProfilerSupervisorActivator()
    {
        super(sids(NODE_ACTOR_SYSTEM_SID), sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The supervisor runs under NODE_PROFILER_SUPERVISOR_AID with props from
        // AggRxProfilerSupervisorActor; nothing in this class stops it again.
        nodeActorSystem.startService(NODE_PROFILER_SUPERVISOR_AID, AggRxProfilerSupervisorActor.props());
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        //noop
    }
}
