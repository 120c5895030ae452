package com.melritix.lanet.common.main.controller;

/**
 * Driven by SlaveProcessController: at most one of initSuccessful or initFailed per controller,
 * and requestImmediateShutdown only after a successful connection.
 */
public interface SlaveProcessHandler {
    /**
     * callback for after initialization; called once and only once
     *
     * execute should commence only after this callback
     *
     */
    void initSuccessful();

    /**
     * called if initialization failed
     *
     * this happens when the connection to the master could not be established
     */
    void initFailed();

    /**
     * request graceful shutdown
     *
     * in general, this includes persisting state/etc and then shutting down
     */
    void requestShutdown();

    /**
     * request immediate shutdown
     *
     * executed when the connection to the master is broken; shutdown should be done without persisting state/etc
     */
    void requestImmediateShutdown();
}
