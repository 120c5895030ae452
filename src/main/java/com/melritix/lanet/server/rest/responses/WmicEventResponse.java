/*
 * JSON view of one event record: a security id, a numeric access event code, a logon id, an IP
 * address and a generation time. Jackson fills it through the @JsonCreator constructor and reads
 * it back through the getters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * WMI Event response.
 */
public class WmicEventResponse extends MetadataWrappedResponse {

    private final String securityId;
    private final int accessEvent;
    private final String logonId;
    /**
     * Written and read under the key "ipAddr", not "ipAddress" as in WmicAddressResponse, so
     * clients must use the key that belongs to each type.
     */
    private final String ipAddr;
    private final long timeGenerated;

    /**
     * Nothing is validated here, so any of the three strings may be null. accessEvent and
     * timeGenerated take whatever number arrives, or 0 when the property is missing under
     * Jackson's default settings.
     */
    @JsonCreator
    public WmicEventResponse(@JsonProperty(value = "securityId") String securityId,
            @JsonProperty(value = "accessEvent") int accessEvent,
            @JsonProperty(value = "logonId") String logonId,
            @JsonProperty(value = "ipAddr") String ipAddr,
            @JsonProperty(value = "timeGenerated") long timeGenerated) {
        this.securityId = securityId;
        this.accessEvent = accessEvent;
        this.logonId = logonId;
        this.ipAddr = ipAddr;
        this.timeGenerated = timeGenerated;
    }

    public String getSecurityId() {
        return securityId;
    }

    public int getAccessEvent() {
        return accessEvent;
    }

    public String getLogonId() {
        return logonId;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public long getTimeGenerated() {
        return timeGenerated;
    }
}
