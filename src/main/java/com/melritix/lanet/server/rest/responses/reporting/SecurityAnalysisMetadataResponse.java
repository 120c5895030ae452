/*
 * Carries two values for a security analysis result: whether more data is available and an end
 * time in epoch milliseconds. A no-argument constructor and setters allow field-by-field
 * population.
 */
package com.melritix.lanet.server.rest.responses.reporting;

public class SecurityAnalysisMetadataResponse {
    private boolean hasMoreData;
    private long endTimeMillis;

    public SecurityAnalysisMetadataResponse(boolean hasMoreData, long endTimeMillis) {
        this.hasMoreData = hasMoreData;
        this.endTimeMillis = endTimeMillis;
    }

    public SecurityAnalysisMetadataResponse() {
    }

    /**
     * Jackson reads this boolean getter as the property hasMoreData.
     */
    public boolean isHasMoreData() {
        return this.hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public long getEndTimeMillis() {
        return this.endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }
}
