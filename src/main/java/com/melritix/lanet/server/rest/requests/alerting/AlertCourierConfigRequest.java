package com.melritix.lanet.server.rest.requests.alerting;

/**
 * Marker for courier configs; AlertCourierRequest picks the implementation from the courier type.
 */
public interface AlertCourierConfigRequest
{
    // Empty interface so we can easily polymorphically deserialize sub-classes
}
