/*
 * Receives VsomRestService invocations and hands them to a fixed delegate actor. Each
 * InvocationMsg is replayed against an inner handler that implements VsomRestService, and its
 * getDevices forwards the original message to the delegate instead of computing a result, so the
 * answer comes from the delegate. Terminated messages are consumed, and anything else returns
 * false.
 */
package com.melritix.lanet.server.core.vsom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.commons.core.vsom.VsomRestServiceImpl;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

public class AggRxVsomRestServiceActor extends AbstractActor {

    final private ActorRef delegate;

    private AggRxVsomRestServiceActor(ActorRef delegate){
         if(delegate == null)
            throw new IllegalArgumentException("delegate is null");
        this.delegate = delegate;
    }

    public static Props props(ActorRef delegate){
        if(delegate == null)
            throw new IllegalArgumentException("delegate is null");
        // The null check here fails when props are built, before the actor exists; the constructor
        // repeats it.
        return Props.create(AggRxVsomRestServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if(msg instanceof Terminated){
            ((Terminated) msg).getActor();
            return true;
        }

        if(msg instanceof InvocationMsg){
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A new handler per message captures the sender and message, so getDevices can forward
            // that exact message.
            VsomRestServiceInvocationHandlers handler = new VsomRestServiceInvocationHandlers(getSender(),
                    invocationMsg);
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }
        return false;
    }

    private class VsomRestServiceInvocationHandlers extends AbstractInvocationHandlers implements VsomRestService{

        public VsomRestServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public VsomRestServiceImpl.VsomNodeResult getDevices(VsomServer server) {
            AggRxVsomRestServiceActor.this.forward(delegate, invocationMsg);
            return null;
        }
    }
}
