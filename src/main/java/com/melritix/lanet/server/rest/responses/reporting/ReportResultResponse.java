package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * Represents a common ancestor to all Report Result responses.
 */
public abstract class ReportResultResponse extends MetadataWrappedResponse {
    /**
     * Set through the subclass constructor but still replaceable through setState.
     */
    private ResultType state;

    /**
     * Instantiates a new report result response of the specified state.
     *
     * @param state the state
     */
    public ReportResultResponse(ResultType state) {
        this.state = state;
    }

    public ResultType getState() {
        return this.state;
    }

    public void setState(ResultType state) {
        this.state = state;
    }

    /**
     * Represents information categories over the execution of a report.
     */
    public enum ResultType {
        /**
         * Jackson writes enum constants by name by default, so renaming one changes the JSON
         * output.
         */
        SUCCESS,
        FAILED,
        UNKNOWN
    }
}
