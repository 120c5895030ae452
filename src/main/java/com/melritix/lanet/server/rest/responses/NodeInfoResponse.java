/*
 * Immutable value object describing one node: its id, name, address, local flag, state, timing
 * fields and two status strings, all set once through the Jackson creator.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeInfoResponse {

    /**
     * All ten fields are final and assigned only in the constructor, so an instance never changes
     * after Jackson or a caller builds it.
     */
    private final String id;
    private final String name;
    private final String ipAddress;
    private final boolean isLocal;
    private final String state;
    /**
     * Start time, time zone and timestamp are kept as raw strings; this class neither parses nor
     * checks their format.
     */
    private final String startTime;
    private final String timeZoneId;
    private final String timeStamp;
    /**
     * Both status values are free strings; no set of allowed values is enforced here.
     */
    private final String specificationsConformanceStatus;
    private final String performanceStatus;

    /**
     * The JSON key "local" feeds isLocal, and the isLocal() getter maps back to that key under
     * Jackson's bean naming, so the flag round-trips; no argument is validated, so nulls are
     * stored as given.
     */
    @JsonCreator
    public NodeInfoResponse(@JsonProperty("id") String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("ipAddress") String ipAddress,
                            @JsonProperty("local") boolean isLocal,
                            @JsonProperty("state") String state,
                            @JsonProperty("startTime") String startTime,
                            @JsonProperty("timeZoneId") String timeZoneId,
                            @JsonProperty("timeStamp") String timeStamp,
                            @JsonProperty("specificationsConformanceStatus") String specificationsConformanceStatus,
                            @JsonProperty("performanceStatus") String performanceStatus) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        this.isLocal = isLocal;
        this.state = state;
        this.startTime = startTime;
        this.timeZoneId = timeZoneId;
        this.timeStamp = timeStamp;
        this.specificationsConformanceStatus = specificationsConformanceStatus;
        this.performanceStatus = performanceStatus;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getState() {
        return state;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSpecificationsConformanceStatus() {
        return specificationsConformanceStatus;
    }

    public String getPerformanceStatus() {
        return performanceStatus;
    }
}
