package com.melritix.lanet.server.akka.msg;

import net.jcip.annotations.Immutable;

/**
 * AckMsg is an immutable message class that basic indicates delivery
 * of a message without assurance of processing success or failure.
 */
@Immutable
public final class AckMsg extends BasicResponseMsg {
    /**
     * Constructs an ack message.
     *
     * @param msgId     the message id.
     * @param requestId the request id.
     */
    public AckMsg(final int msgId, final int requestId) {
        // requestId is the msgId of the acknowledged message; ActorServicesActor looks it up in
        // its pending request maps.
        super(msgId, requestId);
    }

    @Override
    public String toString() {
        return String.format("AckMsg[%s, %s]", getMsgId(), getRequestId());
    }
}
