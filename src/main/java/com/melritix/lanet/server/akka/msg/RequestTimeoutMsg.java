package com.melritix.lanet.server.akka.msg;

import net.jcip.annotations.Immutable;

/**
 * RequestTimeoutMsg is an immutable message class that indicates that
 * a message sender timed out while waiting for a response.
 */
@Immutable
public final class RequestTimeoutMsg extends BasicResponseMsg {

    /**
     * Constructs a request timeout message.
     *
     * @param messageId the message id.
     * @param requestId the request id.
     */
    public RequestTimeoutMsg(final int messageId, final int requestId) {
        super(messageId, requestId);
    }
}
