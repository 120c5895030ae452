/*
 * Actor that sends every InvocationMsg on to a single delegate actor. Any ResultMsg it receives
 * goes back to that message's own sender. Terminated messages are ignored.
 */
package com.melritix.lanet.node.distribution.flow;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

public class AggTxFlowLongTermReportConfigServiceActor extends AbstractActor {

    /**
     * Set once in the constructor and never changed.
     */
    private ActorRef flowLongTermReportConfigServiceDelegate;

    public AggTxFlowLongTermReportConfigServiceActor(ActorRef flowLongTermReportConfigServiceDelegate)
    {
        if (flowLongTermReportConfigServiceDelegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.flowLongTermReportConfigServiceDelegate = flowLongTermReportConfigServiceDelegate;
    }

    public static Props props(ActorRef flowLongTermReportConfigServiceDelegate) {
        // props() does not check for null; a null delegate fails only when the actor is
        // constructed.
        return Props.create(AggTxFlowLongTermReportConfigServiceActor.class, flowLongTermReportConfigServiceDelegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof Terminated) {
            return true;
        }

        if (msg instanceof InvocationMsg ) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            forward(flowLongTermReportConfigServiceDelegate, invocationMsg);
            return true;
        }

        if (msg instanceof ResultMsg) {
            // The ResultMsg is returned to the same actor that sent it, not to another party.
            tell(getSender(), msg);
            return true;
        }
        return false;
    }
}
