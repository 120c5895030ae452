/*
 * Mutable record of one report execution queue entry: who ran it, which queue and spec class it
 * belongs to, its status, where it was started and when, as milliseconds since the epoch.
 * ReportQueueTelemetryData reads the timestamp from it to stamp the telemetry payload.
 */
package com.melritix.lanet.server.telemetry.reporting;

public class ReportExecutionMetadata {
    private String id;
    private String username;
    private String queueType;
    private String entrySpecClassType;
    private String status;
    private String executionOrigin;

    /**
     * Milliseconds since the Unix epoch. ReportQueueTelemetryData treats 0 as unset and uses the
     * current time instead, so 0 never shows up as a real timestamp in the output.
     */
    private long epochTimeMillis;

    /**
     * Takes epochTimeMillis before executionOrigin, which differs from the field order. The six
     * String arguments are positional, so callers must keep them in exactly this order.
     */
    public ReportExecutionMetadata(String id, String username, String queueType, String entrySpecClassType, String status, long epochTimeMillis, String executionOrigin) {
        this.id = id;
        this.username = username;
        this.queueType = queueType;
        this.entrySpecClassType = entrySpecClassType;
        this.status = status;
        this.epochTimeMillis = epochTimeMillis;
        this.executionOrigin = executionOrigin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public String getEntrySpecClassType() {
        return entrySpecClassType;
    }

    public void setEntrySpecClassType(String entrySpecClassType) {
        this.entrySpecClassType = entrySpecClassType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getEpochTimeMillis() {
        return epochTimeMillis;
    }

    public void setEpochTimeMillis(long epochTimeMillis) {
        this.epochTimeMillis = epochTimeMillis;
    }

    public String getExecutionOrigin()
    {
        return executionOrigin;
    }

    public void setExecutionOrigin(String executionOrigin)
    {
        this.executionOrigin = executionOrigin;
    }
}
