/*
 * Shared default gRPC settings: port numbers for the analytics server and node, plus keep-alive
 * times and timeouts in seconds for both server and client.
 */
package com.melritix.lanet.commons.grpc;

public class DefaultGrpcConstants {

    public static final int ANALYTICS_SERVER_GRPC_PORT = 34524;
    public static final int ANALYTICS_NODE_GRPC_PORT = 34525;

    public static final int SERVER_KEEP_ALIVE_TIME_SECONDS = 60;
    public static final int CLIENT_KEEP_ALIVE_TIME_SECONDS = 60;
    public static final int SERVER_KEEP_ALIVE_TIMEOUT_SECONDS = 30;
    public static final int CLIENT_KEEP_ALIVE_TIMEOUT_SECONDS = 30;
    public static final int SERVER_PERMITTED_KEEP_ALIVE_TIMEOUT_SECONDS = 22;

}
