package com.melritix.lanet.server.akka.msg;

/**
 * BasicResponseMsg is a basic implementation of ResponseMsg.
 */
public class BasicResponseMsg extends BasicMsg implements ResponseMsg {

    /**
     * The msgId of the request this message answers, used by the receiver to find its pending
     * request.
     */
    protected final int requestId;

    /**
     * Constructs a response message.
     *
     * @param msgId     the message id.
     * @param requestId the request id.
     */
    public BasicResponseMsg(final int msgId, final int requestId) {
        super(msgId);
        this.requestId = requestId;
    }

    @Override
    public final int getRequestId() {
        return requestId;
    }

}
