/*
 * Attaches the analytics auth token to outgoing gRPC calls. interceptCall wraps the call the next
 * channel creates in a forwarding call, and that call's start adds the token to the request
 * headers before delegating. Each call started through an intercepted channel therefore carries
 * the token.
 */
package com.melritix.lanet.commons.analytics.auth;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsMetadataConstants;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Adds the analytics platform's auth token to the headers of every call made on a channel, under
 * {@link AnalyticsMetadataConstants#CREDENTIAL_KEY}.
 */
public class AnalyticsAuthTokenInjector implements ClientInterceptor {

    private final String authToken;

    public AnalyticsAuthTokenInjector(String authToken) {
        ValidationUtils.checkNull(authToken);
        this.authToken = authToken;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // This must come before super.start, because gRPC sends the headers when the call
                // starts. Metadata.put appends a value, so headers that already hold this key end
                // up with a second token.
                headers.put(AnalyticsMetadataConstants.CREDENTIAL_KEY, authToken);
                super.start(responseListener, headers);
            }
        };
    }
}
