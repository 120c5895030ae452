/*
 * Holds the SSL context that every channel it builds uses, plus one current channel guarded by a
 * lock. Building a channel does not install it: the caller must pass the result to updateChannel,
 * which shuts down the channel it replaces.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.util.ValidationUtils;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AnalyticsChannelManagerImpl implements AnalyticsChannelManager {

    private final SslContext sslContext;

    @GuardedBy("channelLock")
    private ManagedChannel channel;

    private final Object channelLock = new Object();

    public AnalyticsChannelManagerImpl(SslContext sslContext) {
        ValidationUtils.checkNull(sslContext);
        this.sslContext = sslContext;
    }

    @Override
    public ManagedChannel buildManagedChannel(AnalyticsServerConnectionProperties connectionProperties) {
        ValidationUtils.checkNull(connectionProperties);
        return AnalyticsConnectionUtils.buildManagedChannel(
                connectionProperties.getHostName(),
                connectionProperties.getPort(),
                sslContext,
                connectionProperties.getAuthToken());
    }

    @Override
    public ManagedChannel getManagedChannel() {
        ManagedChannel channel;
        synchronized (channelLock) {
            channel = this.channel;
        }
        return channel;
    }

    @Override
    public void updateChannel(ManagedChannel newChannel) {
        synchronized (channelLock) {
            if (channel != null) {
                // The old channel is shut down inside the same lock that getManagedChannel uses.
                // So once this method has begun shutting a channel down, getManagedChannel can no
                // longer return it.
                channel.shutdown();
            }
            channel = newChannel;
        }
    }
}
