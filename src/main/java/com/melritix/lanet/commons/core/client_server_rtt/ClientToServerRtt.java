/*
 * Contract for checking server reachability and sending it a measured round-trip time.
 */
package com.melritix.lanet.commons.core.client_server_rtt;

public interface ClientToServerRtt {

    boolean hasReachedServer();
    void sendRttToServer(long rtt);

}
