/*
 * Mutable holder for three day counts, for scheduled, ad hoc and shared results, set through the
 * full constructor or through setters after the no-arg constructor.
 */
package com.melritix.lanet.server.rest.requests;

public class ResultsStoreRetentionPolicyRequest {
    private int scheduledDays;
    private int adhocDays;
    private int sharedDays;

    /**
     * Leaves all three day counts at 0 until the setters run.
     */
    public ResultsStoreRetentionPolicyRequest(){}

    public ResultsStoreRetentionPolicyRequest(
    int scheduledDays,
    int adhocDays,
    int sharedDays
    ){

        // No range check is applied, so zero or negative day counts are stored as given.
        this.scheduledDays = scheduledDays;
        this.adhocDays = adhocDays;
        this.sharedDays = sharedDays;
    }

    public int getScheduledDays() {
        return scheduledDays;
    }

    public int getAdhocDays() {
        return adhocDays;
    }

    public int getSharedDays() {
        return sharedDays;
    }

    public void setScheduledDays(int scheduledDays) {
        this.scheduledDays = scheduledDays;
    }

    public void setAdhocDays(int adhocDays) {
        this.adhocDays = adhocDays;
    }

    public void setSharedDays(int sharedDays) {
        this.sharedDays = sharedDays;
    }
}
