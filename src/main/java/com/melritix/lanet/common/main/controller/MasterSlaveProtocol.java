/*
 * String messages exchanged between the slave controller actor and the master over TCP.
 */
package com.melritix.lanet.common.main.controller;

final class MasterSlaveProtocol {
    public static final String REQUEST_SHUTDOWN_MSG = "RequestShutdown";
    public static final String REQUEST_RESTART_MSG = "RequestRestart";

    private MasterSlaveProtocol() {}
}
