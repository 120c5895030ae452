/*
 * A single-method callback, ping, with no arguments and no result.
 */
package com.melritix.lanet.commons.remote.listener;

public interface NFHeartbeatListener {

    void ping();
}
