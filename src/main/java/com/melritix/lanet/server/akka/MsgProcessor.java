package com.melritix.lanet.server.akka;

/**
 * MsgProcessor is the interface for classes implementing message processing.
 */
public interface MsgProcessor {
    /**
     * Process a message.
     *
     * @param msg the message to process.
     * @throws Exception if processing fails.
     */
    void process(Object msg) throws Exception;
}
