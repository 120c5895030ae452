/*
 * Holds an application version string, which may be null, and the application's start time in
 * epoch milliseconds, as a serializable value with final fields and no setters.
 * BasicSystemInfoV1Utils converts it to and from the v1 protobuf message.
 */
package com.melritix.lanet.commons.analytics.systeminfo;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class BasicSystemInfo implements Serializable {

    private final String applicationVersion;
    private final long applicationStartTimeMillis;

    public BasicSystemInfo(String applicationVersion, long applicationStartTimeMillis) {
        this.applicationVersion = applicationVersion;
        this.applicationStartTimeMillis = applicationStartTimeMillis;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public long getApplicationStartTimeMillis() {
        return applicationStartTimeMillis;
    }
}
