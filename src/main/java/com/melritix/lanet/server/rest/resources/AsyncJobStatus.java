/*
 * Lists the states of an asynchronous job, each paired with the text used for it in the API.
 * CANCELLED's text is spelled "CANCELED".
 */
package com.melritix.lanet.server.rest.resources;

public enum AsyncJobStatus {
    PENDING("PENDING"), RUNNING("RUNNING"), COMPLETED("COMPLETED"), CANCELLED("CANCELED"), FAILED("FAILED");

    private final String apiString;

    AsyncJobStatus(String apiString) {
        this.apiString = apiString;
    }

    public String getApiString() {
        return apiString;
    }
}
