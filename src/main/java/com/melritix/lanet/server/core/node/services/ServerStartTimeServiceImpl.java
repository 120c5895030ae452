/*
 * Holds a start time fixed at construction and returns it unchanged; there is no setter, in line
 * with the @Immutable mark.
 */
package com.melritix.lanet.server.core.node.services;

import net.jcip.annotations.Immutable;

@Immutable
public class ServerStartTimeServiceImpl implements ServerStartTimeService {

    private final long serverStartTime;

    public ServerStartTimeServiceImpl(final long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    @Override
    public long getServerStartTime() {
        return serverStartTime;
    }
}
