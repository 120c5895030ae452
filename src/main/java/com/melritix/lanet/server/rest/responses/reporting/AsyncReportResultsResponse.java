/*
 * Response holding arbitrary metadata and a results string passed through to JSON output.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class AsyncReportResultsResponse extends MetadataWrappedResponse {

    private Object metadata;

    /**
     * With JsonRawValue the string is written into the JSON as-is, unquoted, so it must already be
     * valid JSON.
     */
    @JsonRawValue
    private String results;

    public AsyncReportResultsResponse() {}

    public Object getMetadata() {
        return metadata;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }
}
