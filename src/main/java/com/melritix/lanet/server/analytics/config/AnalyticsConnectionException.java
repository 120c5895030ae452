/*
 * Checked exception for a failed analytics-server connection attempt, carrying a FailureReason
 * beside its message. The constructor is private, so instances come only from the static
 * factories, one per reason. ping in AnalyticsConnectionUtils picks the factory from the gRPC
 * error it catches, and callers can branch on getReason instead of parsing the message.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.util.ValidationUtils;

public class AnalyticsConnectionException extends Exception {

    public enum FailureReason {
        SSL_HANDSHAKE_FAILURE,
        SERVER_UNAVAILABLE,
        CONNECTION_UNAUTHENTICATED,
        /**
         * Used for any gRPC failure that is neither an SSL handshake failure nor an UNAVAILABLE or
         * UNAUTHENTICATED status.
         */
        UNKNOWN
    }

    private final FailureReason reason;

    private AnalyticsConnectionException(FailureReason reason, String message) {
        super(message);
        ValidationUtils.checkNull(reason);
        ValidationUtils.checkNull(message);
        this.reason = reason;
    }

    public FailureReason getReason() {
        return reason;
    }

    public static AnalyticsConnectionException generateSslFailureException(String message) {
        ValidationUtils.checkNull(message);
        return new AnalyticsConnectionException(FailureReason.SSL_HANDSHAKE_FAILURE, message);
    }

    public static AnalyticsConnectionException generateServerUnavailableException(String message) {
        ValidationUtils.checkNull(message);
        return new AnalyticsConnectionException(FailureReason.SERVER_UNAVAILABLE, message);
    }

    public static AnalyticsConnectionException generateUnauthenticatedConnectionException(String message) {
        ValidationUtils.checkNull(message);
        return new AnalyticsConnectionException(FailureReason.CONNECTION_UNAUTHENTICATED, message);
    }

    public static AnalyticsConnectionException generateUnknownFailureException(String message) {
        ValidationUtils.checkNull(message);
        return new AnalyticsConnectionException(FailureReason.UNKNOWN, message);
    }
}
