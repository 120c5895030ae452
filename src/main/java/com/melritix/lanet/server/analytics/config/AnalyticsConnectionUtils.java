/*
 * Static helpers for the analytics-server connection: they build the TLS channel with keep-alive
 * and token injection, probe it with a blocking ping, validate ports, and reduce a
 * GrpcControllerStatus to an AnalyticsConnectionState. The ping turns gRPC errors into typed
 * AnalyticsConnectionException reasons. The state mapping also looks at how old the controller's
 * last failure is, so the same controller state can give different connection states as that
 * failure ages past a two-minute window.
 */
package com.melritix.lanet.server.analytics.config;

import com.google.protobuf.Empty;
import com.melritix.analytics_api.ping_manager.v1.PingManagerGrpc;
import com.melritix.commons.grpc.controller.GrpcControllerStatus;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.auth.AnalyticsAuthTokenInjector;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.GenericEntityValidator;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class AnalyticsConnectionUtils {

    /**
     * Both windows are two minutes, or 120,000 ms. Within this window a failure turns
     * RETRIEVING_SERVICES into ERROR.
     */
    private static final long RETRIEVING_SERVICES_STATE_RECENT_FAILURE_AGE_THRESHOLD_MILLIS = Duration.ofMinutes(2)
            .toMillis();
    /**
     * Within this window a failure turns STARTED into CONNECTING.
     */
    private static final long STARTED_STATE_RECENT_FAILURE_AGE_THRESHOLD_MILLIS = Duration.ofMinutes(2).toMillis();

    public static void ping(ManagedChannel channel) throws AnalyticsConnectionException {
        ValidationUtils.checkNull(channel);

        PingManagerGrpc.PingManagerBlockingStub blockingStub = PingManagerGrpc.newBlockingStub(channel);
        try {
            // The stub has no deadline set, so this returns only when the server answers or the
            // channel reports an error.
            blockingStub.ping(Empty.getDefaultInstance());
        } catch (StatusRuntimeException e) {
            // The cause is checked before the status, so a handshake failure is reported as
            // SSL_HANDSHAKE_FAILURE whatever status code came with it.
            if (e.getCause() instanceof SSLHandshakeException) {
                throw AnalyticsConnectionException.generateSslFailureException(e.getMessage());
            } else if (hasSameStatusCode(e.getStatus(), Status.UNAVAILABLE)) {
                throw AnalyticsConnectionException.generateServerUnavailableException(e.getMessage());
            } else if (hasSameStatusCode(e.getStatus(), Status.UNAUTHENTICATED)) {
                throw AnalyticsConnectionException.generateUnauthenticatedConnectionException(e.getMessage());
            } else {
                throw AnalyticsConnectionException.generateUnknownFailureException(e.getMessage());
            }
        }
    }

    public static boolean isPortValid(int port) {
        GenericEntityValidator validator = new GenericEntityValidator();
        // A new validator is built on each call. The valid range is whatever its port-range
        // validator accepts.
        return validator.getPortRangeMatchValidator().validate(port);
    }

    public static ManagedChannel buildManagedChannel(
            String hostName,
            int port,
            SslContext sslContext,
            String authToken) {
        ValidationUtils.checkNull(hostName);
        ValidationUtils.checkNegative(port);
        ValidationUtils.checkNull(sslContext);

        // Keep-alive pings are sent every 60 seconds even when no calls are active, with a
        // 30-second wait for each acknowledgement. Every call passes through an
        // AnalyticsAuthTokenInjector built from authToken, which is not null-checked here.
        return NettyChannelBuilder.forAddress(hostName, port)
                .useTransportSecurity()
                .sslContext(sslContext)
                .keepAliveWithoutCalls(true)
                .keepAliveTime(60, TimeUnit.SECONDS)
                .keepAliveTimeout(30, TimeUnit.SECONDS)
                .intercept(new AnalyticsAuthTokenInjector(authToken))
                .build();
    }

    private static boolean hasSameStatusCode(Status status1, Status status2) {
        ValidationUtils.checkNull(status1);
        ValidationUtils.checkNull(status2);
        // Only the codes are compared, so a description or cause carried by a Status does not
        // affect the match.
        return status1.getCode().equals(status2.getCode());
    }

    public static AnalyticsConnectionState mapControllerStatusToConnectionState(GrpcControllerStatus controllerStatus) {
        ValidationUtils.checkNull(controllerStatus);

        switch (controllerStatus.getControllerState()) {
            case DOWN:
                return AnalyticsConnectionState.DOWN;

            case RETRIEVING_SERVICES:
                if (hasRecentFailure(controllerStatus, RETRIEVING_SERVICES_STATE_RECENT_FAILURE_AGE_THRESHOLD_MILLIS)) {
                    return AnalyticsConnectionState.ERROR;
                }
                return AnalyticsConnectionState.CONNECTING;

            // Reports CONNECTING until the last failure is more than two minutes old, then
            // CONNECTED.
            case STARTED:
                if (hasRecentFailure(controllerStatus, STARTED_STATE_RECENT_FAILURE_AGE_THRESHOLD_MILLIS)) {
                    return AnalyticsConnectionState.CONNECTING;
                }
                return AnalyticsConnectionState.CONNECTED;

            case WAITING_TO_RESTART:
                return AnalyticsConnectionState.ERROR;

            case SHUTTING_DOWN:
                return AnalyticsConnectionState.DOWN;

            // Any controller state not listed above makes this throw rather than pick a connection
            // state.
            default:
                throw new RuntimeException("unhandled controller state: " + controllerStatus.getControllerState());
        }
    }

    private static boolean hasRecentFailure(GrpcControllerStatus controllerStatus, long ageThresholdMillis) {
        ValidationUtils.checkNull(controllerStatus);
        GrpcControllerStatus.FailureInfo failureInfo = controllerStatus.getLastFailureInfo();
        // A failure counts as recent while its time plus the threshold is still after now. For
        // example, a failure at 1,000,000 ms with a 120,000 ms threshold counts until the clock
        // passes 1,120,000 ms. No recorded failure means no recent failure.
        return failureInfo != null && failureInfo.getFailureTimeMillis() +
                ageThresholdMillis > System.currentTimeMillis();
    }
}
