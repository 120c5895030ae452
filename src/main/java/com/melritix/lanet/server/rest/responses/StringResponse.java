/*
 * Wraps one string, exposed in JSON as response, inside the metadata-wrapped response shape after
 * it is checked with checkEmptyString.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class StringResponse extends MetadataWrappedResponse {
    String response;

    public StringResponse(@JsonProperty("response") String response) {
        ValidationUtils.checkEmptyString(response);
        this.response = response;
    }

    public String getResponse() {
        return this.response;
    }
}
