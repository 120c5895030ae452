package com.melritix.lanet.server.akka.msg;

/**
 * BasicEventMsg is a basic implementation of EventMsg.
 */
public class BasicEventMsg extends BasicMsg implements EventMsg {
    /**
     * Constructs an event message.
     *
     * @param msgId the message id.
     */
    public BasicEventMsg(final int msgId) {
        // Events carry only their own id and no request id.
        super(msgId);
    }
}
