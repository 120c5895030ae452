package com.melritix.lanet.server.rest.requests.alerting;

/**
 * Default config Jackson builds when the courier type has no registered subtype.
 */
public class EmptyCourierConfigRequest implements AlertCourierConfigRequest
{
    // Used where we don't care about the config
}
