package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

/**
 * Metadata information to be returned along with an analysis result
 */
public class TimeMomentMetadataResponse {
    private String label;
    /**
     * A boxed Long, so it may be null. Only the label is validated.
     */
    private Long epochMillis;

    /**
     * Default instantiation for JSON serialization
     */
    public TimeMomentMetadataResponse() {

    }

    /**
     * Instantiate a time moment
     *
     * @param label       the label of this time moment
     * @param epochMillis the time in epoch millis
     */
    public TimeMomentMetadataResponse(String label, Long epochMillis) {
        // The label must pass checkEmptyString here and in setLabel. Only the no-arg constructor
        // can leave it null.
        ValidationUtils.checkEmptyString(label);
        this.label = label;
        this.epochMillis = epochMillis;
    }

    /**
     * @return the label of this time moment
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @param label the label of this time moment
     */
    public void setLabel(String label) {
        ValidationUtils.checkEmptyString(label);
        this.label = label;
    }

    /**
     * @return the time in epoch millis
     */
    public Long getEpochMillis() {
        return this.epochMillis;
    }

    /**
     * @param epochMillis the time in epoch millis
     */
    public void setEpochMillis(Long epochMillis) {
        this.epochMillis = epochMillis;
    }
}
