package com.melritix.lanet.server.akka.msg;

/**
 * ResponseMsg is the base interface for response messages.
 */
public interface ResponseMsg extends Msg {

    /**
     * Gets the request id. This method is required for response messages.
     *
     * @return the request id.
     */
    int getRequestId();

}
