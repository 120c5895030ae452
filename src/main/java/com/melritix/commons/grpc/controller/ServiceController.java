package com.melritix.commons.grpc.controller;

import io.grpc.Channel;

/**
 * Runs over a channel and reports shutdown and unrecoverable errors through its context.
 */
public interface ServiceController {

    /**
     * Start the controller. The controller is supposed to be
     * in a "stopped" state.
     */
    void start(Channel channel, ServiceControllerContext controllerContext);

    /**
     * shutdown the controller to get it in a "stopped" state.
     */
    void shutdown();

}
