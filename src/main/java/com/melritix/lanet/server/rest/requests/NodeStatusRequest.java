/*
 * Wraps a status string from a JSON body, checked and stored by the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class NodeStatusRequest extends MetadataWrappedResponse {

    private final String status;

    @JsonCreator
    public NodeStatusRequest(@JsonProperty("status") String status) {
        // Any non-blank text is accepted, because no list of allowed status values is checked
        // here.
        ValidationUtils.checkEmptyString(status);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
