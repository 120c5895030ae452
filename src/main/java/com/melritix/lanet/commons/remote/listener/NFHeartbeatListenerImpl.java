/*
 * Implements the heartbeat callback by writing one info-level log line for each ping. It keeps no
 * state, so it accepts any number of calls in any order.
 */
package com.melritix.lanet.commons.remote.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFHeartbeatListenerImpl implements NFHeartbeatListener {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void ping() {
        LOGGER.info("Receiving ping from server");
    }
}
