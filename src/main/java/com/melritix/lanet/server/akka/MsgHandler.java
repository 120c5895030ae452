package com.melritix.lanet.server.akka;

/**
 * MsgHandler is the base interface for actor message handling
 * implementations.
 */
public interface MsgHandler {

    /**
     * Handles a message.
     *
     * @param msg the message to handle.
     * @return true if the message was handled; false otherwise.
     */
    boolean handle(Object msg);
}
