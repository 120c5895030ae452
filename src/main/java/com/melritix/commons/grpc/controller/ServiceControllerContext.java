package com.melritix.commons.grpc.controller;

/**
 * Callbacks a controller uses to tell its owner that it has stopped or failed.
 */
public interface ServiceControllerContext {

    /**
     * Called when the controller is either "shutting down" or "in error".
     * <p>
     * Once this function has returned, the controller should no longer
     * interact with this context.
     */
    void onShutdown();

    /**
     * Called when an error occurs which the controller cannot handle
     * or recover from.
     */
    void onUnhandledError(Throwable error);

}
