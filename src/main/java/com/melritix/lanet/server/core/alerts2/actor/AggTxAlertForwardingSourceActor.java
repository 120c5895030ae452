/*
 * Forwards alert-forwarding calls to a child InvocationActor wrapping an AlertForwardingSource. It
 * takes a single InvocationMsg, or a List of them in the form AggRxAlertForwardingSourceActor
 * sends its batches, and forwards each message in list order.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.AlertForwardingSource;

import java.util.List;

public class AggTxAlertForwardingSourceActor extends AbstractActor {

    private final ActorRef delegate;

    private AggTxAlertForwardingSourceActor(AlertForwardingSource delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        this.delegate = context().actorOf(InvocationActor.props(delegate));
    }

    /**
     * There is no null check here; a null delegate is rejected only when the constructor runs
     * during actor creation.
     */
    public static Props props(AlertForwardingSource delegate) {
        return Props.create(AggTxAlertForwardingSourceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            forward(delegate, invocationMsg);
            return true;
        } else if (msg instanceof List) {
            // The cast is unchecked. A List holding anything other than InvocationMsg fails with
            // ClassCastException inside the loop, after any earlier elements have already been
            // forwarded.
            List<InvocationMsg> invocationMsgs = (List<InvocationMsg>) msg;

            for (InvocationMsg invocationMsg : invocationMsgs) {
                forward(delegate, invocationMsg);
            }
            return true;
        } else return false;
    }
}
