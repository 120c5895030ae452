/*
 * Contract for building a gRPC channel from connection properties and for holding the one current
 * channel that callers read and replace.
 */
package com.melritix.lanet.server.analytics.config;

import io.grpc.ManagedChannel;

import javax.annotation.Nullable;

public interface AnalyticsChannelManager {

    ManagedChannel buildManagedChannel(AnalyticsServerConnectionProperties connectionProperties);

    @Nullable ManagedChannel getManagedChannel();

    void updateChannel(@Nullable ManagedChannel channel);
}
