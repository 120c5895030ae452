package com.melritix.lanet.server.rest.responses.alerting;

/**
 * Configuration for an alert identifier.
 * Marker interface; implementing classes should be type-specific config response classes.
 */
public interface AlertIdentifierConfigResponse {
}
