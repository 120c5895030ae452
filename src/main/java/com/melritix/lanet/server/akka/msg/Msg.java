package com.melritix.lanet.server.akka.msg;

import java.io.Serializable;

/**
 * Msg is the basic interface for all messages.
 */
public interface Msg extends Serializable {
    /**
     * Gets the message id. This method is required for all messages.
     *
     * @return the message id.
     */
    int getMsgId();
}
