/*
 * Enumerates job parameter keys, each tied to a fixed string that getName returns, which differs
 * from the constant's own name().
 */
package com.melritix.lanet.commons.core.tech.netflow.job;

public enum NFJobParams {

    SERVER_SERVICES("ServerServices"),
    SESSION_ID("SessionId"),
    REQUEST("Request"),
    REQUEST_ID("RequestId"),
    USER_DEVICE_ACCESS("UserDeviceAccess"),
    JOB_CLASSIFICATION("JobClassification");

    private final String name;

    private NFJobParams(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
